/*
 * Top Transactions placeholder that sits at tab index 1. Once the whole model is loaded, it
 * inserts the real dashboard at index 1 and removes itself, now pushed to index 2.
 */
package com.zenlavio.factfinder.ui.fff;

import com.zenlavio.factfinder.model.util.SubmodelQuery;

public class EmptyTopTransactionsDashboardTab extends AnEmptyTab
{
	public EmptyTopTransactionsDashboardTab(FFFFactFinderFrame owningFrame)
	{
		super(owningFrame);
	}

	@Override
	public String getTitle()
	{
		return "Top Transactions";
	}

	@Override
	protected void showRealTab()
	{
		getOwningFrame().addTab(getOwningFrame().createTopTxDashboard(), 1, true);
		getOwningFrame().removeTab(2);
	}

	@Override
	public String getTabToolTip()
	{
		return "Click to load Top Transactions";
	}

	@Override
	public SubmodelQuery getSubmodelQuery()
	{
		throw new RuntimeException("EmptyTopTransactionsDashboardTab.getSubmodelQuery");
	}
}
