/*
 * A frame for editing the request pattern of a given finder and adding the result to the user's tx
 * dashboard. The constructor only builds the pattern editor; showDialog adds the editor and
 * buttons and shows the frame. Saving checks the pattern, counts what it matches in the live
 * console model and asks for confirmation. It then sends an updated profile configuration, with
 * the new finder added as a watched transaction, to the server through a SwingRmiCall.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.alerts.RequestPatternEditorPanel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import gnu.trove.set.hash.TLongHashSet;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

/**
 * Allows the editing of a {@link ARequestMetricFieldsFinder}.
 */
public class AddMyTransactionDialog extends BlueFrame {
    /**
     * The new finder is built from this one plus the edited pattern; this one is never modified
     * here.
     */
    private final ARequestMetricFieldsFinder originalFinder;
    private final FactFinderFrame factFinderFrame;
    private final RequestPatternEditorPanel requestPatternPanel;

    public AddMyTransactionDialog(ARequestMetricFieldsFinder requestMetricFieldsFinder, FactFinderFrame factFinderFrame) {
        originalFinder = requestMetricFieldsFinder;
        this.factFinderFrame = factFinderFrame;
        requestPatternPanel = new RequestPatternEditorPanel(requestMetricFieldsFinder, null);
        setTitle("Add To My Tx Dashboard");
        setLayout(new MigLayout("insets 5 5 5 5, gapy 1"));
        setResizable(false);
        setDefaultCloseOperation(BlueFrame.DISPOSE_ON_CLOSE);
    }

    // shows the dialog.
    public void showDialog() {
        // Content is added here rather than in the constructor.
        add(requestPatternPanel);
        addButtons(this);
        packAndShow(factFinderFrame);
        toFront();
    }

    private void addButtons(Container container) {
        container.add(makeButtonPanel(getRootPane()), "dock south");
    }

    private JPanel makeButtonPanel(JRootPane parent) {
        // The "push" gap between the two columns keeps Cancel on the left and Save on the right.
        JPanel panel = new JPanel(new MigLayout("insets 17 5 5 5", "[]" + "push" + "[]"));

        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent arg0) {
                dispose();
            }
        });
        panel.add(cancelButton, "align left");

        JButton saveButton = new JButton(new SwingRmiAction("Test and Save") {
            public void actionPerformed(ActionEvent arg0) {
                // Returns early when the pattern is invalid, leaving the dialog open for further
                // edits.
                if (requestPatternPanel.showPopupIfInvalid())
                    return;

                RequestPatternMatchingPolicy pattern = requestPatternPanel.getRequestPatternPolicy();
                final ARequestMetricFieldsFinder newFinder = TxDialogUtils.getNewFinder(originalFinder, pattern);

                // Each found metric is one location, and the hash set removes repeated request
                // ids: metrics with ids 5, 5 and 9 report 2 patterns in 3 locations.
                Collection metricsFound = newFinder.findMetrics(ConsoleMain.getConsoleLiveModel());
                TLongHashSet transactions = new TLongHashSet();
                for (IRequestMetric metricFound : (Collection<IRequestMetric>) metricsFound) {
                    transactions.add(metricFound.getRequestId());
                }

                String message = String.format("This configuration matches %d unique transaction pattern(s) measured in %d location(s).%n%n" +
                        "Click 'Save' to add this to Tx Dashboard or 'Cancel' to continue editing.", transactions.size(), metricsFound.size());
                String[] options = new String[]{"Save", "Cancel"};
                // only "Save" proceeds; "Cancel" or closing the dialog keeps editing
                if (JOptionPane.showOptionDialog(AddMyTransactionDialog.this, message, "Validate Configuration",
                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]) != JOptionPane.YES_OPTION)
                    return;

                // Makes sure the target tab exists before the server call, so success can switch
                // to it.
                factFinderFrame.addMyTxDashboardTabIfNecessary();
                // Two separate copies are taken: one stays as it was and the other gets the
                // finder, and the server call receives both.
                final ProfileConfiguration oldProfileConfiguration = factFinderFrame.getProfileConfigurationCopy();
                final ProfileConfiguration newProfileConfiguration = factFinderFrame.getProfileConfigurationCopy();
                newProfileConfiguration.addWatchedTransaction(newFinder);
                SwingRmiCall call = new SwingRmiCall("Modifying my tx dashboard") {
                    @Override
                    public void call() throws Exception {
                        ConsoleMain.getServerConnection().changeProfileConfiguration(oldProfileConfiguration, newProfileConfiguration);
                    }

                    @Override
                    public void success() {
                        factFinderFrame.switchToMyTxDashboardTab();
                    }

                    @Override
                    public void doFinally() {
                        dispose();
                    }
                };
                // On success the frame switches to the My Tx Dashboard tab; doFinally disposes
                // this dialog.
                call.start();
            }
        });
        panel.add(saveButton, "align right");

        // Makes Enter trigger Test and Save.
        parent.setDefaultButton(saveButton);
        return panel;
    }
}
