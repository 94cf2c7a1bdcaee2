/*
 * Draws the rounded label box for a virtual machine host and supplies its right-click menu. The
 * look is fixed at class load and in the constructor, while setVm fills in the host name and
 * stores the graph node the context menu later acts on, so setVm is expected before
 * getContextMenu.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;

import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerPopupMode;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class VMHostBox extends RoundedPanel implements IBlueContextMenu {
    private final JLabel vmHostName = new JLabel();

    private final JPanel namePanel = new JPanel();
    public static final int VMBOX_HEIGHT = 12;
    public static final int VMBOX_HEIGHT_TOTAL = 17;

    private Y node;

    
    static boolean useTextures = false;
    static {
        // Runs once at class load, before any box is built, so replacing the shared hostname
        // colour here is what the constructor picks up when textures are on; the setting defaults
        // to false.
        useTextures = Globals.getConfigBoolean("zenlavio.factfinder.ui.bling.textures", false);
        if (useTextures) {
            ZenlaVioColors.COLOR_VM_HOSTNAME = ZenlaVioColors.COLOR_TEXTURES_VM_HOSTNAME;
        }
    }
    
    public VMHostBox() {  
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));        
        
        setAlignmentX(CENTER_ALIGNMENT);
        
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.LINE_AXIS));
        namePanel.setBackground(ZenlaVioColors.TRANSPARENT);
        namePanel.setAlignmentY(CENTER_ALIGNMENT);
        namePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 3));
        
        if (useTextures) {
            setTexture(getMetal3());
        }
        else {        
            setBackground(ZenlaVioColors.COLOR_VMHOST_BACKGROUND);
        }
        setCustomBorder(1, ZenlaVioColors.COLOR_VMHOST_BORDER);
        
        vmHostName.setForeground(ZenlaVioColors.COLOR_VM_HOSTNAME);
        vmHostName.setOpaque(false);
        vmHostName.setFont(vmHostName.getFont()
                .deriveFont(Font.BOLD, 11f));
        
        
    }

    public void setVm(MachineNodeRealizer machineNodeRealizer) {
        node = machineNodeRealizer.getNode();
        vmHostName.setText(machineNodeRealizer.getVMHostBoxName());
        
        // Both panels are emptied and refilled, so calling setVm again on the same box replaces
        // the name rather than adding another label.
        namePanel.removeAll();
        namePanel.add(vmHostName);
        namePanel.add(Box.createHorizontalGlue());
        
          
        removeAll();
        
        // Glue above and below centres the name row vertically, and the horizontal glue after the
        // label keeps the name at the left.
        add(Box.createVerticalGlue());
        add(namePanel);
        add(Box.createVerticalGlue());
    }

    @Override
    public JPopupMenu getContextMenu(ABlueAppMap appMap) {
        // The map passed in must be an AppExplorerAppMap or the cast fails; the menu is built for
        // the node stored by the last setVm.
        return new AppExplorerPopupMode((AppExplorerAppMap)appMap).getHostSystemPopup(node);
    }
}
