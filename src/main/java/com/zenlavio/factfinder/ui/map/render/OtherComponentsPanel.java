/*
 * Builds a fixed 184 by 18 pixel horizontal strip whose first element is a plus/minus icon label.
 * Clicking the icon tells the model mapper to show or hide a machine's non-application groups and
 * then asks the map to lay out again. The constructor's boolean picks the background colour and
 * the icon's direction, and only the process-group variant adds a small bold caption.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;

/**
 * Serves both as a divider and as a button for allowing the users to
 * expand/collapse non-application processes.
 */
@SuppressWarnings("serial")
public class OtherComponentsPanel extends JPanel {
    /**
     * Constructor for an OtherComponentsPanel instance that toggles non-app
     * containers on and off.
     * 
     * @param isForMachine true if this panel is for a machine, otherwise for a process group
     */
    public OtherComponentsPanel(boolean isForMachine) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        Color color = isForMachine ? ZenlaVioColors.COLOR_MACHINE_BACKGROUND : ZenlaVioColors.COLOR_PROCESS_NONAPP_BACKGROUND;
        setBackground(color);
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder());

        // The same flag becomes isPlus, so a machine strip's button shows other components and a
        // process-group strip's button hides them.
        add(new NonAppGroupsExpansionButton(isForMachine));
        if (!isForMachine) {
            JLabel label = new JLabel("Other Components");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            // The font is first resized to 9 points and then made bold, so the label ends up
            // 9-point bold.
            label.setFont(label.getFont().deriveFont(9.0f));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            // A 4-pixel gap keeps the caption from touching the icon.
            add(Box.createRigidArea(new Dimension(4, 0)));
            add(label);
        }
        
        // The glue takes up the leftover width, so the icon and caption stay at the left edge.
        add(Box.createHorizontalGlue());
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(184, 18);
    }

    @Override
    public Dimension getMaximumSize() {
        // The maximum equals the preferred size, so a BoxLayout parent cannot stretch the strip
        // past 184 by 18.
        return getPreferredSize();
    }
    
    /**
     * No mouse listener is attached here; the click, tooltip and selection behaviour come only
     * from the interface methods below, and selection does nothing.
     */
    private static class NonAppGroupsExpansionButton
            extends JLabel
            implements IBlueSingleClick, IBlueToolTip, IBlueSelection {

        private final boolean isPlus;

        public NonAppGroupsExpansionButton(boolean isPlus) {
            this.isPlus = isPlus;
            setIcon(ProcessViewRenderer.getPlusMinusIcon(isPlus));
        }

        @Override
        public String getToolTipString(Point2D point) {
            String tooltip = isPlus
                    ? "Show other components on this machine"
                    : "Hide other components on this machine";
            return tooltip;
        }

        @Override
        public JToolTip getToolTipComponent(JComponent component) {
            return super.createToolTip();
        }

        @Override
        public void singleClickAction(ModelElement element, ABlueAppMap map) {
            // A null element, or one without a machine, makes the click do nothing.
            if (element != null && element.getMachine() != null) {
                YFilesModelMapper modelMapper = map.getYFilesModelMapper();
                modelMapper.setShowingNonAppGroups(element.getMachine(), isPlus, true);
                // The relayout is requested only after the mapper's setting has changed, so the
                // new layout reflects it.
                map.relayoutGraphLater();
            }
        }

        @Override
        public void selectionAction(ABlueAppMap map) {
            // do not respond to selection
        }
    }
}
