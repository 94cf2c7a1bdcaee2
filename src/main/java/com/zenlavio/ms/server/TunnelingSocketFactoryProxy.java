/*
 * Serializable RMI socket factory that forwards both create calls to the process-wide factory in
 * RmiGlobals.rmiSocketFactory. initClientFactory or initServerFactory must install that factory
 * before any socket is created. Both first set the JSSE keystore system properties from a keystore
 * bundled as a resource.
 */
package com.zenlavio.ms.server;

import com.zenlavio.util.DataUtils;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.UUID;

public class TunnelingSocketFactoryProxy extends RMISocketFactory implements Serializable
{
	/**
	 * Built at class load by XORing each byte of the table and decoding the result as UTF-8. Its
	 * only use here is as the javax.net.ssl.keyStorePassword property value.
	 */
	public static final String 	skdk;
	static {
		byte[] bstr = new byte[] { -127, -50, -57, -112, -49, -60, -39, -54, -49, -60, -21 };
		for(int i=0; i<bstr.length; i++) {
			bstr[i] ^= 0xFFFFFFFF-0x54;
		}
		skdk = new String(bstr, DataUtils.Utf8Charset);
	}
	private static final String SSL_RMI_KEYSTORE = "/com/zenlavio/ms/server/resource/rmikeystore.jks";		// CSOFF: MultipleStringLiterals | reviewed

	/**
	 * Both overrides dereference RmiGlobals.rmiSocketFactory, so one of the init methods must have
	 * run first.
	 */
	@Override public ServerSocket createServerSocket(int port) throws IOException {
		return RmiGlobals.rmiSocketFactory.createServerSocket(port);
	}
	@Override public Socket createSocket(String host, int port) throws IOException {
		return RmiGlobals.rmiSocketFactory.createSocket(host, port);
	}
	

	/**
	 * Later calls cast the installed factory to TunnelingSocketFactoryClient and retarget it, so
	 * they expect the client factory to be the one installed.
	 */
	public static void initClientFactory(String host, int port) throws IOException {

		if(RmiGlobals.rmiSocketFactory != null) {
			((TunnelingSocketFactoryClient)RmiGlobals.rmiSocketFactory).reinitialize(host, port);
		} else {
			// A random UUID becomes java.rmi.server.hostname, which is the host RMI places in
			// exported stubs. On the server side, createSocket uses the host it is given as the
			// key into its reverse sockets.
			String hostname = UUID.randomUUID().toString();
			System.setProperty("java.rmi.server.hostname", hostname);
			installDefaultKeyStoreForSslOverRmi(false);
			RmiGlobals.rmiSocketFactory = new TunnelingSocketFactoryClient(host, port, hostname);
		}
	}

	/**
	 * Allowed only while no factory of either kind is installed; any existing one triggers
	 * IllegalStateException.
	 */
	public static void initServerFactory(int port) throws IOException {
		if(RmiGlobals.rmiSocketFactory != null) {
			throw new IllegalStateException("initServerFactory should only be called once for creating a TunnelingSocketFactoryServer");
		} else {
			installDefaultKeyStoreForSslOverRmi(true);
			RmiGlobals.rmiSocketFactory = new TunnelingSocketFactoryServer(port);
		}
	}

	/**
	 * The server sets javax.net.ssl.keyStore and the client sets javax.net.ssl.trustStore, both
	 * pointing at a temp copy of the resource. Any failure is only logged, so the factory is still
	 * created without these properties.
	 */
	public static void installDefaultKeyStoreForSslOverRmi(boolean isServer) {
		if (RmiGlobals.useDefaultKeyStore) {
			try {
				Globals.Log.info("Extracting RMI keystore from jar");
				InputStream ksStream = TunnelingSocketFactoryProxy.class.getResourceAsStream(SSL_RMI_KEYSTORE);
				File keyStoreFile = IOUtils.createTempFileFromResourceStream(ksStream, ".jks");
				Globals.Log.info("RMI keystore in " + keyStoreFile.getAbsolutePath());
				String keyStoreProperty = isServer ? "javax.net.ssl.keyStore" : "javax.net.ssl.trustStore";
				System.setProperty("javax.net.ssl.keyStoreType", "jks");		// CSOFF: MultipleStringLiterals - buncha javax.net.ssl.xxx property names
				System.setProperty("javax.net.ssl.keyStorePassword", skdk);
				System.setProperty(keyStoreProperty, keyStoreFile.getAbsolutePath());
			}
			catch (Exception e) {
				Globals.Log.error("Failed to extract rmikeystore: "+e, e);
			}
		}
	}


}
