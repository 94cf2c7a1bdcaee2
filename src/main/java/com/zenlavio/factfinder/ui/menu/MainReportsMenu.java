/*
 * Builds the Reports menu of a FactFinderFrame. The constructor adds no items; each opening clears
 * the menu and adds four report-wizard items from ReportWizardFactory for the current tab. The
 * application policy is passed only when the tab's map is an AppExplorerAppMap, and the machine
 * only when the tab's mapper finds one selected. Otherwise each is null. With no current tab the
 * menu stays empty.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;

import java.awt.event.KeyEvent;

/**
 * Reports menu: the report wizards for the current tab, rebuilt each time the menu opens. An App
 * Explorer tab reports on its application; the selected machine, if any, is passed on.
 */
public class MainReportsMenu extends UpdatableMenu {

    private final FactFinderFrame owningFrame;

    public MainReportsMenu(final FactFinderFrame owningFrame) {
        super("Reports");
        this.owningFrame = owningFrame;
        setMnemonic(KeyEvent.VK_R);
    }

    @Override
    public void menuOpened() {
        // The menu is cleared first so that items built for an earlier tab do not pile up across
        // openings.
        removeAll();
        FactFinderTab tab = owningFrame.getCurrentTab();
        if (tab != null) {
            ApplicationPolicy appPolicy = null;
            Machine machine = null;
            // A null map fails the instanceof test, so no separate null check is needed before the
            // cast.
            if (tab instanceof TabWithAppMap && ((TabWithAppMap) tab).getAppMap() instanceof AppExplorerAppMap) {
                appPolicy = ((AppExplorerAppMap) ((TabWithAppMap) tab).getAppMap()).getAppPolicy();
            }
            // With no mapper the machine stays null. The mapper decides what counts as one
            // selected machine.
            if (tab.getYFilesModelMapper() != null) {
                machine = tab.getYFilesModelMapper().findOneSelectedMachine();
            }
            // The four items always appear in this order, and all of them share the same tab,
            // policy and machine.
            add(ReportWizardFactory.createMenuItem(ReportType.TriageConclusion, tab, appPolicy, machine));
            add(ReportWizardFactory.createMenuItem(ReportType.BenchmarkComparison, tab, appPolicy, machine));
            add(ReportWizardFactory.createMenuItem(ReportType.Performance, tab, appPolicy, machine));
            add(ReportWizardFactory.createMenuItem(ReportType.Inventory, tab, appPolicy, machine));
        }
        owningFrame.hideDarkBox();
    }

    @Override
    public void menuClosed() {
        owningFrame.showDarkBoxIfHidden();
    }
}
