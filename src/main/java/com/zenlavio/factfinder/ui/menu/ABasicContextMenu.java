/*
 * Provides a popup menu base whose helpers let subclasses append common entries: copy a string or
 * a table's selection, select all rows of a table, open a request as an http URL in the default
 * browser, and run web searches for processes or ports. Every helper except launchInternetSearch
 * adds its item to this menu at once; launchInternetSearch only builds and returns the item.
 * Actions run later, when the item is picked, and errors from the desktop browser are logged
 * rather than thrown. The overridden addSeparator keeps separators from opening the menu or
 * following one another.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.PlaceholderServerProcess;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IpPort;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public abstract class ABasicContextMenu extends JPopupMenu {

    /**
     * Example: with items [Copy, separator] a further call adds nothing, and on an empty menu
     * nothing is added either.
     */
    @Override
    public void addSeparator() {
        //never add separator if last was a separator
        int n = getComponentCount();
        if (n > 0 && !(getComponent(n - 1) instanceof JSeparator)) {
            super.addSeparator();
        }
    }

    /**
     * Pops the menu up at the event's point, in the coordinates of the component that received the
     * event.
     */
    public void show(MouseEvent e) {
        super.show(e.getComponent(), e.getX(), e.getY());
    }

    protected void addCopyToClipboard(final String s) {
        add(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                // The string is captured when the item is built, so the clipboard receives that
                // value; no clipboard owner is registered.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new StringSelection(s), null);
            }
        });
    }

    protected void addCopyTableRowAction(final JTable table) {
        // Reuses the table's own copy action from its ActionMap, so the copied text is whatever
        // the table's transfer handler produces; if the map has no copy action, no item is added.
        final Action tableCopyAction = table.getActionMap().get("copy");
        if (tableCopyAction != null) {
            JMenuItem copyRowMenuItem = new JMenuItem(new AbstractAction("Copy") {
                public void actionPerformed(ActionEvent e) {
                    // A fresh event with the table as its source is built because Swing's standard
                    // copy action works on the component that is the event's source, not on the
                    // menu item.
                    tableCopyAction.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
                }
            });
            copyRowMenuItem.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
            add(copyRowMenuItem);
        }
    }

    protected void addTableSelectAllRowsAction(final JTable table) {
        JMenuItem tableSelectAllMenuItem = new JMenuItem(new AbstractAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                table.selectAll();
            }
        });
        add(tableSelectAllMenuItem);
    }

    protected void addOpenIfExactUrl(ARequestMetricFieldsFinder requestInfo) {
        // Only exact request patterns get an item; pattern policies that are not exact add
        // nothing.
        if (requestInfo.getRequestPatternPolicy().isExact()) {
            addOpenIfUrl(requestInfo.getProtocol(), requestInfo.getRequestPatternPolicy().getRequestPatternOrRegex());
        }
    }

    /**
     * Besides web-page protocols, raw HTTP-like protocols also qualify, except the one registered
     * as http.jserv; any other protocol adds nothing.
     */
    protected void addOpenIfUrl(Protocol wire, String request) {
        // only web protocols get an "Open URL" entry, opened in the default browser
        if (wire.isWebPages() || (wire.isRawHttpish() && !wire.equals(Protocol.get("http.jserv")))) {
            String urlPrefix = "http://";
            final String url = urlPrefix + request;
            add(new AbstractAction("Open URL") {
                public void actionPerformed(ActionEvent e) {
                    // A malformed URI, such as a request containing spaces, or a platform without
                    // browse support throws here, and the failure is only logged as a warning.
                    try {
                        final Desktop desktop = Desktop.getDesktop();
                        final URI uri = new URI(url);
                        desktop.browse(uri);
                    } catch (Exception e1) {
                        Globals.Log.warn("Failure to open URL (" + url + ") from context menu", e1);
                    }
                }
            });
        }
    }

    public static final String ConsoleSearchHost = "zenlavio.factfinder.console.searchProvider";
    public static final String DefaultConsoleSearchHost = "google.com";

    public JMenuItem launchInternetSearch(final String searchString) {
        // The host is read from configuration and falls back to DefaultConsoleSearchHost; it
        // appears in both the item label and the URI.
        final String searchHost = Globals.getConfigString(ConsoleSearchHost, DefaultConsoleSearchHost);
        JMenuItem item = new JMenuItem("Search " + searchHost + " for \"" + searchString + "\"");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Single-word terms are wrapped in quotes and multi-word terms are sent bare:
                    // nginx becomes q="nginx", while java Foo stays q=java Foo.
                    String searchPhrase = searchString.contains(" ") ? searchString : "\"" + searchString + "\"";
                    Desktop.getDesktop().browse(new URI("http", null, searchHost, 80, "/search", "q=" + searchPhrase, null));
                } catch (Exception ex) {
                    Globals.Log.error("Error googling for " + searchString + ": " + ex, ex);
                }
            }
        });
        return item;
    }

    public void addInternetSearchForProcess(Process proc) {
        if (proc.hasExecutableName()) {
            // A display name made of one space-free token, a space and a wrapped interpreter
            // label, such as tool.py (Python), is searched by its first token, tool.py; the split
            // check requires exactly two space-separated parts.
            if (proc.getDisplayNameOrNull() != null &&
                    proc.getDisplayNameOrNull().matches("^[^ ]+ .(Ruby|Python|Perl|cscript|.NET).$") &&
                    proc.getDisplayNameOrNull().split(" ").length == 2) {

                String interpreterName = proc.getDisplayNameOrNull().split(" ")[0];
                add(launchInternetSearch(interpreterName));
            } else {
                // Java processes that have a display name are searched as java plus that name, so
                // a display name Foo gives java Foo; every other process with an executable is
                // searched by its executable name.
                if ((proc.getExecutableName().equalsIgnoreCase("java") || proc.getExecutableName().equalsIgnoreCase("javaw")) && proc.getDisplayNameOrNull() != null) {
                    String searchString = "java " + proc.getDisplayNameOrNull();
                    add(launchInternetSearch(searchString));
                } else {
                    add(launchInternetSearch(proc.getExecutableName()));
                }
            }
        } else if (proc instanceof PlaceholderServerProcess) {
            // Processes without an executable name get an item only if they are placeholder server
            // processes, searched by transport name plus " port " and the port number; any other
            // process adds nothing.
            IpPort ipPort = ((PlaceholderServerProcess) proc).getIpPort();
            add(launchInternetSearch(TransportConstants.toString(ipPort.getTransport()) + " port " + ipPort.getPort()));
        }
    }
}
