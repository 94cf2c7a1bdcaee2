/*
 * Moves snapshot files between the local disk and the server connection taken from ConsoleMain.
 * exportSnapshot pulls the remote file chunk by chunk into a local file. importAndShowSnapshot
 * opens a frame at once and uploads the local file in a cancellable call. It then either disposes
 * the frame or hands it the name the server returned.
 */
package com.zenlavio.factfinder.ui.snapshots;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fff.FFFFactFinderFrame;
import com.zenlavio.ms.rmi.RFile;
import com.zenlavio.ms.rmi.RemoteFile;
import com.zenlavio.util.Closer;
import com.zenlavio.util.ObjectHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SnapshotUtils {

	public static void exportSnapshot(String snapshotName, File exportFile) throws Exception {
		RFile remoteSnapshotFile = null;
		FileOutputStream fos = null;
		try {
			remoteSnapshotFile = ConsoleMain.getServerConnection().getSnapshotFile(snapshotName);
			fos = new FileOutputStream(exportFile);
			byte[] nextChunk = remoteSnapshotFile.getNextChunk();
			// A null chunk marks the end of the remote file. Both streams are closed in finally,
			// even when a write fails.
			while (nextChunk != null) {
				fos.write(nextChunk);
				nextChunk = remoteSnapshotFile.getNextChunk();
			}
		} finally {
			Closer.close(fos);
			Closer.close(remoteSnapshotFile);
		}
	}
	
	public static void importAndShowSnapshot(final File importFile) throws Exception {
		// The input stream is opened before the frame is created, so a missing file throws here
		// and no frame appears.
		final RemoteFile contents = new RemoteFile(new FileInputStream(importFile));
		final String initialName = importFile.getName();
		final FFFFactFinderFrame frame = new FFFFactFinderFrame(initialName);
		frame.packAndShow(null);
		
		new CancellableRmiCall("Importing " + initialName, frame) {

			private final ObjectHolder<String> snapshotName = new ObjectHolder<String>();
			
			@Override
			protected void doCancel() {
				contents.cancel();
				frame.dispose();
			}
			
			@Override
			public void call() throws Exception {
				snapshotName.set(ConsoleMain.getServerConnection().importSnapshot(initialName, contents));
			}
			
			@Override
			public void doFinally()
			{ 
				String name = snapshotName.get();
				// A null name means call did not complete with a name, as after a cancel or an
				// exception, so the frame is disposed.
				if (name == null)
				{ 
					frame.dispose();
				} else
				{
					GlobalUIConfiguration.getConfiguration().addRecentFile(name);
					GlobalUIConfiguration.getConfiguration().setLastImportDirectory(importFile.getParent());
					((FFFFactFinderFrame) frame).importPhaseTwo(name);
				}
			}
		}.start();
	}


}
