/*
 * Routes each event of an incoming bundle to the model handler registered under the event's type
 * string, and those handlers update the shared ModelGraph. The constructor fills the
 * type-to-handler map once. eventsHappened then looks up each event by its type, logs and skips
 * events with no type, registers a stub for unseen types, and contains handler failures to the one
 * event. modelManagementServerRestart reuses the same dispatch path by feeding it built all-clear
 * and agent-disconnected events. The remove and structural-alert methods swap map entries so that
 * later events of those types go elsewhere.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.handlers.AModelEventHandler;
import com.zenlavio.factfinder.model.handlers.AgentConnectedHandler;
import com.zenlavio.factfinder.model.handlers.AgentDisconnectedHandler;
import com.zenlavio.factfinder.model.handlers.AgentLicensedHandler;
import com.zenlavio.factfinder.model.handlers.AgentUnlicensedHandler;
import com.zenlavio.factfinder.model.handlers.AlertThresholdAllClearHandler;
import com.zenlavio.factfinder.model.handlers.AlertThresholdClearHandler;
import com.zenlavio.factfinder.model.handlers.AlertThresholdExceededHandler;
import com.zenlavio.factfinder.model.handlers.AlertThresholdStructuralHandler;
import com.zenlavio.factfinder.model.handlers.AutoTraceClientLogHandler;
import com.zenlavio.factfinder.model.handlers.AutoTraceConfigChangedHandler;
import com.zenlavio.factfinder.model.handlers.AutoTraceServerLogHandler;
import com.zenlavio.factfinder.model.handlers.BlackBoxIndexHandler;
import com.zenlavio.factfinder.model.handlers.ClientRequestLogHandler;
import com.zenlavio.factfinder.model.handlers.ClientRequestMetricHandler;
import com.zenlavio.factfinder.model.handlers.CollectorAlertHandler;
import com.zenlavio.factfinder.model.handlers.DefineRequestIdKeyHandler;
import com.zenlavio.factfinder.model.handlers.DnsInfoHandler;
import com.zenlavio.factfinder.model.handlers.DurableIdentityChangedHandler;
import com.zenlavio.factfinder.model.handlers.ExtantVMWareInstallationHandler;
import com.zenlavio.factfinder.model.handlers.FactFinderInfoHandler;
import com.zenlavio.factfinder.model.handlers.HostSystemMetricHandler;
import com.zenlavio.factfinder.model.handlers.IncompleteInfoHandler;
import com.zenlavio.factfinder.model.handlers.IpInfoHandler;
import com.zenlavio.factfinder.model.handlers.MachineConfigurationHandler;
import com.zenlavio.factfinder.model.handlers.MachineResourceMetricHandler;
import com.zenlavio.factfinder.model.handlers.MachineStorageMetricHandler;
import com.zenlavio.factfinder.model.handlers.MetricDescriptorHandler;
import com.zenlavio.factfinder.model.handlers.MetricSampleHandler;
import com.zenlavio.factfinder.model.handlers.MetricsEndHandler;
import com.zenlavio.factfinder.model.handlers.MetricsStartHandler;
import com.zenlavio.factfinder.model.handlers.PingReplyHandler;
import com.zenlavio.factfinder.model.handlers.PortBoundHandler;
import com.zenlavio.factfinder.model.handlers.PortUnboundHandler;
import com.zenlavio.factfinder.model.handlers.ProcessExitedHandler;
import com.zenlavio.factfinder.model.handlers.ProcessInfoHandler;
import com.zenlavio.factfinder.model.handlers.ProcessResourceMetricHandler;
import com.zenlavio.factfinder.model.handlers.PropertyMapHandler;
import com.zenlavio.factfinder.model.handlers.ReadWaitMetricHandler;
import com.zenlavio.factfinder.model.handlers.ServerLinkStateHandler;
import com.zenlavio.factfinder.model.handlers.ServerRequestLogHandler;
import com.zenlavio.factfinder.model.handlers.ServerRequestMetricHandler;
import com.zenlavio.factfinder.model.handlers.ServerResponseMetricHandler;
import com.zenlavio.factfinder.model.handlers.ShardPatternsHandler;
import com.zenlavio.factfinder.model.handlers.StorageInfoHandler;
import com.zenlavio.factfinder.model.handlers.StubHandler;
import com.zenlavio.factfinder.model.handlers.TraceSessionStartedHandler;
import com.zenlavio.factfinder.model.handlers.TraceSessionStoppedHandler;
import com.zenlavio.factfinder.model.handlers.UnknownCommandHandler;
import com.zenlavio.factfinder.model.handlers.UrlInfoHandler;
import com.zenlavio.factfinder.model.handlers.VmMetricHandler;
import com.zenlavio.factfinder.model.handlers.ZoneInfoHandler;
import com.zenlavio.ms.alerts.AlertUtils;
import com.zenlavio.ms.server.license.CollectorLicenseManager;
import com.zenlavio.ms.server.license.NullLicenseUpdateHandler;
import com.zenlavio.util.ProcessUUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This is the {@link ZenlaVioEventListener} that listens to the events
 * coming in from an event source and dispatches each of them, by event type,
 * to the model handlers registered in {@link #addModelListeners()}.
 */
