/*
 * Remote callback handler the server can call so the client answers JAAS authentication callbacks
 * during RLogin.login.
 */
package com.zenlavio.ms.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

public interface RAuthUI extends Remote {
   Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException, RemoteException;
}
