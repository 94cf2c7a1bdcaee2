package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * A context panel for configuring a metric at the SystemConfiguration-level or
 * a {@link MetricSource} that allows the metric to match all sources.
 */
public class SimpleContextPanel extends AMetricAlertContextPanel {
    private final BlueLabel contextLabel = new BlueLabel();
    private final JRadioButton anyButton = new JRadioButton();

    /**
     * The wildcard finder is used only when a source is given and "Any" is selected.
     */
    private final MetricFieldsFinder originalFinder;
    private final MetricFieldsFinder wildcardFinder;
    private final MetricSource source;

    /**
     * Constructor
     *
     * @param originalFinder
     *            the original finder
     * @param wildcardFinder
     *            a wildcard finder to use
     * @param source
     *            the source the finder is being created for, or null if the
     *            scope is SystemConfiguration-wide
     */
    public SimpleContextPanel(final MetricFieldsFinder originalFinder, final MetricFieldsFinder wildcardFinder, final MetricSource source) {
        this.originalFinder = originalFinder;
        this.wildcardFinder = wildcardFinder;
        this.source = source;

        setLayout(new MigLayout("flowy, fill, ins 0"));

        add(contextLabel, "align left, aligny top");

        // A null source means system-wide scope, so no context choice is offered.
        if (source != null) {
            final String ruleType = originalFinder.getRuleType();
            final ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    updateContextLabel();
                }
            };

            final RoundedPanel roundedPanel = new RoundedPanel(new MigLayout("insets 5 5 5 5", "[][growprio 200]"));

            final JRadioButton thisSourceButton = new JRadioButton(source.getName());
            thisSourceButton.addActionListener(listener);

            anyButton.addActionListener(listener);
            anyButton.setText("Any " + ruleType);

            final ButtonGroup group = new ButtonGroup();
            group.add(anyButton);
            group.add(thisSourceButton);

            // The panel starts scoped to the given source.
            thisSourceButton.setSelected(true);

            roundedPanel.add(new JLabel("on " + ruleType + ":"), "aligny top, gapy 8");
            roundedPanel.add(anyButton, "aligny top, gapy 5, wrap");
            roundedPanel.add(thisSourceButton, "skip, wrap");

            addDisclosure(roundedPanel, "Context Options");
        }

        updateContextLabel();
    }

    /**
     * Updates the context label to use the appropriate source or specify that
     * any source will trigger the alert.
     */
    public void updateContextLabel() {
        final MetricFieldsFinder finder = getFinder();

        contextLabel.setText("<html><b>" + finder.getRuleName());

        // The window is repacked because the rule name length changes with the selection.
        BlueSwingUtilities.packWindowAncestor(this);
    }// updateContextLabel()

    @Override
    public MetricFieldsFinder getFinder() {
        // A null source always returns originalFinder.
        if (source == null) {
            return originalFinder;
        }

        if (anyButton.isSelected()) {
            return wildcardFinder;
        }

        // The finder comes from the source, not originalFinder, even though originalFinder was
        // passed in.
        return source.getMetricsFinder();
    }// getFinder()
}// SimpleContextPanel
