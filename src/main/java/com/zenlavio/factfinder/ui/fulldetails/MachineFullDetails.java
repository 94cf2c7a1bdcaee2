/*
 * Builds the tabbed full-details view for one machine. The constructor adds a tab for each area
 * that has data: service levels, server stack, processes, front-ends, back-ends, storage and
 * configuration, plus one tab per request protocol served or sent. Each tab is built in its own
 * try block, so one failure does not stop the rest. Per-protocol and per-process tabs are kept in
 * maps so each is created once, and getViewState and applyViewState copy every open tab's state to
 * and from a MachineFullDetailsViewState, reopening process explorers last. An optional
 * plugin-data tab lists ProcessInfo events per process pool and prints the selected one.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.ABlueTab;
import com.zenlavio.factfinder.ui.CloseableTabHeader;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder;
import com.zenlavio.factfinder.ui.fulldetails.process.ProcessExplorerTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.BackEndsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ClientRequestsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.FrontEndsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.MachineConfigurationTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.MachineServerStackTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ProcessOverviewTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ServerRequestsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ServiceLevelsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.StorageTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.TraceRequestIdInfo;
import com.zenlavio.factfinder.ui.util.PluginDataHelper;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.EventNodeTextSerializer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.util.StringUtils;

/**
 * Full-details panel for one Machine, placing its tabs in the inherited tabbedPane.
 */
public class MachineFullDetails extends FullDetails
{
	// variables
	//---------------------------------------------------------------------------
	private final Machine					machine;
	/**
	 * Each tab field stays null when its tab is not created, either because there was no data or
	 * because its constructor threw; the view-state methods test every one for null.
	 */
	private FrontEndsTab					frontEndsTab;
	private BackEndsTab						backEndsTab;
	private ProcessOverviewTab				processOverviewTab;
	private ServiceLevelsTab				serviceLevelsTab;
	private StorageTab						storageTab;
	private MachineServerStackTab			serverStackTab;
	private MachineConfigurationTab			machineConfigurationTab;

	/**
	 * Passed unchanged to the service-level, request and process explorer tabs, including
	 * explorers opened after construction.
	 */
	private final boolean					isOriginalTimeLive;

	/**
	 * Keeps at most one explorer tab per process; closeTab removes the entry, so reopening a
	 * closed explorer builds a fresh tab.
	 */
	private final Map<Process, ProcessExplorerTab> processExplorerTabs = new HashMap<Process, ProcessExplorerTab>();

	/**
	 * Keyed by protocol label, so links or pools sharing a protocol share one tab; the same labels
	 * key the saved view states.
	 */
	private final Map<String, ClientRequestsTab> protocolToClientRequestsTab = new HashMap<String, ClientRequestsTab>();

	private final Map<String, ServerRequestsTab> protocolToServerRequestsTab = new HashMap<String, ServerRequestsTab>();

	/**
	 * Kept from the constructor only so that explorer tabs opened later by
	 * createProcessExplorerTab get the same trace maps.
	 */
	private final Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> clientTraceAvailability;
	private final Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> serverTraceAvailability;

	// constructors and initialization
	//---------------------------------------------------------------------------

