/*
 * Wizard page where the user picks a second point in time to compare against the report's starting
 * view. A TimeSelectionPanel on the first report source's tab supplies the time. Next wraps that
 * time in a historical data source and hands it to MachinePairFinderPage, which loads the data and
 * becomes the next page. smokeReport follows the same path without user input, using the original
 * time selection.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeSelectionPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.SneakyThrow;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.CompoundBorder;

public class HistoricalTimePage extends WizardPage {
    public HistoricalTimePage(final WizardFrame wizard) {
        super(wizard);

        wizard.getReportSource1().getTab().getOwningFrame().isSnapshot();

        final TimeSelectionPanel tsp = new TimeSelectionPanel(wizard.getReportSource1().getTab(), false);
        tsp.setBorder(new CompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)));
        contentPanel.add(tsp, "growx");

        JButton ok = createNextButton();
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The time is read only when Next is pressed. select pushes the pairing page and
                // starts its background fetch, so this listener returns before any data arrives.
                HistoricalTime historicalTime = tsp.getSelectedTime();
                ModelGraphSource dataSource = new ModelGraphSource.HistoricalDataSource(historicalTime);
                MachinePairFinderPage.select(wizard, dataSource);
            }
        });

        addCancelButton();
        addBackButton();
        addButton(ok);
    }

    @Override
    protected String getPageTitle() {
        return "Select another Time";
    }

    @Override
    protected String getPageDescription() {
        return "Compare start view to the same view from another time";
    }

    // To smoke this page, smoke the MachinePairFinderPage page once report
    // data has been fetched. The MachinePairFinderPage will smoke the FinalPage.
    @Override
    public void smokeReport(final File dir) throws Exception {

        // Instead of a user choice, the time is the first source's original time selection turned
        // historical.
        HistoricalTime historicalTime = wizard.getReportSource1().getOriginalTimeSelection().makeHistorical();

        final MachinePairFinderPage page = new MachinePairFinderPage(wizard);
        // The page is pushed before its fetch starts, the same order MachinePairFinderPage.select
        // uses.
        wizard.selectNextPage(page);

        // Kick off the data fetch
        final Thread fetchingThread = page.create(new ModelGraphSource.HistoricalDataSource(historicalTime));

        // Wait for the fetch on a background thread, then smoke on the Event Dispatch Thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Globals.Log.info("Waiting for Report Data Fetcher thread to finish...");
                    // Joining on a thread of its own keeps the smokeReport caller from blocking
                    // while data loads. smokeReport itself has already returned by now.
                    fetchingThread.join();
                    Globals.Log.info("Report Data Fetcher thread has just joined");
                    // Before it ends, the fetch thread posts its wizard update and initUI with
                    // invokeLater. Once join returns, that work is already queued ahead of this
                    // call, so the next page is smoked after its combo boxes exist.
                    BlueSwingUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                page.smokeReport(dir);
                            }
                            catch (Exception ex) {
                                SneakyThrow.sneakyThrow(ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Exceptions from join or from the nested smoke are handed to
                    // SneakyThrow.sneakyThrow here, on the helper thread, and not to the
                    // smokeReport caller.
                    SneakyThrow.sneakyThrow(ex);
                }
            }
        }).start();
    }
}
