/*
 * Exported remote object implementing RProgress, so a remote caller can drive a Swing progress bar
 * in this client. Each setter first checks a cancel flag and throws UserCancelledException back to
 * the caller once cancel has been called. Otherwise it queues the bar change onto the Swing
 * thread. After done, the bar reference is cleared and later updates are silently dropped.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.util.io.UserCancelledException;

import java.rmi.RemoteException;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A local proxy for an RProgress instance in this client
 */
public class ClientProgress extends BlueUnicastRemoteObject implements RProgress {
    /**
     * Volatile because remote calls run on RMI threads while done and getJProgressBar may run on
     * others; null after done.
     */
    private volatile JProgressBar jProgressBar;
    /**
     * Set only by cancel and read by every setter through checkCancelled; once true, it never goes
     * back to false.
     */
    private volatile boolean cancelled;

    public ClientProgress() throws RemoteException {
        jProgressBar = new JProgressBar();
        // Without a known range, the default bar starts indeterminate, and it is made non-opaque
        // so its container's background shows through.
        jProgressBar.setIndeterminate(true);
        jProgressBar.setOpaque(false);
    }

    public ClientProgress(JProgressBar jProgressBar) throws RemoteException {
        this.jProgressBar = jProgressBar;
    }

    public JProgressBar getJProgressBar() {
        return jProgressBar;
    }

    public void done() {
        jProgressBar = null;
    }

    public void setIndeterminate(final boolean indeterminate) throws RemoteException, UserCancelledException {
        checkCancelled();
        // The field is read once into a local, so a done call between the null check and the
        // queued runnable cannot cause a null dereference.
        final JProgressBar bar = jProgressBar;
        if (bar == null) return;
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            bar.setIndeterminate(indeterminate);
        }});
    }

    private void checkCancelled() throws UserCancelledException {
        if (cancelled)
            throw new UserCancelledException();
    }

    public void setMinimum(final int min) throws RemoteException, UserCancelledException {
        checkCancelled();
        final JProgressBar bar = jProgressBar;
        if (bar == null) return;
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            bar.setMinimum(min);
        }});
    }
    public void setMaximum(final int max) throws RemoteException, UserCancelledException {
        checkCancelled();
        final JProgressBar bar = jProgressBar;
        if (bar == null) return;
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            bar.setMaximum(max);
        }});
    }
    public void setValue(final int value) throws RemoteException, UserCancelledException {
        checkCancelled();
        final JProgressBar bar = jProgressBar;
        if (bar == null) return;
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            bar.setValue(value);
        }});
    }
    public void setString(final String msg) throws RemoteException, UserCancelledException {
        checkCancelled();
        final JProgressBar bar = jProgressBar;
        if (bar == null) return;
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            bar.setString(msg);
        }});
    }

    /**
     * Cancelling does not touch the bar. It takes effect only when the next remote setter call
     * reaches checkCancelled.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCanceled() {
        return cancelled;
    }
}
