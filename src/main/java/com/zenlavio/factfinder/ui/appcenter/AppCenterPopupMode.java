package com.zenlavio.factfinder.ui.appcenter;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.ABluePopupMode;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;

import javax.swing.JPopupMenu;

/**
 * Popup menus for the App Center map: one menu for blank space, and per-node menus for machines.
 */
public abstract class AppCenterPopupMode extends ABluePopupMode
{

    /**
     * Constructor.
     *
     * @param appMap the map this popup mode belongs to
     */
    public AppCenterPopupMode( ABlueAppMap appMap )
    {
        super( appMap );
    }

    @Override
    public JPopupMenu getPaperPopup( double x, double y )
    {
        // A new menu is built on every request.
        return new PaperPopup();
    }

    /**
     * This mode has a special case for a shared IP machine, and then the standard case
     * for all other machines.
     *
     * @param node the graph node that was clicked
     * @return the popup menu for the node, or null if there is none
     */
    @Override
    public JPopupMenu getNodePopup( Y node )
    {
        // get the associated model node - may be null!
        ModelNode modelNode = this.yFilesModelMapper.getModelNode( node );

        // Tested before Machine, so a shared-IP node gets its own menu even when it also matches
        // Machine.
        if ( modelNode instanceof SharedIpMachine  )
        {
            return getSharedIpPopup( node );
        }
        else if ( modelNode instanceof Machine )
        {
            return getMachinePopup( node );
        }
        else
        {
            // Unmapped nodes (null model node) and other node types get no menu.
            return null;
        }

    }

    //-------------------------------------------------------------------------

    /**
     * The popup menu configured with the common actions.
     */
    class PaperPopup extends ABlueAppMapContextMenu
    {

        PaperPopup( )
        {
            super( AppCenterPopupMode.this.appMap );

            // Extenders run after the base menu is built, so they can add to its items.
            runExtenders( AppCenterPopupMode.this.appMap );
        }

    }

}
