/*
 * Server-side AppModel: it registers the app-list and transaction-group listeners with the
 * server's static configuration classes, reads alerted policies from the server's alert manager,
 * and takes transaction-group policies from the current group configuration. Profile and
 * alert-config hooks create nothing and register nothing on this side.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.ms.rmi.MsAppListConfiguration;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.txgroups.MsTxGroupsConfiguration;
import com.zenlavio.util.BlueEventListener;

import java.util.Set;

public class ServerAppModel extends AppModel
{
    public ServerAppModel(ModelGraph modelGraph)
    {
        super(modelGraph);
        // Only checked when assertions are enabled. findAlertedAppPolicies also relies on a
        // running server.
        assert (MsMain.getServer() != null); // do not instantiate from the client
    }

    /**
     * No profile listener exists on the server, so none is created.
     */
    @Override
    protected BlueEventListener createProfileConfigListener()
    {
        return null;
    }

    /**
     * No alert-config listener is created; addAlertConfigListener is empty to match.
     */
    @Override
    protected BlueEventListener createAlertConfigListener()
    {
        return null;
    }

    @Override
    protected void addAppListConfigListener()
    {
        MsAppListConfiguration.addListener(appListConfigurationListener);
    }

    @Override
    protected void addAlertConfigListener()
    {
    }

    @Override
    protected void addProfileConfigListener()
    {
        // empty -- there's no profile on the server side
    }

    @Override
    protected void addTxGroupsConfigListener()
    {
        MsTxGroupsConfiguration.addListener(txGroupsConfigurationListener);
    }

    @Override
    protected Set<ApplicationPolicy> findAlertedAppPolicies()
    {
        return MsMain.getServer().getAlertManager().getAlertConfigurationCopy().getAlertedAppPoliciesCopy();
    }

    @Override
    protected Set<ApplicationPolicy> findWatchedAppsFromProfile()
    {
        // Watched apps come from a profile, which the server lacks. Any call throws
        // IllegalStateException wrapping UnsupportedOperationException.
        throw new IllegalStateException(new UnsupportedOperationException());
    }

    @Override
    protected Set<ApplicationPolicy> findPoliciesForAllTxGroups()
    {
        return MsTxGroupsConfiguration.getCurrentCopy().getAppPoliciesForAllGroups();
    }
}
