package com.zenlavio.factfinder.model.nav;

import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessService;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.Zone;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.components.model.SortedListModellingMap;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.IPv4;

import gnu.trove.procedure.TLongObjectProcedure;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds sorted lookup maps from the model graph's machines and processes for
 * the navigation view.
 */
public class NavigationMapper {
	
	/**
	 * Builds every map once, here. Machines are walked in the order the model graph returns them,
	 * and each value is filed under its key's navigator.
	 */
	@SuppressWarnings("unchecked")
	public NavigationMapper(YFilesModelMapper yFilesModelMapper) {        
        // Property keys are ordered and compared by search name only. Two distinct keys with the
        // same search name share one entry: the first key stays and the later put replaces its
        // map.
        Comparator<PropertyMapKey> comparator = new Comparator<PropertyMapKey>() {

			@Override
			public int compare(PropertyMapKey o1, PropertyMapKey o2) {
				return o1.getSearchName().compareTo(o2.getSearchName());
			}
			
		};
		propertyMapNavigators = new TreeMap<PropertyMapKey, SortedListModellingMap<String,PropertyMapNavigator>>(comparator);
		// Only searchable keys get a map. addPropertyMapMappings walks only these entries, so
		// values under other keys are never indexed.
		for (PropertyMapKey pk : PropertyMapKeyManager.getInstance().getAllKeys()) {
			if (pk.isSearchable()) {
				propertyMapNavigators.put(pk, new SortedListModellingMap<String, PropertyMapNavigator>());
			}
		}
		
		for (Machine machine : yFilesModelMapper.getModelGraph().getAllMachines()) {
			
			// Machines with no node in the graph view are left out of every map.
			if (yFilesModelMapper.getNode(machine) == null) continue;
						
			// A shared-IP machine is indexed only by its shared address. None of its names, ports,
			// groups or processes are added.
			if (machine instanceof SharedIpMachine) {
				
				addSharedIpMapping((SharedIpMachine)machine);
				
			} else {  // all other (non-shared) machines

				addCustomMachineLabelMappings(machine, machine.getRulesCustomLabel());
				
				addDNSNameMappings(machine);
				
				addHostSystemNameMapping(machine);
				
				addIPv4Mappings(machine);
				
				addVMNameMapping(machine);
				
				for (BoundPort bp : machine.getAllBoundPorts()) {
					addServerPortMapping(machine, bp.getPort(), bp.getIpPort().getTransport());
				}
				
				for (ProcessGroup group : machine.getGroups()) {
					addApplicationGroupMapping(group);
				}
				
				for (Process p : machine.getAllProcesses()) {
						
					addProcessDescriptionMapping(p);
					
					addProcessExecutableNameMapping(p);
					
					addProductNameMapping(p);
					
					addPropertyMapMappings(p);
					
					addProcessZoneMapping(p);
					
					addProcessOwnerMapping(p);
					
					addDisplayNameMapping(p);
					
					addProcessCommandLineMapping(p);
					
					for (ProcessService service : p.getServices()) {
						addServiceDisplayNameMapping(p, service.getDisplayName());
						addServiceNameMapping(p, service.getServiceName());
					}
					
					for (String host : p.getHttpHostNames()) {
						addHttpHostMapping(p, host);
					}
					
					// Request patterns are collected only for process pools. Both the patterns the
					// pool serves and those its outgoing client-created links send go into the
					// same per-protocol map, so a pattern seen on both sides gets one navigator.
					if (p instanceof ProcessPool) {
						final ProcessPool pp = (ProcessPool) p;
						
						for (final RequestMetricManager rmm : pp.getAllServerRequestMetricManagers()) {
							rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>() {
								// Returning true keeps the iteration going; false would stop it
								// after the first pattern. The metric value itself is not used.
								public boolean execute(long pattern, IRequestMetric dummy) {
									addRequestPattern(pp, rmm.getProtocol(), pattern, pp.getModelGraph().getRequestPattern(pattern));
									return true;
								}
							});
						}
						
						for (CompositeLink cl : pp.getOutCompositeLinks()) {
							if (cl instanceof ClientCreatedLink) {
								for (final RequestMetricManager rmm : ((ClientCreatedLink)cl).getAllClientRequestMetricManagers()) {
									rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>() {
										@Override
										public boolean execute(long pattern, IRequestMetric dummy) {
											addRequestPattern(pp, rmm.getProtocol(), pattern, pp.getModelGraph().getRequestPattern(pattern));
											return true;
										}
									});
								}
							}
						}
					}
				}
				
				// Keyed by machine name. A later agent machine with the same name replaces the
				// earlier navigator rather than joining it.
				if (machine.isAgentFullVolume()) addFullVolumeAgentMapping(machine);
			}
		}
	}
	
	
