/*
 * Stand-in for com.vmware.vim25.VimPortType, the JAX-WS port interface of the VMware vSphere Web
 * Services SDK, which is not served by Maven Central. Only the operations the program calls; the
 * implementation behind it is StandInVCenter.
 */
package com.vmware.vim25;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public interface VimPortType {
	ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	void login(ManagedObjectReference _this, String userName, String password, String locale) throws RuntimeFaultFaultMsg;

	void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg;

	ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates) throws RuntimeFaultFaultMsg;

	UpdateSet checkForUpdates(ManagedObjectReference _this, String version) throws RuntimeFaultFaultMsg, InvalidCollectorVersionFaultMsg;

	List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg;

	PerfProviderSummary queryPerfProviderSummary(ManagedObjectReference _this, ManagedObjectReference entity) throws RuntimeFaultFaultMsg;

	List<PerfMetricId> queryAvailablePerfMetric(ManagedObjectReference _this, ManagedObjectReference entity,
			XMLGregorianCalendar beginTime, XMLGregorianCalendar endTime, Integer intervalId) throws RuntimeFaultFaultMsg;
}
