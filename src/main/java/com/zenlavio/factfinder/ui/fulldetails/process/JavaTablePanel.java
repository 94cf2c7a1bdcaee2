/*
 * Lays out a panel with an always-opaque white column on the west side for charts and, in the
 * center, a vertically scrolling table without a horizontal scrollbar. Subclasses fill leftPane in
 * their constructors and pass tables to addTable, which records whether any table with data was
 * added so callers can ask hasData.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.jidesoft.swing.JideScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JavaTablePanel extends JavaBasePanel {

    protected final JPanel leftPane;
    private boolean hasData;

    public JavaTablePanel(final FullDetails details, final GenericMetricStore store) {
        super(details, store);

        setLayout(new BorderLayout());

        leftPane = new JPanel(new MigLayout("flowy, ins 20 20 20 40")) {
            @Override
            public Color getBackground() {
                return Color.WHITE;
            }

            @Override
            public boolean isOpaque() {
                return true;
            }
        };

        add(leftPane, BorderLayout.WEST);
    }

    protected void addTable(final GenericMetricTable table) {
        // Tables without data are skipped, so hasData stays false and the center region stays
        // empty.
        if (table.hasData()) {
            hasData = true;
            add(new JideScrollPane(table, JideScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JideScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        }
    }

    public boolean hasData() {
        return hasData;
    }
}
