/*
 * Shows a right-aligned connection status line. Its text, icon, tooltip and cursor reflect whether
 * a server connection exists and, if not, whether the server is reachable. Construction builds the
 * labels and sets the first state, and callers re-sync it later through resetConnectedStatus. A
 * click on the status label starts a relogin through ConsoleMain unless SwingRmiAction reports a
 * connection, so the label acts as a login button only while disconnected.
 */
package com.zenlavio.factfinder.ui.status;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JComponent {
    private JLabel connectionStatus;
    
    
    public StatusBar(FactFinderFrame frame) {
        initUI();
    }

    private void initUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        JLabel label = new JLabel("");
        add(right(label));
        
        connectionStatus = new JLabel("");
        add(right(connectionStatus));
        connectionStatus.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                connectionStatusLabelClicked();
            }
        });
        
        // Sets the first text here, so the label never shows blank after construction.
        resetConnectedStatus();
    }

    protected void connectionStatusLabelClicked() {
        // Clicks while connected do nothing; setConnected also clears the hand cursor in that
        // state.
        if (SwingRmiAction.isConnectedToMS()) {
            return;
        }
        ConsoleMain.relogin();
    }

    /**
     * The BorderLayout panel fills the row of the vertical box while its EAST slot pushes the
     * wrapped component to the right edge.
     */
    private JComponent right(JComponent label) {
        JPanel jPanel = new JPanel(new BorderLayout());
        jPanel.add(label, BorderLayout.EAST);
        return jPanel;
    }

    public void resetConnectedStatus() {
        // A non-null server connection counts as connected; whether the server is reachable
        // matters only when the connection is null.
        setConnected(ConsoleMain.getServerConnection() != null);
    }
    
    private void setConnected(boolean b) {
        if (b) {
            connectionStatus.setText("Connected to " + ConsoleMain.getMsHostPort() + " as " + ConsoleMain.getConnectedUser());
            // Clearing the tooltip, icon and cursor undoes what the disconnected branches set, and
            // a null cursor makes the label use its parent's cursor again.
            connectionStatus.setToolTipText(null);
            connectionStatus.setIcon(null);
            connectionStatus.setCursor(null);
        } else {
            // Two disconnected cases: the server is reachable but not logged in, or it is
            // unreachable. Both show the alert icon and a hand cursor and differ only in text and
            // tooltip.
            if (ConsoleMain.isMsReachable()) {
                connectionStatus.setText("Not Authenticated; Click to Login");
                connectionStatus.setIcon(ABlueNodeRenderer.alertIcon);
                connectionStatus.setToolTipText("<html><p>Click to authenticate");
                connectionStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                connectionStatus.setText("Not Connected to " + ConsoleMain.getMsHostPort());
                connectionStatus.setIcon(ABlueNodeRenderer.alertIcon);
                connectionStatus.setToolTipText("<html><p>Click to connect");
                connectionStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }
}
