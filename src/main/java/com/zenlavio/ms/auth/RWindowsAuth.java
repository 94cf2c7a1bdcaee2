/*
 * Every method can throw RemoteException; challenge takes a server packet and returns a client
 * packet.
 */
package com.zenlavio.ms.auth;

import java.rmi.Remote;
import java.rmi.RemoteException;

// remote interface for Windows authentication
public interface RWindowsAuth extends Remote {

	public void initialize(String typeCollapse) throws RemoteException;
	
	public WindowsAuthClientPacket challenge(WindowsAuthServerPacket serverPacket) throws RemoteException;

	public void dispose() throws RemoteException;
}
