package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeControlsPanel;
import com.zenlavio.factfinder.ui.report.ReportType;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

/**
 * Tab content with a fixed left column of SUMMARY_WIDTH px and a fixed 32 px top row for the time
 * controls.
 */
public abstract class AppCenterContentPane extends JPanel
{

    // The width of the summary pane on the left side line up with the tab header panel above.
    public static final int SUMMARY_WIDTH = 400;

    protected final AppCenter appCenter;
    
    private AppCenterAppMap appMap; 
    private AppCenterSummaryPane summaryPane;
    private AttractionsPanel attractionsPanel;
    private TimeControlsPanel timeControlsPanel;
    private JSplitPane summaryAndEventsPane;

    /**
     * Create a content pane - All subclasses need to hold on to the AppCenter
     * model controller associated with it. This is passed in to the constructor
     * and stored in the instance field. 
     * 
     * @param appCenter App Center Console state.
     */
    public AppCenterContentPane( AppCenter appCenter )
    {
        this.appCenter = appCenter;

        // "!" fixes the column at exactly 400 px and the first row at 32 px. The map gets the
        // remaining width.
        this.setLayout( new MigLayout("ins 0, gapy 0, fill", "[" + SUMMARY_WIDTH + "!][]", "[32!][fill]"));
    }
    
    public abstract boolean hasAppForReports(ReportType reportType);

    /**
     * Check with sub-panel implementations to see if the App Center UI
     * has been re-initialized in such a way that it needs to be reloaded.
     * 
     * @return true if it doesn't need to be reloaded.
     */
    public abstract boolean isStillValid();
    
    protected abstract AppCenterAppMap buildAppMap( AppCenter appCenter );
    
    /**
     * This abstract method is implemented in different sub-panels to create
     * the attractions panel.
     */
    protected abstract AttractionsPanel buildAttractionsPanel( AppCenter appCenter );
    
    protected abstract AppCenterSummaryPane buildSummaryPane( AppCenter appCenter );
    
    /**
     * Rebuilds every child. removeAll comes first so repeated reloads don't add duplicate
     * components.
     */
    public void reloadUI( )
    {
        this.removeAll();
        
        //---------------------------------------
        // Top of tab content right  
        
        this.timeControlsPanel = new TimeControlsPanel( false, false, false );
        this.timeControlsPanel.setHorizontalMargins(0);
        this.timeControlsPanel.initActions( this.appCenter );
        this.timeControlsPanel.refreshUI( this.appCenter );

        this.add( this.timeControlsPanel, "spanx 2, growx, gapright 5, wrap");

        //--------------------------------------
        // Bottom of tab content

        AppCenterAppMap previousAppMap = this.appMap;
        // The old map is kept until its view state has been copied to the new one. On the first
        // load there is no old map, unless getAppMap built one earlier.
        this.appMap = this.buildAppMap( this.appCenter );
        if (previousAppMap != null)
            this.appMap.transferViewState(previousAppMap);
        
        //--------------------------------------
        // Attractions Panel

        this.attractionsPanel = this.buildAttractionsPanel( this.appCenter );
        
        // Setting minimum dimensions allows the pane to be resized below its
        // default preferred minimum size.
        this.attractionsPanel.setMinimumSize( new Dimension( 0, 0 ) );
        
        //---------------------------------------
        // App Summary
        
        this.summaryPane = this.buildSummaryPane( this.appCenter );

        //----------------------------------------
        // Summary and Events Panel 

        final UIConfiguration uiConfiguration = this.appCenter.getUIConfiguration();
        // Every divider move is written back to the UI configuration, including the initial
        // placement below.
        this.summaryAndEventsPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, this.summaryPane, this.attractionsPanel )
        {
            @Override
            public void setDividerLocation( int location )
            {
                super.setDividerLocation( location );
                uiConfiguration.setAppCenterAlertsDividerLocation( location );
            }
        };
        
        // Set the alerts division position from the persisted UI configuration, which restores
        // the value across sessions.  Otherwise, the default location is set.
        if ( uiConfiguration.getAppCenterAlertsDividerLocation() != null )
            this.summaryAndEventsPane.setDividerLocation( uiConfiguration.getAppCenterAlertsDividerLocation() );
        else
            this.summaryAndEventsPane.setDividerLocation( 500 );
        
        // This goes in the fixed-width left column. The app map fills the right column of the same
        // row.
        this.add( this.summaryAndEventsPane, "grow" );

        //----------------------------------------
        // App Map

        this.add( this.appMap, "grow" );
    }
    
    public TimeControlsPanel getTimeControlsPanel()
    {
        return this.timeControlsPanel;
    }


    public JSplitPane getSummaryAndEvents()
    {
        return this.summaryAndEventsPane;
    }
    
    public AppCenterAppMap getAppMap()
    {
        // Built on demand when asked for before reloadUI. reloadUI replaces it.
        if ( this.appMap == null )
            this.appMap = this.buildAppMap( this.appCenter );
        return this.appMap;
    }
    
    public void appMapWasRedrawn()
    {
        // Null until reloadUI has run.
        if ( this.summaryPane != null )
            this.summaryPane.appMapWasRedrawn();
    }

    public AppCenterSummaryPane getSummaryPane()
    {
        return this.summaryPane;
    }

}
