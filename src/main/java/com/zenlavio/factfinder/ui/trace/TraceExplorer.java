/*
 * Builds an explorer tab that shows one transaction's traces beside the application map. Its
 * parameters arrive as TraceExplorerParams; setFields copies the CMTV params and trace entries
 * from them before the inherited field setup runs. rebuildUIComponentsAroundModelGraph places the
 * map next to a left-side tabbed pane with Alerts and Traces tabs. The constructor then fills the
 * Traces tab with a TraceViewerPanel and expands all machines and groups. The tab cannot be
 * duplicated, reported on or rewound.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerAttractionsPanel;
import com.zenlavio.factfinder.ui.appex.IAppExplorerParams;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.map.timenavigation.ExplorerHeadingPanel;
import com.zenlavio.factfinder.ui.report.ReportType;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TraceExplorer extends ABlueExplorer
{
	private static final String iconPath = "/com/zenlavio/factfinder/ui/resource/trace_20x20.png"; //$NON-NLS-1$
	private static final ImageIcon tabIcon = new ImageIcon(TraceExplorer.class.getResource(iconPath));

	private JTabbedPane tabbedPane;
	private JPanel tracesTabPanel;
	private TraceViewerUtils.TraceViewerEntries traceEntries;
	private TraceViewerUtils.CmtvParams cmtvParams;
	private TraceViewerPanel traceViewerPanel;

	public TraceExplorer(FactFinderFrame frame,
	                     IAppExplorerParams params)
	{
		super(frame, params);

		// Needs traceEntries, appMap and tracesTabPanel to be set before this runs; tracesTabPanel
		// is only created in rebuildUIComponentsAroundModelGraph.
		createTracesPanel(traceEntries);
		getYFilesModelMapper().expandAllMachinesAndGroups(getAppPolicy());
	}

	@Override
	protected void setFields(IAppExplorerParams params)
	{
		// The cast requires every caller to pass TraceExplorerParams; any other params type throws
		// ClassCastException.
		TraceExplorerParams traceExplorerParams = (TraceExplorerParams) params;

		this.cmtvParams = traceExplorerParams.cmtvParams;
		this.traceEntries = traceExplorerParams.traceEntries;

		super.setFields(params);
	}

	/**
	 * Overridden with an empty body, so no initial divider location is applied here.
	 */
	@Override protected void setInitialSplitPaneLocation()
	{
	}

	@Override
	public boolean isReportable(ReportType reportType)
	{
		return false;
	}

	@Override protected ExplorerHeadingPanel createHeadingPanel()
	{
		return new ExplorerHeadingPanel(false, this);
	}

	@Override
	public void rebuildUIComponentsAroundModelGraph()
	{
		rebuildAppMapAndTransferViewState();

		headingPanel.refreshUI(this);

		resetSplitPane();

		// Built from the appMap produced by the rebuild above, so it has to come after that step.
		attractionsPanel = new AppExplorerAttractionsPanel(appMap);

		// A fresh, empty container is made on each rebuild; createTracesPanel adds the trace
		// viewer panel into it.
		tracesTabPanel = new JPanel(new BorderLayout());
		
		tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		tabbedPane.addTab("Alerts", attractionsPanel);
		tabbedPane.addTab("Traces", tracesTabPanel);
		// Index 1 is the Traces tab, so traces are shown first instead of alerts.
		tabbedPane.setSelectedIndex(1);


		// The map fills the first split-pane slot and the tabbed pane the second.
		splitPane.add(appMap);
		splitPane.add(tabbedPane);
	}

	@Override
	protected AppExplorerAppMap createAppMap()
	{
		// The trace entries are handed to the map, which keeps them and also passes them to its
		// base class.
		return new TraceExplorerAppMap(this, getModelGraph(), true, true /* expandAll */,
                traceEntries);
	}

	@Override
	public Application getApplication()
	{
		// Depends on cmtvParams having been set in setFields.
		return cmtvParams.app;
	}

	@Override
	protected String getHiddenMachineIsForceShownMessage()
	{
		return "This view contains non-Collector machine(s) that are explicitly hidden in other views.\n\n"
				+ "These machines cannot be hidden in this view.";
	}

	@Override
	public boolean isDuplicatable()
	{
		return false;
	}

	@Override
	public FactFinderTab createDuplicateTab()
	{
		// Always throws; isDuplicatable returns false for this explorer.
		throw new UnsupportedOperationException("createDuplicateTab not supported on TraceExplorer"); //$NON-NLS-1$
	}

	@Override
	public boolean allowsRewindData()
	{
		return false;
	}

	
	/**
	 * Builds the TraceViewerPanel from the given entries, the model graph, the map and the owning
	 * frame, labelled with the policy's primary label. It then places the panel in the centre of
	 * the Traces tab.
	 */
	private void createTracesPanel(TraceViewerUtils.TraceViewerEntries tracesAndCmtvParams)
	{
		String rootObjName = getAppPolicy().getPrimaryLabel();
		traceViewerPanel = new TraceViewerPanel(tracesAndCmtvParams, null, null,
		                                        getModelGraph(), appMap, getOwningFrame(), null, rootObjName);
		tracesTabPanel.add(traceViewerPanel, BorderLayout.CENTER);
	}

	
    /**
     * For application test suites, to get at specifics of the trace viewer panel UI that they
     * wouldn't otherwise have access to.
     */
    public TraceViewerPanel debug_getTraceViewerPanel()
    {
        return traceViewerPanel;
    }
	
	public TraceViewerUtils.CmtvParams getCmtvParams()
	{
		return cmtvParams;
	}
	
    @Override
    public Icon getIcon()
    {
        return tabIcon;
    }
    
    @Override
    public JComponent getComponentByName( String tag )
    {
        return super.getComponentByName( tag );
    }

	/** Creates a Tutorial for Trace Explorers. */
	@Override
	public ITutorial createTutorial()
	{
		return new TraceExplorerTutorial(this);
	}
    
}
