package com.zenlavio.factfinder.ui.util;

import com.zenlavio.util.PeriodicTask;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

import javax.swing.SwingUtilities;

public class SwingInactivity {

    /**
     * 60,000 ms; each idle tick counts as one minute of inactivity.
     */
    public static final long InactivityCheckerPeriod = 60 * 1000L; // # of milliseconds, once every minute

    private static boolean activity;

    private static int minutesOfInactivity;
    private static Runnable runThisAfterInactivityThreshold;
    private static int inactivityThresholdInMinutes;
    
    // Start this once
    static {
        // The static initializer runs once per class load, so the listener and the periodic task
        // are installed only once.
        initialize();
    }

    private static void initialize() {
        
        BlueSwingUtilities.invokeNowOrLater( new Runnable() {
            @Override public void run() {
                Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener() {
                    @Override
                    public void eventDispatched( AWTEvent event ) {
                        // Keep this logic as tight as possible.  Every mouse move triggers an event
                        activity = true;
                    }
                }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                    | AWTEvent.MOUSE_WHEEL_EVENT_MASK );
            }
        } );

        new PeriodicTask( "Inactivity timeout", new Runnable() {
            @Override
            public void run() {

                // The check runs on the Swing thread, the same thread that sets the callback and
                // records activity. The shared fields are therefore touched from that one thread.
                BlueSwingUtilities.invokeNowOrWait( new Runnable() {

                    @Override
                    public void run() {
                        if ( activity ) {
                            minutesOfInactivity = 0;
                        }
                        else {
                            minutesOfInactivity++;

                            // A threshold of zero or less disables the callback.
                            if ( inactivityThresholdInMinutes > 0 ) {
                                // The count must exceed the threshold. With a threshold of 5, the
                                // callback first runs on the sixth idle tick and then on every
                                // idle tick after, until activity resets the count.
                                if ( minutesOfInactivity > inactivityThresholdInMinutes ) {
                                    if ( runThisAfterInactivityThreshold != null ) {
                                        SwingUtilities.invokeLater( runThisAfterInactivityThreshold );
                                    }
                                }
                            }
                        }
                        // Cleared every tick, so the next tick sees only events that arrive after
                        // this one.
                        activity = false;
                    }
                } );

            }
        }, InactivityCheckerPeriod, InactivityCheckerPeriod );

    }

    /**
     * Sets a Runnable to be run after this many minutes of no user activity.
     * Each call replaces the previously set callback and threshold.  The
     * supplied Runnable will be marshaled to the Swing thread if called.
     * 
     * @param runThisOnSwingThread
     * @param afterThisManyMinutesOfInactivity
     */
    public static void setInactivityCallback( final Runnable runThisOnSwingThread,
        final int afterThisManyMinutesOfInactivity ) {
        BlueSwingUtilities.invokeNowOrWait( new Runnable() {
            
            @Override
            public void run() {
                runThisAfterInactivityThreshold = runThisOnSwingThread;
                inactivityThresholdInMinutes = afterThisManyMinutesOfInactivity;
            }
            
        } );
    }
    
}
