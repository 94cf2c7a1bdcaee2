/*
 * Renders cells of a property table as wrapping, read-only text, or as a shared line panel for
 * separator rows. For each cell it sets colours, a bold or plain font and a border from the
 * column, the selection state and the row's data, then fills the text from the TraceProperty for
 * that column and grows the table row to fit the wrapped text. Row heights are only ever raised,
 * using preferred heights cached per row and column. Tooltips come from the property itself or
 * else from a map keyed "row:col", which the nested label UI fills with the full text of labels it
 * finds truncated; the renderer stores the current cell in shared fields before the lookup so the
 * UI records under that cell's key.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.table.TableCellRenderer;

/**
 * Custom property table renderer for the server and client columns of
 * the trace details table.
 */
public class TracePropertyRenderer extends JTextArea implements TableCellRenderer {

    /**
     * The name column gets 3 pixels of right padding and the value columns get 5 pixels of left
     * padding.
     */
    public static final Border PROPERTY_NAME_BORDER = new EmptyBorder(1, 1, 1, 3);
    public static final Border VALUE_BORDER = new EmptyBorder(1, 5, 1, 1);

    /**
     * Static, so one panel is shared by every renderer instance; it is created on the first
     * separator row rendered.
     */
    public static JPanel lineRenderer = null;

    private Color unselectedForeground;
    private Color unselectedBackground;
    /**
     * Maps a "row:col" key from makeKey to the full text of a truncated label; entries stay until
     * clearTooltipMap is called.
     */
    private Map<String, String> tooltipMap = new HashMap<String, String>();
    /**
     * The cell most recently rendered without a tooltip of its own; TruncationTestLabelUI reads
     * these to build its map key.
     */
    private int tooltipRow, tooltipCol;
    /**
     * Holds the first preferred height computed for each cell; later renders of the same cell do
     * not replace it.
     */
    private Map<RowColumnKey, Integer> colHeightMap = new HashMap<RowColumnKey, Integer>();