public class SourceListener implements ZenlaVioEventListener {

    /**
     * Maps an event type string to its handler, with one entry per key, so a later put for the
     * same type replaces the earlier one. Several keys can map to handlers of the same class, and
     * the three alert types can share one instance.
     */
    protected final HashMap<String, AModelEventHandler> eventHandlers = new HashMap<String, AModelEventHandler>();
    /**
     * Passed to each handler built in addModelListeners and read by modelManagementServerRestart
     * to find the connected machines.
     */
    protected final ModelGraph modelGraph;

    /**
     * @param modelGraph               to be updated
     * @param collectorLicenseManager  passed to the handlers that deal with licensing
     */
    public SourceListener(final ModelGraph modelGraph, final CollectorLicenseManager collectorLicenseManager) {
        // Both fields are assigned before addModelListeners runs because the handlers are built
        // from them; calling it earlier would pass null to the handler constructors.
        this.modelGraph = modelGraph;
        this.collectorLicenseManager = collectorLicenseManager;

        this.addModelListeners();
    }
    /**
     * Delegates to the two-argument constructor with a new CollectorLicenseManager wrapping a
     * NullLicenseUpdateHandler, so the licensing handlers still receive a non-null manager.
     */
    public SourceListener(final ModelGraph modelGraph) {
        this(modelGraph, new CollectorLicenseManager(new NullLicenseUpdateHandler()));
    }

    /**
     * Although declared after the constructors, this is a final field assigned in the first
     * constructor; it goes to the IP info, machine configuration and agent disconnected handlers.
     */
    private final CollectorLicenseManager collectorLicenseManager;

    /**
     * This is the central dispatch method that hands each event to the
     * handler registered for its type.
     *
     * @param events the bundle of events that is coming in.
     */
    @Override
    public void eventsHappened(final IEventBundle events) {
        // Source and local event time are read once per bundle and passed unchanged to the handler
        // of every event in it.
        final UUID source = events.getSource();
        final long localEventTime = events.getLocalEventTime();
        final int numEvents = events.getNumEvents();

        // Events are handled in index order, so the handler for event 1 sees the model as event 0
        // left it.
        for (int i = 0; i < numEvents; i++) {
            final IEventNode event = events.getEvent(i);
            final String type = event.getType();
            // An event with no type cannot be looked up, so it is logged with its children and
            // skipped while the rest of the bundle still runs.
            if (type == null) {
                Globals.Log.error("SourceListener: Got null type for event from "
                        + source + ": " + event.toSingleLineStringWithKids());
                continue;
            }
            final AModelEventHandler handler = eventHandlers.get(type);
            // An unregistered type is logged, then a StubHandler built from that type is stored
            // through add, keyed by the stub's getType(). The current event itself is not passed
            // to the stub and is dropped.
            if (handler == null) {
                Globals.Log.error("SourceListener: No handler for type '"
                        + type + "' from " + source + ": " + event.toSingleLineStringWithKids());
                // so the error is logged only once for this type
                this.add(new StubHandler(type));
                continue;
            }
            // Any Throwable from a handler, errors included, is caught and logged with the event
            // text, so one failing event does not abort the remaining events of the bundle.
            try {
                handler.eventHappened(source, event, localEventTime);
            }
            catch (final Throwable t) {
                Globals.Log.error("SourceListener: Error in handling {"
                        + event.toSingleLineStringWithKids() + "} from " + source + ": " + t.toString(), t);
            }
        }
    }

