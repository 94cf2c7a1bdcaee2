/*
 * Plain stand-in vCenter behind the VimPortType stand-in; it replaces the VMware vSphere Web
 * Services SDK port (and the vCenter server it talks to), neither of which is available here.
 *
 * It serves only endpoints on this machine (https://localhost/sdk, https://127.0.0.1:PORT/sdk...)
 * and answers from an inventory file named by the system property vim25.standin.inventory, read
 * at each connection. The file is a java.util.Properties file:
 *
 *   user = admin                      password = secret
 *   datacenters = DC1                 datacenter.DC1.hosts = esx01
 *   host.esx01.cpuCores = 8           host.esx01.cpuMHz = 2000       host.esx01.memoryMB = 16384
 *   host.esx01.vms = web01, app01     host.esx01.cpu = 40 (%)        host.esx01.mem = 55 (%)
 *   host.esx01.netRxKBps = 500        host.esx01.netTxKBps = 700
 *   vm.web01.ip = 192.0.2.10          vm.web01.guestHostName = web01.local
 *   vm.web01.cpus = 1                 vm.web01.memoryMB = 1024       vm.web01.powerState = poweredOn
 *   vm.web01.template = false         vm.web01.datastore = ds1       vm.web01.network = VM Network
 *   vm.web01.cpu = 25 (%)             vm.web01.mem = 45 (%)          vm.web01.readyMs = 100
 *   vm.web01.memctlKB = 0             vm.web01.netRxKBps = 200       vm.web01.netTxKBps = 400
 *
 * A wrong user or password is refused the way vCenter refuses it. Performance counters are
 * cpu.usage and mem.usage (hundredths of a percent), cpu.ready (ms per 20 s sample),
 * mem.vmmemctl (KB; a host's is the sum of its VMs') and net.transmitted/received (KBps).
 */
package com.vmware.vim25;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;

/**
 * Rebuilds an in-memory object tree from the inventory file on each retrieveServiceContent and
 * answers property and performance queries from it. login reads that loaded inventory, so
 * retrieveServiceContent must come first, and the property and performance calls also need a
 * login. Filters and the version counter belong to this instance, so each port from VimService has
 * its own session.
 */
public class StandInVCenter implements VimPortType, BindingProvider {
	public static final String INVENTORY_PROPERTY = "vim25.standin.inventory";

	/** Counter keys with their group and name; cpu.ready is not offered for hosts. */
	private static final String[][] COUNTERS = {
		{"1", "cpu", "usage"}, {"2", "cpu", "ready"}, {"3", "mem", "usage"},
		{"4", "mem", "vmmemctl"}, {"5", "net", "transmitted"}, {"6", "net", "received"}};
	private static final int SAMPLE_SECONDS = 20;

	/** One inventory object: its reference, the object it hangs under and its properties. */
	private static final class Obj {
		final ManagedObjectReference mor;
		final Obj parent;
		final Map<String, Object> props = new HashMap<>();
		final long[] metrics = new long[COUNTERS.length];

		Obj(String type, String value, Obj parent) {
			mor = ref(type, value);
			this.parent = parent;
		}
	}

	private final Map<String, Object> requestContext = new HashMap<>();
	private final Map<String, Object> responseContext = new HashMap<>();
	private final Map<String, Obj> objects = new LinkedHashMap<>();
	private final Map<String, PropertyFilterSpec> filters = new LinkedHashMap<>();
	private Properties inventory;
	private ServiceContent content;
	private boolean loggedIn;
	private int version;

	// ---- connection and session ----

