/*
 * Concrete explorer tab for an application, which loads its tab icon once, builds its map from the
 * tab's model graph, and supplies its own forced-shown message and tutorial.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.help.ITutorial;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * An AppExplorer displays an application.
 */
public class AppExplorer extends ABlueExplorer {

    private static final String appExplorerIconPath = "/com/zenlavio/factfinder/ui/resource/app_20x20.png";
    private static final ImageIcon tabIcon;

    static {
        // Loaded once when the class is initialised and shared by every AppExplorer tab.
        tabIcon = new ImageIcon(AppExplorer.class.getResource(appExplorerIconPath));
    }

    public AppExplorer(FactFinderFrame owningFrame, IAppExplorerParams params) {
        super(owningFrame, params);
    }

    @Override
    public Icon getIcon() {
        return tabIcon;
    }

    @Override
    protected String getHiddenMachineIsForceShownMessage() {
        return "This view contains non-Collector machine(s) that are explicitly " +
               "hidden in other views.\n\nThese machines cannot be hidden in this view.";
    }

    @Override
    protected AppExplorerAppMap createAppMap() {
        // Called from the base class during construction and on every rebuild, so each call
        // returns a new map over the current model graph.
        return new AppExplorerAppMap(this, getModelGraph(), true, true, null);
    }

    @Override
    public JComponent getComponentByName(String name) {
        JComponent component = super.getComponentByName(name);
        // Names the base class handles are returned; for others the result is this as well.
        if ( component != this ) return component;

        return component;
    }

    @Override
    public ITutorial createTutorial() {
        return new AppExplorerTutorial(this);
    }

}
