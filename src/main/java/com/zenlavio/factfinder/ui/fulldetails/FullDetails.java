/*
 * Base panel for full-details windows: it owns a tabbed pane that subclasses fill with tabs, and a
 * link to the hosting frame, through which it reaches the fact finder frame and app map. Its view
 * state records only the selected tab's title, so a reload can reselect the same tab by title in a
 * rebuilt pane. It also answers tutorial lookups, exposing the tabbed pane under the name "tabs".
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.ui.ABlueTab;
import com.zenlavio.factfinder.ui.BlueTabHolder;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.help.ITutorialView;
import com.zenlavio.util.ui.UISerializationUtils;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Superclass for classes in the "Full Details" frame windows.
 */
public abstract class FullDetails extends JPanel
        implements BlueTabHolder, ITutorialView {
    public static class FullDetailsViewState {
        public String currentTabTitle;
    }

    /**
     * Created here but left empty; subclasses add their tabs after calling this constructor.
     */
    protected final JTabbedPane tabbedPane;
    private final FullDetailsFrame fullDetailsFrame;

    public FullDetails(FullDetailsFrame fullDetailsFrame) {
        tabbedPane = new JTabbedPane();
        this.fullDetailsFrame = fullDetailsFrame;
    }

    public void applyViewState(FullDetailsViewState state) {
        UISerializationUtils.setSelectedTabByTitle(tabbedPane, state.currentTabTitle);
    }

    /**
     * indexOfComponent gives -1 when the tab is not in this pane, and that case is ignored.
     */
    public void closeTab(ABlueTab tab) {
        int index = tabbedPane.indexOfComponent(tab);
        if (index != -1) {
            closeTab(index);
        }
    }

    @Override
    public void closeTab(int index) {
        tabbedPane.removeTabAt(index);
    }

    public FullDetailsViewState getViewState() {
        return getViewState(new FullDetailsViewState());
    }

    /**
     * Fills a state object the caller supplies, so a subclass of FullDetailsViewState can get the
     * same tab title recorded.
     */
    public final FullDetailsViewState getViewState(FullDetailsViewState state) {
        state.currentTabTitle = UISerializationUtils.getSelectedTabTitle(tabbedPane);
        return state;
    }

    public FactFinderFrame getFactFinderFrame() {
        return fullDetailsFrame.getFactFinderFrame();
    }

    public FullDetailsFrame getFullDetailsFrame() {
        return fullDetailsFrame;
    }

    public ABlueAppMap getAppMap() {
        return fullDetailsFrame.getAppMap();
    }

    /**
     * Every subclass gets this machine tutorial unless it overrides the method.
     */
    @Override
    public ITutorial createTutorial() {
        return new MachineFullDetailsTutorial(this);
    }

    /**
     * "tabs" is the only recognized name; any other name, including null, gives null.
     */
    @Override
    public JComponent getComponentByName(String name) {
        if ("tabs".equals(name)) {
            return tabbedPane;
        }
        return null;
    }
}