    /**
     * Method used to apply a model management restart (and the implicit shutdown) to our model.
     *
     * @param time the event time used for the generated events
     */
    public void modelManagementServerRestart(final long time) {
        // pretend to send an all-clear event
        this.eventsHappened(EventBundle.singleton(ProcessUUID.get(), AlertUtils.makeAllClearEvent(time), time));

        // and pretend to send an agent disconnected message for each connected
        // agent
        final Set<Machine> copy = new HashSet<Machine>(this.modelGraph.getAllMachines());
        // The machines are copied into a new set first, so the loop does not walk the graph's own
        // collection while the disconnect events it dispatches are handled against that same
        // graph.
        for (final Machine machine : copy) {
            // Only connected machines with a session id get an event; the id is required because
            // it becomes the bundle source that eventsHappened hands to the handler.
            if (machine.isAgentConnected()
                    && machine.getAgentSessionId() != null) {
                final EventNode disco = AgentUtils.makeDisconnectedEvent();
                // Each disconnect goes as its own single-event bundle through eventsHappened, so
                // it takes the same lookup and error handling as live events, stamped with the
                // given time.
                this.eventsHappened(EventBundle.singleton(machine.getAgentSessionId(), disco, time));
            }
        }
    }

    /**
     * Most handlers are keyed by their own getType(); the explicit puts below add extra type names
     * for handler classes already registered.
     */
    private void addModelListeners() {
        // Stub handlers give these types a map entry, so their events do not take the unknown-type
        // error path in eventsHappened.
        this.add(new StubHandler("ExtantStateStart"));
        this.add(new StubHandler("ExtantStateEnd"));
        this.add(new MetricsStartHandler(this.modelGraph));
        this.add(new MetricsEndHandler(this.modelGraph));
        // This handler, MachineConfigurationHandler and AgentDisconnectedHandler are the ones
        // given the license manager.
        this.add(new IpInfoHandler(this.modelGraph, this.collectorLicenseManager));
        this.add(new ZoneInfoHandler(this.modelGraph));
        this.add(new DnsInfoHandler(this.modelGraph));
        this.add(new IncompleteInfoHandler(this.modelGraph));
        this.add(new MachineConfigurationHandler(this.modelGraph, this.collectorLicenseManager));
        this.add(new MachineResourceMetricHandler(this.modelGraph));
        this.add(new PortBoundHandler(this.modelGraph));
        this.add(new PortUnboundHandler(this.modelGraph));
        // ExtantPortBound gets its own PortBoundHandler instance, so both port-bound type names
        // reach the same handler logic.
        this.eventHandlers.put("ExtantPortBound", new PortBoundHandler(this.modelGraph));
        this.add(new ProcessInfoHandler(this.modelGraph));
        this.add(new ProcessExitedHandler(this.modelGraph));
        this.add(new ProcessResourceMetricHandler(this.modelGraph));
        this.add(new PropertyMapHandler(this.modelGraph));
        this.add(new ReadWaitMetricHandler(this.modelGraph));
        this.add(new ServerResponseMetricHandler(this.modelGraph));
        this.add(new ServerLinkStateHandler(this.modelGraph));
        this.add(new CollectorAlertHandler(this.modelGraph));
        this.add(new StubHandler("CollectorDriverStatistics"));
        this.add(new StubHandler("CollectorServiceStatistics"));
        this.add(new StorageInfoHandler(this.modelGraph));
        this.add(new MachineStorageMetricHandler(this.modelGraph));
        this.add(new BlackBoxIndexHandler(this.modelGraph));
        this.add(new StubHandler("BlackBoxFileContent"));
        this.add(new StubHandler("PDResponse"));
        this.add(new UrlInfoHandler(this.modelGraph));
        this.add(new StubHandler("UrlMetric"));
        this.add(new ServerRequestMetricHandler(this.modelGraph));
        this.add(new ClientRequestMetricHandler(this.modelGraph));
        this.add(new ServerRequestLogHandler(this.modelGraph));
        this.add(new ClientRequestLogHandler(this.modelGraph));
        this.add(new DefineRequestIdKeyHandler(this.modelGraph));
        this.add(new AutoTraceConfigChangedHandler(this.modelGraph));
        this.add(new AutoTraceClientLogHandler(this.modelGraph));
        this.add(new AutoTraceServerLogHandler(this.modelGraph));
        // The time and error variants of the auto-trace logs map to separate instances of the
        // server and client log handler classes registered just above.
        this.eventHandlers.put("AutoTraceServerTimeLog", new AutoTraceServerLogHandler(this.modelGraph));
        this.eventHandlers.put("AutoTraceServerErrorLog", new AutoTraceServerLogHandler(this.modelGraph));
        this.eventHandlers.put("AutoTraceClientTimeLog", new AutoTraceClientLogHandler(this.modelGraph));
        this.eventHandlers.put("AutoTraceClientErrorLog", new AutoTraceClientLogHandler(this.modelGraph));
        this.add(new AgentConnectedHandler(this.modelGraph));
        this.add(new AgentDisconnectedHandler(this.modelGraph, this.collectorLicenseManager));
        this.add(new AgentLicensedHandler(this.modelGraph));
        this.add(new AgentUnlicensedHandler(this.modelGraph));
        this.add(new TraceSessionStartedHandler(this.modelGraph));
        this.add(new TraceSessionStoppedHandler(this.modelGraph));
        this.add(new FactFinderInfoHandler(this.modelGraph));
        this.add(new ExtantVMWareInstallationHandler(this.modelGraph));
        this.add(new HostSystemMetricHandler(this.modelGraph));
        this.add(new VmMetricHandler(this.modelGraph));
        // Entries under the alert type names are later overwritten by removeAlertHandlers or
        // useStructuralAlertHandlers, whichever runs last.
        this.add(new AlertThresholdExceededHandler(this.modelGraph));
        this.add(new AlertThresholdClearHandler(this.modelGraph));
        this.add(new AlertThresholdAllClearHandler(this.modelGraph));
        // these are ignored
        this.add(new StubHandler("GenericHostSystemInfo"));
        this.add(new StubHandler("GenericHostSystemResourceMetric"));
        this.add(new StubHandler("GenericVMInfo"));
        this.add(new StubHandler("GenericVMResourceMetric"));
        // metric descriptors and metric samples
        this.add(new MetricDescriptorHandler(this.modelGraph));
        this.add(new MetricSampleHandler(this.modelGraph));
        // and shard patterns, too
        this.add(new ShardPatternsHandler(this.modelGraph));
        // can handle ping
        this.add(new PingReplyHandler(this.modelGraph));
        // can handle durable identity changes from the agent side
        this.add(new DurableIdentityChangedHandler(this.modelGraph));
        // eats unknown commands
        this.add(new UnknownCommandHandler(this.modelGraph));
    }