//////////////////////////
//
//	Application Grouping
//	
//////////////////////////
		
	/**
	 * Maps process group names to the actual process groups.
	 */
	final private SortedListModellingMap<String, ProcessGroupNameNavigator> applicationGroupMap = 
		new SortedListModellingMap<String, ProcessGroupNameNavigator>();
	
	/**
	 * @return Map of process group name --> ProcessGroupNameNavigator
	 */
	public SortedListModellingMap<String, ProcessGroupNameNavigator> getApplicationGroupMap() {
		return applicationGroupMap;
	}
	/**
	 * Names that are null or only whitespace are skipped. Groups with the same name share one
	 * navigator, so the key is the name, not the group.
	 */
	private void addApplicationGroupMapping(ProcessGroup group) {
		String name = group.getName();
		if (name == null || "".equals(name.trim())) return;
		
		ProcessGroupNameNavigator nav = applicationGroupMap.get(name);
		if (nav == null) {
			nav = new ProcessGroupNameNavigator(name);
			applicationGroupMap.put(name, nav);
		}
		nav.addProcessGroup(group);			
	}

	
//////////////////////////
//
//	Description
//	
//////////////////////////

	/**
	 * Maps description names to the actual description.
	 */
	final private SortedListModellingMap<String, ProcessDescriptionNavigator> processDescriptionMap = 
		new SortedListModellingMap<String, ProcessDescriptionNavigator>();

	/**
	 * @return Maps description names to descriptions.
	 */
	public SortedListModellingMap<String, ProcessDescriptionNavigator> getProcessDescriptionMap() {
		return processDescriptionMap;
	}

	/**
	 * Null or whitespace-only descriptions are skipped. Processes with identical description text
	 * share one navigator.
	 */
	private void addProcessDescriptionMapping(Process p) {
		String d = p.getProcessDescription();
		if (d == null || "".equals(d.trim())) return;
		
		ProcessDescriptionNavigator nav = processDescriptionMap.get(d);
		if (nav == null) {
			nav = new ProcessDescriptionNavigator(d);
			processDescriptionMap.put(d, nav);
		}
		nav.addProcess(p);
	}
	
//////////////////////////
//
//	Zones
//	
//////////////////////////

	/**
	 * Maps zone names to a zone navigator (a solaris zone)
	 */
	final private SortedListModellingMap<String, GenericZoneNavigator.SolarisZoneNavigator> zonesMap = 
		new SortedListModellingMap<String, GenericZoneNavigator.SolarisZoneNavigator>();
	
	/**
	 * @return Maps zone names to a zone navigator (a solaris zone)
	 */
	public SortedListModellingMap<String, GenericZoneNavigator.SolarisZoneNavigator> getZonesMap() {
		return zonesMap;
	}

	final private SortedListModellingMap<String, GenericZoneNavigator.AixWparNavigator> wparsMap = 
		new SortedListModellingMap<String, GenericZoneNavigator.AixWparNavigator>();
	
	public SortedListModellingMap<String, GenericZoneNavigator.AixWparNavigator> getWparsMap() {
		return wparsMap;
	}
	
	/**
	 * The zone name goes into the Solaris map or the AIX WPAR map according to the machine's zone
	 * type, and any other zone type is dropped. The same name on both machine types lands in
	 * separate maps.
	 */
	private void addProcessZoneMapping(Process p) {
		String zone = p.getProcessZoneNamePossiblyGlobal();
		if (zone == null || "".equals(zone.trim())) return;
		
		
		if (p.getMachine().getZoneType() == Zone.ZoneType.SOLARIS_ZONE) {
			
			GenericZoneNavigator.SolarisZoneNavigator nav = zonesMap.get(zone);
			if (nav == null) {
				nav = new GenericZoneNavigator.SolarisZoneNavigator(zone);
				zonesMap.put(zone, nav);
			}
			nav.addProcess(p);
			
		} else if (p.getMachine().getZoneType() == Zone.ZoneType.AIX_WPAR) {
			GenericZoneNavigator.AixWparNavigator nav = wparsMap.get(zone);
			if (nav == null) {
				nav = new GenericZoneNavigator.AixWparNavigator(zone);
				wparsMap.put(zone, nav);
			}
			nav.addProcess(p);
		}
	}
	
	
	
