/*
 * Remote interface the client passes to login so the server can signal that one configuration or
 * data area changed. The methods carry no data, only the signal itself.
 */
package com.zenlavio.ms.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RClient extends Remote {
   void pushAlertConfiguration() throws RemoteException;

   void pushAppListConfiguration() throws RemoteException;

   void pushTxGroupsConfiguration() throws RemoteException;

   void pushCollectorLicenseConfiguration() throws RemoteException;

   void pushDataAvailability() throws RemoteException;

   void pushDiscoveryConfiguration() throws RemoteException;

   void pushSnapshotMetadata() throws RemoteException;

   void pushTraceMetadata() throws RemoteException;

   void pushVMwareConfiguration() throws RemoteException;

   void pushRulesEngine() throws RemoteException;

   void pushProfileConfiguration() throws RemoteException;

   void pushUsersConfiguration() throws RemoteException;

   void pushServerConfiguration() throws RemoteException;

   void pushDashboardsConfiguration() throws RemoteException;

   void pushSlaDashboardsConfiguration() throws RemoteException;
}
