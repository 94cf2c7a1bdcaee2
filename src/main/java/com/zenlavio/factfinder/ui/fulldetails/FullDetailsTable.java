/*
 * A table for full-details views that opens a context menu when a chart cell is right-clicked. A
 * mouse listener checks the clicked cell; if it holds a LazyLoadChart and the right button was
 * used, the name cell in the same row supplies the metric source and the machine or process.
 * Those, with the app map from the owning FullDetails and the chart's dataset builders, build the
 * menu shown at the click. Rows whose name column does not hold a FullDetailsNameCell cannot take
 * part.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Table common to Full Details for Machine and Process.
 * Handles right click for lazy loaded chart.
 */
public class FullDetailsTable extends BlueJideTable {
    /**
     * Only used to reach the app map when building the context menu.
     */
    private FullDetails fullDetails;

    //==========================================================================
    // INTERNAL CLASSES
    //==========================================================================

    /**
     * Type for the name column cells of full details tables.
     */
    public interface FullDetailsNameCell extends BlueJideNameCell {
        /**
         * Metric source for this cell.
         */
        MetricSource getMetricSource();

        /**
         * Machine or process that is represented by this cell.
         */
        ModelElement getMachineOrProcess();
    }

    //==========================================================================
    // CONSTRUCTOR
    //==========================================================================

    public FullDetailsTable(FullDetails fullDetails) {
        this.fullDetails = fullDetails;

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                int row = rowAtPoint(evt.getPoint());
                int column = columnAtPoint(evt.getPoint());
                // getValueAt takes view indices, which rowAtPoint and columnAtPoint already
                // return.
                Object field = getValueAt(row, column);
                // Left clicks and clicks on non-chart cells are ignored here.
                if (field instanceof LazyLoadChart) {
                    if (SwingUtilities.isRightMouseButton(evt)) {
                        rightClickOnLazyLoadChart(evt, (LazyLoadChart) field);
                    }
                }
            }
        });
    }

    //==========================================================================
    // IMPLEMENTATION
    //==========================================================================

    protected void rightClickOnLazyLoadChart(MouseEvent evt, LazyLoadChart chart) {
        // getNameColumn is taken as a model index and converted to a view index, so the lookup
        // still finds the name cell after columns are reordered.
        FullDetailsNameCell cell = (FullDetailsNameCell) getValueAt(rowAtPoint(evt.getPoint()),
                convertColumnIndexToView(getNameColumn()));

        AFullDetailsTab.FullDetailsContextMenu m = new AFullDetailsTab.FullDetailsContextMenu(
                fullDetails.getAppMap(), cell.getMetricSource(), cell.getMachineOrProcess(),
                chart.getDatasetBuilders());
        // The menu opens at the click's position in the event.
        m.show(evt);
    }
}