//////////////////////////
//
//	Executable Names
//	
//////////////////////////

	/**
	 * Maps executable names to the actual process executable name navigators 
	 * that contain those executable names.
	 */
	final private SortedListModellingMap<String, ProcessExecutableNameNavigator> processExecutableNameMap = 
		new SortedListModellingMap<String, ProcessExecutableNameNavigator>();
	
	/**
	 * @return Maps executable names to the actual process executable name navigators 
	 * that contain those executable names.
	 */
	public SortedListModellingMap<String, ProcessExecutableNameNavigator> getProcessExecutableNameMap() {
		return this.processExecutableNameMap;
	}

	/**
	 * Processes without an executable name are skipped. The navigator is created from the first
	 * process with that name, and that process is then added like every later one.
	 */
	private void addProcessExecutableNameMapping(Process p) {
		if (!p.hasExecutableName()) return;
		final String n = p.getExecutableName();
		ProcessExecutableNameNavigator nav = this.processExecutableNameMap.get(n);
		if (nav == null) {
			nav = new ProcessExecutableNameNavigator(p);
			this.processExecutableNameMap.put(n, nav);
		}
		nav.addProcess(p);
	}		

//////////////////////////////
//
//		Command Lines
//		
///////////////////////////////
	final private SortedListModellingMap<String, ProcessCommandLineNavigator> processCommandLineMap = 
			new SortedListModellingMap<String, ProcessCommandLineNavigator>();
		
		public SortedListModellingMap<String, ProcessCommandLineNavigator> getProcessCommandLineMap() {
			return this.processCommandLineMap;
		}

		/**
		 * Blank command lines are skipped. The whole command line is the key, so processes that
		 * differ by a single argument get separate entries.
		 */
		private void addProcessCommandLineMapping(Process p) {
			final String n = p.getProcessCommandLine();
			if (StringUtils.isBlank(n)) {
				return;
			}
			// checking to see if there is a navigator for this value 
			ProcessCommandLineNavigator nav = this.processCommandLineMap.get(n);
			// adding to the map if not
			if (nav == null) {
				nav = new ProcessCommandLineNavigator(n);
				this.processCommandLineMap.put(n, nav);
			}
			nav.addProcess(p);
		}
		

//////////////////////////
//
//	Product Name
//	
//////////////////////////

	/**
	 * Maps product names to the product name navigators that contain
	 * processes with that product name.
	 */
	final private SortedListModellingMap<String, ProductNameNavigator> productNameMap = 
		new SortedListModellingMap<String, ProductNameNavigator>();
		
	/**
	 * @return Maps product names to the product name navigators that contain
	 * processes with that product name
	 */
	public SortedListModellingMap<String, ProductNameNavigator> getProductNameMap() {
		return productNameMap;
	}

	/**
	 * Blank product names are skipped; processes with the same product name share one navigator.
	 */
	private void addProductNameMapping(Process p) {
		String prodName = p.getProductName();
		if (StringUtils.isBlank(prodName)) return;
		
		ProductNameNavigator nav = productNameMap.get(prodName);
		if (nav == null) {
			nav = new ProductNameNavigator(prodName);
			productNameMap.put(prodName, nav);
		}
		nav.addProcess(p);
	}
	
