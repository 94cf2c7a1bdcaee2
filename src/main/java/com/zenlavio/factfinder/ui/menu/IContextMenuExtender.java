/*
 * Callback that is handed a context menu and the object the menu was built for.
 */
package com.zenlavio.factfinder.ui.menu;

public interface IContextMenuExtender {
    void extend(ABlueContextMenu menu, Object node);
}
