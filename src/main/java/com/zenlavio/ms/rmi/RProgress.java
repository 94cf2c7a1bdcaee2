/*
 * Client-side progress display that long server operations drive remotely. Every setter may throw
 * UserCancelledException, which lets a cancelled client stop the server's work.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.util.io.UserCancelledException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RProgress extends Remote {
   void setIndeterminate(boolean indeterminate) throws RemoteException, UserCancelledException;

   void setMinimum(int minimum) throws RemoteException, UserCancelledException;

   void setMaximum(int maximum) throws RemoteException, UserCancelledException;

   void setValue(int value) throws RemoteException, UserCancelledException;

   void setString(String text) throws RemoteException, UserCancelledException;
}
