/*
 * Factory for the places a trace action can appear. Single-machine action items, hyperlinks and
 * menu items come from their own classes, while the multi-machine menu item opens a
 * StartTraceDialog for the given set when chosen.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.JMenuItem;

public class TraceActionBuilder {

    public static TraceActionItem buildActionItem(Machine machine, FactFinderFrame ffFrame, Component listener) {
        return new TraceActionItem(machine, ffFrame, listener);
    }

    public static TraceHyperlink buildHyperlink(Machine machine, FactFinderFrame ffFrame, Component listener, boolean alignLeft) {
        return new TraceHyperlink(machine, ffFrame, listener, alignLeft);
    }

    public static JMenuItem buildMenuItem(Machine machine, FactFinderFrame ffFrame) {
        return new TraceMenuItem(machine, ffFrame);
    }

    public static JMenuItem buildMenuItem(final Set<Machine> machines, final FactFinderFrame factFinderFrame) {
        // The set is captured by reference, so any change made to it before the click changes
        // which machines the dialog shows.
        JMenuItem menuItem = new JMenuItem(new SwingRmiAction("Gather Traces on machines...") {
            @Override
            public void actionPerformed(ActionEvent event) {
                new StartTraceDialog(factFinderFrame, machines).packAndShow(factFinderFrame);
            }
        });
        return menuItem;
    }
}
