/*
 * Entry point a client looks up by name to check compatibility and log in, receiving an RServer.
 */
package com.zenlavio.ms.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RLogin extends Remote {
   String ExportedRmiLoginObjectName = "RLogin.5";

   String getSerializableChecksum() throws RemoteException;

   String getReleaseAndVersion() throws RemoteException;

   RServer login(RAuthUI authUI, RClient client, ClientType clientType) throws Exception, RemoteException;
}
