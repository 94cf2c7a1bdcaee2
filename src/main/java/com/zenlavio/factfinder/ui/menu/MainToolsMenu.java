/*
 * Builds the main frame's Tools menu, and each time the menu opens it rebuilds the items that
 * depend on the current tab's selection. The fixed items get their listeners once, in the
 * constructor: trace and snapshot management, recent alerts, display-rule reload and
 * administration. The three selection-dependent items get fresh listeners or actions in menuOpened
 * and lose them again in menuClosed, so each opening reflects the machine and application selected
 * at that moment. Opening the menu also hides the frame's dark box, and closing it shows the box
 * again.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetailsProvider;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.snapshots.SnapshotManagementDialog;
import com.zenlavio.factfinder.ui.trace.StartTraceDialog;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MainToolsMenu extends UpdatableMenu {
  /**
   * Frame whose current tab supplies the selection; it is also passed as the parent of dialogs
   * opened from this menu.
   */
  private final FactFinderFrame owningFrame;
  /**
   * This and the next two items carry no listener between openings: menuOpened attaches one for
   * the current selection and menuClosed strips them all.
   */
  private final JMenuItem showMoreDetail;
  private final JMenuItem startTrace;
  private final JMenuItem appProperties;
  private final JMenuItem recentAlerts;
  private final JMenuItem reloadDisplayRules;

  public MainToolsMenu(FactFinderFrame owningFrame) {
    super("Tools");
    this.owningFrame = owningFrame;
    setMnemonic(KeyEvent.VK_T);

    appProperties = new JMenuItem("App Properties");
    appProperties.setMnemonic(KeyEvent.VK_P);
    add(appProperties);

    showMoreDetail = new JMenuItem("View Machine Full Details");
    showMoreDetail.setMnemonic(KeyEvent.VK_D);
    add(showMoreDetail); 
    
    addSeparator();

    startTrace = new JMenuItem("Gather Traces on Machine...");
    startTrace.setMnemonic(KeyEvent.VK_T);
    add(startTrace);
    
    final JMenuItem manageTracesItem = new JMenuItem("Manage Traces");    
    manageTracesItem.setMnemonic(KeyEvent.VK_M);
    add(manageTracesItem);
    manageTracesItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        owningFrame.showTracesListFrame();
      }
    });
    
    final JMenuItem manageSnapshotsItem = new JMenuItem("Manage Snapshots");    
    manageSnapshotsItem.setMnemonic(KeyEvent.VK_N);
    manageSnapshotsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        SnapshotManagementDialog.showDialog(owningFrame);
      }
    });
    add(manageSnapshotsItem);
    
    recentAlerts = new JMenuItem("Recent Alerts");
    recentAlerts.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // This item is enabled in menuOpened only when a live subscription exists.
        ConsoleMain.getLiveSubscription().showRecentAlertsPopup();
      }
    });
    add(recentAlerts);

    addSeparator();
    reloadDisplayRules = new JMenuItem("Reload Display Rules");
    reloadDisplayRules.setMnemonic(KeyEvent.VK_R);
    reloadDisplayRules.addActionListener(new SwingRmiAdminAction("Reload Display Rules") {
      public void actionPerformed(ActionEvent actionEvent) {
        new SwingRmiCall("Reloading Display Rules") {
          String result;
          // The reply is kept in a field because call() and success() are separate methods; a null
          // reply shows no dialog at all.
          @Override  public void call()   throws Exception { result = ConsoleMain.getServerConnection().reloadDisplayRules(); }
          @Override  public void success() {
            if (result != null) {
              int messageType;
              // Only the two success phrases count as information: a reply containing "has not
              // changed" shows an info box, while any other text shows an error box.
              messageType = result.contains("reloaded successfully") || result.contains("has not changed") ?
                JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE;
              BlueSwingUtilities.showModelessMessageDialog(null, result, "Display Rules", messageType);
            }
          }
        }.start();
      }
    });
    add(reloadDisplayRules);
    
    final JMenuItem administrationItem = new JMenuItem("Administration");
    administrationItem.setMnemonic(KeyEvent.VK_A);
    administrationItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        AdminFrame.getInstance().showDialog(owningFrame);
      }
    });
    add(administrationItem);
  }

  public void menuClosed() {
    owningFrame.showDarkBoxIfHidden();

    // Removal is deferred to a later event, so that when clicking an item is what closed the menu,
    // the listener added in menuOpened is still attached while that click is handled.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (ActionListener listener : showMoreDetail.getActionListeners()) {
          showMoreDetail.removeActionListener(listener);
        }
        // Removing every listener also detaches the Action installed by setAction, since a button
        // registers its Action as one of its listeners.
        for (ActionListener listener : startTrace.getActionListeners()) {
          startTrace.removeActionListener(listener);
        }
        for (ActionListener listener : appProperties.getActionListeners()) {
          appProperties.removeActionListener(listener);
        }
      }
    });
  }

  public void menuOpened() {
    owningFrame.hideDarkBox();
    FactFinderTab currentTab = owningFrame.getCurrentTab();
    // Each selection-dependent item is reset to disabled first, so any path below that does not
    // re-enable it leaves it greyed out.
    showMoreDetail.setEnabled(false);
    // A placeholder action restores the generic label left from a previous opening. It is set
    // before setEnabled(false) because setAction copies the new action's enabled state onto the
    // item.
    startTrace.setAction(new AbstractAction("Gather Traces on Machine...") {
      public void actionPerformed(ActionEvent actionEvent) { }
    });
    appProperties.setEnabled(false);
    startTrace.setEnabled(false);

    // hasAppMap guards the cast to TabWithAppMap; a tab without a map leaves all three items
    // disabled.
    if (currentTab != null && currentTab.hasAppMap() && ((TabWithAppMap) currentTab).getAppMap() != null) {
      final ABlueAppMap appMap = ((TabWithAppMap) currentTab).getAppMap();
      final Machine machine = appMap.getYFilesModelMapper().findOneSelectedMachine();
      
      // Without a single selected machine, full details and tracing stay disabled, but the
      // application check below still runs.
      if (machine != null) {
        showMoreDetail.setEnabled(true);
        showMoreDetail.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
            MachineFullDetailsProvider.showFullDetails(appMap, machine);
          }
        });
        
        if (machine.canBeTraced()) {
          startTrace.setEnabled(true);
          // The item toggles: a machine already being traced gets a stop action that sends its
          // agent session id to the server, and otherwise the item opens the dialog to start a
          // trace.
          if (machine.isBeingTraced()) {
            startTrace.setAction(new SwingRmiAction("Stop Trace on " + machine.getName()  + "...") {
              public void actionPerformed(ActionEvent actionEvent) {
                new SwingRmiCall("Stopping Trace") {
                  @Override public void call() throws Exception {
                    ConsoleMain.getServerConnection().stopTrace(machine.getAgentSessionId());
                  }
                }.start();
              }
            });        
            
          } else {
            startTrace.setAction(new SwingRmiAction("Gather Traces on " + machine.getName()  + "...") {
              public void actionPerformed(ActionEvent actionEvent) {
                new StartTraceDialog(owningFrame, machine).packAndShow(appMap);
              }
            });                
          }
        }
      }
      
      Application selectedApplication = currentTab.getSelectedApplication();

      if (selectedApplication != null && selectedApplication.shouldShowAppProperties()) {
        appProperties.setEnabled(true);
        appProperties.addActionListener(new ViewAppProperties(appMap, selectedApplication));
      }
    }

    // This is evaluated whether or not the tab has an app map, and it short-circuits before
    // touching a null tab.
    recentAlerts.setEnabled(ConsoleMain.getLiveSubscription() != null && currentTab != null && currentTab.getModelGraph().isLive());
  }
}
