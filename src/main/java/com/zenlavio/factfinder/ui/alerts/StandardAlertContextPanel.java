/*
 * Shows the given finder's rule name in bold and returns that same finder from getFinder.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;

import net.miginfocom.swing.MigLayout;

public class StandardAlertContextPanel extends AMetricAlertContextPanel {
    private final MetricFieldsFinder finder;

    public StandardAlertContextPanel(final MetricFieldsFinder finder) {
        this.finder = finder;

        setLayout(new MigLayout("fill, ins 0"));

        final String text = "<html><b>" + finder.getRuleName();
        add(new VariableHeightHtmlLabel(text, 300), "aligny top, wrap");
    }

    @Override
    public MetricFieldsFinder getFinder() {
        // The finder is fixed at construction; nothing in this panel lets the user swap it.
        return finder;
    }
}// StandardAlertContextPanel
