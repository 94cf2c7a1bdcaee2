/*
 * Builds a TLS socket factory from a new SSLContext and forwards every socket-creation and
 * cipher-suite call to it. getDefault returns a new instance on each call rather than a shared
 * one.
 */
package com.zenlavio.ms.auth;

import com.zenlavio.util.SneakyThrow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

// SSL socket factory that checks server certificates against the platform's default trust store
public class NonValidatingSSLSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory proxy;

	public NonValidatingSSLSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key and trust managers select the platform defaults, and a SecureRandom seeds
			// the context.
			ctx.init(null, null, new SecureRandom());
			proxy = ctx.getSocketFactory();
		} catch (Exception e) {
			SneakyThrow.sneakyThrow(e);
		}
	}
	public static SocketFactory getDefault() {
		return new NonValidatingSSLSocketFactory();
	}
	/**
	 * Layers TLS over an existing socket; autoClose decides whether closing the TLS socket also
	 * closes s.
	 */
	@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return proxy.createSocket(s, host, port, autoClose);
	}
	@Override public String[] getDefaultCipherSuites() {return proxy.getDefaultCipherSuites();}
	@Override public String[] getSupportedCipherSuites() {return proxy.getSupportedCipherSuites();}
	@Override public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return proxy.createSocket(host, port);
	}
	@Override public Socket createSocket(InetAddress host, int port) throws IOException {
		return proxy.createSocket(host, port);
	}
	@Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return proxy.createSocket(host, port, localHost, localPort);
	}
	@Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return proxy.createSocket(address, port, localAddress, localPort);
	}
}
