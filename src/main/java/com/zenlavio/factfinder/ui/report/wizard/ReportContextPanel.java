/*
 * Shows what a report covers: the data source name, the context title and the date and time. A
 * comparison report gets two top-aligned, equal-width columns, Before and After, each read from
 * the wizard's ReportAppMap for that side. A single report gets one block built from the first
 * report source's title, original time selection and original data source name. Both paths end in
 * the same four-argument builder.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.report.ReportAppMap;
import com.zenlavio.factfinder.ui.report.TimeRangeType;
import com.zenlavio.util.BlueStringUtils;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import net.miginfocom.swing.MigLayout;

public class ReportContextPanel extends JPanel {
    public ReportContextPanel(WizardFrame wizardFrame) {
        if (wizardFrame.getReportType().isComparison()) {
            setLayout(new MigLayout("fill, ins 0","[50%][50%]","[top]"));
            add(addTimeAndContextText(wizardFrame.getBefore(), TimeRangeType.Before));
            add(addTimeAndContextText(wizardFrame.getAfter(), TimeRangeType.After));
        }
        else {
            setLayout(new BorderLayout());
            String context = wizardFrame.getReportSource1().getAppTitle();
            TimeSelection timeSelection = wizardFrame.getReportSource1().getOriginalTimeSelection();
            String source = wizardFrame.getReportSource1().getOriginalDataSourceName();
            add(addTimeAndContextText(context, timeSelection, TimeRangeType.Single, source), BorderLayout.CENTER);
        }
    }

    /**
     * Pulls the title, the graph's time selection and the source name out of one app map for the
     * shared builder.
     */
    private JComponent addTimeAndContextText(ReportAppMap reportAppMap, TimeRangeType timeRangeType) {
        return addTimeAndContextText(reportAppMap.getAppPolicyOrAppCenterTitle(), reportAppMap.getModelGraph().getTimeSelection(),
                timeRangeType, reportAppMap.getOriginalDataSourceName());
    }

    private JComponent addTimeAndContextText(final String fullContext, final TimeSelection timeSelection,
                                             final TimeRangeType timeRangeType, final String dataSourceName) {
        final JPanel p = new JPanel(new MigLayout("wrap 2","[right][left, ::200]","[top]"));
        // Single blocks get no heading; Before and After get their bold name docked above the
        // two-column grid.
        if (timeRangeType != TimeRangeType.Single)
            p.add(new JLabel("<html><b>" + timeRangeType.getName() + "</b><br>"), "north");
        p.add(new JLabel("Data Source:"));
        p.add(new JLabel("<html><b>" + dataSourceName));
        p.add(new JLabel("Context:"));
        // The label shows the context passed through BlueStringUtils.elide with a limit of 220, in
        // a label 200 wide. Its tool tip is replaced by a ContextToolTip that holds the full,
        // unelided context at width 300.
        JLabel contextLabel = new VariableHeightHtmlLabel("<html><b>" + BlueStringUtils.elide(fullContext, 220), 200) {
            @Override public JToolTip createToolTip() {
                return new ContextToolTip(p, "<html><b>" + fullContext);
            }
        };
        // Swing shows a tool tip only when tool tip text is set, so this line is what lets the
        // overridden createToolTip run at all.
        contextLabel.setToolTipText(fullContext);
        p.add(contextLabel);
        p.add(new JLabel("Date/Time:"));
        p.add(new JLabel("<html><b>" + timeSelection.getFriendlyString()));
        return p;
    }

    /**
     * Fancy tip whose panel holds a wrapping HTML label of the context, 300 wide.
     */
    private static class ContextToolTip extends AFancyTip {
        private ContextToolTip(JComponent comp, String context) {
            super(comp);
            tipPanel.add(new VariableHeightHtmlLabel(context, 300));
        }
    }
}
