/*
 * Shows a small frame where the user picks or types a name for a new user-defined application and
 * submits it to the server. The frame takes two copies of the client's app list configuration: one
 * is edited when OK is pressed and one is left as it was, and both go to the server in a single
 * call. After the server accepts, the frame closes and the owning frame opens the app explorer for
 * the new application.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the user for a name for a new user-defined application.
 */
public class UserDefinedAppDialog {
  /**
   * Replaced on each interact call, so only the latest frame is held.
   */
  private BlueFrame frame;

  public void interact(JComponent popupParent, ApplicationRootPolicy appRootPolicy, final FactFinderTab tab) {
    frame = new NameApplicationFrame(appRootPolicy, tab);
    frame.packAndShow(popupParent);
    frame.toFront();
  }

  private static class NameApplicationFrame extends BlueFrame {
    /**
     * Edited copy; the unchanged starting copy below is passed to the server alongside it.
     */
    private AppListConfiguration appListConfiguration = ClientAppListConfiguration.getCurrentCopy();
    private final AppListConfiguration startingAppListConfiguration = ClientAppListConfiguration.getCurrentCopy();

    public NameApplicationFrame(final ApplicationRootPolicy appRootPolicy, final FactFinderTab tab) {
      super("Name new application");
      setLayout(new FlowLayout());

      // Editable, so the user may choose one of the names the configuration already holds for this
      // policy or enter a new one.
      final JComboBox namesCombo = new JComboBox(appListConfiguration.getApplicationNames(appRootPolicy).toArray());
      namesCombo.setEditable(true);

      add(namesCombo);
      JButton button = new JButton("Cancel");
      add(button);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          dispose();
        }
      });

      JButton okButton = new JButton(new SwingRmiAdminAction("Name Application") {
        public void actionPerformed(ActionEvent e) {
          // The app is registered in the edited copy before the name is read; the name becomes
          // primary only when it differs from the policy's current app-list name.
          appListConfiguration.addUserDefinedApp(appRootPolicy);

          String name = (String) namesCombo.getSelectedItem();

          // allow case change if names are otherwise the same
          if (!StringUtils.equals(appRootPolicy.getNameForAppList(), name))  {
            appListConfiguration.setApplicationNameAsPrimary(appRootPolicy, name);
          }

          new SwingRmiCall("Naming App") {
            @Override
            public void call() throws Exception {
              ConsoleMain.getServerConnection().changeAppListConfiguration(startingAppListConfiguration,
                appListConfiguration);
            }
            @Override
            public void success() {
              // Disposal waits for the server's success, so on failure the frame stays open.
              NameApplicationFrame.this.dispose();
              tab.getOwningFrame().showAppExplorer(ApplicationPolicyBuilder.
                makeAppListAppPolicy(appRootPolicy), tab.getModelGraph());
            }
          }.start();
        }
      });
      add(okButton);
    }
  }
}
