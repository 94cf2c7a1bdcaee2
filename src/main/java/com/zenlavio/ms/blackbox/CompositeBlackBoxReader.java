/*
 * Replays a directory of blackbox files for one source as a single stream of event bundles,
 * limited to a time selection. Files are opened in name order, and each is shifted so its events
 * line up with the timestamp in its file name. Bundles carry a session UUID that stays the same
 * across files marked continuous and is replaced otherwise. Synthetic AgentConnected and
 * AgentDisconnected bundles frame each session. Only the head of the readers list is read, and it
 * is closed and removed once it is exhausted or fails.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Reads a rewind file.
 */
public class CompositeBlackBoxReader implements Closeable {

    private static Logger DEBUG = Logger.getLogger(CompositeBlackBoxReader.class);
    private final File bbSubDir;
    /**
     * Open readers in file-name order; index 0 is the one being read.
     */
    private final ArrayList<BlackBoxReader> readers = new ArrayList<BlackBoxReader>();
    private UUID currentUUID;
    /**
     * Last bundle returned by readNextEvent; its time is used for synthetic disconnect events.
     */
    private IEventBundle lastEvent;
    private boolean sendAgentConnected;
    private final TimeSelection timeSelection;
    
    public CompositeBlackBoxReader(File bbSubDir, TimeSelection timeSelection) throws IOException {
    	this.timeSelection = timeSelection;
    	this.bbSubDir = bbSubDir;
    	currentUUID = UUID.randomUUID();
    	init();
    }
    
    private void init() throws IOException {
        //  Get list of rewind files, sorted by time
        File[] files = bbSubDir.listFiles();
        // Names sort as strings; each blackbox name must begin with a millisecond timestamp before
        // its first dot.
        Arrays.sort(files);
        for (File file : files) if (file.isFile() && BlackBoxConstants.isBB(file.getName())) {
        	// Don't go before the limit of how far we would have for slow starting agents!
        	Long fileTimestamp = Long.parseLong(file.getName().substring(0,file.getName().indexOf('.')));
        	// Files stamped up to one hour before the left edge are kept; with a left edge of
        	// 10,000,000, the earliest accepted timestamp is 6,400,000.
        	if (fileTimestamp >= (timeSelection.getLeftTime() - 3600000L)
        			&&
        		fileTimestamp <= timeSelection.getRightTime())
        	{
        		FileInputStream in = new FileInputStream(file);
        		BlackBoxReader reader = null;
        		try {
        			reader = new BlackBoxReader(file.getName(),in);
        		} finally {
        			// If opening fails, this stream and every reader opened so far are closed, and
        			// the exception propagates.
        			if (reader == null) {
        				Closer.close(in);
        				close();
        			}
        		}
        		//  Replay files end-to-end 
        		// so that all the events match up properly with one another
        		reader.addThisToTimestamps(fileTimestamp - reader.getAgentReportedStartTime());
        		if (DEBUG.isDebugEnabled()) DEBUG.debug("Adding reader for "+file+" timestamp "+new Date(fileTimestamp));
        		readers.add(reader);
        	}
        }
        if (readers.isEmpty()) {
            Globals.Log.warn("No valid readers found for " + bbSubDir);
            return;
        }
        // Only the head reader gets a session UUID now; the others get one when swapInputFiles
        // moves them to the head, which readNextEvent requires.
        readers.get(0).setSessionUUID(currentUUID);
        // The first file always starts a new session, whatever its header says.
        readers.get(0).setContinuityWithLastFile_Use_With_Extreme_Caution(false);
        sendAgentConnected = true;
    }
    
    /** 
     * Read one event. 
     */
    public IEventBundle readNextEvent() throws IOException {
        IEventBundle result = consumeNextEvent();
        lastEvent = result;
    	return result;
    }
    
