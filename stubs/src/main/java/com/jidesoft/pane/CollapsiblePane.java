// Stub replacing JIDE's commercial com.jidesoft.pane.CollapsiblePane: a panel with a title bar whose click shows or
// hides the content pane; listeners hear the expanding/expanded/collapsing/collapsed events.
package com.jidesoft.pane;

import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;
import com.jidesoft.plaf.CollapsiblePaneUI;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneUI;
import java.awt.Container;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CollapsiblePane extends JPanel {
    private String _title;
    private Icon _icon;
    private int _style;
    private int _indent;
    private int _gap;
    private int _orientation;
    private int _slidingDirection = SwingConstants.SOUTH;
    private boolean _collapsed;
    private boolean _showTitleBar = true;
    private boolean _showExpandButton = true;
    private boolean _titlePaneOpaque = true;
    private boolean _focusPainted = true;
    private int _iconTextGap = 4;
    private int _titleLabelGap = 4;
    private Icon _expandedIcon;
    private Icon _collapsedIcon;
    private Container _contentPane;

    public CollapsiblePane() {
        this(null);
    }

    public CollapsiblePane(String title) {
        this(title, null);
    }

    public CollapsiblePane(String title, Icon icon) {
        this(title, icon, 0);
    }

    public CollapsiblePane(String title, int style) {
        this(title, null, style);
    }

    public CollapsiblePane(String title, Icon icon, int style) {
        this(title, icon, style, 0, 0);
    }

    public CollapsiblePane(String title, Icon icon, int style, int indent, int gap) {
        this(title, icon, style, indent, gap, SwingConstants.VERTICAL);
    }

    public CollapsiblePane(String title, Icon icon, int style, int indent, int gap, int orientation) {
        _title = title;
        _icon = icon;
        _style = style;
        _indent = indent;
        _gap = gap;
        _orientation = orientation;
        _contentPane = new JPanel();
        updateUI();
    }

    @Override
    public void updateUI() {
        if (_contentPane == null) {
            return; // JPanel's constructor; the UI is set at the end of ours
        }
        // The UI here is always BasicCollapsiblePaneUI, whatever the look and feel, unlike JIDE,
        // where updateUI takes the pane's UI from the look and feel's UI defaults.
        setUI(new BasicCollapsiblePaneUI(this));
    }

    public void setUI(CollapsiblePaneUI ui) {
        super.setUI(ui);
    }

    /** Rebuilds the title bar and layout after a property change. */
    private void refresh() {
        if (ui instanceof BasicCollapsiblePaneUI) {
            ((BasicCollapsiblePaneUI) ui).rebuild();
        }
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
        refresh();
    }

    public Icon getTitleIcon() {
        return _icon;
    }

    public Container getContentPane() {
        return _contentPane;
    }

    public void setContentPane(Container contentPane) {
        _contentPane = contentPane;
        refresh();
    }

    public boolean isCollapsed() {
        return _collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        if (_collapsed == collapsed) {
            return;
        }
        fireCollapsiblePaneEvent(collapsed ? CollapsiblePaneEvent.COLLAPSIBLE_PANE_COLLAPSING : CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDING);
        _collapsed = collapsed;
        firePropertyChange("collapsed", !collapsed, collapsed);
        refresh();
        fireCollapsiblePaneEvent(collapsed ? CollapsiblePaneEvent.COLLAPSIBLE_PANE_COLLAPSED : CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDED);
    }

    public void addCollapsiblePaneListener(CollapsiblePaneListener l) {
        listenerList.add(CollapsiblePaneListener.class, l);
    }

    public void removeCollapsiblePaneListener(CollapsiblePaneListener l) {
        listenerList.remove(CollapsiblePaneListener.class, l);
    }

    public void fireCollapsiblePaneEvent(int type) {
        CollapsiblePaneEvent event = new CollapsiblePaneEvent(this, type);
        for (CollapsiblePaneListener l : listenerList.getListeners(CollapsiblePaneListener.class)) {
            switch (type) {
                case CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDING:
                    l.paneExpanding(event);
                    break;
                case CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDED:
                    l.paneExpanded(event);
                    break;
                case CollapsiblePaneEvent.COLLAPSIBLE_PANE_COLLAPSING:
                    l.paneCollapsing(event);
                    break;
                default:
                    l.paneCollapsed(event);
            }
        }
    }

    public int getSlidingDirection() {
        return _slidingDirection;
    }

    public void setSlidingDirection(int direction) {
        _slidingDirection = direction;
        refresh();
    }

    public boolean isShowTitleBar() {
        return _showTitleBar;
    }

    public void setShowTitleBar(boolean b) {
        _showTitleBar = b;
        refresh();
    }

    public boolean isShowExpandButton() {
        return _showExpandButton;
    }

    public void setShowExpandButton(boolean b) {
        _showExpandButton = b;
        refresh();
    }

    public boolean isTitlePaneOpaque() {
        return _titlePaneOpaque;
    }

    public void setTitlePaneOpaque(boolean b) {
        _titlePaneOpaque = b;
        refresh();
    }

    public int getStyle() {
        return _style;
    }

    public void setStyle(int style) {
        // The style is only stored here: no UI class in this stub reads it and no rebuild follows,
        // unlike JIDE, where the style changes how the title bar is drawn.
        _style = style;
    }

    public boolean isFocusPainted() {
        return _focusPainted;
    }

    public void setFocusPainted(boolean b) {
        _focusPainted = b;
        refresh();
    }

    public int getIconTextGap() {
        return _iconTextGap;
    }

    public void setIconTextGap(int gap) {
        _iconTextGap = gap;
        refresh();
    }

    public int getTitleLabelGap() {
        return _titleLabelGap;
    }

    public void setTitleLabelGap(int gap) {
        _titleLabelGap = gap;
        refresh();
    }

    public Icon getExpandedIcon() {
        return _expandedIcon;
    }

    public void setExpandedIcon(Icon icon) {
        _expandedIcon = icon;
        refresh();
    }

    public Icon getCollapsedIcon() {
        return _collapsedIcon;
    }

    public void setCollapsedIcon(Icon icon) {
        _collapsedIcon = icon;
        refresh();
    }

    @Override
    public void setFont(java.awt.Font font) {
        super.setFont(font);
        refresh();
    }

    @Override
    public void setForeground(java.awt.Color fg) {
        super.setForeground(fg);
        refresh();
    }
}
