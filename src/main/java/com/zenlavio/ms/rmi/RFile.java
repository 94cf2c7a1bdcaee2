/*
 * Remote handle for reading file contents chunk by chunk, then closing.
 */
package com.zenlavio.ms.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RFile extends Remote {
   byte[] getNextChunk() throws IOException, RemoteException;

   void close() throws RemoteException;
}
