/*
 * Shows a fixed-size window with one radio button per dataset builder, each beside a sparkline
 * chart of that dataset, and on "Correlate" launches a correlation rooted at the chosen dataset.
 * The constructor only stores its inputs and sets up the frame; the components are built when show
 * is called. The selected index lives in a field that the radio-button listeners write and the
 * Correlate action reads.
 */
package com.zenlavio.factfinder.ui.correlatron;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

public class ChooseMetricsDialog extends BlueFrame {

    private final MetricSource source;
    private final FactFinderFrame factFinderFrame;
    private final ApplicationPolicy appPolicy;
    private final List<DatasetBuilder> datasetBuilders;

    /**
     * Index into datasetBuilders of the metric to correlate; it is set to 0 when the first button
     * is built.
     */
    private int selectedMetricIndex;

    public ChooseMetricsDialog(MetricSource source,
                               List<DatasetBuilder> datasetBuilders,
                               ApplicationPolicy appPolicy,
                               FactFinderFrame factFinderFrame) {
        this.source = source;
        this.datasetBuilders = datasetBuilders;
        this.appPolicy = appPolicy;
        this.factFinderFrame = factFinderFrame;



        this.setTitle("Choose metric to correlate");
        // Two columns, with wrap 2 putting each radio button and its chart on one row; the chart
        // column is fixed at 150 pixels by "150!".
        this.setLayout(new MigLayout("insets 5 5 5 5, gapy 1, fillx, wrap 2", "[][150!]"));
        this.setResizable(false);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void show(Container container) {
        buildUI();
        packAndShow(container);
        toFront();
    }

    private void buildUI() {
        ButtonGroup buttonGroup = new ButtonGroup();
        for (int i = 0; i < datasetBuilders.size(); i++) {
            final JRadioButton metricButton = new JRadioButton(datasetBuilders.get(i).getDataName());
            final int metricIndex = i;
            // The listener records the index only when its button ends up selected; the
            // ButtonGroup keeps the selection exclusive.
            metricButton.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (metricButton.isSelected()) {
                        selectedMetricIndex = metricIndex;
                    }
                }
            });
            // setSelected does not fire an ActionEvent, so the first button's index is also stored
            // directly to match the preselected state.
            if (i == 0) {
                metricButton.setSelected(true);
                selectedMetricIndex = 0;
            }
            add(metricButton);
            buttonGroup.add(metricButton);
            LineChartBuilder lineChartBuilder = new LineChartBuilder().addData(datasetBuilders.get(i));
            // The chart fills the second column, so the next radio button wraps to a new row.
            add(lineChartBuilder.showOptionalData(true).noSortingNumber().spark());
        }
        addButtons(this);
    }

    private void addButtons(final Container container) {
        // "dock south" places the button panel along the bottom, outside the two-column grid.
        container.add(makeButtonPanel(getRootPane()), "dock south");
    }

    private JPanel makeButtonPanel(final JRootPane rootPane) {
        // The push gap sends Cancel to the left edge and Correlate to the right.
        final JPanel buttonPanel =
                new JPanel(new MigLayout("insets 17 5 5 5", "[]push[][]"));

        final JButton cancel = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ChooseMetricsDialog.this.dispose();
            }
        });
        buttonPanel.add(cancel, "align left");

        final JButton apply = new JButton(new SwingRmiAction("Correlate") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads selectedMetricIndex at click time, so the launch uses whichever radio
                // button is selected at that moment; the window is disposed only after the launch
                // call returns.
                Correlatron.launchWithRootMetric(new Correlatron.MetricActionContext(source, datasetBuilders.get(selectedMetricIndex), appPolicy, factFinderFrame));
                ChooseMetricsDialog.this.dispose();
            }
        });

        buttonPanel.add(apply, "align right");

        // Pressing Enter in the window triggers Correlate.
        rootPane.setDefaultButton(apply);
        return buttonPanel;
    }

}
