/*
 * Live model feed: the full initial model, then incremental updates.
 */
package com.zenlavio.ms.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RModelSubscription extends Remote {
   RmiModel getInitialModel() throws RemoteException;

   ModelSubscriptionUpdate getUpdate() throws RemoteException;
}
