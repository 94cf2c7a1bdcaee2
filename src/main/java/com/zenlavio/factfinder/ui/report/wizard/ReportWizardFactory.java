/*
 * Builds the report menu entries and the wizard behind each one. createMenuItem makes an item for
 * a report type, enabled only when the tab says it can produce that report, and choosing it calls
 * createReportWizard. That method wraps the tab, policy and selected machine in a ReportSource and
 * picks the wizard subclass for the type. Each subclass only fixes its ReportType and the first
 * page it shows. Triage, performance and inventory open on machine selection, and benchmark
 * comparison opens on the comparison page.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.report.ReportSource;
import com.zenlavio.factfinder.ui.report.ReportType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ReportWizardFactory {
    public static JMenuItem createMenuItem(final ReportType reportType, final FactFinderTab tab, final ApplicationPolicy appPolicy, final Machine selectedMachine) {
        JMenuItem menuItem = new JMenuItem(reportType.getTitle() + " Report...");
        menuItem.setMnemonic(reportType.getKeyMnemonic());
        // The cast to TabWithAppMap happens only in this branch; a tab that reports false is never
        // cast and gets a disabled item.
        if (tab.isReportable(reportType)) {
            final TabWithAppMap appMapExplorer = (TabWithAppMap)tab;
            menuItem.addActionListener(new ActionListener() {
                @Override    public void actionPerformed(ActionEvent e) {
                    // A fresh wizard is built on each click and shown against the tab's owning
                    // frame.
                    createReportWizard(reportType, appMapExplorer, appPolicy, selectedMachine).packAndShow(tab.getOwningFrame());
                }
            });
        }
        else
            menuItem.setEnabled(false);
        return menuItem;
    }

    public static WizardFrame createReportWizard(ReportType reportType, TabWithAppMap appMapExplorer, ApplicationPolicy appPolicy, Machine selectedMachine) {
        // selectedMachine goes both into the ReportSource and, for the machine-based wizards, into
        // their first page.
        ReportSource reportSource = new ReportSource(appMapExplorer, appPolicy, selectedMachine);
        switch (reportType) {
            case TriageConclusion:
                return new TriageReportWizard(reportSource, selectedMachine);
            case BenchmarkComparison:
                return new BenchmarkComparisonReportWizard(reportSource);
            case Performance:
                return new PerformanceReportWizard(reportSource, selectedMachine);
            case Inventory:
                return new InventoryReportWizard(reportSource, selectedMachine);
            // A ReportType with no case here fails at click time with
            // UnsupportedOperationException, so a new type needs its own case.
            default:
                throw new UnsupportedOperationException("Unknown ReportType " + reportType);
        }
    }

    private static class TriageReportWizard extends WizardFrame {
        public TriageReportWizard(ReportSource reportSource, Machine selectedMachine) {
            super(ReportType.TriageConclusion, reportSource);
            selectNextPage(new MachineSelectionPage(this, selectedMachine));
        }
    }

    private static class PerformanceReportWizard extends WizardFrame {
        public PerformanceReportWizard(ReportSource reportSource, Machine selectedMachine) {
            super(ReportType.Performance, reportSource);
            selectNextPage(new MachineSelectionPage(this, selectedMachine));
        }
    }

    private static class InventoryReportWizard extends WizardFrame {
        public InventoryReportWizard(ReportSource reportSource, Machine selectedMachine) {
            super(ReportType.Inventory, reportSource);
            selectNextPage(new MachineSelectionPage(this, selectedMachine));
        }
    }

    private static class BenchmarkComparisonReportWizard extends WizardFrame {
        public BenchmarkComparisonReportWizard(ReportSource reportSource) {
            super(ReportType.BenchmarkComparison, reportSource);
            // Only the comparison wizard sets a minimum size, 540 wide by 550 high, before its
            // first page is selected.
            setMinimumSize(new Dimension(540,550));
            selectNextPage(new ComparisonReportPage(this));
        }
    }
}
