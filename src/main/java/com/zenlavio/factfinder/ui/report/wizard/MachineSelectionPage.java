/*
 * Lets the user tick which machines go into a report, using a sortable table of the map's visible
 * machines with a check box, the machine and a collector status. Rows start ticked from the map
 * selection, or only for the given foreground machine when one is passed. A model listener keeps
 * Next enabled only while at least one row is ticked. Next turns each ticked machine into a
 * matching policy, stores the set under SelectedMachines and moves to FinalPage. smokeReport
 * instead stores policies for every machine in the model.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportConfigKey;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class MachineSelectionPage extends WizardPage {
    public MachineSelectionPage(final WizardFrame wizard, Machine foregroundMachine) {
        super(wizard);

        final JButton next = createNextButton();

        // columns
        Vector columnNames = new Vector();
        columnNames.add("");
        columnNames.add("Machine Name");
        columnNames.add("Collector Status");

        // data rows
        YFilesModelMapper modelMapper = wizard.getReportSource1().getOriginalYFilesModelMapper();
        Vector rowData = new Vector();
        for (Machine machine : modelMapper.getVisibleMachines()) {
            Vector row = new Vector();
            // Example: with foreground machine M, only the row whose machine is M by reference
            // starts ticked; with null, the map's current selection decides each row.
            if (foregroundMachine == null) {
                row.add(modelMapper.isSelected(machine));
            } else {
                row.add(machine == foregroundMachine);
            }
            row.add(machine);
            // The checks run in order, so a machine both recently at full volume and recently
            // connected shows Active. A machine with neither shows No Collector.
            if (machine.hasAgentBeenFullVolumeInRecentMemory()) {
                row.add("Active");
            } else if (machine.hasAgentConnectedInRecentMemory()) {
                row.add("Inactive");
            } else {
                row.add("No Collector");
            }
            rowData.add(row);
        }

        final TableModel model = new DefaultTableModel(rowData, columnNames) {
            // The index selects a column. Boolean makes column 0 a check box, Machine and String
            // fill the others, and any other index throws.
            @Override
            public Class<?> getColumnClass(int row) {
                if (row == 0) return Boolean.class;
                if (row == 1) return Machine.class;
                if (row == 2) return String.class;
                throw new UnsupportedOperationException("Unknown column");
            }
        };
        // Every setValueAt fires this listener, including each per-row update from the All and
        // None links, so Next tracks the check boxes as they change.
        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                next.setEnabled(anyChecked(model));
            }
        });

        // Disable 'Next' button if no machines are checked
        next.setEnabled(anyChecked(model));

        final JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        // The sorter must exist before getRowSorter is called below, which would otherwise return
        // null. Sorting changes only the view; the listeners read model rows.
        table.setAutoCreateRowSorter(true);
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);
        table.getRowSorter().setSortKeys(
                Collections.singletonList(
                        new RowSorter.SortKey(1, SortOrder.DESCENDING)));

        TableColumnModel cm = table.getColumnModel();
        cm.getColumn(0).setPreferredWidth(50);
        cm.getColumn(1).setPreferredWidth(200);
        cm.getColumn(2).setPreferredWidth(150);

        next.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                HashSet policies = new HashSet();
                // Walks model rows, not view rows, so the current sort order does not change which
                // machines are taken.
                for (int i = 0; i < model.getRowCount(); i++) {
                    if ((Boolean) model.getValueAt(i, 0)) {
                        policies.add(((Machine) model.getValueAt(i, 1)).createMachineMatchingPolicy());
                    }
                }
                wizard.addCustomReportConfig(ReportConfigKey.SelectedMachines, policies);
                wizard.selectNextPage(new FinalPage(wizard));
            }
        });

        JPanel selectLinksPanel = new JPanel();
        selectLinksPanel.setLayout(new BoxLayout(selectLinksPanel, BoxLayout.X_AXIS));
        selectLinksPanel.setBorder(new EmptyBorder(10, 10, 6, 10));
        selectLinksPanel.add(new JLabel("Select: "));
        {
            JLabel all = createBlueLabel("All");
            all.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Ticks every row, firing one table event per row.
                    for (int i = 0; i < model.getRowCount(); i++) {
                        model.setValueAt(true, i, 0);
                    }
                }
            });
            selectLinksPanel.add(all);
        }
        selectLinksPanel.add(new JLabel(" | "));
        {
            JLabel none = createBlueLabel("None");
            none.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    for (int i = 0; i < model.getRowCount(); i++) {
                        model.setValueAt(false, i, 0);
                    }
                }
            });
            selectLinksPanel.add(none);
        }
        selectLinksPanel.add(Box.createGlue());

        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(selectLinksPanel, BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);

        addCancelButton();
        addButton(next);
    }

    private JLabel createBlueLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(4));
        l.setForeground(ZenlaVioColors.DARK_BLUE);
        return l;
    }

    @Override
    protected String getPageTitle() {
        return "Select Machines";
    }

    @Override
    protected String getPageDescription() {
        String description = "<html>";
        // Only these three report types have text; any other type reaching this page throws.
        switch (wizard.getReportType()) {
            case TriageConclusion:
                description += "Triage Reports include:<br/><ul>" +
                        "<li>Map and events</li> " +
                        "<li>Machine service levels</li> " +
                        "<li>Machine configuration, top processes, and storage performance</li> " +
                        "<li>Back-end dependencies and response times</li></ul>";break;
            case Performance:
                description += "Performance Reports provide an overall map and event indicators,<br/>" +
                        "with summary and detailed process and group data for each included machine.<br/><br/>";break;
            case Inventory:
                description += "Inventory Reports provide an overall map and event indicators, " +
                        "with process groups,<br/>" +
                        "OS information, and VM configuration for each included machine.<br/><br/>";break;
            default:
                throw new UnsupportedOperationException();
        }
        description +=
                "Checked machines will be included in report -";
        return description;
    }

    private boolean anyChecked(TableModel model) {
        // Stops at the first ticked row. An empty table gives false, which leaves Next disabled.
        for (int i = 0; i < model.getRowCount(); i++) {
            if ((Boolean) model.getValueAt(i, 0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void smokeReport(File dir) throws Exception {
        // Select every machine in the model
        HashSet policies = new HashSet();
        // Bypasses the table: every machine in the original model graph, visible or not, gets a
        // policy, and FinalPage is then smoked directly.
        for (Machine machine : wizard.getReportSource1().getOriginalModelGraph().getAllMachines()) {
            policies.add(machine.createMachineMatchingPolicy());
        }
        wizard.addCustomReportConfig(ReportConfigKey.SelectedMachines, policies);

        FinalPage page = new FinalPage(wizard);
        wizard.selectNextPage(page);
        page.smokeReport(dir);
    }
}
