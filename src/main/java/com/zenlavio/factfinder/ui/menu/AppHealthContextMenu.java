/*
 * Builds the right-click menu for an application's health display: properties, snapshot saving,
 * then alert, report and Correlatron items. The alert and Correlatron items appear only when
 * dataset builders are supplied, and registered extenders run last.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;

import java.util.List;

/**
 * Makes the context menu for the health display component.
 */
@SuppressWarnings( { "PublicMethodNotExposedInInterface" } )
public class AppHealthContextMenu extends ABlueAppMapContextMenu {

  public AppHealthContextMenu( AppExplorerAppMap appMap, List<DatasetBuilder> dsbs ) {
    super( appMap );
    final Application clickedApp = appMap.getApplication();

    add( new ViewAppProperties( appMap, clickedApp ) );

    addSeparator();
    add( saveSnapshot() );

    if ( dsbs != null ) {
      // The first dataset builder supplies default display settings for new alerts, so a non-null
      // list must hold at least one builder.
      addAlertOptions( clickedApp, dsbs.get( 0 ).getMetricDisplayInformation() );
    }

    addSeparator();
    add( generateReport( clickedApp.getAppPolicy(), null ) );
    if ( dsbs != null ) {
      add( correlate( clickedApp, dsbs, clickedApp.getAppPolicy() ) );
    }

    runExtenders( clickedApp );
  }
}
