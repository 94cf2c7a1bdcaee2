/*
 * App Center placeholder that sits at tab index 0. Once the whole model is loaded, it inserts the
 * real App Center at index 0 and removes itself, now pushed to index 1.
 */
package com.zenlavio.factfinder.ui.fff;

import com.zenlavio.factfinder.model.util.SubmodelQuery;

public class EmptyAppCenterTab extends AnEmptyTab
{
	private final String title;

	public EmptyAppCenterTab(FFFFactFinderFrame owningFrame, String title)
	{
		super(owningFrame);
		this.title = title;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	protected void showRealTab()
	{
		getOwningFrame().addTab(getOwningFrame().createAppCenter(), 0, true);
		getOwningFrame().removeTab(1);
	}

	@Override
	public String getTabToolTip()
	{
		return "Click to load App Center";
	}

	@Override
	public SubmodelQuery getSubmodelQuery()
	{
		throw new RuntimeException("EmptyAppCenterTab.getSubmodelQuery");
	}
}
