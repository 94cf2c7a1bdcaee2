/*
 * Mouse handling for the app explorer map: left clicks are hit-tested in world coordinates, first
 * against nodes and then against edges. A double-click opens a full-details view chosen by the
 * clicked element's type. A single click runs a node's single-click component and then its
 * selection handling, or selects an edge, and a click on empty space clears every selection.
 * mouseMoved uses the same node-then-edge order to choose the cursor, and the constructor installs
 * AppExplorerPopupMode as the popup mode.
 */
package com.zenlavio.factfinder.ui.appex;

import A.A.H;
import A.A.Y;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.ui.fulldetails.BoxToBoxEdgeFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.ClientCloudFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetailsProvider;
import com.zenlavio.factfinder.ui.fulldetails.SharedIpFullDetails;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.ABlueEditMode;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.IBlueSelection;
import com.zenlavio.factfinder.ui.map.render.IBlueSingleClick;
import com.zenlavio.factfinder.ui.model.BoxToBoxEdgeSelectedItem;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.factfinder.ui.model.ModelElementSelectedItem;
import com.zenlavio.factfinder.ui.model.SelectedItem;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class AppExplorerEditMode extends ABlueEditMode {

    public AppExplorerEditMode(AppExplorerAppMap appMap) {
        super(appMap);

        AppExplorerPopupMode appExplorerPopupMode = new AppExplorerPopupMode(appMap);
        setPopupMode(appExplorerPopupMode);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // The base handling runs first for every button; the rest reacts only to the left button.
        super.mouseClicked(event);

        if (!SwingUtilities.isLeftMouseButton(event)) {
            return;
        }

        // Screen coordinates are converted to world coordinates because the hit tests work in
        // world space.
        double wx = translateX(event.getX());
        double wy = translateY(event.getY());

        ABlueNodeRealizer nodeRealizerUnderMouse = findNodeRealizerUnderMouse(wx, wy);
        if (nodeRealizerUnderMouse != null) {
            // double click?
            Y n = nodeRealizerUnderMouse.getNode();

            // The first matching instanceof branch wins, so SharedIpMachine takes precedence over
            // Machine; any other node type opens nothing.
            if (event.getClickCount() == 2) {
                ModelNode modelNode = getYFilesModelMapper().getModelNode(n);

                if (modelNode instanceof SharedIpMachine) {
                    SharedIpFullDetails.showFullDetails((AppExplorerAppMap) appMap, (SharedIpMachine) modelNode);
                } else if (modelNode instanceof Machine) {
                    Machine machine = (Machine) modelNode;
                    MachineFullDetailsProvider.showFullDetails((AppExplorerAppMap) appMap, machine);
                } else if (modelNode instanceof ClientCloud) {
                    ClientCloudFullDetails.showFullDetails((ClientCloud) modelNode, (AppExplorerAppMap) appMap);
                }
            } else {
                // see if there's a single click component under the mouse
                Component singleClickComponentUnderMouse = getSingleClickComponentUnderMouse(n);
                if (singleClickComponentUnderMouse != null) {
                    ModelNode modelNode = getYFilesModelMapper().getModelNode(n);
                    ((IBlueSingleClick) singleClickComponentUnderMouse).singleClickAction(modelNode, appMap);
                }

                // The realizer can forbid selection, in which case the click changes no selection.
                if (nodeRealizerUnderMouse.allowSelection()) {
                    Component selectionComponentUnderMouse = getSelectionComponentUnderMouse(n);
                    if (selectionComponentUnderMouse != null) {
                        // this component handles its own selection
                        ((IBlueSelection) selectionComponentUnderMouse).selectionAction(appMap);
                        getYFilesModelMapper().markPaintDirty();
                        appMap.repaintGraphLater();
                    } else {
                        // simple model element select
                        ModelNode modelNode = getYFilesModelMapper().getModelNode(n);
                        // Otherwise the node's model element becomes the only selection.
                        selectItem(new ModelElementSelectedItem(modelNode));
                    }
                }
            }
        } else {
            // Edges are tested only when no node is hit, so a node drawn over an edge takes the
            // click.
            H edgeUnderMouse = findEdgeUnderMouse(wx, wy);

            if (edgeUnderMouse != null) {
                BoxToBoxEdge boxToBoxEdge = getYFilesModelMapper().getBoxToBoxEdge(edgeUnderMouse);
                // An edge with no BoxToBoxEdge is ignored, and the return still skips clearing the
                // selection.
                if (boxToBoxEdge != null) {
                    if (event.getClickCount() == 2) {
                        // Details are shown for the holder's currently selected application
                        // policy.
                        BoxToBoxEdgeFullDetails.showFullDetails((AppExplorerAppMap) appMap, boxToBoxEdge, appMap.getHolder().getSelectedAppPolicy());
                    } else {
                        selectItem(new BoxToBoxEdgeSelectedItem(boxToBoxEdge));
                    }
                }
                return;
            }

            // clear the selection
            getYFilesModelMapper().clearAllFormsOfSelectionForEverythingEveryWhere();
            appMap.repaintGraphLater();
        }
    }

    /**
     * Replaces the whole selection with the one item, then marks the paint cache dirty and
     * repaints.
     */
    private void selectItem(SelectedItem selectedItem) {
        // simulate a normal mouse select
        getYFilesModelMapper().clearAllFormsOfSelectionForEverythingEveryWhere();
        getYFilesModelMapper().setSelected(selectedItem, true);
        getYFilesModelMapper().markPaintDirty();
        appMap.repaintGraphLater();
    }

    @Override
    public void mouseMoved(double wx, double wy) {
        super.mouseMoved(wx, wy);

        ABlueNodeRealizer nodeRealizerUnderMouse = findNodeRealizerUnderMouse(wx, wy);
        Cursor cursor;
        if (nodeRealizerUnderMouse != null) {
            // mouse over a node

            Y n = nodeRealizerUnderMouse.getNode();
            Component singleClickComponentUnderMouse = getSingleClickComponentUnderMouse(n);
            // A hand cursor appears only over a single-click component; the instanceof test also
            // covers null.
            if (singleClickComponentUnderMouse instanceof IBlueSingleClick) {
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            } else {
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
        } else if (isMouseOverEdge(wx, wy)) {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        } else if (getView().allowMapDragging()) {
            cursor = ABlue2DView.OpenHandCursor;
        } else {
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        }

        setCurrentCursor(cursor);
    }

}
