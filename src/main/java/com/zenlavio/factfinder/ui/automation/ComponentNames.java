/*
 * Declares string constants that name Fact Finder components, grouped by screen area. As interface
 * fields they are implicitly public, static and final, so other classes can refer to them by
 * interface name or implement the interface to use them unqualified.
 */
package com.zenlavio.factfinder.ui.automation;

/**
 * All the names of components in ZenlaVio's Fact Finder.
 */
public interface ComponentNames {
	
	// ----------------------------------------------------------------------
	// App Center Components
	// ----------------------------------------------------------------------

	String TABS             = "tabs";
	String TAB_HEADER       = "tabHeader";
    String APP_CENTER_NAV_PANE = "appCenterNavPane";
    
    // ----------------------------------------------------------------------
    // Navigation
    // ----------------------------------------------------------------------

	String APP_LIST         = "appList";
	String MACHINE_LIST     = "machineList";
    
    // ----------------------------------------------------------------------
    // App Center Dashboard
    // ----------------------------------------------------------------------

	String SYSTEM_SUMMARY   = "systemSummary";
	String SUMMARY_AND_EVENTS = "summaryAndEvents";     
	String SEARCH           = "search";

	/**
	 * The constant name and its value differ here: MAP holds "appMap", so anything matching by
	 * value must use "appMap" and not "map".
	 */
	String MAP              = "appMap";	
	String MAP_OVERVIEW     = "mapOverview";
	String LINK_OVERLAY_DROPDOWN = "linkOverlayDropdown";
	
	String TIME_CONTROLS    = "timeControls";
    String HEALTH_GRAPHS    = "healthGraphs";
    String ALERTS           = "alerts";
	
	/**
	 * TRACE_TABLE and TRACE_VIEWER are separate names, so code that looks up one of these
	 * components does not find the other.
	 */
	String TRACE_TABLE      = "traceTable";
	String TRACE_VIEWER     = "traceViewer";
	String COLLECTOR_TABLE  = "collectorTable";
	
	/**
	 * ACTIONS_PANEL is the last App Center Dashboard name; DASHBOARDS_TABLE below belongs to the
	 * Personal Dashboard group.
	 */
	String ACTIONS_PANEL    = "actionsPanel";

	// ----------------------------------------------------------------------
	// Personal Dashboard
	// ----------------------------------------------------------------------
	
	// Dashboard detail tabs and components
	String DASHBOARDS_TABLE = "dashboardsTable";
}