//////////////////////////
//
//	Service Display Name
//	
//////////////////////////

	/**
	 * Maps service display names to the actual proc service navigator they
	 * live under
	 */
	final private SortedListModellingMap<String, ServiceDisplayNameNavigator> serviceDisplayNameMap = 
		new SortedListModellingMap<String, ServiceDisplayNameNavigator>();
	
	/**
	 * @return Maps service display names to the actual proc service they live
	 * under
	 */
	public SortedListModellingMap<String, ServiceDisplayNameNavigator> getServiceDisplayNameMap() {
		return serviceDisplayNameMap;
	}
	
	/**
	 * A process with several services is added once for each service display name it has.
	 */
	private void addServiceDisplayNameMapping(Process p, String dispName) {
		if (StringUtils.isBlank(dispName)) return;
		
		ServiceDisplayNameNavigator nav = this.serviceDisplayNameMap.get(dispName);
		if (nav == null) {
			nav = new ServiceDisplayNameNavigator(dispName);
			this.serviceDisplayNameMap.put(dispName, nav);
		}
		
		nav.addProcess(p);
	}

//////////////////////////
//
//	Service Name
//	
//////////////////////////

	/**
	 * Maps service name to the actual proc service navigator they
	 * live under
	 */
	final private SortedListModellingMap<String, ServiceNameNavigator> serviceNameMap = 
		new SortedListModellingMap<String, ServiceNameNavigator>();
	
	/**
	 * @return Maps service name to the actual proc service they live
	 * under
	 */
	public SortedListModellingMap<String, ServiceNameNavigator> getServiceNameMap() {
		return serviceNameMap;
	}
		
	/**
	 * Blank service names are skipped; one process can appear under several names.
	 */
	private void addServiceNameMapping(Process p, String serviceName) {
		if (StringUtils.isBlank(serviceName)) return;
		
		ServiceNameNavigator nav = this.serviceNameMap.get(serviceName);
		if (nav == null) {
			nav = new ServiceNameNavigator(serviceName);
			this.serviceNameMap.put(serviceName, nav);
		}
		nav.addProcess(p);
	}

//////////////////////////
//
//	IPv4
//	
//////////////////////////

	/**
	 * Maps each IP address to the appropriate machine navigator
	 */
	final private SortedListModellingMap<IPv4, IPv4Navigator> ipv4Map = 
		new SortedListModellingMap<IPv4, IPv4Navigator>();
	
	/**
	 * @return Maps each IP address to the appropriate machine navigator
	 */
	public SortedListModellingMap<IPv4, IPv4Navigator> getIPv4Map() {
		return ipv4Map;
	}

	/**
	 * A machine with several addresses is listed under each one. Machines reporting the same
	 * address share its navigator.
	 */
	private void addIPv4Mappings(Machine machine) {
		for (IPv4 ipv4 : machine.getIPv4s()) {
			IPv4Navigator ipNav = ipv4Map.get(ipv4);
			if (ipNav == null) {
				ipNav = new IPv4Navigator(ipv4);
				ipv4Map.put(ipv4, ipNav);
			}
			ipNav.addMachine(machine);
		}
	}
	
	
//////////////////////////
//
//	DnsNameMapping
//	
//////////////////////////

	/**
	 * Maps each DNS name to the appropriate machine under appropriate dns
	 * navigator
	 */
	final private SortedListModellingMap<String, DnsNameNavigator> dnsNameMap = 
		new SortedListModellingMap<String, DnsNameNavigator>();
	
	/**
	 * @return Maps each DNS name to the appropriate machine under appropriate
	 * dns navigator
	 */
	public SortedListModellingMap<String, DnsNameNavigator> getDnsNameMap() {
		return dnsNameMap;
	}
	
	/**
	 * A machine is listed under each of its DNS names. A name reported by several machines
	 * collects them all.
	 */
	private void addDNSNameMappings(Machine machine) {
		for (String dns : machine.getDNSNames()) {
			DnsNameNavigator dnsNav = this.dnsNameMap.get(dns);
			if (dnsNav == null) {
				dnsNav = new DnsNameNavigator(dns);
				this.dnsNameMap.put(dns, dnsNav);
			}
			
			dnsNav.addMachine(machine);
		}
	}
	
	
