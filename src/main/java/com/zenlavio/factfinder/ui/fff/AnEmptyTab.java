/*
 * Placeholder tab base for a snapshot frame that puts off loading the whole model until the tab is
 * first shown. When shown, it swaps itself for its real tab at once if the owning frame already
 * holds the whole model. Otherwise it fetches the whole model for the frame's snapshot time
 * selection on a cancellable background call, stores it on the frame and then swaps. The remaining
 * overrides give fixed empty answers, so the placeholder offers no search, reports, snapshots,
 * duplication or closing.
 */
package com.zenlavio.factfinder.ui.fff;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.SearchPopup;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.util.ObjectHolder;

public abstract class AnEmptyTab extends FactFinderTab
{
	public AnEmptyTab(FFFFactFinderFrame owningFrame)
	{
		super(owningFrame);
	}

	@Override
	public FFFFactFinderFrame getOwningFrame()
	{
		return (FFFFactFinderFrame)super.getOwningFrame();
	}

	/**
	 * Subclasses replace this placeholder with the real tab. It is called only once the owning
	 * frame holds the whole model, because the real tabs are built from it.
	 */
	protected abstract void showRealTab();

	@Override
	public void tabShown()
	{
		if(getOwningFrame().hasWholeModel())
		{
			showRealTab();
		}
		else
		{
			// The holder carries the result from the background call() to doFinally(). It stays
			// null unless call() reaches its last line.
			final ObjectHolder<ModelGraph> wholeModel = new ObjectHolder<ModelGraph>();
			CancellableRmiCall call = new CancellableRmiCall("Loading...", getOwningFrame())
			{
				@Override
				public void call() throws Exception
				{
					// The frame's cache check fails here because hasWholeModel() was false, so
					// this whole-model query goes to the server.
					RmiModel model = getOwningFrame().getHistoricalModel(getOwningFrame().getSnapshotTimeSelection(), false,
																											 new SubmodelQuery.WholeModel(), getProgress());
					wholeModel.set(model.getModelGraphWithAppModel());
				}

				@Override
				public void doFinally()
				{
					// A non-null model is stored on the frame before showRealTab(), since the real
					// tab reads it from the frame when it is created.
					if (wholeModel.get() != null)
					{
						getOwningFrame().setWholeModel(wholeModel.get());
						showRealTab();
					}
					else
					{
						// Loading failed or was cancelled; go back to the previous tab.
						getOwningFrame().setSelectedTab(getOwningFrame().getPreviousTabIndex());
					}
				}
			};
			call.start();
		}
	}

	/**************************************************
	 * The rest of this default implementation is not used, but we have to implement it to override the
	 * base class.
	 **************************************************/

	@Override
	public SearchPopup createSearchPopup()
	{
		// Not used.
		return null;
	}

	@Override
	public FactFinderTab createDuplicateTab()
	{
		// Not used.
		return null;
	}

	@Override
	public void rebuildUIComponentsAroundModelGraph()
	{
		// Not used.
	}

	@Override
	public AFactFinderTabViewState createViewState()
	{
		// Not used.
		return null;
	}

	@Override
	public Application getSelectedApplication()
	{
		return null;
	}

	@Override
	public YFilesModelMapper getYFilesModelMapper()
	{
		return null;
	}

	@Override
	public boolean isDuplicatable()
	{
		return false;
	}

	@Override
	public boolean isReportable(ReportType reportType)
	{
		return false;
	}

	@Override
	public boolean isSnapshotable()
	{
		return false;
	}

	@Override
	public boolean hasAppMap()
	{
		return false;
	}

	@Override
	public boolean allowsSearch()
	{
		return false;
	}

	@Override
	public boolean isCloseable()
	{
		return false;
	}
}
