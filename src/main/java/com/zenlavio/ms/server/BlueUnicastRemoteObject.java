package com.zenlavio.ms.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

// Exports on an anonymous port using the RMI socket factory proxy for both client and server sockets.
public class BlueUnicastRemoteObject
    extends UnicastRemoteObject
{
    protected BlueUnicastRemoteObject()
        throws RemoteException
    {   
        // Port 0 lets the RMI runtime pick any free port at export time.
        super(0, RmiGlobals.getRmiSocketFactoryProxy(), RmiGlobals.getRmiSocketFactoryProxy());
    }
}