//////////////////////////
//
//	Custom Machine Label
//	
//////////////////////////

	/**
	 * Maps each custom machine label to that custom machine label navigator
	 */
	final private SortedListModellingMap<String, CustomMachineLabelNavigator> customMachineLabelMap = 
		new SortedListModellingMap<String, CustomMachineLabelNavigator>();
	
	/**
	 * @return Maps each custom machine label to that custom machine label
	 * navigator
	 */
	public SortedListModellingMap<String, CustomMachineLabelNavigator> getCustomMachineLabelMap() {
		return customMachineLabelMap;
	}
	
	/**
	 * 
	 * @param m the machine to add
	 * @param label the custom label of the machine; blank labels are ignored
	 */
	public void addCustomMachineLabelMappings(Machine m, String label) {
		if (StringUtils.isBlank(label)) return;
		
		CustomMachineLabelNavigator labelNav = this.customMachineLabelMap.get(label);
		if (labelNav == null) {
			labelNav = new CustomMachineLabelNavigator(label);
			this.customMachineLabelMap.put(label, labelNav);
		}
		labelNav.addMachine(m);
	}
	


//////////////////////////
//
//	Port
//	
//////////////////////////

	/**
	 * Maps each {@link PortAndLabel} to that port navigator
	 */
	final private SortedListModellingMap<PortAndLabel, PortNavigator> serverPortMap = 
		new SortedListModellingMap<PortAndLabel, PortNavigator>();

	/**
	 * @return Maps each {@link PortAndLabel} to that port navigator
	 */
	public SortedListModellingMap<PortAndLabel, PortNavigator> getServerPortMap() {
		return serverPortMap;
	}
	
	/**
	 * The key is port plus transport, so the same port number over two transports gives two
	 * entries. The navigator itself is built from the port alone.
	 */
	private void addServerPortMapping(Machine machine, int port, int transport) {
		PortNavigator portNav = this.serverPortMap.get(new PortAndLabel(port, transport));
		if (portNav == null) {
			portNav = new PortNavigator(port);
			this.serverPortMap.put(new PortAndLabel(port, transport), portNav);
		}
		portNav.addMachine(machine);
	}
	

	
//////////////////////////
//
//	VM Name
//	
//////////////////////////

	/**
	 * Maps each vm name to that vm name navigator 
	 */
	final private SortedListModellingMap<String, VmNameNavigator> vmNameMap = 
		new SortedListModellingMap<String, VmNameNavigator>();
		
	/**
	 * @return Maps each vm name to that vm name navigator 
	 */
	public SortedListModellingMap<String, VmNameNavigator> getVMNameMap() {
		return vmNameMap;
	}
	
	/**
	 * Only null is skipped. Each VM name holds one navigator for one machine: a later machine with
	 * the same VM name replaces the earlier entry instead of joining it.
	 */
	private void addVMNameMapping(Machine machine) {
		String vmName = machine.getVMName();
		if (vmName != null) this.vmNameMap.put(vmName, new VmNameNavigator(machine));
	}
	
//////////////////////////
//
//	Host System Name
//	
//////////////////////////

	/**
	 * Maps each host system name to that host system name navigator 
	 */
	final private SortedListModellingMap<String, HostSystemNavigator> hostSystemNameMap = 
		new SortedListModellingMap<String, HostSystemNavigator>();
	
	/**
	 * @return Maps each host system name to that host system name
	 * navigator
	 */
	public SortedListModellingMap<String, HostSystemNavigator> getHostSystemNameMap() {
		return hostSystemNameMap;
	}
	
	/**
	 * Only null is skipped, so an empty host system name still gets its own entry. Machines on the
	 * same host system share a navigator.
	 */
	private void addHostSystemNameMapping(Machine machine) {
		String hsName = machine.getHostSystemName();
		if (hsName == null) return;
		HostSystemNavigator navigator = hostSystemNameMap.get(hsName);
		
		if (navigator == null) {
			navigator = new HostSystemNavigator(hsName);
			hostSystemNameMap.put(hsName, navigator);
		}
		navigator.addMachine(machine);
	}

