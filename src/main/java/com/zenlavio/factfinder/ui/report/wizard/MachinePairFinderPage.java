/*
 * Shows which machine from the starting ("before") view is paired with which machine in a newly
 * loaded ("after") view, and lets the user change those pairs. create runs a background fetch
 * behind a loading lightbox. When the fetch ends, the Event Dispatch Thread hands the model graph
 * to the wizard, and initUI builds one combo box per before machine, preselected from
 * MachinePairFinder. When a box picks an after machine already shown in another box, that other
 * box resets to No Match, and a panel lists the after machines nobody picked. Next, or
 * smokeReport, stores the chosen pairs as report config and moves to FinalPage.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.report.ReportAppMap;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.report.ReportConfigKey;
import com.zenlavio.factfinder.ui.report.comparison.MachinePair;
import com.zenlavio.factfinder.ui.report.comparison.MachinePairFinder;
import com.zenlavio.util.SneakyThrow;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class MachinePairFinderPage extends WizardPage {
    /**
     * First entry of every combo box. It is compared by reference in the item listener, and the
     * instanceof Machine checks skip it.
     */
    private static final String NoMatchItem = "No Match";

    /**
     * Combo box model that also remembers which before machine its row stands for, so
     * captureMachinePairs can rebuild a pair from the box alone.
     */
    private static class ReportComboBoxModel extends DefaultComboBoxModel {
        private final Machine machine;

        public ReportComboBoxModel(Machine machine, Vector v) {
            super(v);
            this.machine = machine;
        }

        public Machine getBeforeMachine() {
            return machine;
        }
    }

    /**
     * Boxes of the current build. The set is cleared on every initUI rebuild and is read by each
     * item listener, updateUnmatchedAfterPanel and captureMachinePairs. JComboBox keeps identity
     * equality, so each box is one entry.
     */
    private final HashSet<JComboBox> comboBoxes = new HashSet<JComboBox>();
    /**
     * Assigned on the fetch thread before it posts its invokeLater task, so that task sees the
     * value.
     */
    private ModelGraph modelGraph;
    private ModelGraphSource dataSource;
    /**
     * Toggled by the "List all known machines" check box. While false, rows and choices are
     * limited to machines on the map.
     */
    private boolean includeAll = false;

    public MachinePairFinderPage(final WizardFrame wizard) {
        super(wizard);
        // Header and buttons stay hidden while data loads; initUI makes them visible.
        headerPanel.setVisible(false);
        buttonPanel.setVisible(false);

        JButton next = createNextButton();
        next.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                captureMachinePairs();
                wizard.selectNextPage(new FinalPage(wizard));
            }
        });
        
        addCancelButton();
        addBackButton();
        addButton(next);
    }

    @Override
    protected String getPageTitle() {
        return "Review Matches";
    }

    @Override
    protected String getPageDescription() {
        return "<html>FactFinder has associated the following machines for comparison.<br/><br/>" +
                "You can override these associations by selecting different machines from the " +
                "drop-down lists on the right. If your machine does not appear, select " +
                "'List all known machines' for a comprehensive list.";
    }

    /**
     * Returns the started fetch thread so a caller such as HistoricalTimePage.smokeReport can join
     * it. The page's UI is built afterwards, on the Event Dispatch Thread.
     */
    public Thread create(ModelGraphSource dataSource) {
        try {
            this.dataSource = dataSource;

            // ensure the wizard has the latest view
            wizard.captureViewStateAndReportAppMap1();

            final ClientProgress progress = new ClientProgress();
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchDataOnBackgroundThread(progress);
                }
            }, "Report Data Fetcher");
            thread.setPriority(Thread.NORM_PRIORITY);
            // If the fetch throws, the wizard drops the lightbox and goes back a page. invokeLater
            // moves that Swing work onto the Event Dispatch Thread.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            wizard.hideLightBox();
                            wizard.selectPreviousPage();
                        }
                    });
                }
            });
            // The lightbox is shown before the thread starts, so the hide queued at the end of a
            // fetch comes after it. Its cancel action interrupts the thread and also cancels the
            // progress object.
            wizard.showLightBox("Loading data...", progress.getJProgressBar(), new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Cancel the report data fetch
                    thread.interrupt();
                    progress.cancel();
                }
            });
            thread.start();
            return thread;
        } catch (Exception e) {
            SneakyThrow.sneakyThrow(e);
            return null;
        }
    }

    private void fetchDataOnBackgroundThread(final ClientProgress progress) {
        // Fetch the model or snapshot
        try {
            // Runs on the "Report Data Fetcher" thread. An exception here goes to
            // SneakyThrow.sneakyThrow; if it leaves this method, no UI is built and the handler
            // set in create takes over.
            modelGraph = dataSource.findModelGraph(progress);
        } catch (Exception e) {
            SneakyThrow.sneakyThrow(e);
        }

        // Update the wizard and build the UI on the Event Dispatch Thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The wizard gets the new graph before initUI runs, since initUI reads the before
                // and after maps from the wizard.
                wizard.setModelGraph2(modelGraph, dataSource);
                initUI();
                wizard.hideLightBox();
            }
        });
    }

    /**
     * Rebuilds the content panel from scratch, once after loading and again on each check box
     * toggle. comboBoxes is cleared first so boxes from the previous build drop out.
     */
    private void initUI() {
        headerPanel.setVisible(true);
        buttonPanel.setVisible(true);
        comboBoxes.clear();
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Report context panel at the top
        {
            ReportContextPanel reportContextPanel = new ReportContextPanel(wizard);
            reportContextPanel.setBorder(new EmptyBorder(0, 0, 10, 0));
            contentPanel.add(reportContextPanel, BorderLayout.NORTH);
        }

        JPanel unmatchedAfterPanel = new JPanel();
        unmatchedAfterPanel.setLayout(new BoxLayout(unmatchedAfterPanel, BoxLayout.Y_AXIS));
        unmatchedAfterPanel.setBorder(BorderFactory.createTitledBorder("Not Matched"));

        // Rows and pairing draw on different collections. With includeAll, rows are on-map
        // machines, a null divider, then other non-client machines, while beforeSet holds every
        // machine in the model.
        List<Machine> machineList = getMachineList(includeAll, wizard.getBefore());

        Set<Machine> beforeSet = getMachines(includeAll, wizard.getBefore());
        Set<Machine> afterSet = getMachines(includeAll, wizard.getAfter());
        MachinePairFinder pairFinder = new MachinePairFinder(beforeSet, afterSet);
        Map<Machine, Machine> beforeAfterMap = pairFinder.getBeforeToAfterMap();

        // Every box draws from this one list: No Match first, then the after machines in
        // afterSet's order. That order is sorted by MachineComparator when includeAll is set.
        Vector machinePickerModel = new Vector();
        machinePickerModel.add(NoMatchItem);
        machinePickerModel.addAll(afterSet);

        // Create the panel with combo boxes
        JPanel pairPanel = new JPanel(new GridBagLayout());

        // Add each "before" machine
        int i = 0; // layout position
        for (final Machine machine : machineList) {
            if (machine == null) {
                // The null divider becomes a blank label that still occupies a row.
                pairPanel.add(new JLabel(" "), createConstraints(0, i));
            } else {
                final JComboBox comboBox = new JComboBox(new ReportComboBoxModel(machine, machinePickerModel));

                Machine afterMachine = beforeAfterMap.get(machine);
                // Machines the finder left unpaired, including any not in beforeSet, start on No
                // Match.
                if (afterMachine == null) {
                    comboBox.setSelectedItem(NoMatchItem);
                } else {
                    comboBox.setSelectedItem(afterMachine);
                }

                comboBoxes.add(comboBox);

                comboBox.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // Example: box A shows M2 and box B shows No Match; choosing M2 in B
                        // resets A to No Match, and A's own listener then finds nothing more to
                        // clear. Reference comparison works because all boxes hold the same
                        // objects from machinePickerModel. The listener fires for both deselection
                        // and selection events.
                        Object choice = comboBox.getSelectedItem();

                        // An "after" machine can only be matched once
                        for (JComboBox otherComboBox : comboBoxes) {
                            if (otherComboBox != comboBox &&
                                    choice == otherComboBox.getSelectedItem() &&
                                    choice != NoMatchItem) {
                                otherComboBox.setSelectedItem(NoMatchItem);
                            }
                        }

                        // unmatchedAfterPanel and afterSet belong to this build, and so do the
                        // boxes whose listeners use them.
                        updateUnmatchedAfterPanel(unmatchedAfterPanel, afterSet);
                    }
                });

                pairPanel.add(new JLabel(machine.getName()), createConstraints(0, i));
                pairPanel.add(comboBox, createConstraints(1, i));
            }
            i++;
        }
        // Fills the panel for the initial selections, then places it in the combo column below the
        // last row.
        updateUnmatchedAfterPanel(unmatchedAfterPanel, afterSet);
        pairPanel.add(unmatchedAfterPanel, createConstraints(1, i));

        JScrollPane scrollPane = new JScrollPane(pairPanel);
        scrollPane.setBorder(null);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        // Starts checked to match includeAll, so after a rebuild the box agrees with the list
        // shown.
        JCheckBox listAllMachinesCB = new JCheckBox("List all known machines", null, this.includeAll);
        listAllMachinesCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // re-create UI with the toggled machine list
                includeAll = !includeAll;
                // The rebuild recreates every box with the finder's preselections, so pair changes
                // the user made by hand are not kept.
                initUI();
            }
        });
        listAllMachinesCB.setBorder(new EmptyBorder(10, 0, 0, 0));
        contentPanel.add(listAllMachinesCB, BorderLayout.SOUTH);

        contentPanel.revalidate();
    }

    // All machines in the model if includeAll=true, otherwise just the machines on the map
    private static Set<Machine> getMachines(boolean includeAll, ReportAppMap reportAppMap) {
        Set<Machine> result;
        // With includeAll, the TreeSet orders machines by MachineComparator; otherwise both the
        // set and its order come from ReportBuilder.getMachinesInMap.
        if (includeAll) {
            // For a comprehensive list of machines in the model
            result = new TreeSet<Machine>(new ReportBuilder.MachineComparator());
            result.addAll(reportAppMap.getModelGraph().getAllMachines());
        } else {
            // Just for the machines we are showing on the map
            result = ReportBuilder.getMachinesInMap(reportAppMap.getYFilesModelMapper());
        }
        return result;
    }

    // Machines on the map first; if includeAll, a null divider followed by the remaining non-client machines
    private static List<Machine> getMachineList(boolean includeAll, ReportAppMap reportAppMap) {
        // Example: on-map {A, B}, model {A, B, C, client D}; includeAll gives [A, B, null, C], and
        // without it the list is [A, B].
        List<Machine> result = new ArrayList<Machine>();

        Set<Machine> onMapMachines = ReportBuilder.getMachinesInMap(reportAppMap.getYFilesModelMapper());
        result.addAll(onMapMachines);

        if (includeAll) {
            // For a comprehensive list of machines in the model
            TreeSet<Machine> allMachines = new TreeSet<Machine>(new ReportBuilder.MachineComparator());
            for (Machine machine : reportAppMap.getModelGraph().getAllMachines()) {
                if (!onMapMachines.contains(machine) && !machine.isClient()) {
                    allMachines.add(machine);
                }
            }
            result.add(null);
            result.addAll(allMachines);
        }

        return result;
    }

    private void updateUnmatchedAfterPanel(JPanel panel, Set<Machine> afterMachines) {
        // Recomputed in full each time: every after machine minus those selected in any box,
        // sorted by MachineComparator. Example: after {M1, M2, M3} with boxes on M1 and No Match
        // lists M2 and M3. An empty result shows one "All machines are matched." label instead.
        Set<Machine> unmatchedAfter = new TreeSet<Machine>(new ReportBuilder.MachineComparator());
        unmatchedAfter.addAll(afterMachines);
        for (JComboBox cb : comboBoxes) {
            Object machine = cb.getSelectedItem();
            if (machine instanceof Machine) {
                unmatchedAfter.remove(machine);
            }
        }
        panel.removeAll();
        if (unmatchedAfter.isEmpty()) {
            panel.add(new JLabel("<html><i>All machines are matched."));
        } else {
            for (Machine machine : unmatchedAfter) {
                panel.add(new JLabel(machine.getName()));
            }
        }
        panel.revalidate();
    }

    private GridBagConstraints createConstraints(int x, int y) {
        // Each component gets one cell at (x, y), with weight 1.0 both ways, horizontal fill, and
        // no insets or padding.
        GridBagConstraints gc = new GridBagConstraints(
                x, y, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);
        return gc;
    }

    private void captureMachinePairs() {
        // Pairs come from the current selections; boxes on No Match add nothing, so the set can be
        // empty when it is stored.
        HashSet<MachinePair> machinePairs = new HashSet<MachinePair>();

        for (JComboBox cb : comboBoxes) {
            Object item = cb.getSelectedItem();
            // skip the 'No Match' item
            if (item instanceof Machine) {
                Machine selectedAfter = (Machine) item;
                ReportComboBoxModel model = (ReportComboBoxModel) cb.getModel();
                Machine beforeMachine = model.getBeforeMachine();
                machinePairs.add(new MachinePair(beforeMachine, selectedAfter));
            }
        }
        wizard.addCustomReportConfig(ReportConfigKey.MachinePairs, machinePairs);
    }

    @Override
    public void smokeReport(File dir) throws Exception {

        // Uses the pairs initUI preselected from MachinePairFinder with no user changes, which
        // needs the fetch and UI build to be done.
        captureMachinePairs();

        FinalPage page = new FinalPage(wizard);
        wizard.selectNextPage(page);
        page.smokeReport(dir);
    }

    /**
     * The page is selected before its fetch starts. The returned thread is not kept, since the
     * page builds its own UI when the fetch ends.
     */
    public static void select(WizardFrame wizard, final ModelGraphSource dataSource) {
        final MachinePairFinderPage page = new MachinePairFinderPage(wizard);
        wizard.selectNextPage(page);

        page.create(dataSource);
    }
}