	public MachineFullDetails(Machine machine, FullDetailsFrame frame, 
			Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> inMapClientTraces,
			Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> inMapServerTraces,
			Set<AppInfo> appInfos, boolean isOriginalTimeLive)
	{
		super(frame);
		
		this.machine = machine;
		this.clientTraceAvailability = inMapClientTraces;
		this.serverTraceAvailability = inMapServerTraces;
		this.isOriginalTimeLive = isOriginalTimeLive;
		
		this.setLayout(new BorderLayout());

		// Holds the message of the latest failing tab: every failure is logged, but only the last
		// one is shown in the dialog once all tabs are built.
		String errorMsg = null;
		try
		{
			serviceLevelsTab = new ServiceLevelsTab(machine, this, appInfos, isOriginalTimeLive);
			addTab(serviceLevelsTab, "Service Level Summary for " + machine);
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Service Level Summary tab";
			Globals.Log.error(errorMsg, e);
		}

		try
		{
			// The server stack tab appears only if the agent was recently at full volume or the VM
			// metric has data.
			if (machine.hasAgentBeenFullVolumeInRecentMemory() || machine.getVmMetric().hasData())
			{
				serverStackTab = new MachineServerStackTab(machine, this);
				addTab(serverStackTab, "Server stack for " + machine);
			}
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Server Stack tab";
			Globals.Log.error(errorMsg, e);
		}
		
		try
		{
			//display the process details if we have any processes
			if (!machine.getAllProcesses().isEmpty())
			{
				processOverviewTab = new ProcessOverviewTab(machine, this);
				addTab(processOverviewTab, "Process Overview for " + machine);
			}
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Process Overview tab";
			Globals.Log.error(errorMsg, e);
		}
		
		try {
			Collection<CompositeLink> frontEnds = machine.getInCompositeLinks();
			//Front-ends tab
			if (! frontEnds.isEmpty()) {
				// Shared-IP member links are replaced by the front-ends of their clients.
				Set<CompositeLink> originalCompositeLinks = new HashSet<CompositeLink>();
				Set<CompositeLink> replacementCompositeLinks = new HashSet<CompositeLink>();
				// Collects replacements and removals first and applies them after the loop, since
				// the loop would otherwise change the collection it is iterating; e.g. in-links A
				// and member link M, whose client has in-links B and C, become A, B, C.
				for (CompositeLink frontEndLink : frontEnds) {
						if (frontEndLink instanceof SharedIpMachine.SharedIpMemberLink) {
							replacementCompositeLinks.addAll(((SharedIpMachine.SharedIpMemberLink)frontEndLink).getClient().getInCompositeLinks());
							originalCompositeLinks.add(frontEndLink);
						}
				}
				frontEnds.removeAll(originalCompositeLinks);
				frontEnds.addAll(replacementCompositeLinks);
				this.frontEndsTab = new FrontEndsTab(frontEnds, this, "Front-Ends", true);
				addTab(this.frontEndsTab, "Front-Ends for " + machine);
			}
		} catch (Exception e) {
			errorMsg = "Error creating Front-Ends tab";
			Globals.Log.error(errorMsg, e);
		}
		

		try
		{
			List<CompositeLink> backEnds = machine.getOutCompositeLinks();
			//Back-ends tab
			if (!backEnds.isEmpty()) {
				this.backEndsTab = new BackEndsTab(backEnds, this, "Back-Ends", true);
				addTab(this.backEndsTab, "Back-Ends for " + machine);
			}
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Back-Ends tab";
			Globals.Log.error(errorMsg, e);
		}
		
		
		try
		{
			if (!machine.getStorageResources().isEmpty())
			{
				storageTab = new StorageTab(machine, this);
				addTab(storageTab, "Storage for " + machine);
			}
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Storage tab";
			Globals.Log.error(errorMsg, e);
		}


		try
		{
			// Unlike the other fixed tabs, the configuration tab has no data check and is always
			// attempted.
			this.machineConfigurationTab = new MachineConfigurationTab(machine, this); 
			addTab(this.machineConfigurationTab, "Machine Configuration, including VM Name, IP addresses, and DNS names");
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Machine Configuration tab";
			Globals.Log.error(errorMsg, e);
		}
		

		try {
			// Front-end-type requests
			for (ProcessPool pool : machine.getAllProcessPools()) {
				// A protocol gets a tab only if some pool's manager for it has metrics; the first
				// such manager creates a tab covering all of the machine's processes, so two pools
				// both serving protocol X yield a single X tab.
				for (RequestMetricManager protocol : pool.getAllServerRequestMetricManagers()) {
					if (protocol.getNumMetrics() > 0)  {
						String protocolLabel = protocol.getProtocol().getLabel();
						if (! this.protocolToServerRequestsTab.containsKey(protocolLabel)) {
							ServerRequestsTab serverRequestsTab = new ServerRequestsTab(machine, 
									machine.getAllProcesses(), inMapServerTraces, protocolLabel, this, isOriginalTimeLive, true);
							this.protocolToServerRequestsTab.put(protocolLabel, serverRequestsTab);
							this.addTab(serverRequestsTab, "Processes serving " + protocolLabel + " on " + machine);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Server Requests tab";
			Globals.Log.error(errorMsg, e);
		}

		try
		{
			// Back-end-type requests
			for (ClientCreatedLink link: machine.getOutClientCreatedLinks()) {

				// Same scheme for outgoing traffic: protocols seen on any outgoing client-created
				// link with metrics get one tab each, built from all outgoing composite links.
				for (RequestMetricManager protocol : link.getAllClientRequestMetricManagers()) {
					if (protocol.getNumMetrics() > 0 )  {
						String protocolLabel = protocol.getProtocol().getLabel();
						if (! this.protocolToClientRequestsTab.containsKey(protocolLabel))  {
							
							ClientRequestsTab thisClientRequestsTab = 
								new ClientRequestsTab(machine, machine.getOutCompositeLinks(), inMapClientTraces, 
										protocolLabel, this, isOriginalTimeLive, true);
							this.protocolToClientRequestsTab.put(protocolLabel, thisClientRequestsTab);

							this.addTab(thisClientRequestsTab, protocolLabel + " Sent From " + machine);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			errorMsg = "Error creating Client Requests tab";
			Globals.Log.error(errorMsg, e);
		}

		// Added straight to tabbedPane rather than through addTab, so this tab has no closeable
		// header and no entry in the view state.
		if (PluginDataHelper.showPluginDataTab())
			tabbedPane.addTab("Plugin Data", buildPluginDataPanel());
		
		this.add(tabbedPane, BorderLayout.CENTER);

		// The dialog has a null parent and appears once, after all tabs are in place.
		if (errorMsg != null)
			JOptionPane.showMessageDialog(null, errorMsg, "FactFinder Console", JOptionPane.ERROR_MESSAGE);
	}

	public Machine getMachine()
	{
		return machine;
	}

	/**
	 * Appends the panel under its own title, then replaces the tab's header with a
	 * CloseableTabHeader, initialised before it is installed; the new index is count minus one
	 * because addTab appends at the end.
	 */
	private int addTab(final ABlueTab panel, String tooltip)
	{
		tabbedPane.addTab(panel.getTitle(), null, panel, tooltip);
		int i = tabbedPane.getTabCount() - 1;
		CloseableTabHeader th = new CloseableTabHeader(panel, tabbedPane);
		th.initUI();
		tabbedPane.setTabComponentAt(i, th);
		return i;
	}

	/**
	 * Pairs a display label with a set of bar-chart data elements; toString returns the label, so
	 * Swing lists and combo boxes show it.
	 */
	public static class BarChartChoice
	{
		private final String fullName;
		private final String baseName;
		private final Set<BarChartBuilder.BarChartDataElement> elements;

		public BarChartChoice(MetricDisplayInformation mdi,
				Set<BarChartBuilder.BarChartDataElement> elements)
		{
			baseName = mdi.getLongName();
			String scalarizationName = MetricUtils.getScalarizationName(mdi);
			// Prefixes the scalarization name unless the long name already starts with it; e.g.
			// "Average" and "Response Time" give "Average Response Time", while "Average Response
			// Time" is left as it is.
			if (scalarizationName != null && !baseName.startsWith(scalarizationName))
				fullName = scalarizationName + " " + baseName;
			else
				fullName = baseName;
			this.elements = elements;
		}

		/**
		 * No metric here, so the full name and the base name are the same string.
		 */
		public BarChartChoice(String baseName,
				Set<BarChartBuilder.BarChartDataElement> elements)
		{
			fullName = baseName;
			this.baseName = baseName;
			this.elements = elements;
		}
		
		@Override
		public String toString()
		{
			return fullName;
		}

		public Set<BarChartBuilder.BarChartDataElement> getElements() { return elements; }

		public String getBaseName() { return baseName; }
	}

	/**
	 * Builds the plugin tab: plugin-derived names at the top, then, if any pool has a ProcessInfo
	 * event, a list of those pools beside a text area showing the selected event.
	 */
	private JComponent buildPluginDataPanel()
	{
		JPanel innerPanel = new JPanel(new MigLayout("flowy"));
		
		boolean any = false;
		for (Process proc : machine.getAllProcesses())
			any |= PluginDataHelper.addNames(innerPanel, proc, false);
		
		if (!any)
			innerPanel.add(new JLabel(
					"<html>This machine has no plugin-derived names."));
		
		// The placeholder text is replaced at once when item 0 is selected below, because that
		// selection fires the listener.
		final JTextArea tap = new JTextArea("Click a button.");
		tap.setFont(new Font("Courier", Font.PLAIN, 11));

		boolean haveProcessButtons = false;

		// Sort the process pools.
		// The order for equal executable names (which is likely to be all of
		// them) isn't necessarily entirely consistent across frays unless
		// something is provided to differentiate.
		TreeSet<ProcessPool> sortedPools = new TreeSet<ProcessPool>(new Comparator<ProcessPool>(){
			@Override
			public int compare(ProcessPool pp1, ProcessPool pp2)
			{
				// Orders by executable name ignoring case, then by one real PID string, then by
				// identity hash, so that two distinct pools never compare equal and the TreeSet
				// does not drop one as a duplicate.
				int rv = pp1.getExecutableName().compareToIgnoreCase(pp2.getExecutableName());
				if (rv != 0)
					return rv;
				rv = pp1.getOneRealPidString().compareTo(pp2.getOneRealPidString());
				if (rv != 0) 
					return rv;
				return System.identityHashCode(pp1) - System.identityHashCode(pp2);
			}});
		
		final DefaultListModel lstModule = new DefaultListModel();
		final JList list = new JList(lstModule);
		// Single selection lets the listener show exactly one event at a time.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		list.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Non-item values, including the null seen when the selection is cleared, leave
				// the text area unchanged.
				Object val = list.getSelectedValue();
				if (val instanceof ProcessListItem)
				{
					ProcessListItem pli = (ProcessListItem) val;
					StringBuilder sb = new StringBuilder();
					// The text is one padded line per field from the consumer, then a separator
					// and the same event written by the text serializer.
					pli.event.iterateData(new SimpleEventDataConsumer(sb));
					
					sb.append(StringUtils.getLineSeparator());
					sb.append("Event in plugin format:");
					sb.append(StringUtils.getLineSeparator());
					EventNodeTextSerializer writer = new EventNodeTextSerializer();
					String eventText = writer.serializeEventToString(pli.event);
					sb.append(eventText);
					
					String val2 = sb.toString();
					tap.setText(val2);
				}
			}
		});

		
		
		// now that we have a sorted list of process pools, populate the list box with the pool items
		sortedPools.addAll(machine.getAllProcessPools());
		// Only pools with a ProcessInfo event get a list item; the spacer and prompt label are
		// added once, before the first such item.
		for (ProcessPool pp : sortedPools)
		{
			IEventNode info = pp.getLastEventOfType("ProcessInfo");
			if (info != null)
			{
				if (!haveProcessButtons)
				{
					haveProcessButtons = true;
					innerPanel.add(Box.createVerticalStrut(20));
					innerPanel.add(new JLabel("Select one of the following list items to view ProcessInfo data:"));
				}
				// The label uses getPidString, while the sort above uses getOneRealPidString.
				final String base = pp.getExecutableName() + " " + pp.getPidString();
				final ProcessListItem item = new ProcessListItem(base, info);
				lstModule.addElement(item);
			}
		}
		
		JPanel p2 = new JPanel(new MigLayout("fill"));
		p2.add(innerPanel, "north");
		// The list and text area are added only when at least one item exists; selecting index 0
		// fires the listener so the first event shows straight away.
		if (haveProcessButtons)
		{
			list.setSelectedIndex(0);
			p2.add(list, "west, gapright 10");
			p2.add(tap, "grow");
		}
		return new JScrollPane(p2);
	}
	
	/**
	 * List entry whose toString supplies the shown label; the listener reads its event.
	 */
	private static class ProcessListItem
	{
		private final String label;
		private final IEventNode event;

		public ProcessListItem(String label, IEventNode event)
		{
			this.label = label;
			this.event = event;
		}
		
		@Override
		public String toString() { return label; }
	}
	
    /**
     * Receives each field of an event through iterateData and appends one line per field to the
     * shared builder; blobs, byte data and arrays are shown only as "(Not Listed)".
     */
    private static class SimpleEventDataConsumer implements EventDataConsumer
    {
		private final StringBuilder stringBuilder;

		public SimpleEventDataConsumer(StringBuilder stringBuilder)
		{
			this.stringBuilder = stringBuilder;
		}

		@Override
		public void blobData(String name, byte[] value) throws Exception
		{
			addData(name, "(Not Listed)");
		}

		@Override
		public void booleanData(String name, boolean value) throws Exception
		{
			addData(name, String.valueOf(value));
		}

		@Override
		public void bytesData(String name, byte[] value) throws Exception
		{
			addData(name, "(Not Listed)");
		}

		@Override
		public void intArrayData(String name, int[] value) throws Exception
		{
			addData(name, "(Not Listed)");
		}

		@Override
		public void stringArrayData(String name, String[] value) throws Exception
		{
			addData(name, "(Not Listed)");
		}

		@Override
		public void bytesArrayData(String name, byte[][] value) throws Exception
		{
			addData(name, "(Not Listed)");
		}

		@Override
		public void dateData(String name, long value) throws Exception
		{
			// The value is read as epoch milliseconds by Date(long) and printed both as a date and
			// as the raw number.
			addData(name, new Date(value).toString() + "  " + String.valueOf(value));
		}

		@Override
		public void fixedPointData(String name, int value) throws Exception
		{
			// Divides by 65536 to turn a 16.16 fixed-point int into a decimal; e.g. 98304 gives
			// 1.5.
			addData(name, String.valueOf(value/65536.0));
		}

		@Override
		public void intData(String name, int value) throws Exception
		{
			addData(name, String.valueOf(value));
		}

		@Override
		public void longData(String name, long value) throws Exception
		{
			addData(name, String.valueOf(value));
		}

		@Override
		public void stringData(String name, String value) throws Exception
		{
			// The field named "Type" is left out of the listing.
			if (!"Type".equals(name))
				addData(name, value);
		}
		
		private void addData(String name, String value)
		{
			// %-25s left-justifies the name in 25 columns without cutting longer names; e.g. "Pid"
			// is followed by 22 spaces and then the value.
			stringBuilder.append(String.format("%-25s%s%s", name, value, StringUtils.getLineSeparator()));
		}
    }

    
	/**
	 * Returns the existing explorer for the process and selects it, or creates one, records it,
	 * adds it through addTab and selects the new index; applyViewState also uses this path to
	 * reopen explorers.
	 */
	public ProcessExplorerTab createProcessExplorerTab(Process process)
	{
		ProcessExplorerTab peTab = processExplorerTabs.get(process);
		if (peTab == null)
		{
			peTab = new ProcessExplorerTab(process, this, isOriginalTimeLive, clientTraceAvailability, serverTraceAvailability);
			processExplorerTabs.put(process, peTab);
			int i = addTab(peTab, "Process Explorer - " + process.getName());
			tabbedPane.setSelectedIndex(i);
		}
		else
		{
			tabbedPane.setSelectedComponent(peTab);
		}
		return peTab;
	}


	// view state
	//---------------------------------------------------------------------------
	public static class MachineFullDetailsViewState extends FullDetailsViewState
	{
		/**
		 * Each field stays null when the matching tab did not exist at save time; the applying
		 * side passes that null on to the tab.
		 */
		private AFullDetailsTab.IFullDetailsTabViewState backEndsTabViewState;
		private AFullDetailsTab.IFullDetailsTabViewState frontEndsTabViewState;
		private AFullDetailsTab.IFullDetailsTabViewState processOverviewTabViewState;
		private AFullDetailsTab.IFullDetailsTabViewState serviceLevelsTabViewState;
		private AFullDetailsTab.IFullDetailsTabViewState storageTabViewState;
		private AFullDetailsTab.IFullDetailsTabViewState serverStackTabViewState;
		private AFullDetailsTab.IFullDetailsTabViewState machineConfigurationTabViewState;

		/**
		 * Explorer states are keyed by a persistent process key rather than the Process object, so
		 * another instance can find the process again through the overview tab.
		 */
		private Map<String, AFullDetailsTab.IFullDetailsTabViewState> processExplorerTabViewStates = new HashMap<String, AFullDetailsTab.IFullDetailsTabViewState>();
		private Map<String, AFullDetailsTab.IFullDetailsTabViewState> clientRequestsTabViewStates = new HashMap<String, AFullDetailsTab.IFullDetailsTabViewState>();
		private Map<String, AFullDetailsTab.IFullDetailsTabViewState> serverRequestsTabViewStates = new HashMap<String, AFullDetailsTab.IFullDetailsTabViewState>();
	}	
	
	@Override
	public FullDetailsViewState getViewState()
	{
		MachineFullDetailsViewState vs = new MachineFullDetailsViewState();

		if (backEndsTab != null)
			vs.backEndsTabViewState = backEndsTab.getViewState();

		if (frontEndsTab != null)
			vs.frontEndsTabViewState = frontEndsTab.getViewState();

		if (processOverviewTab != null)
			vs.processOverviewTabViewState = processOverviewTab.getViewState();

		if (serviceLevelsTab != null)
			vs.serviceLevelsTabViewState = serviceLevelsTab.getViewState();

		if (storageTab != null)
			vs.storageTabViewState = storageTab.getViewState();

		if (serverStackTab != null)
			vs.serverStackTabViewState = serverStackTab.getViewState();

		if (machineConfigurationTab != null)
			vs.machineConfigurationTabViewState = machineConfigurationTab.getViewState();
		
		// Request-tab states reuse the protocol label as their key, matching the maps that own the
		// tabs.
		for (Map.Entry<String, ClientRequestsTab> e : protocolToClientRequestsTab.entrySet())
			vs.clientRequestsTabViewStates.put(e.getKey(), e.getValue().getViewState());

		for (Map.Entry<String, ServerRequestsTab> e : protocolToServerRequestsTab.entrySet())
			vs.serverRequestsTabViewStates.put(e.getKey(), e.getValue().getViewState());

		for (ProcessExplorerTab processExplorerTab : processExplorerTabs.values())
		{
			String key = FullDetailsUtils.getProcessPersistentKey(processExplorerTab.getProcess());
			vs.processExplorerTabViewStates.put(key, processExplorerTab.getViewState());
		}

		// The base class fills its own part of the state and returns the object.
		return super.getViewState(vs);
	}
	
	@Override
	public void applyViewState(FullDetailsViewState vs)
	{
		// The argument must be a MachineFullDetailsViewState; any other subtype makes this cast
		// throw ClassCastException.
		MachineFullDetailsViewState tvs = (MachineFullDetailsViewState) vs;

		if (backEndsTab != null)
			backEndsTab.applyViewState(tvs.backEndsTabViewState);

		if (frontEndsTab != null)
			frontEndsTab.applyViewState(tvs.frontEndsTabViewState);

		if (processOverviewTab != null)
			processOverviewTab.applyViewState(tvs.processOverviewTabViewState);

		if (serviceLevelsTab != null)
			serviceLevelsTab.applyViewState(tvs.serviceLevelsTabViewState);

		if (storageTab != null)
			storageTab.applyViewState(tvs.storageTabViewState);

		if (serverStackTab != null)
			serverStackTab.applyViewState(tvs.serverStackTabViewState);

		if (machineConfigurationTab != null)
			machineConfigurationTab.applyViewState(tvs.machineConfigurationTabViewState);
		
		// A tab is restored only if a state was saved under its protocol; saved states for
		// protocols without a tab here are ignored.
		for (Map.Entry<String, ClientRequestsTab> e : protocolToClientRequestsTab.entrySet())
		{
			if (tvs.clientRequestsTabViewStates.containsKey(e.getKey()))
				e.getValue().applyViewState(tvs.clientRequestsTabViewStates.get(e.getKey()));
		}

		for (Map.Entry<String, ServerRequestsTab> e : protocolToServerRequestsTab.entrySet())
		{
			if (tvs.serverRequestsTabViewStates.containsKey(e.getKey()))
				e.getValue().applyViewState(tvs.serverRequestsTabViewStates.get(e.getKey()));
		}

		// process explorers are restored last
		for (Map.Entry<String, AFullDetailsTab.IFullDetailsTabViewState> e : tvs.processExplorerTabViewStates.entrySet())
		{
			String key = e.getKey();
			// Processes are found through the overview tab, so without it every saved explorer
			// state is logged as not found and skipped.
			Process proc = processOverviewTab == null ? null : processOverviewTab.findProcess(key);
			if (proc == null)
				Globals.Log.warn("Could not locate process for Process Explorer: " + key);
			else
				createProcessExplorerTab(proc).applyViewState(e.getValue());
		}
		
		// The base class state is applied after all tabs, including the reopened explorers, have
		// been restored.
		super.applyViewState(vs);
	}
	
	@Override
	public void closeTab(int index)
	{
		// Dropping the map entry keeps processExplorerTabs in step with the open tabs, so a later
		// createProcessExplorerTab builds a new explorer.
		if (tabbedPane.getComponentAt(index) instanceof ProcessExplorerTab)
		{
			ProcessExplorerTab peTab = (ProcessExplorerTab) tabbedPane.getComponentAt(index);
			Process proc = peTab.getProcess();
			processExplorerTabs.remove(proc);
		}
		// if the currently selected tab will be closed, switch to the process overview first.
		if (index == tabbedPane.getSelectedIndex() && processOverviewTab != null)
			setSelectedTab(processOverviewTab);
		// The base class does the actual removal, after the map and the selection have been
		// handled.
		super.closeTab(index);
	}
	

	/**
	 * The tab must already be in tabbedPane for the selection to change.
	 */
	public void setSelectedTab(AFullDetailsTab afdt)
	{
		tabbedPane.setSelectedComponent(afdt);
	}
	
	/**
	 * May return null when the machine had no processes or the overview tab failed to build.
	 */
	public ProcessOverviewTab getProcessesTab()
	{
		return processOverviewTab;
	}

	public BackEndsTab getBackEndsTab()
	{
		return backEndsTab;
	}
}
