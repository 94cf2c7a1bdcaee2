/*
 * Provides the shared base for the console's context menus. Subclasses call its builder methods to
 * add items for snapshots, alerts, traces, transactions, machine exploration and Correlatron, and
 * each item opens a dialog or view on the owning frame when clicked. The enabled state of an item
 * is decided when it is built, from the frame's snapshot mode, the admin or server connection, and
 * the rules or snapshots that exist at that moment. A static list of extenders is shared by every
 * menu, and subclasses such as AppHealthContextMenu call runExtenders after their own items, so
 * extension items come last.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.ManageAlertsTab;
import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.charts.AMetricData;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ClientSnapshotMetadata;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.correlatron.ChooseMetricsDialog;
import com.zenlavio.factfinder.ui.correlatron.Correlatron;
import com.zenlavio.factfinder.ui.dashboards.AddToSharedTxDashboardAction;
import com.zenlavio.factfinder.ui.map.attraction.AlertAttraction;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.snapshots.SnapshotManagementDialog;
import com.zenlavio.factfinder.ui.trace.TraceActionBuilder;
import com.zenlavio.factfinder.ui.transactions.AddMyTransactionDialog;
import com.zenlavio.factfinder.ui.transactions.AddToTxGroupDialog;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Adds context menu items shared by the console's menus.  This also provides the
 * <code>EXTENDERS</code> list through which other code can add its own items.
 *
 */
@SuppressWarnings( { "PublicMethodNotExposedInInterface" } )
public abstract class ABlueContextMenu extends ABasicContextMenu {
  // Tooltip for the Manage Alerts item shown when an alert attraction's rule is no longer in the
  // client alert configuration; the HTML break splits the text over two lines.
  public static final String MissingAlertRuleToolTipText =
      "<html>This alert rule has been changed or deleted.<br>All current rules are visible via Manage Alerts.";

  // Registered extenders, shared by every menu instance and run in the order they were registered;
  // the list accepts duplicates, so an extender added twice runs twice.
  private static final List<IContextMenuExtender> Extenders = new ArrayList<>();

  // Owning frame; every dialog and view these items open uses it as parent or target.
  protected final FactFinderFrame factFinderFrame;

  protected ABlueContextMenu( FactFinderFrame factFinderFrame ) { this.factFinderFrame = factFinderFrame; }

  public FactFinderFrame getFactFinderFrame() { return factFinderFrame; }

  public static void addContextMenuExtender( IContextMenuExtender extender ) {
    Extenders.add( extender );
  }

  /** Same as {@link #addContextMenuExtender}. */
  public static void AddContextMenuExtender( IContextMenuExtender extender ) {
    addContextMenuExtender( extender );
  }

  // Gives each extender this menu and the clicked object. An exception from one extender is logged
  // and the loop goes on, so one failing extender cannot stop later ones or keep the menu from
  // showing; an error thrown while logging is swallowed for the same reason.
  protected void runExtenders( Object itemUserClickedOn ) {
    for (IContextMenuExtender extender : Extenders) {
      try {
        extender.extend( this, itemUserClickedOn );
      } catch (Exception toLog) {
        try { Globals.Log.error( "Error extending context menu " + getClass().getName() + " for " + itemUserClickedOn +
                                 " with " + extender + ": " + toLog, toLog ); }
        catch (Exception ignore) { /* failures while logging are ignored */ }
      }
    }
  }

  // Both snapshot items go through manageSnapshots and differ only in their label.
  protected JMenuItem manageAppSnapshots( ApplicationPolicy appPolicy ) {
    return manageSnapshots( appPolicy, new JMenuItem( "Manage Snapshots for App..." ) );
  }

  protected JMenuItem manageMachineSnapshots( ApplicationPolicy appPolicy ) {
    return manageSnapshots( appPolicy, new JMenuItem( "Manage Snapshots for Machine..." ) );
  }

  // Builds one item for an existing rule; the label says Edit on an admin connection and View
  // otherwise, but both open the same dialog on the rule.
  private JMenuItem editAlert( final MetricAlertRule alertEdit ) {
    // The label joins the rule's context and its condition, e.g. context "Checkout" and condition
    // "> 5" give "Checkout - > 5", which safeElide then shortens.
    final String alertText = alertEdit.getMetricFinder().getRuleContext() + " - " + alertEdit.getConditionString();
    Action act = new SwingRmiAction( ( SwingRmiAdminAction.isConnectedAsAdmin() ? "Edit" : "View" ) + " Alert for " +
                                     safeElide( alertText ) ) {
      @Override
      public void actionPerformed( ActionEvent e ) {
        new MetricAlertDialog( alertEdit ).show( factFinderFrame );
      }
    };
    return new JMenuItem( act );
  }

