package com.zenlavio.web.api.json.model;

import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable id/name pair. Equality and hash use both fields, so two dashboards with the same id
 * but different names stay distinct in a set.
 */
public class DashboardSummaryValueObject {
	/**
	 * Unique id of the dashboard
	 */
	public final UUID id;
	/**
	 * Name of the dashboard
	 */
	public final String name;

	public DashboardSummaryValueObject(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof rejects null and accepts subclasses such as SlaDashboardDetailValueObject,
		// which then compare by id and name alone.
		if (!(obj instanceof DashboardSummaryValueObject)) {
			return false;
		}
		DashboardSummaryValueObject other = (DashboardSummaryValueObject) obj;
		return Objects.equal(id, other.id) && Objects.equal(name, other.name);
	}

	/**
	 * Factory method to convert a collection of SlaDashboard objects to a Set of
	 * DashboardSummaryValueObjects
	 * 
	 * @param dashboardSet
	 * @return A Set of DashboardSummaryValueObject objects
	 */
	public static Set<DashboardSummaryValueObject> createDashboardSummaryValueObjectSet(Collection<SlaDashboard> dashboardSet) {
		// Dashboards with equal id and name collapse into one entry, and input order is not kept.
		Set<DashboardSummaryValueObject> dashboardVoSet = new HashSet<DashboardSummaryValueObject>(dashboardSet.size());

		for (SlaDashboard dashboard : dashboardSet) {
			DashboardSummaryValueObject vo = new DashboardSummaryValueObject(dashboard.getId(), dashboard.getName());
			dashboardVoSet.add(vo);
		}

		return dashboardVoSet;
	}
	
}
