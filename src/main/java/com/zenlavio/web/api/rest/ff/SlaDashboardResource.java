/*
 * Serves the SLA health dashboards as JSON: a set of summaries, and for each dashboard ID a detail
 * built from the live model graph and the alert configuration. The detail request looks the
 * dashboard up, runs buildResponse through BlueSwingUtilities.invokeNowOrWait and passes the
 * result back in an ObjectHolder. buildResponse first resolves every entry and tier policy to an
 * Application. It then emits one record per entry application, each followed by its tier records,
 * which point at that application record as their parent.
 */
package com.zenlavio.web.api.rest.ff;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppModel;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.trafficlights.SeparatedTrafficLightState;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.SlaTrafficLightRule;
import com.zenlavio.ms.dashboards.sla.MsSlaDashboardsConfiguration;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardEntry;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.web.api.json.model.DashboardSummaryValueObject;
import com.zenlavio.web.api.json.model.SlaAppDetailValueObject;
import com.zenlavio.web.api.json.model.SlaDashboardDetailValueObject;
import com.zenlavio.web.api.utils.ApiUtils;
import com.google.common.collect.Maps;
import com.sun.jersey.api.NotFoundException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Provides data on SLA health monitoring dashboards to the front end.
 */
@Produces(MediaType.APPLICATION_JSON)
public class SlaDashboardResource {

	/**
	 * Loads the current configuration copy on every call; if none is available, loadExecDashConfig
	 * turns that into a server error before any summary is built.
	 */
	@GET
	public Set<DashboardSummaryValueObject> getSlaDashList() {
		return DashboardSummaryValueObject.createDashboardSummaryValueObjectSet(loadExecDashConfig().getDashboards());
	}
	
	@GET
	@Path("{id}")
	public SlaDashboardDetailValueObject getSlaDashboard(@PathParam("id") UUID dashboardId) {
		SlaDashboardsConfiguration execDashConfig = loadExecDashConfig();
		final SlaDashboard slaDashboard = execDashConfig.getDashboard(dashboardId);
		// An unknown ID becomes a 404 through Jersey's NotFoundException.
		if (slaDashboard == null) {
			throw new NotFoundException("There is no dashboard with id=" + dashboardId);
		}
		// The holder carries the result out of the anonymous Runnable, which cannot assign to a
		// local variable. It is read right after invokeNowOrWait returns, which relies on that
		// call waiting for the Runnable to finish.
		final ObjectHolder holder = ObjectHolder.create();
		BlueSwingUtilities.invokeNowOrWait(new Runnable() {
			public void run() {
				holder.set(buildResponse(slaDashboard));
			}
		});
		return (SlaDashboardDetailValueObject) holder.get();
	}
	
	
	/**
	 * A null configuration becomes a 500 response carrying a message, which aborts the request.
	 */
	private static SlaDashboardsConfiguration loadExecDashConfig() {
		SlaDashboardsConfiguration ret = MsSlaDashboardsConfiguration.getCurrentCopy();
		if (ret == null) {
			throw new WebApplicationException(Response.serverError().entity("Could not load configuration for Health Monitoring Dashboards").build());
		}
		return ret;
	}
	

	/**
	 * Resolves all applications before building any details, so buildAppDetailsCollection and
	 * addTierDetails can look each one up in the map. It takes one alert configuration copy for
	 * every entry and formats the model's target time with day name, 12-hour clock, AM/PM marker
	 * and zone offset.
	 */
	SlaDashboardDetailValueObject buildResponse(SlaDashboard slaDashboard) {
		ModelGraph modelGraph = MsMain.getServer().getLiveModel().getModelGraph();
		List<SlaDashboardEntry> allEntries = slaDashboard.getAllEntries();
		Map<ApplicationPolicy, Application> policiesInModel = findPoliciesInModel(allEntries, modelGraph);
		Collection<SlaAppDetailValueObject> appsAndTiersResponsePayload = buildAppDetailsCollection(allEntries, policiesInModel, MsMain.getServer().getAlertManager().getAlertConfigurationCopy());
		String targetTimeFmt = DateFormatUtils.format(modelGraph.getTimeSelection().getTargetTime(), "EEE, MMM dd, yyyy hh:mm:ss a Z");
		return new SlaDashboardDetailValueObject(targetTimeFmt, slaDashboard.getId(), slaDashboard.getName(), appsAndTiersResponsePayload);
	}


