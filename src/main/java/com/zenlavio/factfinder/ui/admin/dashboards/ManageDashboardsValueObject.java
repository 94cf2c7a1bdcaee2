/*
 * Holds one dashboard row for the management table. Equality and hashing use only the id, while
 * filtering and sorting use the name, and toString returns the name for display.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.components.model.ColumnComparable;
import com.zenlavio.factfinder.ui.util.BlueSearchable;
import com.zenlavio.ms.dashboards.Dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class ManageDashboardsValueObject implements BlueSearchable, ColumnComparable<ManageDashboardsValueObject> {

	public final UUID id;
	
	public String name;

	public ManageDashboardsValueObject(Dashboard<?> tabularDashboard) {
		this(tabularDashboard.getId(), tabularDashboard.getName());
	}
	
	public ManageDashboardsValueObject(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public Collection<String> getSearchStrings(int column) {

		Collection<String> list = new ArrayList<String>();

		switch (column) {

		case DashboardsManagementTable.NAME_COLUMN_INDEX:
		// Both the name column index and -1 yield the name; any other column gives an empty list.
		case -1:
			list.add(name);
			break;

		}

		return list;
	}

	@Override
	public int compareTo(ManageDashboardsValueObject o, int column) {

		switch (column) {

		case DashboardsManagementTable.NAME_COLUMN_INDEX:
			// Case is ignored, so "alpha" sorts before "Beta"; any other column compares as equal.
			return name.compareToIgnoreCase(o.name);

		}

		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ManageDashboardsValueObject))
			return false;

		// Rows with the same id are equal even when their names differ, so a selection set holds
		// one entry per dashboard.
		return id.equals(((ManageDashboardsValueObject) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

}
