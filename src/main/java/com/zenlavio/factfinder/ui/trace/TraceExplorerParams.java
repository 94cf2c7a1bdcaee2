/*
 * Carries the CMTV results and the filtered trace entries to a TraceExplorer, taking the base
 * policy and model graph from the CMTV application.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.appex.AppExplorerParams;
import com.zenlavio.factfinder.ui.appex.AppExplorerViewState;

public class TraceExplorerParams extends AppExplorerParams
{
	public final TraceViewerUtils.CmtvParams cmtvParams;
	public final TraceViewerUtils.TraceViewerEntries traceEntries;

	public TraceExplorerParams(AppExplorerViewState viewState,
                               TraceViewerUtils.CmtvParams cmtvParams,
                               TraceViewerUtils.TraceViewerEntries traceEntries)
	{
		// cmtvParams and its app must be non-null, because both are read before any field is set.
		super(cmtvParams.app.getAppPolicy(), cmtvParams.app.getModelGraph(), viewState);

		this.traceEntries = traceEntries;
		this.cmtvParams = cmtvParams;
	}
}
