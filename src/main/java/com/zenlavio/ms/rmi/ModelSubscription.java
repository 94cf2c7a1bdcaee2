/*
 * Streams a live model to one remote client. The constructor takes a snapshot of the current model
 * graph and registers a listener, and after that each event bundle the server reports is filtered
 * and appended to a gzip-compressed buffer. The client must call getInitialModel exactly once and
 * then poll getUpdate, which hands over the buffered bytes and starts a fresh buffer. Setup and
 * both fetch methods run through invokeNowOrWait on the Swing thread. Once the disconnected flag
 * is set, both fetch methods throw ConnectException. If the gap since the last fetch exceeds the
 * configured threshold, the next incoming bundle disconnects the subscription.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.ServerClockLiveTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.LiveModel;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.ProcessUUID;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * This class encapsulates a live update stream of fact finder's model
 * Call getInitialModel() to get the latest live model that we received -- 
 * subsequent transactions can be sent by calling getUpdate()
 */
public class ModelSubscription extends BlueUnicastRemoteObject implements RModelSubscription
{
	/**
	 * Count of live subscriptions across all instances; the constructor increments it and each
	 * disconnect decrements it once, both under the class lock.
	 */
	private static int numSubscriptions = 0;
	public static int getNumSubscriptions() { return numSubscriptions; }
	
	/**
	 * Maximum gap in milliseconds between client fetches; the setting is in seconds, so the
	 * default 300 becomes 300000.
	 */
	private static final long DisconnectedThreshold = 
		Globals.getConfigLong("zenlavio.subscription.disconnectedThresholdInSeconds", 300) * 1000;

    /**
     * The snapshot handed out by getInitialModel. It is set to null once delivered, which is also
     * how getUpdate knows the initial model was taken.
     */
    private RmiModel startingGraph;
    private ZenlaVioEventListener myLiveListener;
    /**
     * Together with dataOut, holds the batch being built; newStreams replaces both after each
     * fetch and disconnect sets both to null.
     */
    private ByteArrayOutputStream bout;
    private DataOutputStream dataOut;
    private EventBufferEmitter  emitter = new EventBufferEmitter();
    /**
     * Stays zero until the initial model is fetched, which keeps the timeout check off before the
     * client has started polling.
     */
    private long lastUpdateDeliveryTime = 0; // system time
    private boolean disconnected = false;
    private final MsServer server;
	
