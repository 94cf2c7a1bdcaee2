/*
 * Admin action that asks for confirmation and then adds a fixed policy as an inclusion under the
 * application root policy. The change is sent to the server as a before and after pair of app list
 * configurations, and the model mapper's derived state is rebuilt once the call succeeds.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.awt.event.ActionEvent;

public class IncludeInAppAction extends SwingRmiAdminAction {

  private final YFilesModelMapper yfmm;
  private final ApplicationRootPolicy rootPolicy;
  private final ApplicationRootPolicy inclusionPolicy;

  public IncludeInAppAction(YFilesModelMapper yfmm, ApplicationRootPolicy rootPolicy, ApplicationRootPolicy inclusionPolicy) {
    // The action label embeds the inclusion policy's app-list name, so inclusionPolicy must be
    // non-null when the action is constructed.
    super("Include \"" + inclusionPolicy.getNameForAppList() + "\" in current application");
    this.yfmm = yfmm;
    this.rootPolicy = rootPolicy;
    this.inclusionPolicy = inclusionPolicy;
  }

  public void actionPerformed(ActionEvent e) {
    // getValue("Name") reads the Swing Action NAME, which is the label built in the constructor.
    if ( !ExcludeFromAppAction.confirm("Include in App", getValue("Name") + "?") )
      return;

    // Two separate copies are taken: the first stays unedited as the baseline, and only the second
    // receives the inclusion.
    final AppListConfiguration startingAppListConfiguration = ClientAppListConfiguration.getCurrentCopy();
    final AppListConfiguration appListConfiguration = ClientAppListConfiguration.getCurrentCopy();

    appListConfiguration.addApplicationInclusion(rootPolicy, inclusionPolicy);

    new SwingRmiCall("Including in App") {
      public void call() throws Exception {
        ConsoleMain.getServerConnection().changeAppListConfiguration(startingAppListConfiguration, appListConfiguration);
      }

      public void success() {
        // The local graph mapping is rebuilt only on the success path, after the server call has
        // returned.
        yfmm.recreateDerivedState();
      }
    }.start();
  }

}