    /**
     * Word wrapping lets the preferred height computed in adjustRowHeight reflect the text wrapped
     * at the column width.
     */
    public TracePropertyRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
        setEditable(false);
    }

    /**
     * Returns the component used for drawing the cell.
     *
     * @param table    the JTable
     * @param value    the value of the cell to be rendered
     * @param selected true if the cell is selected
     * @param hasFocus true if the row contains the cell with the focus
     * @param row      the row index containing the cell
     * @param column   the col index containing the cell
     * @return the component used for drawing the cell
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                   boolean hasFocus, int row, int column) {

        // With no table there is nothing to size or style against, so the renderer is returned
        // with whatever state the previous call left.
        if(table == null) {
            return this;
        }

        // Separator rows ignore selection and column and always draw the shared line panel.
        if (value instanceof TracePropertySeparator) {
            if (lineRenderer == null) {
                lineRenderer = new LinePanel(ZenlaVioColors.SEPARATOR_COLOR);
            }
            return lineRenderer;
        }

        // Any exception, such as a value that is not a TraceProperty or a model that is not a
        // PropertyTableModel, is logged, and the renderer is returned with only the settings made
        // before the failure.
        try {

            TraceProperty tp = (TraceProperty) value;

            // Colours are set through super so that this class's own setters, which also record
            // the colour in the unselected fields, are bypassed.
            if (selected) {
                super.setBackground(ZenlaVioColors.BLUE_BG_SELECTION);
            } else {
                super.setBackground
                        (
                                ((column == 0) ?
                                        ZenlaVioColors.PROPERTY_NAME_BG_COLOR : ZenlaVioColors.VALUE_BG_COLOR)
                        );
            }

            super.setForeground(
                    (column == 0) ?
                            ZenlaVioColors.PROPERTY_NAME_COLOR : ZenlaVioColors.VALUE_COLOR);

            // Tables other than TraceDetailsTable use row 2 as the client/server heading row.
            int clientServerHeadingRow = 2;

            //ugly. getClientServerHeadingRow() is only available on trace details table not error traces
            if(table instanceof TraceDetailsTable){
                clientServerHeadingRow = ((TraceDetailsTable) table).getClientServerHeadingRow();
            }

            // Bold applies to the name column, to bottleneck properties, and to heading-row cells
            // for a side that has data; for example, row 2 in column 1 is bold only when the model
            // reports client data.
            boolean bold = (column == 0 || tp.isBottleneck() ||
                    (row == clientServerHeadingRow &&
                            ((column == 1 && ((PropertyTableModel) table.getModel()).hasClientData()) ||
                                    (column == 2 && ((PropertyTableModel) table.getModel()).hasServerData()))
                    ));

            // deriveFont keeps the table font's family and size and changes only the style.
            setFont(table.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
            setBorder(column == 0 ? PROPERTY_NAME_BORDER : VALUE_BORDER);

            // Columns past 2 leave the text null, so they show an empty string.
            Object textObject = null;
            switch (column) {

                case 0:
                    textObject = tp.getKey();
                    break;
                case 1:
                    textObject = tp.getClientValue();
                    break;
                case 2:
                    textObject = tp.getServerValue();
                    break;
            }

            super.setText((textObject != null) ? textObject.toString() : "");

            // A tooltip supplied by the property takes precedence; otherwise the cell is recorded
            // and any truncated text saved for it is used instead.
            String tipText = tp.getTooltipText();

            if (tipText == null) {

                tooltipRow = row;
                tooltipCol = column;

                tipText = tooltipMap.get(makeKey(row, column));
            }

            super.setToolTipText(tipText);

            // Called after the text, font and border are set, because the preferred height depends
            // on all three.
            adjustRowHeight(table, row, column);

        } catch (Exception e) {
            Globals.Log.warn("Exception in trace property renderer: " + e.getMessage());
        }

        return this;
    }


    /**
     * After this, map lookups return null until the label UI records truncated text again.
     */
    public void clearTooltipMap() {
        tooltipMap.clear();
    }

    /**
     * For example, row 3 and column 1 give the key "3:1".
     */
    protected String makeKey(int row, int col) {
        return "" + row + ":" + col;
    }


    /**
     * Besides setting the colour, this records it as the unselected foreground; the renderer's own
     * styling calls super so that it does not.
     */
    public void setForeground(Color fg) {
        super.setForeground(fg);
        unselectedForeground = fg;
    }

    /**
     * Records the colour as the unselected background as well as applying it.
     */
    public void setBackground(Color bg) {
        super.setBackground(bg);
        unselectedBackground = bg;
    }


    /**
     * The width is this column's width, plus the next column's width when the cell spans more than
     * one column and is not the last; only one neighbour is added, whatever the span. For example,
     * a span of 2 at column 1 with widths 200 and 150 gives 350.
     */
    private void adjustRowHeight(JTable table, int row, int column) {

        int columnSpan = 1;

        if (table instanceof CellSpanTable) {
            CellSpan cellSpan = ((CellSpanTable) table).getCellSpanAt(row, column);
            if (cellSpan != null) {
                columnSpan = cellSpan.getColumnSpan();
            }
        }

        int width = table.getTableHeader().getColumnModel().getColumn(column).getWidth();

        if (columnSpan > 1 && column < (table.getTableHeader().getColumnModel().getColumnCount() - 1)) {
            width += table.getTableHeader().getColumnModel().getColumn(column + 1).getWidth();
        }

        // Fixing the width and giving a tall height makes the text area's preferred height equal
        // to the text wrapped at that width.
        setSize(new Dimension(width, 1000));
        int preferredHeight = getPreferredSize().height;
        Integer currentHeight = colHeightMap.get(new RowColumnKey(row, column));

        if (currentHeight == null) {      // true for all columns, first time they're encountered
            currentHeight = new Integer(preferredHeight);
            colHeightMap.put(new RowColumnKey(row, column), currentHeight);
        }

        // The row height is the largest of this cell's preferred height and the cached heights of
        // earlier columns in the same row; later columns are not considered. For example, a cached
        // 30 in column 0 and a preferred 18 in column 1 give 30.
        int height = preferredHeight;

        for (int i = 0; i < column; i++) {
            currentHeight = colHeightMap.get(new RowColumnKey(row, i));
            if (currentHeight != null && currentHeight.intValue() > height) {
                height = currentHeight;
            }
        }

        // Rows only grow here, so a shorter cell never shrinks a row that an earlier cell made
        // taller.
        if (table.getRowHeight(row) < height) {
            table.setRowHeight(row, height);
        }
    }


    /**
     * A label UI that, after the normal layout, compares the text before and after clipping and
     * records the full text under the current tooltip cell when it has been cut off.
     */
    protected class TruncationTestLabelUI extends BasicLabelUI {

        int before;
        int after;

        protected TruncationTestLabelUI() {
        }

        protected String layoutCL(JLabel label, FontMetrics fontMetrics, String text,
                                  Icon icon, Rectangle viewR, Rectangle iconR,
                                  Rectangle textR) {

            String returnVal;

            // The length before layout is kept for comparison with the clipped result.
            before = text.length();
            returnVal = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);

            try {

                after = returnVal.length();

                // Shorter output counts as cut off, for example "abcdefgh" laid out as "abc..." (5
                // < 8); so does output of the same length that ends in "...".
                boolean cutOff = after < before
                        || (after == before && (after >= 3) && "...".equals(returnVal.substring(after - 3)));

                if (cutOff) {

                    String key;

                    key = makeKey(tooltipRow, tooltipCol);
                    String mapVal = tooltipMap.get(key);

                    // The first full text recorded for a cell is kept; later truncations of that
                    // cell do not overwrite it.
                    if (mapVal == null) {
                        tooltipMap.put(key, text);
                    }
                }

            } catch (Exception e) {

            }

            // Exceptions from the check are ignored, and the layout result is returned unchanged
            // either way.
            return returnVal;
        }
    }
}
