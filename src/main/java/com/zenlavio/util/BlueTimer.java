/*
 * A java.util.Timer whose scheduling overrides wrap each task, so any Throwable it throws goes to
 * an ExceptionHandler instead of escaping into the timer thread; the default handler logs it. The
 * static helpers create a new timer for each one-shot task and cancel that timer once the task has
 * run, optionally handing the work to the Swing event thread.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class BlueTimer extends Timer {
    private final ExceptionHandler handler;
    private final String name;

    public BlueTimer(String name, ExceptionHandler handler, boolean isDaemon) {
        super(name, isDaemon);
        this.name = name;
        this.handler = handler;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public BlueTimer(String name) {
        // Non-daemon by default, so the timer thread keeps the JVM running until it is cancelled.
        this(name, new DefaultExceptionHandler(), false);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public BlueTimer(String name, ExceptionHandler exceptionHandler) {
        this(name, exceptionHandler, false);
    }

    @Override
    public void schedule(TimerTask task, Date firstTime, long period) {
        super.schedule(wrap(task), firstTime, period);
    }

    @Override
    public void schedule(TimerTask task, long delay) {
        super.schedule(wrap(task), delay);
    }

    @Override
    public void schedule(TimerTask task, Date time) {
        super.schedule(wrap(task), time);
    }

    @Override
    public void schedule(TimerTask task, long delay, long period) {
        super.schedule(wrap(task), delay, period);
    }

    @Override
    public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
        super.scheduleAtFixedRate(wrap(task), firstTime, period);
    }

    @Override
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        super.scheduleAtFixedRate(wrap(task), delay, period);
    }

    /**
     * Each call makes a fresh wrapper, so the timer schedules and cancels the wrapper, not the
     * caller's task object.
     */
    private TimerTask wrap(TimerTask task) {
        return new BlueTimerTaskWrapper(task, this);
    }

    @Override
    public String toString() {
        return name + " Timer";
    }

    private class BlueTimerTaskWrapper extends TimerTask {
        private final TimerTask underlying;
        private final BlueTimer parent;

        public BlueTimerTaskWrapper(TimerTask underlying, BlueTimer parent) {
            this.underlying = underlying;
            this.parent = parent;
        }

        public void run() {
            // Catching Throwable keeps the timer thread alive, because an exception escaping run
            // ends java.util.Timer's thread and no later task on it would run.
            try {
                underlying.run();
            }
            catch (Throwable t) {
                handler.handle(parent, t);
            }
        }
    }

    public static class DefaultExceptionHandler implements ExceptionHandler {
        public void handle(BlueTimer timer, Throwable t) {
            Globals.Log.error("Exception in timer " + timer, t);
        }
    }

    public interface ExceptionHandler {
        public void handle(BlueTimer timer, Throwable t);
    }

    public static void runOnceNow(TimerTask task) {
        // A delay of 0 runs the task as soon as the new timer's thread picks it up.
        runOnceInFuture(task, 0);
    }

    public static void runOnceNow(String name, TimerTask task) {
        runOnceInFuture(name, task, 0);
    }

    public static void runOnceInFuture(TimerTask task, long millis) {
        runOnceInFuture("OneTime", task, millis);
    }

    public static void runOnceInFuture(String name, final TimerTask task, final long millis) {
        // A new timer, and so a new thread, is created for each call; the finally cancels it after
        // the single run, even if the task throws.
        final BlueTimer bt = new BlueTimer(name);
        bt.schedule(new TimerTask() {
            public void run() {
                try {
                    task.run();
                }
                finally {
                    bt.cancel();
                }
            }
        }, millis);
    }

    public static void runOnceInFutureOnSwingThread(final TimerTask task, final long millis) {
        runOnceInFuture(new TimerTask() {
            public void run() {
                // The timer thread only posts the task, so it runs later on the Swing event
                // thread, after the one-shot timer has already been cancelled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        task.run();
                    }
                });
            }
        }, millis);
    }
}
