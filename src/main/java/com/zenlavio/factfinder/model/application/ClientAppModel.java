/*
 * An AppModel for use outside the server process, wiring each configuration listener to the
 * client-side configuration classes and reading alerted, watched and transaction-group policies
 * from client copies. Apart from the app-list hook, each listener hook runs its matching update
 * right after registering, so the model reflects configuration already loaded instead of waiting
 * for the next change.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.ms.server.MsMain;

import java.util.Set;

public class ClientAppModel extends AppModel {
  public ClientAppModel(ModelGraph modelGraph) {
    super(modelGraph);
    // Only checked when assertions are enabled; MsMain.getServer() returning non-null would mean
    // this model is running inside the server.
    assert MsMain.getServer() == null; // only created when not hosted in the Ms server
  }

  @Override
  protected void addAppListConfigListener() {
    // Unlike the other three hooks, no update runs right after registration here.
    ClientAppListConfiguration.addListener(appListConfigurationListener);
  }

  @Override
  protected void addAlertConfigListener() {
    ClientAlertConfiguration.addListener(alertConfigurationListener);
    updateAlertedAppPolicies();
  }

  @Override
  protected void addProfileConfigListener() {
    ClientProfileConfiguration.addListener(profileConfigurationListener);
    updateProfileAppPolicies();
  }

  @Override
  protected void addTxGroupsConfigListener() {
    ClientTxGroupsConfiguration.addListener(txGroupsConfigurationListener);
    updateTxGroupApplications();
  }

  @Override
  protected Set<ApplicationPolicy> findAlertedAppPolicies() {
    // Alerted policies come from a copy method, while watched apps and group policies are read
    // from each configuration's current copy.
    return ClientAlertConfiguration.getAlertedAppPoliciesCopy();
  }

  @Override
  protected Set<ApplicationPolicy> findWatchedAppsFromProfile() {
    return ClientProfileConfiguration.getCurrentCopy().getWatchedApps();
  }

  @Override
  protected Set<ApplicationPolicy> findPoliciesForAllTxGroups() {
    return ClientTxGroupsConfiguration.getCurrentCopy().getAppPoliciesForAllGroups();
  }
}