//////////////////////////
//
//	Full Volume Agent
//	
//////////////////////////

	/**
	 * Maps each full volume agent's machine name to that agent's navigator
	 */
	final private SortedListModellingMap<String, MachineIdentityNavigator> fullVolumeAgentsMap = 
		new SortedListModellingMap<String, MachineIdentityNavigator>();
	
	/**
	 * @return Maps each full volume agent's machine name to that agent's navigator
	 */
	public SortedListModellingMap<String, MachineIdentityNavigator> getFullVolumeAgentsMap() {
		return fullVolumeAgentsMap;
	}
	
	private void addFullVolumeAgentMapping(Machine machine) {
		this.fullVolumeAgentsMap.put(machine.getName(), new MachineIdentityNavigator(machine));
	}



//////////////////////////
//
//	HTTP Host
//	
//////////////////////////

	/**
	 * Maps each HTTP host name to its HTTP host navigator
	 */
	final private SortedListModellingMap<String, HttpHostNavigator> httpHostMap = 
		new SortedListModellingMap<String, HttpHostNavigator>();
	
	public SortedListModellingMap<String, HttpHostNavigator> getHttpHostMap() {
		return this.httpHostMap;
	}
	
	/**
	 * No null or blank check is made here, so every host the process reports becomes a key. The
	 * navigator is built with the first process seen for that host.
	 */
	private void addHttpHostMapping(Process p, String host) {
		HttpHostNavigator nav = this.httpHostMap.get(host);
		if (nav == null) {
			nav = new HttpHostNavigator(p, host);
			this.httpHostMap.put(host, nav);
		}
		nav.addProcess(p);
	}

//////////////////////////
//
//	Property Maps
//	
//////////////////////////

	/**
	 * Maps each key (searchable property map key) to a navigator for each unique piece of information for
	 * that key.
	 */
	final private Map<PropertyMapKey, SortedListModellingMap<String, PropertyMapNavigator>> propertyMapNavigators;
	
	public Map<PropertyMapKey, SortedListModellingMap<String, PropertyMapNavigator>> getPropertyMapNavigatorMap() {
		return this.propertyMapNavigators;
	}
	
	/**
	 * For each searchable key, every value the process holds under that key's raw key gets a
	 * navigator. That navigator is shared by all processes with the same value. A null set means
	 * the process has nothing under that key.
	 */
	private void addPropertyMapMappings(Process p) {
		if (!p.hasPropertyMaps()) return;
		
		for (final Map.Entry<PropertyMapKey, SortedListModellingMap<String, PropertyMapNavigator>> entry : this.propertyMapNavigators.entrySet()) {
			
			
			Set<String> values = p.getPropertyMapValues(entry.getKey().getKey());
			if (values != null) {
				
				for (String value : values) {
					
					PropertyMapNavigator nav = entry.getValue().get(value);
					if (nav == null) {
						nav = new PropertyMapNavigator(entry.getKey(), value);
						entry.getValue().put(value, nav);
					}
					nav.addProcess(p);
				}
			}
		}
	}

//////////////////////////
//
//	Shared IP
//	
//////////////////////////

	/**
	 * Maps shared IP address to sharedIP Machine
	 */
	final private SortedListModellingMap<IPv4, SharedIPNavigator> sharedIpMap = 
		new SortedListModellingMap<IPv4, SharedIPNavigator>();
	
	
	public SortedListModellingMap<IPv4, SharedIPNavigator> getSharedIpMap() {
		return this.sharedIpMap;
	}
	
	/**
	 * Machines with the same shared address are collected under one navigator.
	 */
	private void addSharedIpMapping(SharedIpMachine shared) {
		IPv4 shareIP = shared.getSharedIp();
		SharedIPNavigator nav = this.sharedIpMap.get(shareIP);
		if (nav == null) {
			nav = new SharedIPNavigator(shareIP);
			this.sharedIpMap.put(shareIP, nav);
		}
		
		nav.addMachine(shared);
	}
	
	
