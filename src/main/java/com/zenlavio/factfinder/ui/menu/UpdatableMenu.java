package com.zenlavio.factfinder.ui.menu;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu that is notified when it is opened and closed,
 * so subclasses can enable, disable, or otherwise
 * update their menu items when the menu is opened.
 */
public abstract class UpdatableMenu extends JMenu {
  public UpdatableMenu(String label) {
    super(label);

    // Both cancel and deselect route to menuClosed, so subclasses must tolerate it running more
    // than once per opening.
    addMenuListener(new MenuListener() {
      public void menuCanceled(MenuEvent e) {
        menuClosed();
      }
      public void menuDeselected(MenuEvent e) {
        menuClosed();
      }
      public void menuSelected(MenuEvent e) {
        menuOpened();
      }
    });
  }

  /**
   * called when menu is selected
   */
  abstract public void menuOpened();

  /**
   * called when menu is deselected or cancelled
   */
  abstract public void menuClosed();
}
