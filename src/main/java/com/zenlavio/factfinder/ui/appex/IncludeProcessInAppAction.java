/*
 * Admin action that lets the user shape a process-level policy for one process and adds that
 * policy as an inclusion under the application root policy. Unlike the fixed-policy variant, the
 * policy is built at click time by a modal dialog, and cancelling it ends the action with nothing
 * changed. The chosen policy is applied to a copy of the current app list configuration, which is
 * sent to the server together with an unedited copy. The model mapper's derived state is rebuilt
 * on success.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class IncludeProcessInAppAction extends SwingRmiAdminAction {
  private final com.zenlavio.factfinder.model.Process process;
  private final YFilesModelMapper yfmm;
  private final ApplicationRootPolicy rootPolicy;
  private final Component parentComponent;

  public IncludeProcessInAppAction(com.zenlavio.factfinder.model.Process process, YFilesModelMapper yfmm, ApplicationRootPolicy rootPolicy, Component parentComponent) {
    // The process name is elided to 80 characters so that a long name does not widen the menu
    // label.
    super("Include process " + BlueStringUtils.elide(process.getName(),80) + " in current application...");
    this.process = process;
    this.yfmm = yfmm;
    this.rootPolicy = rootPolicy;
    this.parentComponent = parentComponent;
  }

  public void actionPerformed(ActionEvent e) {
    // This call blocks until the user picks an option, and it returns null unless the button
    // labelled with the verb "Include" is pressed.
    ProcessOnMachinePolicy newPolicy = ProcessAppShapingDialog.get("Include", process, parentComponent);

    if (newPolicy == null)
      return;

    // The unedited baseline copy and the edited copy are kept separate, so the server receives
    // both the starting state and the requested state.
    final AppListConfiguration startingAppListConfiguration = ClientAppListConfiguration.getCurrentCopy();
    final AppListConfiguration appListConfiguration = ClientAppListConfiguration.getCurrentCopy();

    appListConfiguration.addApplicationInclusion(rootPolicy, newPolicy);

    new SwingRmiCall("Including in App") {
      public void call() throws Exception {
        ConsoleMain.getServerConnection().changeAppListConfiguration(startingAppListConfiguration, appListConfiguration);
      }

      public void success() {
        // Derived map state is recreated only after the server call succeeds. On failure the
        // display keeps its current state.
        yfmm.recreateDerivedState();
      }
    }.start();
  }
}
