/*
 * Defines what a component holding shared dashboards offers: reading the selected dashboard and
 * selecting one by id.
 */
package com.zenlavio.factfinder.ui.dashboards;

import com.zenlavio.ms.dashboards.Dashboard;

import java.util.UUID;

public interface ISharedDashboardHolder<T> {

    public Dashboard<T> getSelectedDashboard();

    public void setSelectedDashboardById(UUID dashboardId);
}
