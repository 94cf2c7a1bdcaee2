/*
 * Keeps the app list in a scroll pane and rebuilds the AppListTable whenever the sort order or
 * filter must change. resort builds a new table from the stored filter text and a comparator, then
 * restores the scroll offset, selection and keyboard focus of the old table. setFilterText only
 * stores the text, which takes effect at the next refresh or resort. The other methods delegate to
 * the current table, so resort must have run once before they are used, since appList starts null.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.application.Application;

import java.util.Comparator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A panel holding the app list, which is rebuilt whenever the list is
 * re-sorted.
 */
public class AppListPlusSorter extends JPanel {

    private final AppCenter appCenter;

    public AppListPlusSorter(AppCenter appCenter1) {
        this.appCenter = appCenter1;
        setLayout(new MigLayout("fill, ins 0"));
    }

    public void refresh() {
        // Rebuilds with the current table's comparator, which is how a new filter text gets
        // applied.
        resort(appList.getComparator());
    }

    public void resort(Comparator<Application> comparator) {
        int vpos = 0;
        boolean focus = false;
        Application selection = null;

        // The scroll pane and table are created on the same first call, so a non-null scroll pane
        // means an old table exists to read state from.
        if (listScrollPane != null) {
            vpos = listScrollPane.getVerticalScrollBar().getValue();
            // A faded selection comes back as null here, so it is not reselected.
            selection = getSelectedApplication();
            focus = appList.isFocusOwner();
        }

        if (appList != null) {
            // remove any listeners or this will be a memory leak.
            appList.cleanUpAfterRemoval();
        }
        // The new table reads filterText once, at construction.
        appList = new AppListTable(appCenter, comparator, filterText);
        if (listScrollPane == null) {
            // The scroll pane is created once; later rebuilds only swap its viewport view.
            listScrollPane = new JScrollPane(appList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            listScrollPane.setViewportView(appList);
        }

        add(listScrollPane, "grow");
        // If the new list is shorter, the scroll bar's model clamps the old offset to its new
        // range.
        listScrollPane.getVerticalScrollBar().setValue(vpos);
        if (selection != null) {
            // selectApp matches by identity, so the selection is restored only if the same
            // instance survives the new filter.
            appList.selectApp(selection);
            if (focus) {
                appList.requestFocus();
                // Put the selected row into the focused cell as well.
                appList.editCellAt(appList.getSelectedRow(), 0);
            }
        }
        revalidate();
    }

    public boolean isFiltered() {
        // Both null and the empty string count as unfiltered.
        return filterText != null && filterText.length() > 0;
    }

    public Application getSelectedApplication() {
        Application ret = appList.getSelectedApplication();
        if (ret == null || !ret.hasActiveRoots()) {
            ret = null; // don't return faded apps
        }
        return ret;
    }

    /**
     * Starts empty, meaning no filtering.
     */
    private String filterText = "";
    private JScrollPane listScrollPane;
    private AppListTable appList;

    /**
     * Does not rebuild the table; call refresh() afterwards.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public int getApplicationCount() {
        return appList.getRowCount();
    }

    public boolean selectFirstApplication() {
        // Row 0 is the first app after filtering and sorting.
        if (getApplicationCount() > 0) {
            appList.selectRow(0);
            return true;
        } else {
            return false;
        }
    }

    public void clearSelection() {
        appList.clearSelection();
    }

    public void selectAndScrollToApp(Application newApp) {
        appList.selectApp(newApp);
        appList.scrollToSelectedApp();
    }
}
