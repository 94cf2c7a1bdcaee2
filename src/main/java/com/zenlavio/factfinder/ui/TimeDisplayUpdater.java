/*
 * A named timer that refreshes the time display of the current tab on the Swing event thread, but
 * only when that tab has an app map. Each run uses invokeAndWait, so the timer thread waits for
 * the update to finish. Any exception from the wait or from the update itself is swallowed, and
 * the next period runs normally.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.util.BlueTimer;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class TimeDisplayUpdater extends BlueTimer
{
    /**
     * 10 × 1000 = 10,000 ms, used as both the first delay and the period.
     */
    private static final long TimeDisplayUpdatePeriod = 10 /*seconds*/ * 1000;
    private final FactFinderFrame frame;

    //---------------------------------------------------------------------------------------------
    public TimeDisplayUpdater(FactFinderFrame frame)
    {
        super("Time display updater");
        this.frame = frame;
    }
    
    //---------------------------------------------------------------------------------------------
    public void start()
    {
        // Periodically refresh the time display of the current tab's app map.
        scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                // invokeAndWait wraps exceptions thrown inside the runnable in
                // InvocationTargetException, and it can also throw InterruptedException; the catch
                // below drops both.
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Tabs without an app map are skipped.
                            if (!frame.getCurrentTab().hasAppMap()) return;
                                
                            // The cast relies on every tab that reports an app map being an
                            // ABlueExplorer. A ClassCastException would reach the catch below
                            // wrapped in InvocationTargetException.
                            ABlueExplorer abe = (ABlueExplorer) frame.getCurrentTab();
                            abe.updateTimeDisplay();
                        }
                    });
                } catch (Exception e) {
                    /* Best effort; sporadic exceptions are ignored. */
                }
            }
        }, TimeDisplayUpdatePeriod, TimeDisplayUpdatePeriod);
    }
}
