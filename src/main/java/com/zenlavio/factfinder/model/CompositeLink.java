/*
 * Models a dependency edge from a client Process to a BoundPort on the server side. Subclasses
 * supply the link-state metric and the specific server IP. The constructor does not register the
 * link; subclasses call finalCreationWork, which registers it with the client, the bound port and
 * the graph's model filter, and removeThyself undoes those same three registrations. Names,
 * context tuples and tooltips are built from both endpoints. Connection counts, failure state and
 * fading are read from the link-state and read-wait metrics, with missing values counted as zero.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.LinkStateDataPointField;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.NumberUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class CompositeLink extends ModelEdge {
    
	public static final long serialVersionUID = 3041530352167474626L;
	
	/**
	 * Client side of the link; the model graph for this link is also reached through it.
	 */
	private final Process client;
    /**
     * Server side of the link, supplying the server machine, IP/port, zone and accepting
     * processes.
     */
    private final BoundPort boundPort;
    
    public CompositeLink(final Process client, final BoundPort boundPort) {
        this.client = client;
        this.boundPort = boundPort;
    }
    
    /**
     * Registers with the client, the bound port and the model filter, in the same order that
     * removeThyself reverses.
     */
    protected final void finalCreationWork(){
        client.addCompositeLink(this);
        getBoundPort().addCompositeLink(this);
        
        final ModelGraph modelGraph = client.getModelGraph();
        modelGraph.getModelFilter().createLinkEdge(this);
    }

    public BoundPort getBoundPort() {
        return boundPort;
    }

    @Override
    public Machine getClientMachine() {
        return client.getMachine();
    }

    @Override
    public Machine getServerMachine() {
        return boundPort.getMachine();
    }
    
    @Override
    public abstract IRawMetric<LinkStateDataPointField> getLinkStateMetric();
    
    public abstract IPvX getSpecificServerIP();
    
    public IpPort getServerIpPort() {
        return boundPort.getIpPort();
    }
    
    public int getServerPort() {
        return boundPort.getPort();
    }
    
    @Override
    public ModelGraph getModelGraph(){
        return client.getModelGraph();
    }

    /**
     * Does not need to be unique
     */
    @Override
    public String getName(){
        // The suffix stays empty when the bound port has no real effective process, giving "C on
        // M1 to <port> on M2" instead of "C on M1 to <port> (S) on M2".
        String serverProcessName = "";
        final Process acceptorProcess = boundPort.getEffectiveProcessIfReal();
        if (acceptorProcess != null){
            serverProcessName = " (" + acceptorProcess.getName() + ")";
        }
        return client + " on " + getClientMachine() + " to " +
                        getBoundPort().getIpPort().toStringWithPortUnlessWildcard() + serverProcessName + " on " + getServerMachine();
    }

    @Override
    public Map<ContextName,String> getNameTuples() {
        // Builds a fresh map on each call. Optional keys (ClientContainer, ServerProcess,
        // ServerProcessGroup, ServerContainer, Ip) are left out rather than mapped to null when
        // their source is null. Type is TcpDependency whatever the transport.
        Map<ContextName,String> nameTuples = new HashMap<ContextName,String>();
        nameTuples.put(ContextName.Type, TypeName.TcpDependency.getName());
        nameTuples.put(ContextName.ClientMachine, getClientMachine().getName());
        nameTuples.put(ContextName.ClientMachineIPv4s, getClientMachine().getIPv4NameTuple());
        nameTuples.put(ContextName.ClientProcess, client.getSimpleName());
        nameTuples.put(ContextName.ClientProcessGroup, client.getGroupGivenName());
        final String processZoneName = client.getProcessZoneNamePossiblyGlobal();
        if (processZoneName != null){
            nameTuples.put(ContextName.ClientContainer, processZoneName);
        }
        nameTuples.put(ContextName.ServerMachine, getServerMachine().getName());
        nameTuples.put(ContextName.ServerMachineIPv4s, getServerMachine().getIPv4NameTuple());
        
        final Process effectiveServerProcess = boundPort.getEffectiveProcessIfReal();
        if (effectiveServerProcess != null){
            nameTuples.put(ContextName.ServerProcess, effectiveServerProcess.getSimpleName());
            nameTuples.put(ContextName.ServerProcessGroup, effectiveServerProcess.getGroupGivenName());
        }
        final Zone serverZone = boundPort.getZone();
        if (serverZone != null){
            nameTuples.put(ContextName.ServerContainer, serverZone.getName());
        }
        
        // Only client-created links put their specific server IP into the tuples.
        if (this instanceof ClientCreatedLink){
            nameTuples.put(ContextName.Ip, getSpecificServerIP().toString());
        }
        nameTuples.put(ContextName.Port, String.valueOf(getServerPort()));
        nameTuples.put(ContextName.Transport, TransportConstants.toString(boundPort.getIpPort().getTransport()));
        return nameTuples;
    }
    
    /**
     * True only when both sides qualify: the client is not flagged non-transactional and the port
     * has a transactional acceptor.
     */
    public boolean isTransactional(){
    	return !client.isNonTransactional() && boundPort.hasTransactionalAcceptor();
    }
    
    @Override
    public boolean isAssociatedWithApp(final Application app) {
    	return app.getAppContents().contains(CompositeLink.this);
    }
    
    @Override
	public boolean isAssociatedWithAppRightward(Application application) {
    	// Requires both membership in the app and the client machine lying to the right in the app
    	// contents.
    	return isAssociatedWithApp(application) &&
    	   application.getAppContents().isToTheRight(getClientMachine());
	}
    
    public String getShortNameForFrontEnd() {
        return this.client + " on " + getClientMachine() + " to Port " +
            this.boundPort.getIpPort().getPortAndTransportString();
    }
    
    /**
     * Shows the live count from the most recent bucket, not a total. The text starts with <html>
     * so the header can be rendered in bold.
     */
    public String getLiveConnectionsTooltip() {
        final int numLive = getNumRecentlyLive();
        final StringBuilder builder = new StringBuilder();
        builder.append( "<html><b>Live connections from Client ");
        builder.append(this.client);
        builder.append( " to Server ");
        builder.append( this.boundPort.getName() );
        builder.append( " (");
        builder.append(this.boundPort.getIpPort().getPortAndTransportString());
        builder.append( "): </b>");
        builder.append(numLive);
        return builder.toString();
    }
    
    public String getTotalConnectionsTooltip() {
        final int totalConnections = getTotalConnectionCount();
        final StringBuilder builder = new StringBuilder();
        builder.append("<html><b>Total connections from Client ");
        builder.append(this.client);
        builder.append( " to Server ");
        builder.append(this.boundPort.getName());
        builder.append( " (");
        builder.append(this.boundPort.getIpPort().getPortAndTransportString());
        builder.append("): </b>");
        builder.append(totalConnections);
        return builder.toString();
    }
    
    /**
     * The "Recently" methods read the metric's most recent value, while the "ever" and total
     * methods read its sum. A null result becomes zero through NumberUtils.
     */
    public int getNumRecentlyEstablished() {
        return NumberUtils.getZeroIfNullInt(
                getLinkStateMetric().getMostRecentValue(MetricDisplayInformation.MetricType.LinksEstablished));
    }
    
    private boolean areAnyEverEstablished() {
        return NumberUtils.getZeroIfNullInt(
                getLinkStateMetric().getSum(MetricDisplayInformation.MetricType.LinksEstablished)) > 0;
    }
    
    @Override
    public int getNumRecentlyLive() {
        return NumberUtils.getZeroIfNullInt(
                getLinkStateMetric().getMostRecentValue(MetricDisplayInformation.MetricType.LinksLive));
    }
    
    private boolean areAnyEverLive() {
        return NumberUtils.getZeroIfNullInt(
                getLinkStateMetric().getSum(MetricDisplayInformation.MetricType.LinksLive)) > 0;
    }
    
    @Override
    public int getNumTerminated() {
        return NumberUtils.getZeroIfNullInt(
                getLinkStateMetric().getSum(MetricDisplayInformation.MetricType.LinksTerminated));
    }
    
    public int getNumRecentlyTerminated() {
        return NumberUtils.getZeroIfNullInt(
                getLinkStateMetric().getMostRecentValue(MetricDisplayInformation.MetricType.LinksTerminated));
    }
    
    private boolean areAnyEverTerminated() {
        return getNumTerminated() > 0;
    }
    
    /**
     * Example: 3 failed connections and zero established, live and terminated sums gives true; a
     * single terminated connection in the history makes it false.
     */
    @Override
    public boolean areAllFailed(){
        return areAnyFailed() && !areAnyEverConnected();
    }
    
    @Override
    public boolean areAnyFailed(){
        return getNumFailed() > 0;
    }
    
    /**
     * Failures are summed from the read-wait metric, not from the link-state metric.
     */
    @Override
    public int getNumFailed() {
        return NumberUtils.getZeroIfNullInt(
        		getReadWaitMetric().getSum(MetricDisplayInformation.MetricType.FailedConnections));
    }
    
    private boolean areAnyEverConnected() {
        return
            areAnyEverEstablished() ||
            areAnyEverLive() ||
            areAnyEverTerminated();
    }
    
    /**
     * Mixes a current value with a total: 2 live now plus 5 terminated over the whole metric gives
     * 7.
     */
    public int getTotalConnectionCount() {
        return getNumRecentlyLive() + getNumTerminated();
    }
    
    /**
     * Both terms come from the most recent bucket: 2 live plus 1 just terminated gives 3.
     */
    public int getRecentConnectionCount() {
        return getNumRecentlyLive() + getNumRecentlyTerminated();
    }
    
    @Override
    protected void removeThyself(){
        // The isRemoved guard stops a repeated call from unregistering twice; super.removeThyself
        // runs either way.
        if (!isRemoved()){
            client.removeCompositeLink(this);
            getBoundPort().removeCompositeLink(this);
            
            final ModelGraph modelGraph = getModelGraph();
            modelGraph.getModelFilter().removeLinkEdge(this);
            
        }
        super.removeThyself();
    }

    @Override
    protected boolean shouldBeFaded() {
        // Fades when the latest bucket has neither live nor newly established connections, even if
        // earlier buckets had some. getStatusText then reports "Terminated".
        return getNumRecentlyLive() == 0 && getNumRecentlyEstablished() == 0;
    }

    public String getStatusText() {
        return isFaded() ? "Terminated" : "Active";
    }

    public String getFailedText() {
        final int numFailed = getNumFailed();
        // Zero yields "0"; any other count yields text such as "3 failed".
        if (numFailed == 0){
            return String.valueOf(numFailed);
        } else {
            return numFailed + " failed";
        }
    }
    
    public Process getClient() {
        return client;
    }
    
    public Collection<RequestMetricManager> getRequestMetricManagers(){
        // The base link has no request metrics and returns an empty set.
        return BlueCollections.emptySet();
    }
    
    /**
     * Independent of the link state metric.
     */
    public boolean isSelfLink(){
        // Compares references, so only the very same Machine instance counts as a self link.
        return getClientMachine() == getServerMachine();
    }
    
    public boolean isCollectorLink(){
        // True if either end is the product's own process: the client, or any accepting process on
        // the bound port. False when the client is not one and there are no such acceptors.
        if (client.isZenlaVioProduct()){
            return true;
        }
        for (final Process acceptor : boundPort.getAcceptingProcesses()){
            if (acceptor.isZenlaVioProduct()) return true;
        }
        return false;
    }
}