//////////////////////////
//
//	Process Owner
//	
//////////////////////////

	/**
	 * Maps each process owner to that process owner navigator
	 */
	final private SortedListModellingMap<String, ProcessOwnerNavigator> processOwnerMap = 
		new SortedListModellingMap<String, ProcessOwnerNavigator>();
	
	public SortedListModellingMap<String, ProcessOwnerNavigator> getProcessOwnerMap() {
		return this.processOwnerMap;
	}
	
	/**
	 * Only null is skipped; an empty owner string still gets an entry.
	 */
	private void addProcessOwnerMapping(Process p) {
		String owner = p.getProcessOwnerStringOrNull();
		if (owner == null) return;
		
		ProcessOwnerNavigator nav = this.processOwnerMap.get(owner);
		if (nav == null) {
			nav = new ProcessOwnerNavigator(owner);
			this.processOwnerMap.put(owner, nav);
		}
		nav.addProcess(p);
	}
	
	
//////////////////////////
//
//	Process Display Name
//	
//////////////////////////

	/**
	 * Maps each process display name to that display name navigator
	 */
	final private SortedListModellingMap<String, ProcessDisplayNameNavigator> processDisplayNameMap = 
		new SortedListModellingMap<String, ProcessDisplayNameNavigator>();
	
	public SortedListModellingMap<String, ProcessDisplayNameNavigator> getProcessDisplayNameMap() {
		return this.processDisplayNameMap;
	}
	
	/**
	 * Only null is skipped; an empty display name still gets an entry.
	 */
	private void addDisplayNameMapping(Process p) {
		String displayName = p.getDisplayNameOrNull();
		if (displayName == null) return;
		
		ProcessDisplayNameNavigator nav = this.processDisplayNameMap.get(displayName);
		if (nav == null) {
			nav = new ProcessDisplayNameNavigator(displayName);
			this.processDisplayNameMap.put(displayName, nav);
		}
		nav.addProcess(p);
	}
	
	
//////////////////////////
//
//	Request Pattern Labels
//	
//////////////////////////

	/**
	 * This map has a map for each protocol.  The map under this protocol
	 * maps the full request pattern to a navigator under this protocol for that pattern.
	 * 
	 */
	final private Map<String, SortedListModellingMap<String,RequestPatternNavigator>> protocolLabel2requestPatternNavigators =
		new TreeMap<String, SortedListModellingMap<String, RequestPatternNavigator>>();

	
	
	public Map<String, SortedListModellingMap<String, RequestPatternNavigator>> getRequestPatternLabelMaps() {
		return protocolLabel2requestPatternNavigators;
	}

	/**
	 * Two-level lookup: protocol label first, then pattern text. The navigator keeps the protocol
	 * and pattern id of the first process that reported the pattern. Later processes with the same
	 * text under the same label only join it, even if their id differs.
	 */
	private void addRequestPattern(Process p, Protocol protocol, long patternId, String pattern) {
		
		SortedListModellingMap<String, RequestPatternNavigator> protocolNavigatorMap = 
			protocolLabel2requestPatternNavigators.get(protocol.getLabel());
		
		if (protocolNavigatorMap == null) {
			protocolNavigatorMap = new SortedListModellingMap<String, RequestPatternNavigator>();
			protocolLabel2requestPatternNavigators.put(protocol.getLabel(), protocolNavigatorMap);
		}
		
		RequestPatternNavigator nav = protocolNavigatorMap.get(pattern);
		if (nav == null) {
			nav = new RequestPatternNavigator(
					   protocol.makeProtocolForPolicy(), 
					   patternId, 
					   pattern);
			protocolNavigatorMap.put(pattern, nav);
		}
		nav.addProcess(p);
	}
}
