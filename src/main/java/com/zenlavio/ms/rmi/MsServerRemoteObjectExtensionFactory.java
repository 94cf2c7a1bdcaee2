package com.zenlavio.ms.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Each call builds a new remote object tied to the given server; RemoteException from creation
 * reaches the caller.
 */
public interface MsServerRemoteObjectExtensionFactory
{
    /** Create a new instance of the class (likely to be a subclass of UnicastRemoteObject),
     * assigning the parent server to any internal references. */
	Remote create(MsServer parent) throws RemoteException;
}
