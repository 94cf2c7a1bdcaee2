/*
 * A serializable authentication callback that can copy another callback's state, fill itself in
 * from command-line properties, or build a console input widget.
 */
package com.zenlavio.ms.auth;

import com.zenlavio.factfinder.ui.console.ConsoleAuthUI;
import com.zenlavio.util.io.BlueSerializable;

import java.io.IOException;
import java.util.Properties;

import javax.security.auth.callback.Callback;

public interface BlueCallback extends Callback, BlueSerializable {

	public void copyFrom(BlueCallback copyFrom);
	
	public void handleCommandLineAuth(Properties properties) throws IOException;
	
	public ConsoleAuthUI.AuthUIWidget buildUI();
}
