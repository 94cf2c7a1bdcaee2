/*
 * Parses a blackbox file: an uncompressed header, then a body of timestamped event records,
 * gzip-compressed when the header says so. The constructor reads and checks the header at once, so
 * the header getters are usable straight after construction. Callers must set a session UUID
 * before calling readNextEvent. That method turns each record into an event bundle tagged with
 * that UUID and with its timestamp shifted by the configured offset. The replay-style operations
 * of the base class are not supported, and main dumps a file to standard output.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferParserFactory;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.storage.AStorageFileReader;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Reads a blackbox file.
 */
public class BlackBoxReader extends AStorageFileReader {

    /**
     * Fixed byte sequence every file must start with; the writer emits it and readHeader compares
     * it byte for byte.
     */
    public static final byte[] BlackBoxPreamble = {(byte) 0xff,0x11,'B','l','u','e','S','t','r','i','p','e','B','l','a','c','k','B','o','x'};

    public static final int BlackBoxFileVersion = 1;

    private final AnEventBufferParser parser = EventBufferParserFactory.build();

    private DataInputStream dataIn;
    private long addThisToTimestamps;
    /**
     * Reused record buffer; it only ever grows.
     */
    private byte[] buffer = new byte[1024];
    private UUID sessionUUID;
    private final InputStream originalIn;
    private long agentReportedStartTime;
    private UUID collectorProcessUUID;
    private byte[] protocolVersion;
    private int numEventsRead = 0;
    private final String name;
    
    /**
     * The whole header is read here, so a bad preamble or version makes construction fail with
     * IOException.
     */
    public BlackBoxReader(String name, InputStream in) throws IOException {
        this.name = name;
        originalIn = in;
        dataIn = new DataInputStream(in);
        readHeader();
    }

    /**
     * Offset added to every stored timestamp; with an offset of 1,000, a stored 5,000 gives a
     * bundle time of 6,000.
     */
    public void addThisToTimestamps(long val) {
        addThisToTimestamps = val;
    }
    
    public long getAddThisToTimestamps() {
        return addThisToTimestamps;
    }
    
    public void setSessionUUID(UUID uuid) {
        sessionUUID = uuid;
    }
    
    public long getAgentReportedStartTime() {
        return agentReportedStartTime;
    }
    
    /**
     * Replaces the continuity flag read from the header.
     */
    public void setContinuityWithLastFile_Use_With_Extreme_Caution(boolean val) {
        continuity = val;
    }
    
    private void readHeader() throws IOException {
    	byte[] temp = new byte[BlackBoxPreamble.length];
    	dataIn.readFully(temp);
    	if (!Arrays.equals(temp,BlackBoxPreamble)) {
    		throw new IOException("Invalid preamble: " + ByteUtils.bytesToHexString(temp) + " not " + ByteUtils.bytesToHexString(BlackBoxPreamble));
    	}
        // The version and the start time are stored little-endian, so the big-endian reads of
        // DataInputStream are byte-reversed; the UUID halves below are read without reversal,
        // matching how the writer stores them.
        int version = Integer.reverseBytes(dataIn.readInt());
        if (version != BlackBoxFileVersion) {
            throw new IOException("Unsupported file version: " + version + " not " + BlackBoxFileVersion);
        }
        agentReportedStartTime = Long.reverseBytes(dataIn.readLong());
        boolean compressed = dataIn.readBoolean();
        // Stored in the inherited continuity field, which
        // setContinuityWithLastFile_Use_With_Extreme_Caution may later override.
        continuity = dataIn.readBoolean();
        collectorProcessUUID = new UUID(dataIn.readLong(), dataIn.readLong());
        protocolVersion = new byte[4];
        dataIn.readFully(protocolVersion);
        
        // The header was read through an unbuffered stream, so originalIn sits exactly at the
        // first body byte before the gzip and buffering layers are stacked on it.
        dataIn = new DataInputStream(new BufferedInputStream(compressed ? new GZIPInputStream(new BufferedInputStream(originalIn)) : originalIn));
    }
    
    public UUID getCollectorProcessUUID() {
    	return collectorProcessUUID;
    }
    
    public byte[] getProtocolVersion() {
    	return protocolVersion;
    }
    
    /** 
     * Read one event
     * @return an event bundle, or null for end-of-file
     */
    public IEventBundle readNextEvent() throws IOException {
    	if (sessionUUID == null) throw new IOException("Null UUID in BB.readNextEvent");
    	long localSourceTimestamp;
        try {
        	// A clean end of file is recognised only at a record boundary; an EOF inside a
        	// record's length or payload propagates as EOFException.
        	localSourceTimestamp = Long.reverseBytes(dataIn.readLong());
        } catch (EOFException e) {
            return null;
        }
        long localTimestamp = addThisToTimestamps + localSourceTimestamp;
        int numBytes = Integer.reverseBytes(dataIn.readInt());
        // Grows to at least double: a 1,500-byte record with a 1,024-byte buffer allocates 2,048.
        // Only the first numBytes bytes are parsed.
        if (numBytes > buffer.length) buffer = new byte[Math.max(numBytes, buffer.length * 2)];
        dataIn.readFully(buffer, 0, numBytes);
        IEventNode event = parser.parse(buffer, numBytes);
        // A record for which the parser returns null is skipped by reading the next one, and it is
        // not counted.
        if (event == null) return readNextEvent();
        numEventsRead++;
        // An IpInfo event is bundled together with the event from AgentUtils.makeLicensed, and
        // both share its time.
        if ("IpInfo" == event.getType()) {
        	EventBundle bundle = new EventBundle(sessionUUID,localTimestamp,2);
        	bundle.addEvent(event);
            bundle.addEvent(AgentUtils.makeLicensed());
        	return bundle;
        }
        return EventBundle.singleton(sessionUUID, event, localTimestamp);
    }
    
    /**
     * CompositeBlackBoxReader treats zero as "nothing read from this file yet".
     */
    public int getEventCount() { return numEventsRead; }
    
    @Override
	public String getFileName() {
		return name;
	}
	
	public void close() {
		Closer.close(dataIn);
	}
	
	/**
	 * Only sequential reading through readNextEvent is supported; these base-class operations
	 * throw.
	 */
	public void replayStartingGraph(ZenlaVioEventListener bridge) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public void addListener(ZenlaVioEventListener listener) {
		throw new UnsupportedOperationException();
	}
	
	public void replay(IEventBundle eventBundle) {
		throw new UnsupportedOperationException();
	}
	
	public void replayAll() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public long getFileStartTime() {
		throw new UnsupportedOperationException();
	}
    
    //////////////////////////////
    // Testing/diagnostic stuff //
    //////////////////////////////
    
    public static void main(String[] arg) throws Exception {
        if (arg.length == 0) {
            System.out.println("Usage: <file.bb>");
            return;
        }
        
        BlackBoxReader bbr = new BlackBoxReader(arg[0],new FileInputStream(arg[0]));
        // A zero offset prints the raw stored timestamps; the random UUID only satisfies the
        // non-null check in readNextEvent.
        bbr.addThisToTimestamps(0L);
        bbr.setSessionUUID(UUID.randomUUID());
        System.out.println("Continuous? " + bbr.wasContinuousFromLast());
        
        try {
            IEventBundle bundle = bbr.readNextEvent();
            while (bundle != null) {
                System.out.println(bundle.getSource() + " @ " + bundle.getLocalEventTime() + " " + bundle.getEvents().iterator().next().toSingleLineStringWithKids());
                bundle = bbr.readNextEvent();
            }
        } finally { Closer.close(bbr); }
    }
}