	private Collection<SlaAppDetailValueObject> buildAppDetailsCollection(List<SlaDashboardEntry> allEntries,
			Map<ApplicationPolicy, Application> policiesInModel,
			AlertConfiguration alertConfiguration) {
		// A LinkedHashSet keeps insertion order, so each application record is followed by its
		// tiers; whether equal records collapse depends on SlaAppDetailValueObject's equality.
		Collection<SlaAppDetailValueObject> ret = new LinkedHashSet<SlaAppDetailValueObject>();
		for (SlaDashboardEntry entry : allEntries) {
			UUID appId = null;
			try {
				// When the ID cannot be computed, the entry is logged and skipped together with
				// all its tiers, because continue also bypasses addTierDetails.
				appId = ApiUtils.computeApplicationId(entry.getPolicy());
			} catch (IOException e) {
				Globals.Log.error("Skipping app; Could not compute ID:\n" + entry.getPolicy() + "\n" + e, e);
				continue;
			}
			// findPoliciesInModel has already put every entry policy in the map, so this lookup
			// returns the application found or created there.
			Application app = policiesInModel.get(entry.getPolicy());
			AverageResponseTimeMetric artMetric = app.getArtMetric();
			// Response time is read over SlaTrafficLightRule.SPAN ticks, whereas load below is
			// read over Duration.FIFTEEN_SECONDS ticks, so the two scalars cover different
			// windows.
			Number averageResponseTime = artMetric.getScalar(MetricDisplayInformation.MetricType.AverageResponseTime, SlaTrafficLightRule.SPAN.getTicks() );
			// This is null when the alert configuration has no ART rule for the app.
			Integer artThreshold = findArtThresholdForApp(alertConfiguration, app);
			
			List<Number> averageResponseTimeTimeSeries = artMetric.getAverageSeries(MetricDisplayInformation.MetricType.AverageResponseTime);
			SeparatedTrafficLightState trafficlightLightState = app.getSlaTrafficlightLightState();
			List<Number> loadSeries = artMetric.getTotalSeries(MetricDisplayInformation.MetricType.Load);
			Number load = artMetric.getScalar(MetricDisplayInformation.MetricType.Load, Duration.FIFTEEN_SECONDS.getTicks());

			// This is a top-level record, so its last argument, the parent, is null; the root
			// process policy's unique text is passed along as well.
			SlaAppDetailValueObject vo = new SlaAppDetailValueObject(
					appId, 
					app.getPrimaryLabel(), 
					app.getSecondaryLabel(), 
					trafficlightLightState.appState,
					trafficlightLightState.dependencyState, 
					artThreshold, 
					averageResponseTime, 
					averageResponseTimeTimeSeries, 
					load, 
					loadSeries, 
					app.getAppPolicy().getRootProcessPolicy().getUniqueText(),
					null);
			ret.add(vo);

			// Tier records are appended right after their application record, which gives the
			// parent-then-children order.
			addTierDetails(entry, vo, policiesInModel, alertConfiguration, ret);
		}
		return ret;
	}

	
	/** Finds the lowest threshold defined for ART on this app. Returns <code>null</code> if there are no
	 *  ART thresholds for this app. 
	 */
	@Nullable protected Integer findArtThresholdForApp(AlertConfiguration alertConfiguration, Application app) {
		Collection<MetricAlertRule> artRulesForApp = alertConfiguration	.getRulesOnMetricForSource(app, MetricDisplayInformation.MetricType.AverageResponseTime);
		// Returning early on an empty collection avoids Collections.min, which throws
		// NoSuchElementException when given no elements.
		if (artRulesForApp.isEmpty()) {
			return null;
		}
		// Picks the rule with the smallest threshold; for example, thresholds of 500, 200 and 800
		// give 200.
		MetricAlertRule alertRule = Collections.min(artRulesForApp, new Comparator<MetricAlertRule>() {
			public int compare(MetricAlertRule o1, MetricAlertRule o2) {
				// Comparing boxed Integers avoids the overflow that subtracting two thresholds
				// could cause.
				return Integer.valueOf(o1.getThreshold()).compareTo(Integer.valueOf(o2.getThreshold()));
			}
		});
		return alertRule.getThreshold();
	}

	
	/**
	 * Adds one record per tier of the entry, each carrying parentAppVo as its parent; tier records
	 * are not expanded any further.
	 */
	private void addTierDetails(SlaDashboardEntry entry, SlaAppDetailValueObject parentAppVo,
			Map<ApplicationPolicy, Application> policiesInModel, AlertConfiguration alertConfiguration,
			Collection<SlaAppDetailValueObject> ret) {
		for (ApplicationPolicy tierPolicy : entry.getTiers()) {
			Application app = policiesInModel.get(tierPolicy);
			UUID appId = null;
			try {
				// When a tier's ID fails to compute, that tier is logged and skipped, and the
				// remaining tiers are still added.
				appId = ApiUtils.computeApplicationId(tierPolicy);
			} catch (IOException e) {
				Globals.Log.error("Skipping tier; Could not compute ID:\n" + tierPolicy + "\n" + e, e);
				continue;
			}
			// Uses the same metric reads and threshold lookup as for the top-level application, so
			// tier and application records carry comparable values.
			AverageResponseTimeMetric artMetric = app.getArtMetric();
			Number averageResponseTime = artMetric.getScalar(MetricDisplayInformation.MetricType.AverageResponseTime, SlaTrafficLightRule.SPAN.getTicks() );
			List<Number> loadSeries = artMetric.getTotalSeries(MetricDisplayInformation.MetricType.Load);
			Number load = artMetric.getScalar(MetricDisplayInformation.MetricType.Load, Duration.FIFTEEN_SECONDS.getTicks());
			List<Number> averageResponseTimeTimeSeries = artMetric.getAverageSeries(MetricDisplayInformation.MetricType.AverageResponseTime);
			Integer artThreshold = findArtThresholdForApp(alertConfiguration, app);

			SeparatedTrafficLightState trafficlightLightState = app.getSlaTrafficlightLightState();
			SlaAppDetailValueObject vo = new SlaAppDetailValueObject(
					appId, 
					app.getPrimaryLabel(), 
					app.getSecondaryLabel(), 
					trafficlightLightState.appState,
					trafficlightLightState.dependencyState, 
					artThreshold, 
					averageResponseTime, 
					averageResponseTimeTimeSeries, 
					load, 
					loadSeries, 
					app.getAppPolicy().getRootProcessPolicy().getUniqueText(),
					parentAppVo);
			ret.add(vo);
			// tiers have no tiers...
		}
	}

	
	/**
	 * Calls findOrCreateApplication for each entry policy and each of its tiers, so the later
	 * lookups find a map entry for every policy the dashboard names. A policy that appears twice
	 * keeps the result of its last call.
	 */
	private static Map<ApplicationPolicy, Application> findPoliciesInModel(List<SlaDashboardEntry> allEntries, ModelGraph modelGraph) {
		Map<ApplicationPolicy, Application> ret = Maps.newHashMap();
		AppModel appModel = modelGraph.getAppModel();
		
		for (SlaDashboardEntry entry : allEntries) {
			ret.put(entry.getPolicy(), appModel.findOrCreateApplication(entry.getPolicy()));
			for (ApplicationPolicy tier : entry.getTiers()) {
				ret.put(tier, appModel.findOrCreateApplication(tier));
			}
		}
		return ret;
	}
	
}
