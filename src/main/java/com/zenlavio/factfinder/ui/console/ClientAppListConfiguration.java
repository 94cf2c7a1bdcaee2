/*
 * Holds the client's current application list configuration and, when a new one is set, works out
 * which applications changed and refreshes the open views. set compares the new configuration with
 * the previous one for changed inclusions or exclusions and changed names, then stores it. On the
 * Swing thread it passes the union of both sets to listeners, then invalidates tabs in every open
 * frame. Access to the stored configuration is synchronized on the class.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;
import javax.swing.SwingUtilities;

public class ClientAppListConfiguration 
{
	private static final EventDispatcher<Set<ApplicationRootPolicy>> listeners=new EventDispatcher<Set<ApplicationRootPolicy>>();	
	@GuardedBy("ClientAppListConfiguration.class")
	private static AppListConfiguration current;	
	
	public static void addListener(final BlueEventListener<Set<ApplicationRootPolicy>> listener) 
	{
		BlueSwingUtilities.invokeNowOrWait(new Runnable()
		{
			public void run() 
			{
				listeners.add(listener);
			}
		});
	}
	
	
	/**
	 * Returns null until a configuration has been set.
	 */
	public static synchronized AppListConfiguration getCurrentCopy() 
	{
		return current==null?null:new AppListConfiguration(current);
	}


    public static synchronized String getCustomAppName(ApplicationRootPolicy p)
    {
        return current==null ? null : current.getCustomAppName(p);
    }
	public static synchronized void set(AppListConfiguration c) 
	{
		Globals.Log.info("New AppListConfiguration");
		final Set<ApplicationRootPolicy> appsWithModifiedInclusionsAndExclusions;
		final Set<ApplicationRootPolicy> appsWithModifiedNames;
		// The first configuration has nothing to compare with, so no application counts as
		// modified.
		if (current==null)
		{
			appsWithModifiedInclusionsAndExclusions=BlueCollections.emptySet();
			appsWithModifiedNames=BlueCollections.emptySet();
		}
		else 
		{
			// Both differences are computed before current is replaced, so they compare against
			// the previous configuration.
			appsWithModifiedInclusionsAndExclusions=c.getAppsWithModifiedInclusionsAndExclusionsFrom(current);
			appsWithModifiedNames=c.getAppsWithModifiedNamesFrom(current);
		}
		current=c;
		// Listeners get one set holding each application changed in either way.
		final HashSet<ApplicationRootPolicy> modifiedApps = new HashSet<ApplicationRootPolicy>();
		modifiedApps.addAll(appsWithModifiedInclusionsAndExclusions);
		modifiedApps.addAll(appsWithModifiedNames);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				listeners.eventHappened(modifiedApps);
				invalidateAppsAndViews(appsWithModifiedInclusionsAndExclusions, appsWithModifiedNames);
			}
		});
	}
	/**
	 * Walks every tab of every open frame. An explorer whose application's root process policy
	 * changed name gets its name refreshed, and one whose inclusions or exclusions changed is
	 * rebuilt. Every AppCenter tab is rebuilt whatever changed. Each update is queued with
	 * invokeLater, so it runs after the current Swing task finishes.
	 */
	@SuppressWarnings("unchecked")
	private static void invalidateAppsAndViews(Set<ApplicationRootPolicy> appsWithModifiedInclusionsAndExclusions,Set<ApplicationRootPolicy> appsWithModifiedNames) 
	{
		Iterator iterator=FactFinderFrame.getFrameCollection().iterator();
		while (iterator.hasNext())
		{
			FactFinderFrame frame=(FactFinderFrame)iterator.next();
			for (final FactFinderTab tab: frame.getTabs())
			{
				if (tab instanceof ABlueExplorer)
				{
					final ABlueExplorer explorer=(ABlueExplorer)tab;
					if (appsWithModifiedNames.contains(explorer.getAppPolicy().getRootProcessPolicy()))
						SwingUtilities.invokeLater(new Runnable() 
						{
							public void run() 
							{	
								explorer.updateAppName();	
							}});
					if (appsWithModifiedInclusionsAndExclusions.contains(explorer.getAppPolicy().getRootProcessPolicy()))
						SwingUtilities.invokeLater(new Runnable() 
						{
							public void run() 
							{
						explorer.rebuildUIComponentsAroundModelGraph();
						}});						
				}
				else if (tab instanceof AppCenter)
				{
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run()
						{
							tab.rebuildUIComponentsAroundModelGraph();
						}
					});
				}
			}
			
		}
	
	}
	
}
