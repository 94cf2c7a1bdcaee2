/*
 * Stand-in for com.vmware.vim25.ServiceContent of the VMware vSphere Web Services SDK (JAX-WS), which is not
 * served by Maven Central. Data class with only the members the program and the stand-in vCenter use.
 */
package com.vmware.vim25;

public class ServiceContent {
	protected AboutInfo about;
	protected ManagedObjectReference rootFolder;
	protected ManagedObjectReference propertyCollector;
	protected ManagedObjectReference sessionManager;
	protected ManagedObjectReference authorizationManager;
	protected ManagedObjectReference perfManager;

	public AboutInfo getAbout() {
		return about;
	}

	public void setAbout(AboutInfo value) {
		this.about = value;
	}

	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(ManagedObjectReference value) {
		this.rootFolder = value;
	}

	public ManagedObjectReference getPropertyCollector() {
		return propertyCollector;
	}

	public void setPropertyCollector(ManagedObjectReference value) {
		this.propertyCollector = value;
	}

	public ManagedObjectReference getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(ManagedObjectReference value) {
		this.sessionManager = value;
	}

	public ManagedObjectReference getAuthorizationManager() {
		return authorizationManager;
	}

	public void setAuthorizationManager(ManagedObjectReference value) {
		this.authorizationManager = value;
	}

	public ManagedObjectReference getPerfManager() {
		return perfManager;
	}

	public void setPerfManager(ManagedObjectReference value) {
		this.perfManager = value;
	}
}
