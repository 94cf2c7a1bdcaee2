/*
 * Shows a vertical column of flat, left-aligned buttons built from Swing Actions, with
 * SeparatorAction entries drawn as one-pixel lines instead of buttons. actionList keeps the
 * actions in the same order as the panel's child components, so a list position is also the
 * component index used on insert. setActions replaces everything, addAction inserts after a given
 * action, and updateActions asks each BlueAction to refresh its state.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.GradientPanel;
import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.LinePanel;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class ActionPanel extends GradientPanel
{

    private static final String EXPAND_LEFT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/expand_left_rotated_14x14.png";
    public static final ImageIcon EXPAND_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(EXPAND_LEFT_ICON_PATH));

    private static final String COLLAPSE_RIGHT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/collapse_right_rotated_14x14.png";
    public static final ImageIcon COLLAPSE_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(COLLAPSE_RIGHT_ICON_PATH));

    /**
     * Kept in step with the child components, because each insert goes to the same index in both.
     */
    private List<Action> actionList = new ArrayList<>();

    /**
     * Creates a new instance of ActionPanel.
     */
    public ActionPanel()
    {
        this(null, -1);
    }

    public ActionPanel(int width)
    {
        this(null, width);
    }

    public ActionPanel(List<Action> actions)
    {
        this(actions, -1);
    }

    public ActionPanel(List<Action> actions, int width)
    {
        super(ZenlaVioColors.LIGHT_GRAY_FC, ZenlaVioColors.LIGHT_GRAY_F4);
        // A width of -1 leaves the single column unsized; any other value fixes it, so 180 gives
        // "[180!]". Components flow downward with 12 pixels between them.
        setLayout(new MigLayout("ins 8, gapy 12, flowy", width != -1 ? "[" + width + "!]" : ""));
        setActions(actions);
        setBorder(new LineBorder(ZenlaVioColors.LIGHT_GRAY_E0));
    }

    public void setActions(List<Action> actions)
    {
        // A null list leaves the current actions in place, whereas the array overload clears first
        // and then stops on null.
        if (actions != null)
        {
            setActions(actions.toArray(new Action[actions.size()]));
        }
    }

    public void setActions(Action[] actions)
    {
        clearActions();
        if (actions == null)
            return;

        for (Action action : actions)
        {
            addActionImpl(action);
        }
    }

    public void addAction(Action action, Action after)
    {
        // When after is null, the action is appended. If after is not in the list, indexOf gives
        // -1, so the action lands at position 0, at the top.
        addActionImpl(after == null ? -1 : actionList.indexOf(after) + 1, action);
    }

    protected void addActionImpl(Action action)
    {
        addActionImpl(-1, action);
    }

    protected void addActionImpl(int index, Action action)
    {
        // An index of -1 means append, since the list uses its size and the container treats -1 as
        // the end. Any other index must lie between 0 and the list size, or the list insert throws
        // before a component is added.
        int listIndex = index == -1 ? actionList.size() : index;
        actionList.add(listIndex, action);
        if (action instanceof SeparatorAction)
            add(new LinePanel(ZenlaVioColors.LIGHT_GRAY_E0), "h 1!, growx", index);
        else
            add(createButton(action), "growx", index);
    }

    public void clearActions()
    {
        removeAll();
        actionList.clear();
    }

    public void updateActions()
    {
        // Only BlueAction instances are refreshed; other Actions are left as they are.
        for (Action a : actionList)
        {
            if (a instanceof BlueAction)
                ((BlueAction) a).updateState();
        }
    }

    protected JButton createButton(Action action)
    {
        final JButton button = new JButton(action);
        button.setBorder(new EmptyBorder(0, 0, 0, 0));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setIconTextGap(8);
        button.setContentAreaFilled(false);
        button.setFont(BlueFonts.LABEL_FONT11);
        button.addMouseListener(new MouseAdapter()
                {
                    public void mouseEntered(MouseEvent e)
                    {
                        // The hand cursor shows only over enabled buttons, and leaving a button
                        // always restores the default cursor.
                        if (button.isEnabled())
                            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }

                    public void mouseExited(MouseEvent e)
                    {
                        button.setCursor(Cursor.getDefaultCursor());
                    }
        });
        return button;
    }

    public static CollapsiblePane createCollapsibleActionPanel(JComponent contentPanel)
    {
        // The title is a single space, so the title pane shows little more than the expand button.
        // An expanded pane shows the collapse icon and a collapsed pane shows the expand icon.
        CollapsiblePane actionPanelCollapsable = new CollapsiblePane(" ");
        actionPanelCollapsable.setSlidingDirection(SwingConstants.WEST);
        actionPanelCollapsable.setTitlePaneOpaque(false);
        actionPanelCollapsable.setStyle(2);
        actionPanelCollapsable.setShowExpandButton(true);
        actionPanelCollapsable.setFocusPainted(false);
        actionPanelCollapsable.setIconTextGap(0);
        actionPanelCollapsable.setTitleLabelGap(0);
        actionPanelCollapsable.setExpandedIcon(ActionPanel.COLLAPSE_ICON);
        actionPanelCollapsable.setCollapsedIcon(ActionPanel.EXPAND_ICON);
        actionPanelCollapsable.setContentPane(contentPanel);
        return actionPanelCollapsable;
    }

}