    private IEventBundle sendAgentConnected() {
        // Given the offset set in init, this equals the timestamp in the first file's name.
        long eventTime = readers.get(0).getAddThisToTimestamps() + readers.get(0).getAgentReportedStartTime();
        EventNode event = new EventNode();
        
        event.addStringData("Type", "AgentConnected");
        event.addStringData("AgentsIdeaOfItsIdentity", readers.get(0).getCollectorProcessUUID().toString());
        event.addByteData("ZenlaVioProtocolVersion", readers.get(0).getProtocolVersion());
        
        return EventBundle.singleton(currentUUID, event, eventTime);
    }

    private IEventBundle sendAgentDisconnected(final UUID source) {
    	return EventBundle.singleton(source, AgentUtils.makeDisconnectedEvent(), lastEvent.getLocalEventTime());
    }
    
    private IEventBundle consumeNextEvent() throws IOException {
        if (readers.isEmpty()) return null;
        
        // Send AgentConnected at the start of a new session
        if (sendAgentConnected) {
            sendAgentConnected = false;
            return sendAgentConnected();
        }
        
        BlackBoxReader reader = readers.get(0);
        try {
            // A file that continues the previous one begins with existing state the session
            // already has, so those bundles, up to and including ExtantStateEnd, are dropped.
            if (reader.getEventCount() == 0 && reader.wasContinuousFromLast()) skipPastExtantState();
            IEventBundle bundle = reader.readNextEvent();
            if (bundle != null) return bundle;
            
            // The file has ended cleanly: move on and keep continuity.
            return swapInputFiles(true);
        } catch (Exception e) {
            Globals.Log.warn("Error in reading rewind data " + e + " skipping file " + reader.getCollectorProcessUUID());
            
            // Skip this file; the next one starts a new session
            return swapInputFiles(false);
        }
    }

    /**
     * Any failure, including reaching end of file (a null bundle) before ExtantStateEnd, just
     * stops the skipping, and the next read goes on from there.
     */
    private void skipPastExtantState() {
        try {
            IEventBundle bundle = readers.get(0).readNextEvent();
            while (!"ExtantStateEnd".equals(bundle.getEvents().iterator().next().getType())) {
                bundle = readers.get(0).readNextEvent();
            }
        } catch (Exception ex) {
            // It's OK if we can't skip it			
        }
    }
    
    private IEventBundle swapInputFiles(boolean isClean) throws IOException {
        if (DEBUG.isDebugEnabled()) DEBUG.debug("Swapping input file " + (isClean ? "cleanly" : "abruptly") + " for ID " + readers.get(0).getCollectorProcessUUID());
        Closer.close(readers.get(0));
        readers.remove(0);

        // Example of the near-end rule: with a right edge of 1,000,000 and a last event at
        // 900,000, 1,020,000 exceeds the edge, so the stream ends with null.
        if (readers.isEmpty()) {
        	// Near the end of the selection, end without a disconnect event
        	if (lastEvent != null && lastEvent.getLocalEventTime() + 120000L > timeSelection.getRightTime()) {
        		// Close it off without an event
        		return null;
        	}
        	
        	//  Send the disconnect event based on the last known time
            return sendAgentDisconnected(currentUUID);
        } else {
            // After a failed file, the next file cannot continue the broken session.
            if (!isClean) readers.get(0).setContinuityWithLastFile_Use_With_Extreme_Caution(false);
            
            // Non-continuous case: the old session gets its disconnect now, and the next call
            // sends AgentConnected under the new UUID.
            if (!readers.get(0).wasContinuousFromLast()) {
            	UUID lastUUID = currentUUID;
            	currentUUID = UUID.randomUUID();
            	readers.get(0).setSessionUUID(currentUUID);
                sendAgentConnected = true;
                return sendAgentDisconnected(lastUUID);
            } else {
            	readers.get(0).setSessionUUID(currentUUID);
                // Continuous case: the session is unchanged, so reading goes straight on from the
                // new head file, recursing again if that file is empty.
                return consumeNextEvent();
            }
        }
    }

    public void close() {
    	// Exhausted head readers were already closed in swapInputFiles; this closes the rest.
    	for (BlackBoxReader reader : this.readers) Closer.close(reader);
    }
}