    /**
     * Keys by the handler's own getType(), so a later handler with the same type replaces an
     * earlier one instead of adding a second.
     */
    private void add(final AModelEventHandler handler) {
        this.eventHandlers.put(handler.getType(), handler);
    }

    /**
     * @param type of the EventNode type. This is the thing that is handled by the given handler.
     */
    public void removeHandler(final String type) {
        // The type is mapped to a StubHandler instead of being removed from the map, so its events
        // still find an entry and are not logged as unknown in eventsHappened.
        this.eventHandlers.put(type, new StubHandler(type));
    }

    /**
     * Stubs out the three threshold alert types; a later useStructuralAlertHandlers call replaces
     * these stubs again.
     */
    public void removeAlertHandlers() {
        this.removeHandler("AlertThresholdExceeded");
        this.removeHandler("AlertThresholdClear");
        this.removeHandler("AlertThresholdAllClear");
    }

    public void useStructuralAlertHandlers() {
        // A single structural handler instance serves all three alert types, so any state it keeps
        // is shared between exceeded, clear and all-clear events.
        final AModelEventHandler handler = new AlertThresholdStructuralHandler(this.modelGraph);
        this.eventHandlers.put("AlertThresholdExceeded", handler);
        this.eventHandlers.put("AlertThresholdClear", handler);
        this.eventHandlers.put("AlertThresholdAllClear", handler);
    }
}
