/*
 * Writes blackbox files in the layout BlackBoxReader reads. The constructor opens the file and
 * writes the uncompressed header, then routes everything after it through gzip. Each bundle
 * received as a listener is appended as one record per event. close must be called so the gzip
 * stream is finished.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.util.Closer;
import com.zenlavio.util.SneakyThrow;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a blackbox file.
 */
public class BlackBoxWriter implements ZenlaVioEventListener, Closeable {

    private final long startTime;
    private final boolean continuity;
    private final UUID collectorProcessUUID;
    private DataOutputStream dataOut;
    private EventBufferEmitter emitter = new EventBufferEmitter();
    
    public BlackBoxWriter(File out, long startTime, boolean continuity, UUID collectorProcessUUID) throws IOException {
        this.startTime = startTime;
        this.continuity = continuity;
        this.collectorProcessUUID = collectorProcessUUID;
        
        // If writing the header or setting up gzip fails, the file stream is closed before the
        // exception is rethrown.
        FileOutputStream originalFileOut = new FileOutputStream(out);
        try {
            writeHeader(originalFileOut);
            GZIPOutputStream compressor = new GZIPOutputStream(originalFileOut);
            dataOut = new DataOutputStream(compressor);
        }
        catch(IOException e) {
            Closer.close(originalFileOut);
            throw e;
        }
    }
    
    private void writeHeader(FileOutputStream originalFileOut) throws IOException {
        // Writes straight to the file stream and flushes, so the header lands before the gzip
        // header begins.
        DataOutputStream dataOut = new DataOutputStream(originalFileOut);
		dataOut.write(BlackBoxReader.BlackBoxPreamble);
        dataOut.writeInt(Integer.reverseBytes(BlackBoxReader.BlackBoxFileVersion));
        dataOut.writeLong(Long.reverseBytes(startTime));
        // Always 1, so every body written here is gzip-compressed.
        dataOut.writeByte(1); // compression
        dataOut.writeByte(continuity ? 1 : 0);
        // The UUID halves are written big-endian, unlike the byte-reversed integer fields.
        dataOut.writeLong(collectorProcessUUID.getMostSignificantBits());
        dataOut.writeLong(collectorProcessUUID.getLeastSignificantBits());
        dataOut.write(AgentUtils.LatestProtocolVersionAsBytes);
        dataOut.flush();
    }

    public void close() {
        Closer.close(dataOut);
    }    

    /**
     * Each event becomes one record: an 8-byte little-endian bundle time, a 4-byte little-endian
     * length, then the emitted bytes, so a two-event bundle yields two records with the same time.
     * Because this method declares no checked exceptions, an IOException is rethrown unchecked via
     * SneakyThrow.
     */
    public void eventsHappened(IEventBundle eventBundle) {
        try {
            for(IEventNode event : eventBundle.getEvents()) {
                dataOut.writeLong(Long.reverseBytes(eventBundle.getLocalEventTime()));
                byte[] bytes = emitter.emit(event);
                dataOut.writeInt(Integer.reverseBytes(bytes.length));
                dataOut.write(bytes);
            }
        } catch (IOException e) { SneakyThrow.sneakyThrow(e); }
    }

	public void writePartialError() throws IOException {
        dataOut.writeLong(0xdeadbeef);
	}
}
