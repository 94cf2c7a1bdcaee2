/*
 * Registers the REST API with Jersey. The adapter wraps a plain JAX-RS Application: getClasses
 * names the resource classes and getSingletons supplies one GsonProvider instance. The constructor
 * logs a line once the adapter is built.
 */
package com.zenlavio.web.api;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.web.api.rest.*;
import com.zenlavio.web.api.rest.ff.DashboardTypeSelectionResource;
import com.zenlavio.web.api.rest.ff.FFResource;
import com.zenlavio.web.api.rest.ff.SlaDashboardResource;
import com.zenlavio.web.api.rest.providers.GsonProvider;
import com.google.common.collect.ImmutableSet;
import com.sun.jersey.api.core.ApplicationAdapter;

import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * Main application container.
 */
public class ApiWebApplication extends ApplicationAdapter {
    /**
     * Charset name that ApiResponseFilter appends to each Content-Type header it finds.
     */
    public static final String CHARSET = "UTF-8";

	/**
	 * Constructor.
	 */
	public ApiWebApplication() {
		super(new ApiWebApplicationImpl());
		Globals.Log.info("FactFinder API Service Started.");
	}


	private static class ApiWebApplicationImpl extends Application {

		public ApiWebApplicationImpl() {
		}

		/*
		 * Get resource classes
		 */
		@Override
		public Set<Class<?>> getClasses() {
			// Only these seven classes are exposed as resources; ConfigResource,
			// MetricListResource and MachineResource are not in the set.
			return ImmutableSet.of(
					FFResource.class,
					DashboardTypeSelectionResource.class,
					SlaDashboardResource.class,
					HelloResource.class, MachineListResource.class, TransactionListResource.class,
					MapResource.class
					);
		}

		/*
		 * Get resource singletons
		 */
		@Override
		public Set<Object> getSingletons() {
			return ImmutableSet.builder()
					.add(new GsonProvider())
					.build();
		}

	}

}
