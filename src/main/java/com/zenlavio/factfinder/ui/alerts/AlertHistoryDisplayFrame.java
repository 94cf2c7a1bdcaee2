/*
 * Shows recently fired alerts in a scrollable list, with buttons to open alert management or close
 * the window. The list component is created once and filled from outside through setFiredAlerts.
 * reloadUI rebuilds the scroll pane and buttons around that same list when the frame is built and
 * each time it is shown.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.ModelAlertHistory;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.ManageAlertsTab;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * A simple frame showing recent alerts that have fired.
 */
public class AlertHistoryDisplayFrame extends BlueFrame
{
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  private final ScrollableComponentList mainPanel;
  
  /**
   * Create a new AlertHistoryDisplayFrame.
   */
  public AlertHistoryDisplayFrame()
  {
    super("Recent Alerts");
    // Built once for the frame's lifetime, so alerts passed to setFiredAlerts survive each
    // reloadUI.
    mainPanel = new ScrollableComponentList(165, 197);
    getContentPane().setLayout(new MigLayout("fill","","[grow][]"));
    reloadUI();
  }
  
  @Override
  public void packAndShow(Component parent)
  {
    // Rebuilds the layout before packing so the window is sized around the current list.
    reloadUI();
    super.packAndShow(parent);
  }
  
  private void reloadUI()
  {
    JScrollPane scroller = new JScrollPane(mainPanel);
    JButton closeButton = new JButton("Close");
    
    closeButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    
    JButton manageAlertsButton = new JButton(new AbstractAction("Manage Alerts")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Opens the shared admin frame on the alert management tab.
        AdminFrame.getInstance().showPanel(ManageAlertsTab.ACTION, null);
      }
    });
    
    // Clears the content pane first so repeated reloads do not stack copies of the scroller and
    // buttons.
    getContentPane().removeAll();
    // The scroller is between 165 and 300 pixels high and between 300 and 400 pixels wide, and
    // takes any extra space.
    add(scroller, "height 165:300, width 300:400, grow, wrap");
    add(manageAlertsButton, "wmax 150, split 2");
    add(closeButton, "left, wmax 90, gap right push");
  }
  
  protected void setFiredAlerts(Collection<ModelAlertHistory.ModelAlert> alerts)
  {
    mainPanel.updateContents(alerts);
  }
}
