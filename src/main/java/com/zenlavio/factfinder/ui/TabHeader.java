/*
 * A tab header panel that shows its tab's title and renders it bold while that tab is selected,
 * plain otherwise. initUI must run after the tab has been added to the pane, because the title is
 * looked up by the tab's index. It registers a change listener on the pane and invokes it once to
 * set the starting weight. removeNotify unregisters the listener.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.components.BlueLabel;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class TabHeader extends JPanel
{
    private final JTabbedPane tabs;
    private final Component tab;
    private BlueLabel label = new BlueLabel();
    /**
     * Kept in a field so removeNotify can unregister the exact instance that was added.
     */
    private ChangeListener tabSelectionListener;

    //---------------------------------------------------------------------------------------------
    public TabHeader(Component tab, JTabbedPane tabs) {
        this.tab = tab;
        this.tabs = tabs;
    }

    //---------------------------------------------------------------------------------------------
    public void initUI()
    {
        // A single row fixed at 22 px with its content centred vertically.
        setLayout(new MigLayout("ins 0, gap 0 0, fill", "", "[center, 22!]"));
        setOpaque(false);
        
        // indexOfComponent returns -1 when the tab is not in the pane, and getTitleAt would then
        // throw.
        int idx = tabs.indexOfComponent(tab);
        label.setText(tabs.getTitleAt(idx));
        label.noToolTip();
        add(label);
        tabSelectionListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                // An identity comparison, so only this header's own tab makes it bold.
                if (tabs.getSelectedComponent() == tab) {
                    label.bold();
                } else {
                    label.plain();
                }
            }
        };

        // The listener ignores its event, which is why the direct call after registration can pass
        // null.
        tabs.addChangeListener(tabSelectionListener);
        
        // Set the initial state... this will toggle the boldness of the label.
        tabSelectionListener.stateChanged(null);
    }

    //---------------------------------------------------------------------------------------------
    public void removeNotify()
    {
        // The superclass runs first, then the listener on the shared pane is removed.
        super.removeNotify();
        
        // Remove the listener so the tabbed pane doesn't keep this header alive.
        tabs.removeChangeListener(tabSelectionListener);
    }
    
    //---------------------------------------------------------------------------------------------
    public BlueLabel getLabel() {
        return label;
    }

    //---------------------------------------------------------------------------------------------
    public JTabbedPane getTabs() {
        return tabs;
    }

    //---------------------------------------------------------------------------------------------
    public Component getTabComponent() {
        return tab;
    }
}
