/*
 * Supplies the context menus for the App Summary map. A machine node gets items to open its
 * machine summary or to view the selected application in the explorer, followed by extender items.
 * getSharedIpPopup returns null instead of a menu.
 */
package com.zenlavio.factfinder.ui.appcenter.app;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterPopupMode;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * "Popup Mode" for App Mapping graph, defining popup menu (context menu) behavior.
 */
public class AppSummaryPopupMode extends AppCenterPopupMode {

    public AppSummaryPopupMode(ABlueAppMap blueAppMap) {
        super(blueAppMap);
    }

    @Override
    public JPopupMenu getMachinePopup(Y node) {
        return new MachinePopup(node);
    }

    @Override
    public JPopupMenu getSharedIpPopup(Y node) {
        return null;
    }

    private class MachinePopup extends ABlueAppMapContextMenu {

        /**
         * The cast throws ClassCastException if the map's holder is not an AppCenter.
         */
        private final AppCenter appCenter = (AppCenter) AppSummaryPopupMode.this.appMap.getHolder();

        public MachinePopup(Y node) {
            super(AppSummaryPopupMode.this.appMap);
            // The node's model object is cast to Machine, so this menu is built only correctly for
            // nodes that map to machines.
            final Machine machine = (Machine) AppSummaryPopupMode.this.yFilesModelMapper.getModelNode(node);

            JMenuItem showSigInfo = new JMenuItem("Show Machine Summary for " + machine.getName());
            showSigInfo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    appCenter.showMachineSummary(machine);
                }
            });
            add(showSigInfo);

            // always add this one
            add(viewAppInExplorer(appCenter.getSelectedApplication()));

            // Extenders receive the machine and add their items after the built-in ones.
            runExtenders(machine);
        }
    }

}
