/*
 * Lays out label/value rows in a two-column GridBagLayout, with labels on the left and values on
 * the right. Each row adds exactly two components, so the next row index is the component count
 * divided by two. Values are shown as read-only, bold, transparent text areas that can be selected
 * and copied. Null, blank or empty values add no row.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class TextColumn extends JPanel
{
    /**
     * Items shown before the rest are summed up as "(n more)".
     */
    private static final int SetTruncationLimit = 2;
    private static final int BlankRowHeight = 7;

    public TextColumn() {
        setLayout(new GridBagLayout());
    }

    /**
     * Must be the last call, since it adds a single component: with 2 rows plus the pad there are
     * 5 components, and 5/2 puts any later row on row 2, the pad's row. The pad's 1.0 weights take
     * all spare space, which pushes the rows to the top.
     */
    public void alignTop() {
        //add a blank GridBag cell in the lower right that takes up the extra space
        int row = getNextRow();
        JPanel pad = new JPanel();
        pad.setPreferredSize(new Dimension(0, 0));
        add(pad, new GridBagConstraints(1, row, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void addBlankRow() {
        // Struts go in both columns so the row still adds two components and keeps the row count
        // right.
        addStuff(Box.createVerticalStrut(BlankRowHeight), Box.createVerticalStrut(BlankRowHeight));
    }

    public void addTextField(String label, Object value) {
        if (value == null)
            return;

        // Whitespace-only values are treated like null and produce no row.
        String sv = value.toString().trim();
        if (sv.length() > 0)
            addTextComponents(label, makeValueLabel(sv));
    }

    public void addSetField(String label, Collection c) {
        if (c == null || c.isEmpty())
            return;

        addTextComponents(label, makeCollectionPanel(c));
    }

    public void addTruncatedSetField(String label,  Collection c) {
        if (c == null || c.isEmpty())
            return;

        // Truncation happens only when more than one item would be hidden. With 5 items, cnt is 3,
        // so the first 2 show followed by "(3 more)". With 3 items, cnt is 1, so all 3 are shown.
        int cnt = c.size() - SetTruncationLimit;
        if (cnt > 1) {
            // Copying to a list takes the first items in the collection's iteration order.
            JPanel truncPanel = makeCollectionPanel(new ArrayList(c).subList(0, SetTruncationLimit));
            truncPanel.add(new JLabel(String.format("(%d more)", cnt)));
            addTextComponents(label, truncPanel);
        } else {
            addSetField(label,c);
        }
    }

    private JPanel makeCollectionPanel(Collection c) {
        JPanel ret = new JPanel();
        ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));

        // Unsorted for the nonce
        for (Object o : c)
            ret.add(makeValueLabel(o.toString()));

        return ret;
    }

    private JComponent makeValueLabel(String label) {
        return new CopyableValueLabel(label);
    }

    private void addTextComponents(String fieldName, JComponent c) {
        // An empty field name gets no colon.
        addStuff(new JLabel(fieldName + (fieldName.isEmpty() ? "" : ": ")), c);
    }

    private void addStuff(Component label, Component c) {
        int row = getNextRow();

        // The label is anchored to the top right, so it sits next to the first line of a
        // multi-line value.
        this.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Only the value column has horizontal weight, so it takes all extra width.
        this.add(c, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    private int getNextRow() {
        // Relies on every row adding two components; the single pad from alignTop breaks this for
        // anything added after it.
        return getComponentCount() / 2;
    }

    /**
     * A non-editable JTextArea is used instead of a JLabel so the value can be selected and
     * copied. Returning false from isOpaque and setting a transparent background let the panel
     * show through.
     */
    private static class CopyableValueLabel extends JTextArea {

        public CopyableValueLabel(String text) {
            super(text);
            setEditable(false);
            setLineWrap(false);
            setBackground(ZenlaVioColors.TRANSPARENT);
            setBorder(null);
            setFont(getFont().deriveFont(Font.BOLD));
            setBorder(null);
            setToolTipText(text);
        }

        @Override
        public boolean isOpaque() {
            return false;
        }
    }
}
