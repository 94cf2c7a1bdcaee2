/*
 * Extends the shared context menu with items that need a specific tab: report generation, app
 * shaping for process groups and single processes, shared-IP details, and opening applications in
 * explorer tabs. The tab and its model mapper are captured at construction, and the tab's selected
 * application is read each time an item is built. App shaping fills a submenu with create, include
 * and exclude actions, judged against the selected application's contents, roots and entry points.
 * The submenu is added only if it ends up non-empty.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.PlaceholderServerProcess;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.PlainProcessGroupNamePolicy;
import com.zenlavio.factfinder.model.policy.ProcessGroupNameWithoutZonePolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorer;
import com.zenlavio.factfinder.ui.appex.CreateUserDefinedApp;
import com.zenlavio.factfinder.ui.appex.CreateUserDefinedProcessApp;
import com.zenlavio.factfinder.ui.appex.ExcludeFromAppAction;
import com.zenlavio.factfinder.ui.appex.ExcludeProcessFromAppAction;
import com.zenlavio.factfinder.ui.appex.IncludeInAppAction;
import com.zenlavio.factfinder.ui.appex.IncludeProcessInAppAction;
import com.zenlavio.factfinder.ui.details.SharedIpDetails;
import com.zenlavio.factfinder.ui.map.BluePopup;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

@SuppressWarnings( { "PublicMethodNotExposedInInterface" } )
public abstract class AFactFinderTabMenu extends ABlueContextMenu {

  // Tab and mapper are fixed at construction; the mapper supplies the model graph used when
  // creating shared-IP applications.
  private final FactFinderTab tab;
  private final YFilesModelMapper yFilesModelMapper;

  // The owning frame is taken from the tab, so the base class items and the tab-specific actions
  // refer to the same frame.
  protected AFactFinderTabMenu( FactFinderTab tab ) {
    super( tab.getOwningFrame() );
    this.tab = tab;
    yFilesModelMapper = tab.getYFilesModelMapper();
  }

  protected ModelGraph getModelGraph() { return yFilesModelMapper.getModelGraph(); }
  protected YFilesModelMapper getYFilesModelMapper() { return yFilesModelMapper; }

  // The four report types are added in a fixed order; the machine may be null, as the app health
  // menu passes, and is handed to each report item unchanged.
  protected JMenu generateReport( final ApplicationPolicy appPolicy, Machine machine ) {
    JMenu reports = new JMenu( "Generate Report" );
    reports.add( ReportWizardFactory.createMenuItem( ReportType.TriageConclusion, tab, appPolicy, machine ) );
    reports.add( ReportWizardFactory.createMenuItem( ReportType.BenchmarkComparison, tab, appPolicy, machine ) );
    reports.add( ReportWizardFactory.createMenuItem( ReportType.Performance, tab, appPolicy, machine ) );
    reports.add( ReportWizardFactory.createMenuItem( ReportType.Inventory, tab, appPolicy, machine ) );
    return reports;
  }

  protected void addAppShapingForGroup( final ProcessGroup group ) {
    // Placeholder groups get no app shaping.
    if ( group.isPlaceholderGroup() ) {
      return;
    }
    // The plain policy pairs this group's name with a policy matching this group's machine; it
    // drives the first Create item and both the include and exclude actions.
    final ProcessOnMachinePolicy plainMachinePolicy = new ProcessOnMachinePolicy( new PlainProcessGroupNamePolicy( group ),
                                                                                  group.getMachine().createMachineMatchingPolicy() );
    JMenu appShaping = new JMenu( "App Shaping..." );
    // Create items are offered only if at least one process in the group is transactional; the
    // second item uses a name policy without zone and is labelled everywhere.
    if ( canGroupCreateNewApps( group ) ) {
      String createLabel = "Create New Application for group \"";
      String createTitle = createLabel + plainMachinePolicy.getNameForAppList() + "\"";
      appShaping.add( new CreateUserDefinedApp( createTitle, getFactFinderFrame().getRootPane(), tab, plainMachinePolicy ) );
      ProcessGroupNameWithoutZonePolicy everywherePolicy = new ProcessGroupNameWithoutZonePolicy( group );
      String everywhereTitle = createLabel + everywherePolicy.getNameForAppList() + "\" (everywhere)";
      appShaping.add( new CreateUserDefinedApp( everywhereTitle, getFactFinderFrame().getRootPane(), tab, everywherePolicy ) );
    }
    final Application selectedApp = tab.getSelectedApplication();
    // Include and exclude need a selected application that is not a machine-view application.
    if ( selectedApp != null && !selectedApp.getAppPolicy().isMachineViewPolicy() ) {
      // The flags start true and the loop clears them: for a group of three processes with two in
      // the app, both containment flags end false, so Exclude and Include are both offered.
      boolean noneContained = true;
      boolean allContained = true;
      boolean canExclude = true;

      for ( com.zenlavio.factfinder.model.Process p : group.getProcesses() ) {
        if ( selectedApp.getAppContents().contains( p ) ) {
          noneContained = false;
        } else {
          allContained = false;
        }
        // A group holding any root or entry-point process can't be excluded; the Exclude item is
        // still shown but disabled.
        if ( selectedApp.getAppContents().getRoots().contains( p ) || selectedApp.getAppContents().isEntryPoint( p ) ) {
          canExclude = false;
        }
      }
      final ApplicationRootPolicy rootPolicy = selectedApp.getAppPolicy().getRootProcessPolicy();
      if ( !noneContained ) {
        ExcludeFromAppAction excludePlainGroup =
            new ExcludeFromAppAction( yFilesModelMapper, rootPolicy, plainMachinePolicy );
        excludePlainGroup.setEnabled( canExclude );
        appShaping.add( excludePlainGroup );
      }
      if ( !allContained ) {
        appShaping.add( new IncludeInAppAction( yFilesModelMapper, rootPolicy, plainMachinePolicy ) );
      }
    }
    // In an App Explorer tab the view item is always added, so there the submenu is never empty.
    addViewAppShapingIfApplicable( appShaping );
    if ( appShaping.getMenuComponentCount() > 0 ) {
      add( appShaping );
    }
  }

  // Returns true at the first process that is not non-transactional; an empty group, or one of
  // only non-transactional processes, returns false.
  private boolean canGroupCreateNewApps( ProcessGroup group ) {
    for ( com.zenlavio.factfinder.model.Process p : group.getProcesses() ) {
      if ( !p.isNonTransactional() ) {
        return true;
      }
    }
    return false;
  }

  protected void addAppShapingForProcess( final com.zenlavio.factfinder.model.Process clickedProcess ) {
    JMenu appShaping = new JMenu( "App Shaping..." );
    // Placeholder and non-transactional processes get no Create item.
    if ( !clickedProcess.isPlaceholderProcess() && !clickedProcess.isNonTransactional() ) {
      appShaping.add( new CreateUserDefinedProcessApp( clickedProcess, tab ) );
    }

    final Application selectedApp = tab.getSelectedApplication();
    if ( selectedApp != null && !selectedApp.getAppPolicy().isMachineViewPolicy() ) {
      final ApplicationRootPolicy rootPolicy = selectedApp.getAppPolicy().getRootProcessPolicy();
      // Placeholder server processes are shaped through their own process-on-machine policy, while
      // process pools use per-process actions; any other process type gets no include or exclude
      // item.
      if ( clickedProcess instanceof PlaceholderServerProcess ) {
        ProcessOnMachinePolicy pomp = clickedProcess.getProcessOnMachinePolicy();
        if ( selectedApp.getAppContents().contains( clickedProcess ) ) {
          appShaping.add( new ExcludeFromAppAction( yFilesModelMapper, rootPolicy, pomp ) );
        } else {
          appShaping.add( new IncludeInAppAction( yFilesModelMapper, rootPolicy, pomp ) );
        }
      } else if ( clickedProcess instanceof ProcessPool ) {
        if ( selectedApp.getAppContents().contains( clickedProcess ) ) {
          ExcludeProcessFromAppAction excludeProcess = new ExcludeProcessFromAppAction( clickedProcess, yFilesModelMapper, rootPolicy,
                                                                                        getFactFinderFrame().getRootPane() );
          // Exclusion stays disabled for a process that is a root or an entry point of the
          // selected application.
          excludeProcess.setEnabled( !selectedApp.getAppContents().getRoots().contains( clickedProcess ) && !selectedApp.getAppContents().isEntryPoint( clickedProcess ) );
          appShaping.add( excludeProcess );
        } else {
          appShaping.add( new IncludeProcessInAppAction( clickedProcess, yFilesModelMapper, rootPolicy,
                                                         getFactFinderFrame().getRootPane() ) );
        }
      }
    }
    addViewAppShapingIfApplicable( appShaping );
    if ( appShaping.getMenuComponentCount() > 0 ) {
      add( appShaping );
    }
  }

  protected void addViewAppShapingIfApplicable( JMenu appShaping ) {
    Application selectedApp = tab.getSelectedApplication();
    // Only App Explorer tabs get the view item, and then the tab is used through its app map;
    // selectedApp may be null here and is passed as is.
    if ( tab instanceof AppExplorer ) {
      appShaping.add( new ViewAppShaping( ((TabWithAppMap)tab).getAppMap(), selectedApp ) );
    }
  }

  protected JMenuItem showSharedIpInformation( final SharedIpMachine sharedIp ) {
    JMenuItem mi = new JMenuItem( "Shared IP Information..." );
    // With a null machine the item is shown but disabled, so the listener never runs with a null
    // argument.
    mi.setEnabled( sharedIp != null );
    mi.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) {
        SharedIpDetails details = new SharedIpDetails( getYFilesModelMapper(), sharedIp );
        BluePopup.show( getFactFinderFrame(), details, details.getTitle() );
      }
    } );
    return mi;
  }

  protected JMenuItem exploreSharedIpInNewTab( SharedIpMachine machine ) {
    // The shared-IP application is found or created when the menu is built, not when the item is
    // clicked.
    Application a = Application.findOrCreateApplication( ApplicationPolicyBuilder.makeSharedIpPolicy( machine ), getModelGraph() );
    JMenuItem mi = new JMenuItem( "Explore Shared IP in New Tab" );
    addOpenAppExAction( a, mi );
    return mi;
  }

  protected JMenuItem viewAppInExplorer( final Application app ) {
    // The label comes from the policy's view label, e.g. a label "App View" gives "Open App View".
    JMenuItem viewApp = new JMenuItem( "Open " + app.getAppPolicy().getLabelForView() );
    addOpenAppExAction( app, viewApp );
    return viewApp;
  }
}
