package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.IOException;
import java.net.URL;
import java.util.logging.LogManager;

/**
 * 
 * Initializes java.util.logging from java.util.logging.properties
 *
 */
public class JavaLoggingConfiguration {
	public JavaLoggingConfiguration() throws IOException {
	    // A name without a leading slash is looked up in this class's package, not at the
	    // classpath root.
	    URL url = JavaLoggingConfiguration.class.getResource("java.util.logging.properties");
	    if (url == null) {
	      // Logged only to help find the file. A missing file is a warning, and the logging
	      // defaults stay in place.
	      URL pwd =  getClass().getResource(".");
	      Globals.Log.debug("PWD: "+pwd.getPath());
	      Globals.Log.warn("Could not configure java.util.logging. java.util.logging.properties not found");
	    } else {
	      Globals.Log.debug("Loading "+url.getPath());
	      LogManager.getLogManager().readConfiguration(url.openStream());
	      Globals.Log.debug("Configured java.util.logging.");
	    }
	}
}
