/*
 * Builds context-menu items for an application map, each wired to the map and to the model mapper
 * returned by the inherited getYFilesModelMapper. Subclasses call these factories to choose which
 * items appear. Most return a JMenuItem for the caller to add, while addBackEndLinksHiddenOptions
 * adds its item itself. Self-link, non-transactional-component and detail items ask the mapper to
 * change state and request a later relayout only when it returns true. Back-end link items change
 * the map directly and always request a rebuild and redraw. The remaining items save a snapshot,
 * start a trace on all machines, or run a launch script against a machine or process.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.launch.LaunchInContext;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.fff.SaveSnapshot;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.trace.StartTraceDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public class ABlueAppMapContextMenu extends AFactFinderTabMenu {

    private final ABlueAppMap appMap;


    /**
     * Passes the map's holder up to the superclass and keeps the map for the item actions.
     */
    protected ABlueAppMapContextMenu(ABlueAppMap map) {
        super(map.getHolder());
        appMap = map;
    }


    /**
     * Enabled only when a machine is given; when picked it asks the mapper to show non-application
     * groups for that machine, and unlike the self-link and detail items it makes no relayout
     * request here.
     */
    protected JMenuItem moreProcesses(final Machine machine) {
        JMenuItem flattenItem = new JMenuItem("Show More Processes");
        flattenItem.setEnabled(machine != null ? true : false);
        flattenItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getYFilesModelMapper().setShowingNonAppGroups(machine, true, true);
            }
        });
        return flattenItem;
    }

    /**
     * Counterpart of moreProcesses that passes false, hiding that machine's non-application groups
     * again.
     */
    protected JMenuItem fewerProcesses(final Machine machine) {
        JMenuItem flattenItem = new JMenuItem("Show Fewer Processes");
        flattenItem.setEnabled(machine != null ? true : false);
        flattenItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getYFilesModelMapper().setShowingNonAppGroups(machine, false, true);
            }
        });
        return flattenItem;
    }

    protected JMenuItem showOrHideSelfLinks(final Machine machine) {
        // The current state is read when the menu is built, so the label and the direction of the
        // toggle are fixed then; picking the item sets the opposite state.
        final boolean isShowing = getYFilesModelMapper().areSelfLinksShownByUser(machine);
        String linkTxt = isShowing ? "Hide Self Links" : "Show Self Links";
        JMenuItem flattenItem = new JMenuItem(linkTxt);
        flattenItem.setEnabled(machine != null ? true : false);
        flattenItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The mapper's return value decides whether the graph is relaid out; a false
                // result leaves the layout alone.
                if (getYFilesModelMapper().setSelfLinksShownByUser(machine, !isShowing)) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return flattenItem;
    }

    protected JMenuItem hideNonTransactionalComponents() {
        JMenuItem item = new JMenuItem("Hide Non-Transactional Components");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The map is relaid out only when this call returns true.
                if (getYFilesModelMapper().getAppContents().setShowNonTransactionalComponents(false)) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return item;
    }

    protected JMenuItem showNonTransactionalComponents() {
        JMenuItem item = new JMenuItem("Show Non-Transactional Components");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getYFilesModelMapper().getAppContents().setShowNonTransactionalComponents(true)) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return item;
    }

    protected JMenuItem hideAllSelfLinks() {
        JMenuItem flattenItem = new JMenuItem("Hide All Self Links");
        flattenItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The |= operator always evaluates its right side, unlike ||, so every visible
                // machine is updated; one relayout follows if any call returned true, e.g. false,
                // true, false still gives a single relayout.
                boolean shouldRelayout = false;
                for (Machine machine : getYFilesModelMapper().getVisibleMachines()) {
                    shouldRelayout |= getYFilesModelMapper().setSelfLinksShownByUser(machine, false);
                }
                if (shouldRelayout) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return flattenItem;
    }

    protected JMenuItem showAllSelfLinks() {
        JMenuItem flattenItem = new JMenuItem("Show All Self Links");
        flattenItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean shouldRelayout = false;
                for (Machine machine : getYFilesModelMapper().getVisibleMachines()) {
                    shouldRelayout |= getYFilesModelMapper().setSelfLinksShownByUser(machine, true);
                }
                if (shouldRelayout) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return flattenItem;
    }

    protected JMenuItem hideAllBackends() {
        JMenuItem hideMachine = new JMenuItem("Hide All non-Collector backends");
        hideMachine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hides each visible machine's back-end links first, then rebuilds derived state
                // and redraws once for all of them.
                for (Machine machine : getYFilesModelMapper().getVisibleMachines()) {
                    appMap.hideBackEndLinks(machine);
                }
                appMap.recreateDerivedStateAndRedrawGraphLater();
            }
        });
        return hideMachine;
    }


    protected JMenuItem showAllBackends() {
        JMenuItem showMachine = new JMenuItem("Show All non-Collector backends");
        showMachine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (Machine machine : getYFilesModelMapper().getVisibleMachines()) {
                    appMap.showBackEndLinks(machine);
                }
                appMap.recreateDerivedStateAndRedrawGraphLater();
            }
        });
        return showMachine;
    }

    protected void addBackEndLinksHiddenOptions(final Machine machine) {
        // Only machines whose agent has connected at some time get an item, and it offers the
        // opposite of the current state: hidden links give a Show item, visible ones a Hide item.
        if (machine.hasAgentEverConnected()) {
            if (getYFilesModelMapper().areBackEndLinksHidden(machine))
                add(showBackEndLinks(machine));
            else
                add(hideBackEndLinks(machine));
        }
    }

    private JMenuItem hideBackEndLinks(final Machine machine) {
        final JMenuItem item = new JMenuItem("Hide non-Collector Back-end Links for " + machine.getName());
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                // Single-machine form of hideAllBackends; the rebuild and redraw follow this one
                // change.
                appMap.hideBackEndLinks(machine);
                appMap.recreateDerivedStateAndRedrawGraphLater();
            }
        });
        return item;
    }

    private JMenuItem showBackEndLinks(final Machine machine) {
        final JMenuItem item = new JMenuItem("Show non-Collector Back-end Links for " + machine.getName());
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                appMap.showBackEndLinks(machine);
                appMap.recreateDerivedStateAndRedrawGraphLater();
            }
        });
        return item;
    }


    protected JMenuItem saveSnapshot() {
        return new JMenuItem(new SwingRmiAction("Save Snapshot...") {
            public void actionPerformed(ActionEvent e) {
                // A new SaveSnapshot is built on every click from the menu's frame and map, and
                // the click event is forwarded to it.
                new SaveSnapshot(ABlueAppMapContextMenu.this.getFactFinderFrame(), ABlueAppMapContextMenu.this.appMap).actionPerformed(e);
            }
        });
    }

    protected JMenuItem traceAllMachines() {
        // The whole action, label included, comes from StartTraceDialog for this map.
        return new JMenuItem(StartTraceDialog.createStartTraceOnAllAction(appMap));
    }

    protected JMenuItem showMoreDetail() {
        JMenuItem item = new JMenuItem("Show More Detail");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This overload changes detail for the whole map, while the Machine overloads
                // change a single machine; each relays out only when the mapper returns true.
                if (appMap.getYFilesModelMapper().showMoreDetail()) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return item;
    }

    protected JMenuItem showMoreDetail(final Machine machine) {
        JMenuItem item = new JMenuItem("Show More Detail");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (appMap.getYFilesModelMapper().showMoreDetail(machine)) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return item;
    }

    protected JMenuItem showLessDetail(final Machine machine) {
        JMenuItem item = new JMenuItem("Show Less Detail");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (appMap.getYFilesModelMapper().showLessDetail(machine)) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return item;
    }

    protected JMenuItem showLessDetail() {
        JMenuItem item = new JMenuItem("Show Less Detail");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (appMap.getYFilesModelMapper().showLessDetail()) {
                    appMap.relayoutGraphLater();
                }
            }
        });
        return item;
    }

    public JMenuItem launchMachineLaunchScript(final Machine machine, String file) {
        // The LaunchInContext is built when the item is created, so the script file is fixed then;
        // the label shows the script's display name and the machine's string form.
        final LaunchInContext launchInContext = new LaunchInContext(file);
        JMenuItem item = new JMenuItem("Launch " + launchInContext.getScriptDisplayName() + " with " + machine);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each pick runs the script with the chosen machine and this map as context.
                launchInContext.launchScript(machine, appMap);
            }
        });
        return item;
    }

    public JMenuItem launchProcessLaunchScript(final Process proc, String file) {
        // Same as launchMachineLaunchScript, but the script runs against a process and the label
        // shows the process's string form.
        final LaunchInContext launchInContext = new LaunchInContext(file);
        JMenuItem item = new JMenuItem("Launch " + launchInContext.getScriptDisplayName() + " with " + proc);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                launchInContext.launchScript(proc, appMap);
            }
        });
        return item;
    }

}
