/*
 * Wizard page that lists every explorer in every open FactFinder frame as a radio button, so the
 * user can pick another open tab to compare with the report's starting view. Each row shows the
 * tab name, a type worked out from the explorer and its time selection, and its time range. The
 * tab that is already the first report source, and any Trace Explorer, are shown but disabled.
 * Next stays disabled until a button is chosen. It then wraps the chosen explorer in an
 * AlreadyOpenDataSource and passes it to MachinePairFinderPage.select.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.fff.FFFFactFinderFrame;
import com.zenlavio.factfinder.ui.trace.TraceExplorer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class OpenDataSelectorPage extends WizardPage {
    @Override    protected String getPageTitle() {return "Choose an Open Tab";}
    @Override    protected String getPageDescription() {return "Compare your starting view to another open tab in FactFinder";}
    /**
     * This page writes nothing for the smoke report.
     */
    @Override    public void smokeReport(File outputLoc) {}

    public OpenDataSelectorPage(final WizardFrame wizard) {
        super(wizard);
        final JButton nextButton = createNextButton();
        // Starting disabled keeps Next from running with no selection, when
        // buttonGroup.getSelection would return null.
        nextButton.setEnabled(false);

        // Three columns spaced 10 apart hold name, type and time, and the first header is indented
        // by 20.
        JPanel contents = new JPanel(new MigLayout("","[]10[]10[]"));
        contents.add(new JLabel("<html><b>Tab Name"), "gapx 20");
        contents.add(new JLabel("<html><b>Type"));
        contents.add(new JLabel("<html><b>Time"), "wrap");
        final ButtonGroup buttonGroup = new ButtonGroup();
        // The collection is iterated through a raw Iterator, so each element has to be cast to
        // FactFinderFrame.
        Iterator frameIterator = FactFinderFrame.getFrameCollection().iterator();
        while (frameIterator.hasNext()) {
            FactFinderFrame factFinderFrame = (FactFinderFrame) frameIterator.next();
            for (ABlueExplorer explorer : factFinderFrame.getAllExplorers()) {
                TimeSelection timeSelection = explorer.getAppMap().getModelGraph().getTimeSelection();
                JRadioButton radioButton = new JRadioButton(explorer.toString(), false);
                // Each button gets its own model holding its explorer, so the Next handler can
                // recover the explorer from the group's selected model without a separate lookup.
                RadioButtonModel model = new RadioButtonModel(explorer);
                // The listener sits on the model and enables Next on the first selection; nothing
                // disables it again.
                model.addActionListener(new ActionListener() {
                    @Override    public void actionPerformed(ActionEvent e) {
                        nextButton.setEnabled(true);
                    }
                });
                radioButton.setModel(model);
                buttonGroup.add(radioButton);
                contents.add(radioButton);
                // Checked in order: any TraceExplorer is "Trace Ex" whatever its time, then a live
                // time selection is "Live", then a snapshot frame gives "Snapshot", and anything
                // else is "Historical".
                String detail = explorer instanceof TraceExplorer ? "Trace Ex" : timeSelection.isLive() ? "Live" : 
                        explorer.getOwningFrame() instanceof FFFFactFinderFrame ? "Snapshot" : "Historical";
                JLabel detailLabel = new JLabel(detail);
                contents.add(detailLabel);
                // Live tabs show the fixed text "Last 10min" instead of the selection's friendly
                // string.
                JLabel timeLabel = new JLabel(timeSelection.isLive() ? "Last 10min" : timeSelection.getFriendlyString());
                contents.add(timeLabel, "wrap");
                // The self-comparison check comes first, so a Trace Explorer that is also the
                // first source gets the self-comparison tooltip. Either branch disables all three
                // components in the row.
                if (wizard.getReportSource1().isSameReportable(explorer)) {
                    makeDisabled(radioButton);
                    makeDisabled(detailLabel);
                    makeDisabled(timeLabel);
                } else if (explorer instanceof TraceExplorer) {
                    makeTraceExplorerDisabled(radioButton);
                    makeTraceExplorerDisabled(detailLabel);
                    makeTraceExplorerDisabled(timeLabel);
                }
            }
        }
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast holds because every button added to the group was given a
                // RadioButtonModel.
                RadioButtonModel sel = (RadioButtonModel)buttonGroup.getSelection();
                MachinePairFinderPage.select(wizard, new ModelGraphSource.AlreadyOpenDataSource(sel.getExplorer()));
            }
        });
        JScrollPane scrollPane = new JScrollPane(contents);
        scrollPane.setBorder(null);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        addCancelButton();
        addBackButton();
        addButton(nextButton);
    }

    /**
     * Toggle model that also carries the explorer its row stands for.
     */
    private static class RadioButtonModel extends JToggleButton.ToggleButtonModel {
        private final ABlueExplorer explorer;
        public RadioButtonModel(ABlueExplorer explorer) {
            this.explorer = explorer;
        }
        public ABlueExplorer getExplorer() {
            return explorer;
        }
    }

    private void makeDisabled(JComponent comp) {
        comp.setEnabled(false);
        comp.setToolTipText("Cannot compare a tab with itself.");
    }
    private void makeTraceExplorerDisabled(JComponent comp) {
        comp.setEnabled(false);
        comp.setToolTipText("Cannot run report on a Trace Explorer.");
    }
}
