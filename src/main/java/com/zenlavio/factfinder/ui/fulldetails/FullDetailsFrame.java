/*
 * Window that hosts one FullDetails panel made by a FullDetailsProvider, with a right-justified
 * row of buttons below it, and titles itself from the provider's title and the right end of its
 * time selection. The constructor lays out empty panels and wires the refresh button. The details
 * and the bottom buttons only appear when reloadUI runs, which rebuilds both and keeps the
 * selected tab. For providers with traces, refresh first fetches model data through a cancellable
 * call and reloads on success. postInitHook and getFullDetails read the panel that reloadUI
 * stores.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fff.FFFFactFinderFrame;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A generic frame that is intended to hold Full Details for an element.
 */
@SuppressWarnings("serial")
public class FullDetailsFrame extends BlueFrame {
    private final FullDetailsProvider fullDetailsProvider;
    private final JPanel fullDetailsPanel = new JPanel(new BorderLayout());
    private final JPanel bottomPanel = new JPanel();
    private final JButton refreshButton;
    /**
     * Stays null until the first reloadUI, so getFullDetails and postInitHook need reloadUI to
     * have run first.
     */
    private FullDetails fullDetails;

    public FullDetailsFrame(final FullDetailsProvider fullDetailsProvider) {
        super(null);
        assert (fullDetailsProvider != null);

        // The window icon is only set when the provider's frame is an FFFFactFinderFrame;
        // otherwise the inherited icon is kept.
        if (fullDetailsProvider.getFactFinderFrame() instanceof FFFFactFinderFrame) {
            setIconImage(new ImageIcon(BlueFrame.class.getResource(
                    "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_snapshot_secondary_32x32.png")).getImage());
        }

        this.fullDetailsProvider = fullDetailsProvider;
        
        getContentPane().setLayout(new BorderLayout());
        // The provider's size, for example 300 by 400 for client clouds, sizes the content pane
        // rather than the whole window.
        getContentPane().setPreferredSize(fullDetailsProvider.getPreferredSize());
        getContentPane().add(fullDetailsPanel, BorderLayout.CENTER);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);

        // Refresh button; only active for live time selections.
        final JButton loopRefreshButton = refreshButton = new JButton("Refresh Data");
        
        refreshButton.setToolTipText("Update data in tables from Live Feed");
        // The time selection is checked once here, so a non-live window keeps a disabled button
        // for its whole life.
        if (fullDetailsProvider.getOriginalTimeSelection().isLive()) {
            loopRefreshButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    // Captured before any fetch, so the printed elapsed time includes both the
                    // data fetch and the UI rebuild.
                    final long startTime = System.currentTimeMillis();
                    
                    // Providers with traces must fetch fresh model data first, and reloading only
                    // in success means a failed or cancelled fetch leaves the current view in
                    // place.
                    if (fullDetailsProvider instanceof FullDetailsProviderWithTraces) {
                        new CancellableRmiCall("Loading",  FullDetailsFrame.this) {
                            @Override public void call() throws Exception {
                                ((FullDetailsProviderWithTraces) fullDetailsProvider).fetchModelData(getProgress());
                            }

                            @Override public void success() {
                                FullDetailsFrame.this.reloadUI();
                                FullDetailsUtils.printElapsedTime("Refreshing", fullDetailsProvider, startTime);
                            }
                        }.start();
                    } else {
                        // Other providers rebuild straight from data they already hold, with no
                        // fetch.
                        FullDetailsFrame.this.reloadUI();
                        FullDetailsUtils.printElapsedTime("Refreshing", fullDetailsProvider, startTime);
                    }
                }
            });
        } else {
            loopRefreshButton.setEnabled(false);
        }

        updateTitle();
    }

    /**
     * Rebuilds the details panel from the provider and re-adds the same refresh button, so the
     * listener wired in the constructor stays attached across reloads.
     */
    public void reloadUI() {
        // If possible save selection state.
        FullDetails.FullDetailsViewState viewState = null;
        // A component count of one means an earlier details panel exists; on the first load there
        // is none, and no state is restored.
        if (fullDetailsPanel.getComponentCount() == 1) {
            viewState = ((FullDetails) fullDetailsPanel.getComponent(0)).getViewState();
        }

        // Load new full details.
        fullDetails = fullDetailsProvider.getFullDetails(this);
        fullDetailsPanel.removeAll();
        fullDetailsPanel.add(fullDetails);
        // revalidate is needed after swapping children so the layout picks up the new panel.
        fullDetailsPanel.revalidate();

        // Restore selection state.
        if (viewState != null) {
            fullDetails.applyViewState(viewState);
        }

        // Create the bottom buttons.
        bottomPanel.removeAll();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(Box.createHorizontalGlue()); // Right justify.
        // The trace buttons are optional; either factory may return null, and that button is then
        // left out.
        if (fullDetailsProvider instanceof FullDetailsProviderWithTraces) {
            FullDetailsProviderWithTraces traceProvider = (FullDetailsProviderWithTraces) fullDetailsProvider;

            // View Traces.
            JButton viewTracesButton = traceProvider.createViewTracesButton(this);
            if (viewTracesButton != null) {
                bottomPanel.add(viewTracesButton);
            }

            // Triage Report.
            JButton triageReportButton = traceProvider.createTriageReportButton();
            if (triageReportButton != null) {
                bottomPanel.add(triageReportButton);
            }
        }
        bottomPanel.add(refreshButton);

        updateTitle();
    }

    public void postInitHook() {
        // The tutorial only shows in the express edition, when not yet done for this panel, and
        // never for client cloud windows; invokeLater delays it until the current event has
        // finished.
        if (ConsoleMain.isExpressEdition() && !Tutorial.isDone(fullDetails) &&
            !(fullDetailsProvider instanceof ClientCloudFullDetails.ClientCloudFullDetailsProvider)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    Tutorial.show(fullDetails);
                }
            });
        }
    }

    public FullDetails getFullDetails() {
        return fullDetails;
    }

    /**
     * The right time is taken as epoch milliseconds and formatted with the default locale's date
     * and time styles.
     */
    private void updateTitle() {
        Date time = new Date(fullDetailsProvider.getOriginalTimeSelection().getRightTime());
        String displayTime = DateFormat.getDateInstance().format(time) + " " +
            DateFormat.getTimeInstance().format(time);
        setTitle(fullDetailsProvider.getTitle() + " - to " + displayTime + " - Full Details");
    }
    
    public FactFinderFrame getFactFinderFrame() {
        return fullDetailsProvider.getFactFinderFrame();
    }

    public ABlueAppMap getAppMap() {
        return fullDetailsProvider.getAppMap();
    }
}
