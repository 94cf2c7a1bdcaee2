/*
 * Lets the user enter the collector's host name or IP address, saves it into the server
 * configuration, and then waits for a collector to connect. A single instance is created lazily by
 * getInstance and cleared by dispose, so each open after a dispose builds a fresh frame. open
 * records the parent component, fills the field from the license, and relabels the cancel button.
 * OK validates the field, saves a configuration that differs from the current one only in the
 * address, and on success starts WaitForCollectorRmiCall. That call polls for up to 30 seconds,
 * and its doFinally uses the recorded parent to decide whether to close the parent's window and
 * show the first main frame.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.components.ValidatingTextField;
import com.zenlavio.factfinder.ui.console.ClientMsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.BrowserUtils;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.ServerConfiguration;
import com.zenlavio.ms.server.discovery.DiscoveryValidator;
import com.zenlavio.util.LoggingRunnable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

public class ExpressTrialHostnameFrame extends BlueFrame {
  private static ExpressTrialHostnameFrame instance = null;
  private final BlueIpOrHostnameTextField txtIpOrHostname = new BlueIpOrHostnameTextField();
  private final JButton okButton;
  private final JButton cancelButton;
  /**
   * Set by every open call; null means the frame was opened without a parent, which selects the
   * Exit label and the parentless branch of doFinally.
   */
  private Component parentComponent = null;

  protected boolean countThisFrame() {
    return true;
  }

  /**
   * An invalid entry shows the field's overlay and popup, puts focus back in the field and saves
   * nothing.
   */
  private JButton makeOkButton() {
    return new JButton(new SwingRmiAdminAction(
        "OK") {
      {
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
      }

      public void actionPerformed(ActionEvent e) {
        if (!txtIpOrHostname.hasValidValue()) {
          txtIpOrHostname.setOverlayVisible(true);
          txtIpOrHostname.requestFocusInWindow();
          txtIpOrHostname.showInvalidPopup();
        } else {
          new SwingRmiCall("Saving Collector Address") {
            public void call() throws Exception {
              ServerConfiguration oldConfig = ClientMsConfiguration.getCurrentCopy();
              // The storage quota, inactivity timeout, cache quota and rewind flag are copied from
              // the current configuration, so only the collector address changes.
              ServerConfiguration newConfig = new ServerConfiguration(
                  oldConfig.getStorageQuota(),
                  oldConfig.getClientInactivityTimeoutInMinutes(),
                  oldConfig.getCacheQuota(),
                  oldConfig.allowsRewind(),
                  txtIpOrHostname.getText());
              ConsoleMain.getServerConnection().changeServerConfiguration(oldConfig, newConfig);
            }

            // Polling starts only after the save succeeds, so a failed save never waits for a
            // collector.
            public void success() {
              new WaitForCollectorRmiCall().start();
            }
          }.start();
        }
      }
    });
  }

  /**
   * The window is looked up from the parent component's own parent, so this must only be called
   * while parentComponent is non-null, as doFinally ensures.
   */
  private static Window getParentWindow() {
    return BlueSwingUtilities.getWindowAncestor(getInstance().parentComponent.getParent());
  }

  private static boolean hasCollectorConnected() {
    return ConsoleMain.getConsoleLiveModel().getNumConnectedAgents() > 0;
  }

  /**
   * Built as Exit/X, while the "Cancel" action command stays fixed; open later renames the label
   * and mnemonic on this same action.
   */
  private static JButton makeCancelButton() {
    return new JButton(new AbstractAction(
        "Exit") {
      {
        putValue(Action.ACTION_COMMAND_KEY, "Cancel");
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
      }

      public void actionPerformed(ActionEvent e) {
        close();
      }

    });
  }

  private final class WaitForCollectorRmiCall extends SwingRmiCall {
    /**
     * 30000 ms at 2000 ms per step means at most 15 polls.
     */
    private final static int PollingTimeoutMillis = 2000 * 15;
    /**
     * A mutable holder lets the anonymous runnable set the flag that the polling loop tests.
     */
    private final MutableBoolean collectorConnected = new MutableBoolean(false);

    private WaitForCollectorRmiCall() {
      super("Connecting to Collector", getInstance());
    }

    @Override
    public void call() throws Exception {
      // Poll every two seconds until a collector connects or the timeout expires
      for (int totalWaitMillis = 0; (totalWaitMillis < PollingTimeoutMillis) && collectorConnected.isFalse(); totalWaitMillis += 2000) {
        Thread.sleep(2000L);
        // The connection check goes through invokeNowOrWait, and the flag it sets ends the loop
        // early. For example, if a collector connects 5 s in, the checks at 2 s and 4 s fail and
        // the one at 6 s succeeds, so the loop stops after three sleeps.
        BlueSwingUtilities.invokeNowOrWait(new LoggingRunnable() {
          @Override
          public void doRun()
              throws Exception {
            if (hasCollectorConnected())
              collectorConnected.setValue(true);
          }
        });
      }
    }

    @Override
    public void doFinally() {
      // With no parent, the first frame opens whether or not a collector connected; with a parent,
      // the parent window closes and the first frame opens only when a collector connected.
      if (parentComponent == null) {
        ConsoleMain.showFirstFactFinderFrame();
      } else if (collectorConnected.isTrue()) {
        // If a parent was given, the window containing its parent is disposed before the first
        // frame is shown.
        Window parentWindow = getParentWindow();
        if (parentWindow != null) {
          parentWindow.dispose();
        }
        ConsoleMain.showFirstFactFinderFrame();
      }
    }
  }

  /**
   * Validation runs in order: the base field's limits, then the discovery validator, then a
   * rejection of loopback and local names. A null result means the value is valid; any other
   * result is the message shown to the user.
   */
  private static class BlueIpOrHostnameTextField extends ValidatingTextField {
    public BlueIpOrHostnameTextField() {
      super(new HintedTextField("Hostname or IP Address", 28));
    }

    @Override
    public String getLimitsText() {
      String resultFromSuper = super.getLimitsText();
      if (resultFromSuper != null)
        return resultFromSuper;
      String txtVal = getText();
      try {
        DiscoveryValidator.validateSingleDiscoveryPlace(txtVal);
      } catch (Exception e) {
        Globals.Log.warn("'" + txtVal + "' is not a valid IP or Hostname: " + e);
        // The validator's exception message becomes the text shown to the user, and the rejected
        // value is logged.
        return e.getLocalizedMessage();
      }
      if (LicenseUtils.isLocalAddress(txtVal)) {
        Globals.Log.warn("'" + txtVal + "' is not a valid IP or Hostname");
        return "Loopback addresses (e.g. 127.0.0.1) and 'localhost' are not allowed";
      }
      return null;
    }
  }

  public static void open(Component parentComponent) {
    getInstance().parentComponent = parentComponent;
    // defaultString turns a missing license address into an empty field.
    getInstance().txtIpOrHostname.setText(
        StringUtils.defaultString(LicenseUtils.getCollectorIpOrHostName(ConsoleMain.getServerLicense())));
    Action cancelAction = getInstance().cancelButton.getAction();
    // A parentless open offers Exit (X); with a parent, the same button reads Cancel (C).
    if (parentComponent == null) {
      cancelAction.putValue(Action.NAME, "Exit");
      cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
    } else {
      cancelAction.putValue(Action.NAME, "Cancel");
      cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
    }

    // Making OK the default button lets Enter submit the address.
    getInstance().getRootPane().setDefaultButton(getInstance().okButton);
    getInstance().txtIpOrHostname.requestFocusInWindow();
    getInstance().packAndShow(parentComponent);
  }

  private ExpressTrialHostnameFrame() {
    super("ZenlaVio FactFinder Express Trial");
    setResizable(false);
    Container contentPane = getContentPane();
    // The layout fixes the content at 375 by 200 with 30-pixel insets and stacks the components
    // vertically.
    contentPane.setLayout(new MigLayout("left, flowy, gapy 20, width 375, height 200, ins 30"));
    contentPane.add(new BlueLabel("<html>Please enter the <b>Hostname</b> or <b>IP Address</b> of the server where a ZenlaVio Collector has been installed:").html().noToolTip());
    contentPane.add(txtIpOrHostname, "center");
    contentPane.add(BrowserUtils.createEditorPaneHyperlink("Show instructions for installing the Collector",
        "help:CollectorInstallOverview", this));
    okButton = makeOkButton();
    contentPane.add(okButton, "split, center, flowx");
    cancelButton = makeCancelButton();
    contentPane.add(cancelButton, "gapx 10");
    // Escape anywhere in the focused window runs the cancel button's action, which calls close.
    getRootPane().registerKeyboardAction(cancelButton.getAction(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  private static ExpressTrialHostnameFrame getInstance() {
    if (instance == null) {
      instance = new ExpressTrialHostnameFrame();
    }
    return instance;
  }

  @Override
  public void dispose() {
    // Clearing the instance after disposal means the next open or getInstance call builds a new
    // frame.
    super.dispose();
    instance = null;
  }

  /**
   * Does nothing when no frame has been created.
   */
  public static void close() {
    if (instance != null) {
      instance.closeBlueFrame();
    }
  }
}
