/*
 * Builds the 184x18 header row of a machine node: an optional expand/collapse toggle, the machine
 * name in bold and elided to fit, an OS icon and a collector-status icon, all laid out left to
 * right. Every child label implements IBlueToolTip, so the map can ask it for tooltip text at a
 * point. The collector labels and the expansion button also implement IBlueSingleClick, and the
 * map calls them back with the clicked element. Expansion state is read once from the node's
 * mapper at construction, so the button's sign and the value it writes are fixed for the life of
 * the panel.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.collectors.ManageCollectorsPanel;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.TextUtils;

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

public class MachineChangeDetailPanel extends JPanel {
    public MachineChangeDetailPanel(MachineNodeRealizer node) {
        // A horizontal BoxLayout places children in the order they are added, and the glue added
        // after the name pushes the OS and collector icons to the right edge.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(ZenlaVioColors.SATURATED_GOLD);
        // Because the panel is not opaque, the gold background set above is not filled in, and the
        // parent's background shows through.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());

        MachineNameLabel machineNameLabel = new MachineNameLabel(node.getMachine().getName());
        machineNameLabel.setForeground(ZenlaVioColors.COLOR_MACHINE_NAME);
        machineNameLabel.setFont(machineNameLabel.getFont().deriveFont(Font.BOLD, 11.0f));
        machineNameLabel.setOpaque(false);
        machineNameLabel.setAlignmentX(LEFT_ALIGNMENT);
        machineNameLabel.setBorder(ProcessViewRenderer.LABEL_BORDER);

        // A collapsed machine gets a plus button and an expanded one a minus button, and a click
        // writes isPlus, which is the opposite of the current state.
        boolean expanded = node.getYFilesModelMapper().isMachineExpanded(node.getMachine());

        // With the buttons hidden, the name starts right after the rigid gap.
        if (node.getExpansionButtonsVisible()) {
            add(new MachineExpansionButton(!expanded));
        }

        add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
        add(machineNameLabel);
        add(Box.createHorizontalGlue());
        // getOSIcon always returns a component (an empty label for UNKNOWN), so the layout keeps
        // the same number of slots.
        add(getOSIcon(node));

        JComponent collectorIcon = getCollectorIcon(node);
        if (collectorIcon != null) {
            add(collectorIcon);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // The fixed width 184 is the same width that MachineNameLabel elides against and that
        // MachineNameBox uses.
        return new Dimension(184, 18);
    }

    @Override
    public Dimension getMaximumSize() {
        // Returning the preferred size stops a parent BoxLayout from stretching the row.
        return getPreferredSize();
    }

    private JComponent getOSIcon(MachineNodeRealizer node) {
        if (node.getOperatingSystem().getOperatingSystemType() != OperatingSystem.OperatingSystemType.UNKNOWN)
            return new OSIconLabel(node.getOperatingSystem());
        else {
            return new JLabel();
        }
    }

    /**
     * The full-volume check comes first, so a full-volume agent always gets the active icon, with
     * version and revision joined by a space (version 5.1 and revision 230 give "5.1 230"); a
     * connected or recently full-volume agent gets the inactive icon with its version only; any
     * other agent gets no icon (null).
     */
    private JComponent getCollectorIcon(MachineNodeRealizer node) {
        if (node.isAgentFullVolume()) {
            return new ActiveCollectorLabel(node.getMachine().getCollectorVersion() + " "
                    + node.getMachine().getCollectorRevision());
        } else if (node.isAgentConnected() || node.getMachine().hasAgentBeenFullVolumeInRecentMemory()) {
            return new UnlicensedCollectorLabel(node.getMachine().getCollectorVersion());
        } else {
            return null;
        }
    }

    private static class OSIconLabel extends JLabel implements IBlueToolTip {
        private final OperatingSystem os;

        public OSIconLabel(OperatingSystem os) {
            super(os.getIcon());
            this.os = os;
        }

        /**
         * Ignores c and returns the standard Swing tooltip for this label.
         */
        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }

        public String getToolTipString(Point2D point) {
            return os.getFullName();
        }
    }

    private static class ActiveCollectorLabel extends JLabel implements IBlueToolTip, IBlueSingleClick {
        private final String version;

        public ActiveCollectorLabel(String version) {
            super(ProcessViewRenderer.activeCollectorIcon);
            this.version = version;
        }

        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }

        public String getToolTipString(Point2D point) {
            return "Active Collector, Version " + version;
        }

        @Override
        public void singleClickAction(ModelElement modelElement, ABlueAppMap map) {
            // In a non-live model graph the click does nothing; otherwise it opens the Manage
            // Collectors panel over the map's owning frame.
            if (!map.getYFilesModelMapper().getModelGraph().isLive()) {
                return;
            }
            AdminFrame rp = AdminFrame.getInstance();
            rp.showPanel(ManageCollectorsPanel.ACTION, map.getHolder().getOwningFrame());
        }
    }

    private static class UnlicensedCollectorLabel extends JLabel implements IBlueToolTip, IBlueSingleClick {
        private final String version;

        public UnlicensedCollectorLabel(String version) {
            super(ProcessViewRenderer.inactiveCollectorIcon);
            this.version = version;
        }

        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }

        public String getToolTipString(Point2D point) {
            String tooltip = "Inactive Collector";
            // A null version leaves the tooltip as just "Inactive Collector".
            if (version != null) {
                tooltip += ", Version " + version;
            }
            return tooltip;
        }

        @Override
        public void singleClickAction(ModelElement modelElement, ABlueAppMap map) {
            // Unlike the active label, this one is gated on the map's time selection being live.
            if (!map.getTimeSelection().isLive()) {
                return;
            }
            AdminFrame rp = AdminFrame.getInstance();
            rp.showPanel(ManageCollectorsPanel.ACTION, map.getHolder().getOwningFrame());
        }
    }

    private static class MachineNameLabel extends JLabel implements IBlueToolTip {
        private final String fullName;

        public MachineNameLabel(String name) {
            super(name);
            // fullName keeps the unshortened name for the tooltip, because elideLabel may cut the
            // visible text. The width left is 184 minus the grow icon width minus 3 minus 26; with
            // a 16-pixel icon, for example, that is 139.
            this.fullName = name;

            // 3 is the size of the space between the name and OS icon
            // 26 is the expansion button (+/-)
            TextUtils.elideLabel(this, 184 - ProcessViewRenderer.growIcon.getIconWidth() - 3 - 26);
        }

        @Override
        public String getToolTipString(Point2D point) {
            return fullName;
        }

        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }
    }

    private static class MachineExpansionButton extends JLabel implements IBlueSingleClick, IBlueToolTip, IBlueSelection {
        private final boolean isPlus;

        public MachineExpansionButton(boolean isPlus) {
            // isPlus picks the icon and the tooltip, and it is the expansion value written on
            // click.
            this.isPlus = isPlus;
            setIcon(ProcessViewRenderer.getPlusMinusIcon(isPlus));
        }

        @Override
        public String getToolTipString(Point2D point) {
            return isPlus ? "Show more detail" : "Show less detail";
        }

        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }

        @Override
        public void singleClickAction(ModelElement target, ABlueAppMap appMap) {
            // The click only acts when the target is a Machine; any other element is ignored.
            if (target instanceof Machine) {
                appMap.getYFilesModelMapper().setExpandedMachine((Machine) target, isPlus);
                // The relayout is scheduled because expanding or collapsing changes the node's
                // size.
                appMap.relayoutGraphLater();
            }
        }

        @Override
        public void selectionAction(ABlueAppMap appMap) {
        }
    }
}