	@Override
	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		checkEndpoint((String) requestContext.get(ENDPOINT_ADDRESS_PROPERTY));
		inventory = loadInventory();
		objects.clear();
		filters.clear();
		buildInventory();
		expect(_this, "ServiceInstance");
		content = new ServiceContent();
		AboutInfo about = new AboutInfo();
		about.setFullName("Stand-in vCenter (" + inventory.getProperty("datacenters", "").trim() + ")");
		about.setOsType(System.getProperty("os.name"));
		content.setAbout(about);
		content.setRootFolder(find("Folder", "group-d1").mor);
		content.setPropertyCollector(find("PropertyCollector", "propertyCollector").mor);
		content.setSessionManager(find("SessionManager", "SessionManager").mor);
		content.setAuthorizationManager(find("AuthorizationManager", "AuthorizationManager").mor);
		content.setPerfManager(find("PerformanceManager", "PerfMgr").mor);
		return content;
	}

	@Override
	public void login(ManagedObjectReference _this, String userName, String password, String locale) throws RuntimeFaultFaultMsg {
		expect(_this, "SessionManager");
		if (!inventory.getProperty("user", "").equals(userName) || !inventory.getProperty("password", "").equals(password)) {
			throw new RuntimeFaultFaultMsg("Cannot complete login due to an incorrect user name or password.");
		}
		loggedIn = true;
	}

	@Override
	public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		expect(_this, "SessionManager");
		loggedIn = false;
		filters.clear();
	}

	/** Only this machine is served: a literal loopback address or localhost. */
	private static void checkEndpoint(String url) {
		String host;
		try {
			host = new URI(url).getHost();
		} catch (Exception e) {
			throw new WebServiceException(new UnknownHostException(String.valueOf(url)));
		}
		boolean local = "localhost".equalsIgnoreCase(host);
		if (!local && host != null && host.matches("[0-9.]+|\\[[0-9a-fA-F:.]+\\]")) {
			try {
				local = InetAddress.getByName(host).isLoopbackAddress();
			} catch (UnknownHostException e) {
				local = false;
			}
		}
		if (!local) {
			throw new WebServiceException(new UnknownHostException(host + " (the stand-in vCenter serves this machine only)"));
		}
	}

	private static Properties loadInventory() {
		String file = System.getProperty(INVENTORY_PROPERTY);
		Properties p = new Properties();
		if (file == null) {
			throw new WebServiceException(new ConnectException("Connection refused: no vCenter inventory (" + INVENTORY_PROPERTY + " unset)"));
		}
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			throw new WebServiceException(new ConnectException("Connection refused: cannot read vCenter inventory " + file + ": " + e.getMessage()));
		}
		return p;
	}

	// ---- inventory ----

	private void buildInventory() {
		Obj root = add(new Obj("Folder", "group-d1", null));
		add(new Obj("ServiceInstance", "ServiceInstance", null));
		add(new Obj("PropertyCollector", "propertyCollector", null));
		add(new Obj("SessionManager", "SessionManager", null));
		Obj auth = add(new Obj("AuthorizationManager", "AuthorizationManager", null));
		Obj perf = add(new Obj("PerformanceManager", "PerfMgr", null));

		// One role, the administrator's, effective on the root folder for the inventory's user.
		AuthorizationRole admin = new AuthorizationRole();
		admin.setRoleId(-1);
		admin.setName("Admin");
		admin.getPrivilege().addAll(Arrays.asList("System.Anonymous", "System.Read", "System.View"));
		ArrayOfAuthorizationRole roles = new ArrayOfAuthorizationRole();
		roles.getAuthorizationRole().add(admin);
		auth.props.put("roleList", roles);
		ArrayOfInt effective = new ArrayOfInt();
		effective.getInt().add(admin.getRoleId());
		root.props.put("effectiveRole", effective);

		ArrayOfPerfCounterInfo counters = new ArrayOfPerfCounterInfo();
		for (String[] c : COUNTERS) {
			PerfCounterInfo info = new PerfCounterInfo();
			info.setKey(Integer.parseInt(c[0]));
			info.setGroupInfo(description(c[1]));
			info.setNameInfo(description(c[2]));
			counters.getPerfCounterInfo().add(info);
		}
		perf.props.put("perfCounter", counters);

		int d = 0, h = 0, v = 0;
		for (String dcName : list("datacenters")) {
			d++;
			Obj dc = add(new Obj("Datacenter", "datacenter-" + d, root));
			dc.props.put("name", dcName);
			Obj hostFolder = add(new Obj("Folder", "group-h" + d, dc));
			hostFolder.props.put("parent", dc.mor);
			Obj vmFolder = add(new Obj("Folder", "group-v" + d, dc));
			vmFolder.props.put("parent", dc.mor);
			for (String hostName : list("datacenter." + dcName + ".hosts")) {
				h++;
				String hp = "host." + hostName + ".";
				Obj cluster = add(new Obj("ComputeResource", "domain-s" + h, hostFolder));
				cluster.props.put("parent", hostFolder.mor);
				Obj pool = add(new Obj("ResourcePool", "resgroup-" + h, cluster));
				pool.props.put("name", "Resources");
				Obj host = add(new Obj("HostSystem", "host-" + h, cluster));
				host.props.put("name", hostName);
				host.props.put("parent", cluster.mor);
				HostHardwareInfo hw = new HostHardwareInfo();
				hw.setMemorySize(number(hp + "memoryMB", 1024) * 1024 * 1024);
				HostCpuInfo cpu = new HostCpuInfo();
				cpu.setNumCpuCores((int) number(hp + "cpuCores", 1));
				cpu.setHz(number(hp + "cpuMHz", 1000) * 1000000);
				hw.setCpuInfo(cpu);
				host.props.put("hardware", hw);
				setMetrics(host, hp);
				for (String vmName : list(hp + "vms")) {
					v++;
					Obj vm = add(new Obj("VirtualMachine", "vm-" + v, vmFolder));
					addVm(vm, vmName, dc, host, pool);
					host.metrics[3] += vm.metrics[3];
				}
			}
		}
	}

	private void addVm(Obj vm, String name, Obj dc, Obj host, Obj pool) {
		String p = "vm." + name + ".";
		vm.props.put("name", name);
		VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
		config.setTemplate(Boolean.parseBoolean(inventory.getProperty(p + "template", "false").trim()));
		VirtualHardware hw = new VirtualHardware();
		hw.setNumCPU((int) number(p + "cpus", 1));
		hw.setMemoryMB((int) number(p + "memoryMB", 1024));
		config.setHardware(hw);
		config.setCpuAllocation(unlimited());
		config.setMemoryAllocation(unlimited());
		config.setCpuAffinity(new VirtualMachineAffinityInfo());
		vm.props.put("config", config);
		GuestInfo guest = new GuestInfo();
		guest.setHostName(inventory.getProperty(p + "guestHostName", name).trim());
		GuestNicInfo nic = new GuestNicInfo();
		nic.setConnected(true);
		nic.getIpAddress().addAll(list(p + "ip"));
		guest.setIpAddress(nic.getIpAddress().isEmpty() ? null : nic.getIpAddress().get(0));
		guest.getNet().add(nic);
		vm.props.put("guest", guest);
		vm.props.put("datastore", named(dc, "Datastore", "datastore-", "info.name", inventory.getProperty(p + "datastore", "datastore1").trim()));
		vm.props.put("network", named(dc, "Network", "network-", "name", inventory.getProperty(p + "network", "VM Network").trim()));
		vm.props.put("resourcePool", pool.mor);
		vm.props.put("runtime.host", host.mor);
		vm.props.put("runtime.powerState", VirtualMachinePowerState.fromValue(inventory.getProperty(p + "powerState", "poweredOn").trim()));
		setMetrics(vm, p);
	}

	/** A datastore or network of the datacenter, made on first use, as a one-element array. */
	private ArrayOfManagedObjectReference named(Obj dc, String type, String prefix, String nameProperty, String name) {
		Obj found = null;
		for (Obj o : objects.values()) {
			if (o.mor.getType().equals(type) && o.parent == dc && name.equals(o.props.get(nameProperty))) {
				found = o;
			}
		}
		if (found == null) {
			found = add(new Obj(type, prefix + (objects.size() + 1), dc));
			found.props.put(nameProperty, name);
		}
		ArrayOfManagedObjectReference a = new ArrayOfManagedObjectReference();
		a.getManagedObjectReference().add(found.mor);
		return a;
	}

	private void setMetrics(Obj o, String p) {
		o.metrics[0] = number(p + "cpu", 0) * 100;
		o.metrics[1] = number(p + "readyMs", 0);
		o.metrics[2] = number(p + "mem", 0) * 100;
		o.metrics[3] = number(p + "memctlKB", 0);
		o.metrics[4] = number(p + "netTxKBps", 0);
		o.metrics[5] = number(p + "netRxKBps", 0);
	}

	// ---- property collector ----

	@Override
	public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg {
		session(_this, "PropertyCollector");
		List<ObjectContent> result = new ArrayList<>();
		for (PropertyFilterSpec spec : specSet) {
			// vCenter follows each ObjectSpec's selectSet traversal and omits a starting object
			// marked skip, whereas this stub returns exactly the named objects, skipped or not,
			// and ignores selectSet.
			for (ObjectSpec os : spec.getObjectSet()) {
				Obj o = entity(os.getObj());
				ObjectContent oc = new ObjectContent();
				oc.setObj(o.mor);
				for (PropertySpec ps : spec.getPropSet()) {
					if (ps.getType().equals(o.mor.getType())) {
						for (String path : ps.getPathSet()) {
							if (o.props.get(path) != null) {
								DynamicProperty dp = new DynamicProperty();
								dp.setName(path);
								dp.setVal(o.props.get(path));
								oc.getPropSet().add(dp);
							}
						}
					}
				}
				result.add(oc);
			}
		}
		return result;
	}

	@Override
	public ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates) throws RuntimeFaultFaultMsg {
		session(_this, "PropertyCollector");
		for (ObjectSpec os : spec.getObjectSet()) {
			entity(os.getObj());
		}
		ManagedObjectReference filter = ref("PropertyFilter", "session[standin]filter-" + (filters.size() + 1));
		filters.put(filter.getValue(), spec);
		return filter;
	}

	/**
	 * Version "" gives every filter the full state of the objects under its starting objects;
	 * the version it returns has no changes after it (null, as vCenter answers).
	 */
	@Override
	public UpdateSet checkForUpdates(ManagedObjectReference _this, String version) throws RuntimeFaultFaultMsg, InvalidCollectorVersionFaultMsg {
		session(_this, "PropertyCollector");
		if (version != null && !version.isEmpty()) {
			if (!version.equals(String.valueOf(this.version))) {
				throw new InvalidCollectorVersionFaultMsg("Unknown property collector version " + version);
			}
			return null;
		}
		UpdateSet set = new UpdateSet();
		set.setVersion(String.valueOf(++this.version));
		for (Map.Entry<String, PropertyFilterSpec> f : filters.entrySet()) {
			PropertyFilterUpdate update = new PropertyFilterUpdate();
			update.setFilter(ref("PropertyFilter", f.getKey()));
			for (Obj o : objects.values()) {
				// An object counts as inside a filter when its parent chain reaches one of the
				// filter's starting objects, unlike vCenter, which follows the filter's
				// TraversalSpecs. Every object below a start is therefore reported, whatever paths
				// the traversal names.
				if (!under(o, f.getValue())) {
					continue;
				}
				ObjectUpdate ou = new ObjectUpdate();
				ou.setObj(o.mor);
				for (PropertySpec ps : f.getValue().getPropSet()) {
					if (ps.getType().equals(o.mor.getType())) {
						for (String path : ps.getPathSet()) {
							if (o.props.get(path) != null) {
								PropertyChange change = new PropertyChange();
								change.setName(path);
								change.setOp(PropertyChangeOp.ASSIGN);
								change.setVal(o.props.get(path));
								ou.getChangeSet().add(change);
							}
						}
					}
				}
				if (!ou.getChangeSet().isEmpty()) {
					update.getObjectSet().add(ou);
				}
			}
			set.getFilterSet().add(update);
		}
		return set;
	}

	private boolean under(Obj o, PropertyFilterSpec spec) {
		for (ObjectSpec os : spec.getObjectSet()) {
			for (Obj a = o; a != null; a = a.parent) {
				if (a.mor.getValue().equals(os.getObj().getValue()) && (a != o || !Boolean.TRUE.equals(os.getSkip()))) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- performance manager ----

	@Override
	public PerfProviderSummary queryPerfProviderSummary(ManagedObjectReference _this, ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
		session(_this, "PerformanceManager");
		Obj o = entity(entity);
		PerfProviderSummary s = new PerfProviderSummary();
		s.setCurrentSupported(hasMetrics(o));
		s.setRefreshRate(hasMetrics(o) ? SAMPLE_SECONDS : -1);
		return s;
	}

	@Override
	public List<PerfMetricId> queryAvailablePerfMetric(ManagedObjectReference _this, ManagedObjectReference entity,
			XMLGregorianCalendar beginTime, XMLGregorianCalendar endTime, Integer intervalId) throws RuntimeFaultFaultMsg {
		session(_this, "PerformanceManager");
		Obj o = entity(entity);
		List<PerfMetricId> ids = new ArrayList<>();
		if (hasMetrics(o) && (intervalId == null || intervalId == SAMPLE_SECONDS)) {
			for (int i = 0; i < COUNTERS.length; i++) {
				if (i != 1 || o.mor.getType().equals("VirtualMachine")) {
					ids.add(metricId(i + 1));
				}
			}
		}
		return ids;
	}

	@Override
	public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg {
		session(_this, "PerformanceManager");
		List<PerfEntityMetricBase> result = new ArrayList<>();
		for (PerfQuerySpec q : querySpec) {
			Obj o = entity(q.getEntity());
			if (!hasMetrics(o)) {
				throw new RuntimeFaultFaultMsg("No real-time statistics for " + o.mor.getValue());
			}
			PerfEntityMetric m = new PerfEntityMetric();
			m.setEntity(o.mor);
			for (PerfMetricId id : q.getMetricId()) {
				if (id.getCounterId() < 1 || id.getCounterId() > COUNTERS.length) {
					throw new RuntimeFaultFaultMsg("Unknown counter " + id.getCounterId());
				}
				PerfMetricIntSeries series = new PerfMetricIntSeries();
				series.setId(id);
				// Each series holds one fixed inventory value and no sampleInfo is set, whereas
				// vCenter returns timestamped real-time samples up to maxSample; maxSample and
				// intervalId are ignored here.
				series.getValue().add(o.metrics[id.getCounterId() - 1]);
				m.getValue().add(series);
			}
			result.add(m);
		}
		return result;
	}

	// ---- helpers ----

	private static boolean hasMetrics(Obj o) {
		return o.mor.getType().equals("HostSystem") || o.mor.getType().equals("VirtualMachine");
	}

	private static PerfMetricId metricId(int counter) {
		PerfMetricId id = new PerfMetricId();
		id.setCounterId(counter);
		id.setInstance("");
		return id;
	}

	private static ElementDescription description(String key) {
		ElementDescription e = new ElementDescription();
		e.setKey(key);
		return e;
	}

	private static ResourceAllocationInfo unlimited() {
		ResourceAllocationInfo a = new ResourceAllocationInfo();
		a.setLimit(-1L);
		a.setReservation(0L);
		return a;
	}

	private static ManagedObjectReference ref(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setValue(value);
		return mor;
	}

	private Obj add(Obj o) {
		objects.put(o.mor.getValue(), o);
		return o;
	}

	private Obj find(String type, String value) {
		Obj o = objects.get(value);
		return o != null && o.mor.getType().equals(type) ? o : null;
	}

	private Obj entity(ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
		Obj o = mor == null ? null : find(mor.getType(), mor.getValue());
		if (o == null) {
			throw new RuntimeFaultFaultMsg("The object has already been deleted or has not been completely created (" + (mor == null ? null : mor.getValue()) + ")");
		}
		return o;
	}

	private void expect(ManagedObjectReference _this, String type) throws RuntimeFaultFaultMsg {
		if (content != null || type.equals("ServiceInstance")) {
			entity(_this);
			if (!_this.getType().equals(type)) {
				throw new RuntimeFaultFaultMsg("Method not supported by " + _this.getType());
			}
		}
	}

	private void session(ManagedObjectReference _this, String type) throws RuntimeFaultFaultMsg {
		if (content == null || !loggedIn) {
			throw new RuntimeFaultFaultMsg("The session is not authenticated.");
		}
		expect(_this, type);
	}

	private List<String> list(String key) {
		List<String> out = new ArrayList<>();
		for (String s : inventory.getProperty(key, "").split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	private long number(String key, long def) {
		String s = inventory.getProperty(key);
		return s == null ? def : Long.parseLong(s.trim());
	}

	// ---- BindingProvider ----

	@Override
	public Map<String, Object> getRequestContext() {
		return requestContext;
	}

	@Override
	public Map<String, Object> getResponseContext() {
		return responseContext;
	}

	@Override
	public Binding getBinding() {
		// SDK ports from a JAX-WS runtime return their SOAP binding here, but this stub returns
		// null.
		return null;
	}

	@Override
	public EndpointReference getEndpointReference() {
		// A JAX-WS port returns its endpoint reference, but both overloads in this stub throw
		// instead.
		throw new UnsupportedOperationException("no endpoint reference");
	}

	@Override
	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
		throw new UnsupportedOperationException("no endpoint reference");
	}
}
