/*
 * Shows a Swing internal frame as a lightweight popup on the layered pane of the enclosing JFrame.
 * It closes when focus leaves it, when Escape is pressed, or when the mouse is pressed elsewhere
 * in that frame. show and showResizeable fill in a missing title and build the popup. showPopup
 * then installs the frame-wide mouse listener, adds and packs the popup, and places it at the
 * pointer, clamped to the frame. closePopup is the shared close path: it hides, detaches and
 * disposes the frame.
 */
package com.zenlavio.factfinder.ui.map;

import com.zenlavio.factfinder.ui.details.ABlueDetailsPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

public class BluePopup extends JInternalFrame {

  /**
   * A light-weight alternative to a java.awt.Popup.
   *
   * Disappears if the focus is lost.
   */
  public BluePopup(JComponent content, String title) {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(content, BorderLayout.CENTER);
    setTitle(title);
    setMaximizable(false);
    setIconifiable(false);
    setResizable(false);
    setClosable(true);
    setFrameIcon(null);
    // Focus listeners are attached once here, so only components already inside content at
    // construction receive one.
    addLostFocusListeners(this, this);
  }

  private static void addLostFocusListeners(Container parent, final BluePopup popup) {
    for (Component c : parent.getComponents()) {
      if (c instanceof Container) {
        addLostFocusListeners((Container) c, popup);
      }
    }
    parent.addFocusListener(new FocusListener() {
      // Closes the popup once focus moves to a component outside of it.
      @Override
      public void focusLost(FocusEvent e) {
        // Closes only when focus goes to a component whose internal-frame ancestor is not this
        // popup; focus lost by the popup frame itself never closes it.
        if (BlueSwingUtilities.getInternalFrameAncestor(e.getOppositeComponent()) != popup
            && !(e.getComponent() instanceof BluePopup)) {
          popup.closePopup();
        }
      }

      @Override
      public void focusGained(FocusEvent e) {
      }
    });
  }

  public void closePopup() {
    this.setVisible(false);
    // The null check allows closing a popup that was never added to a container.
    if (this.getParent() != null) {
      this.getParent().remove(this);
    }
    this.dispose();
  }

  public static BluePopup showResizeable(JComponent parent, JComponent content, String title) {
    title = getTitle(content, title);
    BluePopup popup = new BluePopup(content, title);
    popup.setResizable(true);
    return showPopup(parent, popup);
  }

  public static BluePopup show(Container parent, JComponent content, String title) {
    title = getTitle(content, title);
    BluePopup popup = new BluePopup(content, title);
    return showPopup(parent, popup);
  }

  /**
   * Each container gets the listener at the start of its recursive call and leaf components get it
   * directly, so every component in the tree receives it once.
   */
  private static void addMouseListenerEverywhere(MouseListener listener, Container parent) {
    parent.addMouseListener(listener);
    for (Component c : parent.getComponents()) {
      if (c instanceof Container) {
        addMouseListenerEverywhere(listener, (Container) c);
      } else {
        c.addMouseListener(listener);
      }
    }
  }

  private static void removeMouseListenerEverywhere(MouseListener listener, Container parent) {
    parent.removeMouseListener(listener);
    for (Component c : parent.getComponents()) {
      if (c instanceof Container) {
        removeMouseListenerEverywhere(listener, (Container) c);
      } else {
        c.removeMouseListener(listener);
      }
    }
  }

  private static BluePopup showPopup(Container parent, final BluePopup popup) {
    final JFrame mainFrame = (JFrame) BlueSwingUtilities.getWindowAncestor(parent);
    if (mainFrame != null) {
      // Installed before the popup is added to the layered pane, so presses inside the popup do
      // not close it. The first press elsewhere closes the popup and removes this listener from
      // the whole frame tree.
      addMouseListenerEverywhere(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          popup.closePopup();
          removeMouseListenerEverywhere(this, mainFrame);
        }
      }, mainFrame);
      mainFrame.getLayeredPane().add(popup);
      popup.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            popup.closePopup();
          } else {
            super.keyPressed(e);
          }
        }
      });
      // Packing first gives the popup the size that the clamping below reads.
      popup.pack();
      Point p = mainFrame.getMousePosition();
      if (p != null) {
        // Example: frame width 800, pointer x 700 and popup width 200 give 900 > 800, so x moves
        // by 800-200-700 = -100 to 600.
        if (p.x + popup.getWidth() > mainFrame.getWidth()) {
          p.translate(mainFrame.getWidth() - popup.getWidth() - p.x, 0);
        }
        if (p.y + popup.getHeight() > mainFrame.getHeight()) {
          p.translate(0, mainFrame.getHeight() - popup.getHeight() - p.y);
        }
        popup.setLocation(p);
      }
    }
    // Without a JFrame ancestor, the popup is still made visible and focused but is never added to
    // a container.
    popup.setVisible(true);
    popup.requestFocusInWindow();
    return popup;
  }

  private static String getTitle(JComponent content, String title) {
    // An explicit title wins; a null title is replaced by an ABlueDetailsPanel's own title and
    // stays null for any other content.
    if (title == null) {
      if (content instanceof ABlueDetailsPanel) {
        title = ((ABlueDetailsPanel) content).getTitle();
      }
    }
    return title;
  }
}
