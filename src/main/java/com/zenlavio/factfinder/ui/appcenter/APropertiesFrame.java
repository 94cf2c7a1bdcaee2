/*
 * Base for application property frames: it takes the policy and model graph from an Application,
 * lays out a tabbed pane filling the window, and subscribes to the app model so every apps-updated
 * event calls the subclass's refreshUI. buildPluginDataTab is a shared static helper that gathers
 * plugin-derived names from an application's root processes into a scrollable tab.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.PluginDataHelper;
import com.zenlavio.util.BlueEventListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public abstract class APropertiesFrame extends BlueFrame
{
    protected final JTabbedPane tabbedPane = new JTabbedPane();
    protected final ApplicationPolicy appPolicy;
    protected final ModelGraph modelGraph;
    private final BlueEventListener appModelChangeListener;

    public APropertiesFrame(Application application)
    {
        appPolicy = application.getAppPolicy();
        modelGraph = application.getModelGraph();
        setPreferredSize(new Dimension(640, 480));

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(tabbedPane, BorderLayout.CENTER);

        // Refresh whenever the applications are updated
        appModelChangeListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object evt)
            {
                refreshUI();
            }
        };
        // From here on refreshUI may be called on each apps-updated event, so subclasses must be
        // ready for it.
        modelGraph.getAppModel().addAppsUpdatedListener(appModelChangeListener);
    }

    protected abstract void refreshUI();

    protected static JComponent buildPluginDataTab(AppContents appContents)
    {
        JPanel pluginPanel = new JPanel();
        pluginPanel.setLayout(new BoxLayout(pluginPanel, BoxLayout.Y_AXIS));
        boolean hasNames = false;
        for (Process root : appContents.getRoots())
        {
            // The non-short-circuit |= still calls addNames for every root after a hit; one root
            // returning true is enough to skip the placeholder.
            hasNames |= PluginDataHelper.addNames(pluginPanel, root, true);
        }

        // No roots, or none adding names, leaves hasNames false and shows the message.
        if (!hasNames)
        {
            pluginPanel.add(Box.createVerticalStrut(20));
            pluginPanel.add(new JLabel("<html>This application has no plugin-derived names."));
        }
        // Glue at the end keeps the rows packed at the top of the scroll pane.
        pluginPanel.add(Box.createVerticalGlue());
        return new JScrollPane(pluginPanel);
    }
}
