/*
 * A LoginException with the fixed message "Login cancelled", also marked BlueSerializable.
 */
package com.zenlavio.ms.auth;

import com.zenlavio.util.io.BlueSerializable;

import javax.security.auth.login.LoginException;

public class LoginCancelledException extends LoginException implements BlueSerializable {
	public static final long serialVersionUID = 8794719492697693818L;

	public LoginCancelledException() {
		super("Login cancelled");
	}
}
