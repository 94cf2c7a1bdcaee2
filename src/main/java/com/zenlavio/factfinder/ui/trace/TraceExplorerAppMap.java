/*
 * Application map for a trace explorer. It builds its model mapper from trace entries and replaces
 * the view's edge realizer with one that draws edges without annotations. It keeps the entries it
 * receives and exposes the mapper's per-process, per-group and per-link scalar maps. Its details
 * area shows a RootTxDetailsPanel for the root trace entry taken from the owning TraceExplorer.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.render.UnannotatedEdgeRealizer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import gnu.trove.map.hash.TObjectIntHashMap;

import javax.swing.JPanel;

/**
 * An application topology graph (map) for a Trace Explorer.
 */
public class TraceExplorerAppMap extends AppExplorerAppMap
{
	// TODO: is it possible to get this as a parameter rather than store it
	// again?
	private TraceViewerUtils.TraceViewerEntries traceEntries;

	public TraceExplorerAppMap(ABlueExplorer explorer, ModelGraph modelGraph,
			boolean edgesVisible, boolean edgesRouted,
			TraceViewerUtils.TraceViewerEntries traceEntries)
	{
		super(explorer, modelGraph, edgesVisible, edgesRouted, traceEntries);

		// Kept here in addition to being handed to the base class.
		this.traceEntries = traceEntries;
	}

	@Override
	protected ABlue2DView createView()
	{
		// The inherited view is built first; only its edge realizer is then replaced.
		ABlue2DView view = super.createView();

		view.getYFilesModelMapper().setEdgeRealizer(
				new UnannotatedEdgeRealizer(this.getYFilesModelMapper(), getYFilesModelMapper().getYFilesGraph().Ĝ()
				));

		return view;
	}

	/**
	 * This and the next three getters delegate to the current model mapper, so their results
	 * follow whichever mapper is in place.
	 */
	public TObjectIntHashMap<com.zenlavio.factfinder.model.Process> getProcessScalarMap()
	{
		return getYFilesModelMapper().getProcessScalarMap();
	}

	public TObjectIntHashMap<ProcessGroup> getProcessGroupScalarMap()
	{
		return getYFilesModelMapper().getProcessGroupScalarMap();
	}

	public TObjectIntHashMap<CompositeLink> getLinkNetworkLatencyScalars()
	{
		return getYFilesModelMapper().getLinkNetworkLatencyScalars();
	}

	public TObjectIntHashMap<CompositeLink> getLinkTrtScalars()
	{
		return getYFilesModelMapper().getLinkTrtScalars();
	}
	
	@Override
	protected YFilesModelMapper buildYFilesModelMapper(Object data)
	{
		// The data object must be a TraceViewerEntries, or the cast fails. The application and UI
		// configuration come from the holder, and a copy of the profile configuration comes from
		// the frame.
		return YFilesModelMapper.buildForExplorer(this.getHolder()
				.getApplication(), this.getHolder().getUIConfiguration(), this
				.getFactFinderFrame().getProfileConfigurationCopy(),
				(TraceViewerUtils.TraceViewerEntries) data);
	}

	@Override
	protected JPanel createDetailsPanel()
	{
		// Assumes the holder is a TraceExplorer; the details panel shows that explorer's root
		// entry.
		TraceViewerUtils.CmtvParams cmtvParams =
            ((TraceExplorer) this.getHolder()).getCmtvParams( );

		return new RootTxDetailsPanel(
			cmtvParams.rootEntry, getYFilesModelMapper());
	}

}
