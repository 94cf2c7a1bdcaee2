/*
 * Server-side RFile that streams an InputStream to a remote caller in chunks of at most 8192
 * bytes. Each read fills one reused buffer and returns a copy sized to the bytes read. End of
 * input closes the stream and returns null. cancel sets a volatile flag so that the next
 * getNextChunk throws UserCancelledException.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.util.Closer;
import com.zenlavio.util.io.UserCancelledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;

public class RemoteFile extends BlueUnicastRemoteObject implements RFile {
   public static final int BufferSize = 8192;
   private final InputStream in;
   private final byte[] buffer = new byte[BufferSize];
   private volatile boolean cancelled;

   public RemoteFile(File file) throws IOException, RemoteException {
      this(new FileInputStream(file));
   }

   public RemoteFile(InputStream in) throws RemoteException {
      this.in = in;
   }

   public byte[] getNextChunk() throws IOException, RemoteException {
      if (this.cancelled) {
         throw new UserCancelledException();
      } else {
         int bytesRead = this.in.read(this.buffer);
         if (bytesRead == -1) {
            Closer.close(this.in);
            return null;
         } else {
            // A 100-byte final read returns a 100-byte array, and the copy keeps it from changing
            // when the buffer is reused.
            return Arrays.copyOf(this.buffer, bytesRead);
         }
      }
   }

   public void close() throws RemoteException {
      Closer.close(this.in);
   }

   public void cancel() {
      this.cancelled = true;
   }
}