  /**
   * @param app Application that will be brought up when the action is invoked.
   * @param item JMenuItem that will invoke the action.
   */
  protected void addOpenAppExAction( final Application app, JMenuItem item ) {
    item.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) {  factFinderFrame.showAppExplorer( app ); }
    } );
  }

  protected JMenuItem startTrace( final Machine server ) {
    return TraceActionBuilder.buildMenuItem( server, factFinderFrame );
  }

  protected JMenuItem startTrace( Set<Machine> servers ) {
    return TraceActionBuilder.buildMenuItem( servers, factFinderFrame );
  }

  protected JMenuItem addToMyTransactions( final ATxMetricFieldsFinder mf ) {
    JMenuItem item = new JMenuItem( "Add to My Tx Dashboard" );
    // Disabled when the transaction is already watched in a copy of the profile configuration, or
    // when the frame shows a snapshot; both are checked once, at build time.
    item.setEnabled( !factFinderFrame.getProfileConfigurationCopy().isTransactionWatched( mf ) &&
                     !factFinderFrame.isSnapshot() );
    item.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) {
        // Only request finders open the dialog; for any other ATxMetricFieldsFinder subtype the
        // click does nothing.
        if ( mf instanceof ARequestMetricFieldsFinder ) {
          final ARequestMetricFieldsFinder requestMetricFieldsFinder = (ARequestMetricFieldsFinder) mf;
          new AddMyTransactionDialog( requestMetricFieldsFinder, factFinderFrame ).showDialog();
        }
      }
    } );
    return item;
  }

  protected JMenuItem addToSharedTxDashboard( final ATxMetricFieldsFinder mf, final Component parent ) {
    AddToSharedTxDashboardAction action = new AddToSharedTxDashboardAction( mf, parent, factFinderFrame );
    // Enabled only if isConnectedToMS reports true when the menu is built; the state is not
    // refreshed afterwards.
    action.setEnabled( SwingRmiAction.isConnectedToMS() );
    return new JMenuItem( action );
  }

  protected void addToTxGroupMenuItem( final ARequestMetricFieldsFinder transaction ) {
    final JMenuItem addTxGroupMenuItem = new JMenuItem( "Add to Tx Group" );
    // Adding to a group needs an admin connection and live data rather than a snapshot.
    addTxGroupMenuItem.setEnabled( SwingRmiAdminAction.isConnectedAsAdmin() && !factFinderFrame.isSnapshot() );
    addTxGroupMenuItem.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) { new AddToTxGroupDialog( transaction, factFinderFrame ).showDialog(); }
    } );
    // Unlike most builders here, this one adds its item to the menu itself instead of returning
    // it.
    add( addTxGroupMenuItem );
  }

  private JMenuItem manageSnapshots( final ApplicationPolicy appPolicy, JMenuItem manageSnapshots ) {
    // Enabled only if at least one snapshot matches the policy; an empty match list leaves the
    // item visible but disabled.
    manageSnapshots.setEnabled( !ClientSnapshotMetadata.getMatchingSnapshots( appPolicy ).isEmpty() );
    manageSnapshots.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) { SnapshotManagementDialog.showDialog( appPolicy, factFinderFrame ); }
    } );
    return manageSnapshots;
  }

  protected void addAlertOptions( MetricSource planForAlerts ) {
    addAlertOptions( planForAlerts, null );
  }

  protected void addAlertOptions( MetricSource planForAlerts, MetricDisplayInformation defaultDisplayInfo ) {
    // Nothing is added when the source has no possible alert fields or the frame shows a snapshot;
    // otherwise the Add item comes before any Edit items.
    if ( planForAlerts.getPossibleAlertFields() != null && !factFinderFrame.isSnapshot() ) {
      addAddAlerts( planForAlerts, defaultDisplayInfo );
      addEditAlerts( planForAlerts );
    }
  }

  private void addAddAlerts( final MetricSource planForAlerts, final MetricDisplayInformation defaultDisplayInfo ) {
    MetricFieldsFinder metricsFinder = planForAlerts.getMetricsFinder();
    // A source without a metrics finder gets no Add item, though addEditAlerts can still list its
    // existing rules.
    if ( metricsFinder != null ) {
      String alertText = metricsFinder.getRuleContext();
      Action act = new SwingRmiAdminAction( "Add Alert for " + safeElide( alertText ) ) {
        @Override
        public void actionPerformed( ActionEvent e ) {
          new MetricAlertDialog( planForAlerts, defaultDisplayInfo ).show( factFinderFrame );
        }
      };
      add( act );
    }
  }
  // Keeps alert labels short: text over 80 characters goes through BlueStringUtils.elide with a
  // limit of 80, while shorter text gets "..." appended, e.g. "Checkout" becomes "Checkout...".
  private String safeElide( String alertText ) {
    return alertText.length() > 80 ? BlueStringUtils.elide( alertText, 80 ) : ( alertText + "..." );
  }

  private void addEditAlerts( MetricSource planForAlerts ) {
    // Rules come from the current client alert configuration; the raw collection's elements are
    // cast to MetricAlertRule when used.
    final Collection alarmAnswers = ClientAlertConfiguration.getCurrentCopy().getRulesForMetricSource( planForAlerts );
    // One rule gives a single top-level item, several rules are grouped in an Edit Alerts submenu,
    // and no rules add nothing.
    if ( alarmAnswers.size() == 1 ) {
      add( editAlert( (MetricAlertRule) alarmAnswers.iterator().next() ) );
    } else if ( !alarmAnswers.isEmpty() ) {
      JMenu parent = new JMenu( "Edit Alerts..." );
      for ( Object alarmAnswer : alarmAnswers ) {
        parent.add( editAlert( (MetricAlertRule) alarmAnswer ) );
      }
      add( parent );
    }
  }

  // machine explorer actions
  protected JMenuItem exploreMachineInNewTab( Machine m ) {
    // Both machine items open the machine's machine-list application and differ only in label; the
    // application is fetched when the menu is built, not on click.
    Application a = m.faultInMachineListApplication();
    JMenuItem mi = new JMenuItem( "Explore Machine in New Tab" );
    addOpenAppExAction( a, mi );
    return mi;
  }

  protected JMenuItem exploreMachineInMachineView( Machine targetMachine ) {
    Application a = targetMachine.faultInMachineListApplication();
    JMenuItem mi = new JMenuItem( "Open Machine View for " + targetMachine.getName() );
    addOpenAppExAction( a, mi );
    return mi;
  }

  // transaction explorer actions
  protected JMenuItem exploreTransactionInTransactionExplorer( final ATxMetricFieldsFinder metricsFinder,
                                                               final ModelGraph mg ) {
    // The pattern-and-type name goes through elide with a limit of 100 before it becomes part of
    // the label.
    String name = BlueStringUtils.elide( metricsFinder.getName_PatternAndType(), 100 );
    JMenuItem openTransactionExplorer = new JMenuItem( "Open Transaction Explorer for " + name );
    openTransactionExplorer.addActionListener( new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) { factFinderFrame.showTransactionExplorer( metricsFinder, mg ); }
    } );
    return openTransactionExplorer;
  }

  protected void addEditAlertIfApplicable( Attraction clickedAttraction ) {
    // Only alert attractions get an item, and none is added while viewing a snapshot.
    if ( clickedAttraction instanceof AlertAttraction && !factFinderFrame.isSnapshot() ) {
      MetricAlertRule alertRule = ( (AlertAttraction) clickedAttraction ).getAlertRule();
      // The attraction's rule is checked against the current alert configuration; a rule that is
      // not there can't be opened for editing, so the else branch offers Manage Alerts instead.
      if ( ClientAlertConfiguration.hasRule( alertRule ) ) {
        add( editAlert( alertRule ) );
      } else {
        // The rule no longer exists; offer Manage Alerts instead, with a tooltip
        // that explains the situation.
        JMenuItem alertGone = new JMenuItem( new SwingRmiAction( "Manage Alerts" ) {
          @Override
          public void actionPerformed( ActionEvent e ) {
            // Opens the admin frame's alert management panel for this menu's frame; the qualified
            // this reaches the outer menu from inside the anonymous action.
            AdminFrame.getInstance().showPanel( ManageAlertsTab.ACTION, ABlueContextMenu.this.factFinderFrame );
          }
        } ) ;
        alertGone.setToolTipText( MissingAlertRuleToolTipText );
        add( alertGone );
      }
    }
  }

  protected JMenuItem correlate( final MetricSource metricSource, final List<DatasetBuilder> datasetBuilders,
                                 final ApplicationPolicy appPolicy ) {
    Action mi = new SwingRmiAction( "Launch Correlatron" ) {
      @Override
      public void actionPerformed( ActionEvent e ) {
        // Works on a copy so filtering never changes the caller's list; the filter runs on each
        // click, so it sees the chart data as it is at that moment.
        List<DatasetBuilder> allBuilders = new ArrayList<>( datasetBuilders );
        // Walks backward so that removing index i does not shift elements still to be checked.
        // Builders with no data, no items or no variance are dropped, e.g. three builders with one
        // flat line leave two.
        for ( int i = allBuilders.size() - 1; i >= 0; i-- ) {
          AMetricData amd = allBuilders.get( i ).getMetricData();
          if ( amd == null || amd.getItemCount() == 0 || !Correlatron.hasVariance( amd ) ) {
            allBuilders.remove( i );
          }
        }
        // Two or more usable builders go to the chooser dialog, exactly one is launched directly
        // as the root metric, and none shows a message.
        if ( allBuilders.size() > 1 ) {
          // Before launching correlatron, start a dialog for the user to choose the best metric.
          new ChooseMetricsDialog( metricSource, allBuilders, appPolicy,
                                   ABlueContextMenu.this.getFactFinderFrame() ).show( getFactFinderFrame() );
          // The correlation start will be done after user chooses the metrics.
        } else if ( allBuilders.size() == 1 ) {
          Correlatron.launchWithRootMetric( new Correlatron.MetricActionContext( metricSource, allBuilders.get( 0 ),
                                                                                 appPolicy, getFactFinderFrame() ) );
        } else {
          JOptionPane.showMessageDialog( ABlueContextMenu.this, "<html>Correlatron cannot correlate a flat line.",
                                         "No Metrics for Correlatron", JOptionPane.PLAIN_MESSAGE );
        }
      } // void actionPerformed( ActionEvent e )
    };
    return new JMenuItem( mi );
  }
}
