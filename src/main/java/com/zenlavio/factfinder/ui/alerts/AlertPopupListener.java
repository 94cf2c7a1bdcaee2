package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.ModelAlertHistory;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.LiveFactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Listener to decide whether we need to pop up alert info, and a frame which
 * pops up.
 */
public class AlertPopupListener implements BlueEventListener
{
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  private final AlertHistoryDisplayFrame frame = new AlertHistoryDisplayFrame();
  private final BlueEventListener alertConfigListener;
  /**
   * This holds the fired time of the alert that last triggered a popup. At 0, any popup alert with
   * a positive time triggers one.
   */
  private long lastPopupTime = 0;
  
  /**
   * Create a new AlertPopupListener.
   */
  public AlertPopupListener()
  {
    // Configuration changes only refresh the list. They never open the frame.
    alertConfigListener = new BlueEventListener()
    {
      @Override
      public void eventHappened(Object event)
      {
        updateContents();
      }
    };
    ClientAlertConfiguration.addListener(alertConfigListener);
  }
  
  /**
   * Callback when the alert history model has fired an alert. If we have
   * a popup alert that has occurred since the last time we popped up
   * AlertHistoryDisplayFrame, then we pop up.
   */
  @Override
  public void eventHappened(Object event)
  {
    if(shouldPopup())
    {
      showRecentAlertsPopup();
    }
  }
  
  private boolean updateContents()
  {   
    // Must run on the Swing thread because it updates the frame.
    BlueSwingUtilities.checkSwingThread();
    ModelGraph consoleLiveModel = ConsoleMain.getConsoleLiveModel();
    if(consoleLiveModel == null)
    {
      Globals.Log.warn("AlertPopupListener showRecentAlertsPopup ConsoleLiveModel is unavailable");
      return false;
    }
    
    ArrayList<ModelAlertHistory.ModelAlert> popups = new ArrayList<ModelAlertHistory.ModelAlert>();
    
    for(ModelAlertHistory.ModelAlert alert : consoleLiveModel.getAlertHistory().getModelAlerts())
    {
      if(alert.getRule() != null && alert.getRule().isPopup())
      {
        popups.add(alert);
      }
    }
    
    // Most recent first
    Collections.sort(popups, new Comparator<ModelAlertHistory.ModelAlert>()
    {
      @Override
      public int compare(ModelAlertHistory.ModelAlert alert1, ModelAlertHistory.ModelAlert alert2)
      {
        // The arguments are reversed to sort newest first. Long.compare avoids the overflow that
        // subtracting the times could cause.
        return Long.compare(alert2.getFiredTime(), alert1.getFiredTime());
      }
    });
    
    frame.setFiredAlerts(popups);
    frame.invalidate();
    
    return true;
  }
  
  public void showRecentAlertsPopup()
  {
    if(updateContents())
    {
      if(!frame.isShowing())
      {
        FactFinderFrame parent = null;
        // This loop variable shadows the field frame. After the loop, frame means the history
        // frame again.
        for(FactFinderFrame frame : FactFinderFrame.getFrameCollection())
        {
          if(frame instanceof LiveFactFinderFrame)
          {
            parent = frame;
            break;
          }
        }
        
        // If no live frame exists, parent stays null.
        frame.packAndShow(parent);
      }
      else
      {
        // The contents are already updated, so an open frame is only raised.
        frame.toFront();
      }
    }
  }
  
  private boolean shouldPopup()
  {
    ModelGraph consoleLiveModel = ConsoleMain.getConsoleLiveModel();
    if(consoleLiveModel == null)
    {
      Globals.Log.warn("AlertPopupListener shouldPopup ConsoleLiveModel is unavailable");
      return false;
    }
    
    boolean found = false;
    for(ModelAlertHistory.ModelAlert alert : consoleLiveModel.getAlertHistory().getModelAlerts())
    {
      // Checks every popup alert and records the time of the newest one that is newer than
      // lastPopupTime.
      if(alert.getRule() != null && alert.getRule().isPopup() &&
         alert.getFiredTime() > lastPopupTime)
      {
        lastPopupTime = alert.getFiredTime();
        found = true;
      }
    }
    
    return found;
  }
}
