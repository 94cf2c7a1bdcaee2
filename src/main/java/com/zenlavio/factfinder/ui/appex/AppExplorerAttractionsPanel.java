/*
 * Shows the map's attractions (events and alerts) in a sortable, filterable table and keeps the
 * table's row selection in step with the map's selection in both directions. The attraction list
 * is wrapped by AttractionListModelToTableModel, filtered by the QuickTableFilterField's display
 * model and sorted by the table, so getAttraction must map each view row back through those
 * wrappers before looking up an attraction. Row selections are pushed to the map's model mapper,
 * and the map's selection events are pulled back through mapSelectionChanged. The shared
 * ignoreSelectionUpdate flag stops each direction from re-triggering the other.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColumnPickerButton;
import com.zenlavio.factfinder.ui.map.attraction.AlertAttraction;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.menu.AlertsListContextMenu;
import com.zenlavio.factfinder.ui.model.AttractionSelectedItem;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableColumnChooserPopupMenuCustomizer;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.DateUtils;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class AppExplorerAttractionsPanel extends JPanel {

    /**
     * Table subclass whose tooltip is taken from the attraction on the hovered row; being an inner
     * class it reaches the panel's table and getAttraction.
     */
    public class AttractionsTable extends SortableTable {

        @Override
        public String getToolTipText(MouseEvent e) {
            int rowAtPoint = table.rowAtPoint(e.getPoint());
            // rowAtPoint gives -1 when the pointer is below the last row, so no tooltip is shown
            // there.
            if (rowAtPoint == -1) {
                return null;
            }

            // The row is a view index after filtering and sorting; getAttraction converts it to
            // the underlying model index.
            Attraction attraction = getAttraction(rowAtPoint);
            return attraction.getAttractionToolTip();
        }
    }

    private final AttractionsTable table = new AttractionsTable();
    /**
     * Horizontal scrolling is disabled, so columns are fitted into the visible width.
     */
    private final JScrollPane scrollPane = new JScrollPane(table,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    private final JLabel rowCountLabel = new JLabel();
    private final ColumnPickerButton columnPickerButton;
    /**
     * Base model over the attraction manager's list; getAttraction resolves view rows to indices
     * in this model.
     */
    private final AttractionListModelToTableModel tableModel;
    /**
     * Wraps tableModel; its display model, not tableModel, is what the table shows, so the visible
     * rows are the filtered subset.
     */
    private final QuickTableFilterField qtff;
    private final AppExplorerAppMap appMap;
    private final BlueEventListener mapSelectionListener;
    /**
     * Re-entrancy guard set while one side copies selection to the other; both listeners return
     * early while it is true.
     */
    private boolean ignoreSelectionUpdate;

    public AppExplorerAttractionsPanel(final AppExplorerAppMap appMap) {
        this.appMap = appMap;

        tableModel = new AttractionListModelToTableModel(appMap.getYFilesModelMapper().getAttractionManager().getAttractionList());

        qtff = new QuickTableFilterField(tableModel);
        columnPickerButton = new ColumnPickerButton(table, null, false);

        qtff.getTextField().getDocument().addDocumentListener(new BlueQuickTableFilterField.FilterDocumentListener(qtff.getTextField()));
        // Must follow creation of qtff, since the table shows the filter's display model.
        table.setModel(qtff.getDisplayTableModel());
        table.setTableStyleProvider(new RowStripeTableStyleProvider(Color.WHITE, ZenlaVioColors.ROW_STRIPE_COLOR));

        // Reuses the default String renderer's label for styling and striping, then replaces the
        // text only on alert rows: Date cells use the medium date-time format, and Double cells
        // show the alert rule's value with units, built from the event's "Value" string. Any other
        // cell keeps the default text.
        TableCellRenderer renderer = new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                Attraction attraction = getAttraction(row);
                JLabel defaultRenderer = (JLabel) table.getDefaultRenderer(String.class)
                        .getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                row, column);
                if (value != null) {
                    if (attraction instanceof AlertAttraction) {
                        if (value instanceof Date) {
                            defaultRenderer.setText(DateUtils.DATE_TIME_MEDIUM.format(value));
                        } else if (value instanceof Double) {
                            AlertAttraction alertAttraction = (AlertAttraction) attraction;
                            String strValue = alertAttraction.getAlertEvent().getStringData("Value");
                            // The string is used instead of the Double; when the event has no
                            // "Value" data, the default text stays.
                            if (strValue != null) {
                                defaultRenderer.setText(alertAttraction.getAlertRule().getValueAndUnits(strValue));
                            }
                        }
                    }
                }
                return defaultRenderer;
            }
        };

        table.setDefaultCellRenderer(renderer);

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // selection
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skip while mapSelectionChanged is rebuilding the table selection, otherwise
                // table, map and table would loop.
                if (ignoreSelectionUpdate) {
                    return;
                }
                // Wait until a drag selection settles so the map is updated once.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                ListSelectionModel sm = (ListSelectionModel) e.getSource();

                try {
                    // Set before touching the map, so the map selection listener's call to
                    // mapSelectionChanged returns at once.
                    ignoreSelectionUpdate = true;

                    // collect the nodes to center
                    LinkedHashSet nodesToCenter = new LinkedHashSet<>();

                    // The map selection is cleared first so that afterwards it holds exactly the
                    // selected rows, or nothing.
                    appMap.getYFilesModelMapper().clearAllFormsOfSelectionForEverythingEveryWhere();

                    if (!sm.isSelectionEmpty()) {
                        // set newly selected ones
                        int minIndex = sm.getMinSelectionIndex();
                        int maxIndex = sm.getMaxSelectionIndex();
                        for (int i = minIndex; i <= maxIndex; i++) {
                            if (sm.isSelectedIndex(i)) {
                                Attraction attraction = getAttraction(i);
                                // The LinkedHashSet drops repeated sources and keeps row order for
                                // centering.
                                nodesToCenter.add(attraction.getSource());

                                AttractionSelectedItem item = new AttractionSelectedItem(attraction);
                                appMap.getYFilesModelMapper().setSelected(item, true);
                            }
                        }
                    }
                    // Runs even for an empty selection, passing an empty set.
                    appMap.centerAndRepaintLater(nodesToCenter);
                } finally {
                    // Reset in finally so a failure in the mapper cannot leave both listeners
                    // disabled.
                    ignoreSelectionUpdate = false;
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                int rowAtPoint = table.rowAtPoint(e.getPoint());
                if (rowAtPoint == -1) {
                    return;
                }
                Attraction attraction = getAttraction(rowAtPoint);

                if (SwingUtilities.isRightMouseButton(e)) {
                    // select the row that was right clicked
                    table.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
                    AlertsListContextMenu alertsListContextMenu = new AlertsListContextMenu(appMap, attraction);
                    alertsListContextMenu.show(e);
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    // A left double-click opens the rule editor only for alert rows and only when
                    // the model graph is live; other rows ignore it.
                    if (e.getClickCount() == 2) {
                        if (attraction instanceof AlertAttraction) {
                            // edit double clicked on
                            if (appMap.getModelGraph().isLive()) {
                                MetricAlertRule alertRule = ((AlertAttraction) attraction).getAlertRule();
                                MetricAlertDialog dialog = new MetricAlertDialog(alertRule);
                                dialog.show(appMap);
                            }
                        }
                    }
                }
            }
        });

        // Preferred widths for the first six columns in view order; the table must have at least
        // six columns.
        int[] colWidths = {200, 200, 100, 200, 100, 800};
        for (int i = 0; i < colWidths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
        }

        // hide some columns
        {
            // Collects the hidden column indices and hands them to the header popup customizer.
            // Column 1 and every column from 6 up are hidden; e.g. with 9 columns, 1, 6, 7 and 8
            // are hidden and 0, 2, 3, 4 and 5 stay visible.
            List<Integer> columnViewOrder = new ArrayList<>();
            TableColumnChooser.hideColumn(table, 1);
            columnViewOrder.add(1);

            for (int i = 6; i < tableModel.getColumnCount(); i++) {
                TableColumnChooser.hideColumn(table, i);
                columnViewOrder.add(i);
            }

            // install the customized table header popup menu
            BlueTableColumnChooserPopupMenuCustomizer blueTableColumnChooserPopupMenuCustomizer = new BlueTableColumnChooserPopupMenuCustomizer(columnViewOrder, table);
            new TableHeaderPopupMenuInstaller(table).addTableHeaderPopupMenuCustomizer(blueTableColumnChooserPopupMenuCustomizer);
        }
        table.setRowHeight(20);

        // Only one sort column at a time; the table starts sorted ascending on column 0.
        table.setMultiColumnSortable(false);
        table.sortColumn(0, true, false); // sort ascending by the first column

        setLayout(new MigLayout("fill"));

        // Header row: title, filter field, row count, and column picker pushed to the right edge.
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new MigLayout("ins 0"));
        headerPanel.add(new JLabel("Events and Alerts"));
        headerPanel.add(qtff);
        headerPanel.add(rowCountLabel);
        headerPanel.add(columnPickerButton, "pushx, right, bottom");

        add(headerPanel, "growx, wrap");
        add(scrollPane, "grow");
        
        // update the text when the row count changes
        table.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                updateRowCountText();
            }
        });
        // Sets the initial count before any model event arrives.
        updateRowCountText();

        // Kept in a field as the listener registered with the model mapper.
        mapSelectionListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object data) {
                mapSelectionChanged();
            }
        };
        this.appMap.getYFilesModelMapper().addMapSelectionListener(mapSelectionListener);
        // Seeds the table selection from whatever the map has selected already.
        mapSelectionChanged();
    }

    public AttractionsTable getAttractionsTable() {
        return table;
    }

    private void updateRowCountText() {
        // Passes both the displayed model and the full row count of tableModel to the shared
        // formatter.
        rowCountLabel.setText(BlueTableUtils.getRowCountText(table.getModel(), tableModel.getRowCount()));
    }

    private Attraction getAttraction(int rowAtPoint) {
        // Follows the table's model wrappers back to tableModel; -1 means the row has no
        // underlying row, and null is returned.
        int modelIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowAtPoint, tableModel);
        if (modelIndex == -1) {
            return null;
        }
        return tableModel.getAttraction(modelIndex);
    }

    private void mapSelectionChanged() {
        if (ignoreSelectionUpdate) {
            return;
        }

        try {
            ignoreSelectionUpdate = true;

            // update our selection
            table.clearSelection();
            for (int i = 0; i < table.getRowCount(); i++) {
                Attraction attraction = getAttraction(i);
                if (attraction != null) {
                    if (appMap.getYFilesModelMapper().isSelected(attraction)) {
                        table.getSelectionModel().addSelectionInterval(i, i);
                    }
                }
            }
            // Scrolls so the selected rows are visible after a map-driven change.
            TableUtils.ensureRowSelectionVisible(table);
        } finally {
            ignoreSelectionUpdate = false;
        }
    }
}
