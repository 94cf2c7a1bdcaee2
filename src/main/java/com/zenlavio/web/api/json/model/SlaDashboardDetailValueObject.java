/*
 * Adds a server time string and the app rows to a dashboard summary. equals and hashCode are
 * inherited, so they still compare only id and name.
 */
package com.zenlavio.web.api.json.model;

import java.util.Collection;
import java.util.UUID;

public class SlaDashboardDetailValueObject extends DashboardSummaryValueObject {
	/**
	 * humanized server time
	 */
	public final String serverTime;
	public final Collection<SlaAppDetailValueObject> apps;

	public SlaDashboardDetailValueObject(String serverTime, UUID id, String name, Collection<SlaAppDetailValueObject> apps) {
		super(id, name);
		this.apps = apps;
		this.serverTime = serverTime;
	}
	
}
