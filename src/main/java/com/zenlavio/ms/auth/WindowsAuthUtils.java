package com.zenlavio.ms.auth;

import com.zenlavio.ms.server.BlueUnicastRemoteObject;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Client side of the Windows integrated login. The security tokens themselves come from the Windows
 * SSPI, which this build does not include: that one step is a plain stand-in that refuses.
 */
public class WindowsAuthUtils {

	/** DOMAIN\\user on Windows, else the plain account name of this JVM. */
	public static String getCurrentUsername() {
		String user = System.getProperty("user.name");
		String domain = System.getenv("USERDOMAIN");
		return (isWindows() && domain != null) ? domain + "\\" + user : user;
	}

	/**
	 * Exports the remote object the server drives the handshake through.
	 */
	static RWindowsAuth exportClientAuth() throws IOException {
		if (!isWindows()) {
			throw new IOException("Windows Integrated Security is only available on Windows.");
		}
		return new ClientAuth();
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	private static class ClientAuth extends BlueUnicastRemoteObject implements RWindowsAuth {
		private String securityPackage;

		ClientAuth() throws RemoteException {
		}

		@Override
		public void initialize(String securityPackage) throws RemoteException {
			this.securityPackage = securityPackage;
		}

		@Override
		public WindowsAuthClientPacket challenge(WindowsAuthServerPacket serverPacket) throws RemoteException {
			// stand-in: InitializeSecurityContext of the Windows SSPI would answer serverPacket.token here
			throw new RemoteException("Windows SSPI (" + securityPackage + ") is not available in this build.");
		}

		@Override
		public void dispose() throws RemoteException {
			UnicastRemoteObject.unexportObject(this, true);
		}
	}
}
