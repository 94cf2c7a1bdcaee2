/*
 * Keeps a View menu with one item per registered frame; choosing an item shows that frame and
 * brings it to the front. A frame-to-item map lets removeFrame find the item and disable the menu
 * once it is empty.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.FactFinderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MainViewMenu extends JMenu {
  /**
   * Keyed by frame, so adding the same frame twice keeps only the newest item here, and removal
   * drops just that one.
   */
  private HashMap _frameItemMap = new HashMap();

  public MainViewMenu(FactFinderFrame owningFrame) {
    super("View");
    setMnemonic(KeyEvent.VK_V);

  }

  public void addFrame(JFrame frame) {
    try {

      JMenuItem menu = new JMenuItem();
      menu.setText(frame.getTitle());
      menu.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent actionevent) {
          frame.setVisible(true);
          frame.toFront();
        }
      });
      add(menu);
      setEnabled(true);
      _frameItemMap.put(frame, menu);
    } catch (Exception exception) {
    }

  }

  public void removeFrame(JFrame frame) {
    try {
      JMenuItem item = (JMenuItem) _frameItemMap.get(frame);
      if (item != null) {
        remove(item);
        if (getItemCount() == 0)
          setEnabled(false);
      }
      _frameItemMap.remove(frame);
    } catch (Exception exception) {
    }
  }


}
