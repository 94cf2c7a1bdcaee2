/*
 * Draws a picker entry as a row panel holding an optional 20-pixel indent and the entry's name.
 * AppPickerTable installs one instance for the whole name column. Each call therefore resets the
 * background, text, tooltip, font, colour and indent from the value object passed in.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public class DashboardAppCellRenderer extends JPanel implements TableCellRenderer {

    private JPanel labelPanel;
    private JLabel nameLabel;
    /**
     * This horizontal strut is shown only for entries with a parent, which indents tiers.
     */
    private Component spacer = Box.createHorizontalStrut(20);

    public DashboardAppCellRenderer() {
        super();

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(new EmptyBorder(0, 4, 0, 0));

        labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));

        nameLabel = new JLabel();
        // The label is opaque, so its background must be set along with the panels' backgrounds to
        // match the selection highlight.
        nameLabel.setOpaque(true);
        nameLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        labelPanel.add(nameLabel);

        add(spacer);
        add(labelPanel);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The value must be a SlaDashboardAppValueObject, or this cast throws ClassCastException.
        SlaDashboardAppValueObject item = (SlaDashboardAppValueObject) value;
        setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
        labelPanel.setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
        nameLabel.setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);

        // ----------------------------------------------------------------------
        // App name in the 11 point label font
        // ----------------------------------------------------------------------
        nameLabel.setText(item.name);
        // The tooltip is HTML and is passed with a width of 80 to BlueStringUtils, which adds line
        // breaks to long names.
        nameLabel.setToolTipText(BlueStringUtils.addLineBreaksToHtmlString("<html>" + item.name, 80));
        nameLabel.setFont(BlueFonts.LABEL_FONT11);
        // Entries flagged as fading use the fade colour; all others are black.
        nameLabel.setForeground(item.isFading ? ZenlaVioColors.APPCENTER_APP_FADE_COLOR : Color.BLACK);
        spacer.setVisible(item.parent != null);
        return this;
    }
}
