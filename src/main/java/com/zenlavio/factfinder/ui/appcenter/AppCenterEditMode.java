package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.ABlueEditMode;

import java.awt.Cursor;

/**
 * AppCenterEditMode determines the behavior of the App Center map editor.
 * 
 */
public abstract class AppCenterEditMode extends ABlueEditMode
{

    /**
     * Create an instance of this object.
     * 
     * @param appMap the graph we will be editing.
     */
    public AppCenterEditMode( AppCenterAppMap appMap )
    {
        super( appMap );

        // The popup mode comes from the map's own factory, so each map type supplies its menus.
        setPopupMode( appMap.buildPopupMode() );
    }

    @Override
    public void mouseMoved( double x, double y )
    {
        super.mouseMoved( x, y );

        Cursor cursor;
        // The open hand shows only over empty space while dragging is allowed. Over a node, the
        // default cursor is used.
        if ( getView().allowMapDragging() && !isMouseOverNode( x, y ) )
        {
            cursor = ABlue2DView.OpenHandCursor;
        }
        else
        {
            cursor = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
        }
        setCurrentCursor( cursor );
    }

}