	/**
	 * Setup runs on the Swing thread. Its failures are logged and leave the subscription
	 * disconnected, so construction succeeds but later fetches report the disconnect.
	 */
	public ModelSubscription(MsServer server) throws RemoteException
	{
	    this.server = server;
	    synchronized (ModelSubscription.class) {
	        ++numSubscriptions;
	    }
	    
	    BlueSwingUtilities.invokeNowOrWait(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    setUp();
                } catch (Exception e) {
                    Globals.Log.error("Error establishing subscription: " + e, e);
                    disconnect();
                }
            }
        });
	}
	
	private void newStreams() throws IOException
	{
	    // Writes pass through a buffer and gzip before reaching bout, so bout only ever holds
	    // compressed bytes, and those form a complete gzip stream only after dataOut is closed.
	    bout = new ByteArrayOutputStream();
	    dataOut = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(bout)));
	}
	
	private void setUp() throws Exception
	{
	    BlueSwingUtilities.checkSwingThread();
	    newStreams();
	    
        LiveModel liveModel = MsMain.getServer().getLiveModel();
        ModelGraph modelGraph = liveModel.getModelGraph();

        TimeSelection timeSelection = modelGraph.getTimeSelection();

        // The shared graph's time selection is switched to live time only while the snapshot is
        // built. The finally block restores it even if RmiModel.create throws, so other users of
        // the graph never see the temporary selection.
        try
        {
            // set the modelGraph to the current time to generate the latest RmiModel
            modelGraph.setTimeSelection(new ServerClockLiveTime(System.currentTimeMillis()));
            
            this.startingGraph = RmiModel.create(
                    modelGraph, liveModel.getDiscoveredAppPoliciesCopy());
        }
        finally
        {
            //set back the time selection
            modelGraph.setTimeSelection(timeSelection);
        }

        // The listener is registered only after the snapshot exists, so events reported from then
        // on are queued on top of it.
        this.myLiveListener = new ZenlaVioEventListener()
        {
            @Override
            public void eventsHappened(IEventBundle eventsTaken)
            {
                try {
                    // A write failure is logged here and not passed back to whatever reported the
                    // events.
                    queueLiveUpdates(eventsTaken);
                } catch (IOException e) {
                    Globals.Log.error("Gack! " + e, e);
                }
            }
        };
        
        MsMain.getServer().addListener(myLiveListener);
	}
	
    private void queueLiveUpdates(IEventBundle eventsTaken) throws IOException
    {
        // Events that arrive after a disconnect, or before setUp has created the streams, are
        // dropped.
        if (disconnected || dataOut == null || bout == null)
            return;

        // Example with the default threshold: if the last fetch was 301 seconds ago, then 301000 >
        // 300000, and this bundle triggers the disconnect instead of being queued.
        if (lastUpdateDeliveryTime != 0
            && System.currentTimeMillis() - lastUpdateDeliveryTime > DisconnectedThreshold)
        {       
            String uname = null;
            try {
                // The user name is used only in the log message; any failure to read it leaves it
                // null.
                uname = this.server.getUser().getName();
            } catch (Exception e){
                //ignored
            }
            
            Globals.Log.warn("ModelSubscription disconnecting user " + uname + " due to timeout, threshold=" + DisconnectedThreshold);
            disconnect();
            return;
        }

        queueEvents(eventsTaken);
    }
    
    /**
     * Events of these types are left out of the stream entirely.
     */
    private boolean shouldNotForwardEvent(IEventNode n){
        
        return "BlackBoxFileContent".equals(n.getType()) || "PDResponse".equals(n.getType());
        
    }
    
    /**
     * Both request log types are emitted as a copy made with the type RequestLog.
     */
    private boolean isRequestLog(IEventNode n){
        
        return "ServerRequestLog".equals(n.getType()) || "ClientRequestLog".equals(n.getType());
        
    }
    
	/**
	 * Each bundle is written as one record: the source UUID as two longs, the local event time,
	 * the count of forwarded events, then each forwarded event prefixed by its byte count.
	 */
	private void queueEvents(IEventBundle eventsTaken) throws IOException
	{
        int count = eventsTaken.getNumEvents();

        // A first pass counts the events that survive filtering, because the count is written
        // before the events and must match the number actually emitted. For example, a bundle of
        // five events with two BlackBoxFileContent nodes gets a header count of three.
        int forwardEventCount = 0;
        for (int i = 0; i < count; i++) { 
            IEventNode n = eventsTaken.getEvent(i);
            if( shouldNotForwardEvent(n) == false){
                forwardEventCount++;
            }
        }
        
        
        dataOut.writeLong(eventsTaken.getSource().getMostSignificantBits());
        dataOut.writeLong(eventsTaken.getSource().getLeastSignificantBits());
        dataOut.writeLong(eventsTaken.getLocalEventTime());
        
        dataOut.writeInt(forwardEventCount);
        
        for (int i = 0; i < eventsTaken.getNumEvents(); i++) {

            IEventNode n = eventsTaken.getEvent(i);
            if( shouldNotForwardEvent(n)){
                //do not forward these
                continue;
            }
            
            IEventNode eventNode = n;
            if(isRequestLog(eventNode)){
                eventNode = EventNode.copyOf(eventNode, true, true, "RequestLog");
            }

            emitter.emitWithPrecedingByteCount(eventNode, dataOut);
        }
	}
	
	/**
	 * Only the first call clears state, decrements the count and notifies the server; later calls
	 * return at once. Setting the streams to null makes queueLiveUpdates drop any further events.
	 */
	public void disconnect()
	{
	    if (disconnected)
            return;
	    
	    disconnected = true;
	    
	    myLiveListener = null;
	    dataOut = null;
	    bout = null;
	    
	    synchronized (ModelSubscription.class) {
	        --numSubscriptions;
	    }
	    
	    server.disconnectSubscription(this);
	}
	
    /**
     * Must run on the Swing thread, the same thread the fetch methods use.
     */
    private byte[] compressAndClearUpdates() throws IOException
    {
        BlueSwingUtilities.checkSwingThread();
        
        // An empty bundle stamped with this process's UUID and the current time is appended as the
        // last record of each batch, so even a batch with no events holds one record.
        queueEvents(new EventBundle(ProcessUUID.get(), System.currentTimeMillis()));
        dataOut.flush();
        // Closing writes the gzip trailer, so it has to come before toByteArray or the returned
        // bytes would be incomplete.
        dataOut.close();

        byte[] r = bout.toByteArray();
        // A fresh buffer starts the next batch; events queued from here on go to the next
        // getUpdate.
        newStreams();
        return r;
    }
	
	@Override
	public RmiModel getInitialModel() throws RemoteException
	{
        // The holder carries the result out of the Swing-thread runnable; a null result after the
        // wait means the subscription is disconnected.
        ObjectHolder<RmiModel> ret = new ObjectHolder<RmiModel>();
        BlueSwingUtilities.invokeNowOrWait(new Runnable()
        {
            @Override
            public void run()
            {
                if (disconnected) {
                    ret.set(null);
                    return;
                }
                
                // A second call finds startingGraph already null and fails.
                if (startingGraph == null)
                    throw new IllegalStateException("Do not call getInitialModelGraph() twice");
                
                // Delivering the model starts the timeout clock.
                lastUpdateDeliveryTime = System.currentTimeMillis();
                ret.set(startingGraph);
                startingGraph = null;
            }
        });
        
        RmiModel rm = ret.get();
        if (rm == null)
            throw new ConnectException("Disconnected Model");
		return rm;
	}
	
	@Override
	public ModelSubscriptionUpdate getUpdate() throws RemoteException
	{
        ObjectHolder<ModelSubscriptionUpdate> ret = new ObjectHolder<ModelSubscriptionUpdate>();
        BlueSwingUtilities.invokeNowOrWait(new Runnable()
        {
            @Override
            public void run()
            {
                if (disconnected) {
                    ret.set(null);
                    return;
                }
                
                // getUpdate is allowed only after the initial model has been taken.
                if (startingGraph != null)
                    throw new IllegalStateException("Do not call getUpdate() before calling getInitialModelGraph()");
                
                // Each poll resets the timeout clock.
                lastUpdateDeliveryTime = System.currentTimeMillis();
                try {
                    byte[] bytes = compressAndClearUpdates();
                    Set<ApplicationPolicy> policies = MsMain.getServer().getLiveModel().getDiscoveredAppPoliciesCopy();
                    ret.set(new ModelSubscriptionUpdate(bytes, policies));
                } catch (IOException e) {
                    Globals.Log.error("Gack! " + e, e);
                }
            }
        });
        
        ModelSubscriptionUpdate r = ret.get();
        if (r == null)
            throw new ConnectException("Disconnected Model");
        return r;
	}
}
