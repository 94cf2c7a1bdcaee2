package com.zenlavio.ms.vmmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.FailureWatchdog;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VMMap against the stand-in vCenter (stubs com.vmware.vim25.StandInVCenter) on this machine,
 * answering from src/test/resources/com/zenlavio/ms/vmmap/inventory.properties.
 */
public class VMMapStandInTest {
	private static final String URL = "https://127.0.0.1/sdk";
	/**
	 * Holds what setProperty returned: null when the property was unset, which tells restore to
	 * clear it instead of resetting it.
	 */
	private static String previous;

	@BeforeClass
	public static void pointAtInventory() throws Exception {
		previous = System.setProperty("vim25.standin.inventory",
				new File(VMMapStandInTest.class.getResource("inventory.properties").toURI()).getPath());
	}

	@AfterClass
	public static void restore() {
		if (previous == null) {
			System.clearProperty("vim25.standin.inventory");
		} else {
			System.setProperty("vim25.standin.inventory", previous);
		}
	}

	private static VMwareConfiguration config(String user, String password) throws Exception {
		// The password is passed as VMMapEncryption ciphertext, the form the configuration holds.
		return new VMwareConfiguration(URL, user, VMMapEncryption.getCipherText(password));
	}

	@Test
	public void verifyConfigurationLogsInAndReadsCountersOrRefusesAWrongLogin() throws Exception {
		VMMap map = new VMMap(null);
		// connectionIsValid returns null on success. A wrong password and an unknown user both
		// give the same message.
		assertNull(map.connectionIsValid(config("admin", "s3cret")));
		assertEquals("The username or password is invalid.", map.connectionIsValid(config("admin", "wrong")));
		assertEquals("The username or password is invalid.", map.connectionIsValid(config("root", "s3cret")));
	}

	/** With strict certificate checking set in the server's properties, connecting leaves host names checked. */
	@Test
	public void strictCertificateModeKeepsHostNameVerification() throws Exception {
		Properties settings = Globals.getProperties();
		// Globals.getProperties is shared by the whole JVM, so the key is removed in finally and
		// later tests do not inherit strict mode.
		settings.setProperty("zenlavio.factfinder.vmware.certificateCheckingMode", "STRICT");
		try {
			HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
			assertNull(new VMMap(null).connectionIsValid(config("admin", "s3cret")));
			// assertSame compares instances: if connecting had installed a different JVM-wide
			// default verifier, the reference would differ.
			assertSame(before, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			settings.remove("zenlavio.factfinder.vmware.certificateCheckingMode");
		}
	}

	@Test
	public void performanceDataReportsTheInventorysVmAndHostMetrics() throws Exception {
		BlueServiceConnection c = new BlueServiceConnection();
		c.connect(URL, "admin", "s3cret");
		try {
			ManagedObjectReference perfMgr = c.getServiceContent().getPerfManager();
			Map<Integer, PerfCounterInfo> counters = new HashMap<>();
			// Builds the counter key to PerfCounterInfo map from the performance manager's
			// perfCounter property. VMPerformanceData uses this map to resolve counter keys.
			for (PerfCounterInfo info : ((ArrayOfPerfCounterInfo) VMMapUtils.getProperty(c, perfMgr, "perfCounter")).getPerfCounterInfo()) {
				counters.put(info.getKey(), info);
			}
			// The watchdog's recover is empty, so a failure counted during the test triggers no
			// action.
			VMPerformanceData perf = new VMPerformanceData(perfMgr, c.getService(), new FailureWatchdog("test", 3) {
				public void recover() {
				}
			}, counters);
			Map<BlueManagedObjectReference, String> entities = new HashMap<>();
			// Each entity maps to its display name, which becomes the event's Name field used to
			// index the results below.
			entities.put(new BlueManagedObjectReference(mor("VirtualMachine", "vm-1")), "web01");
			entities.put(new BlueManagedObjectReference(mor("HostSystem", "host-1")), "esx01");
			perf.updateList(entities);

			// One event is expected per entity registered through updateList, two here.
			EventBundle bundle = perf.getMetricData(30000, 31000);
			assertNotNull(bundle);
			assertEquals(2, bundle.getNumEvents());
			Map<String, IEventNode> byName = new HashMap<>();
			for (IEventNode n : bundle.getEvents()) {
				byName.put(n.getStringData("Name"), n);
			}
			IEventNode vm = byName.get("web01");
			assertEquals("VmResourceMetric", vm.getStringData("Type"));
			assertEquals(25, vm.getIntData("AggregateCpuPercentage"));
			assertEquals(45, vm.getIntData("AggregateMemoryPercentage"));
			assertEquals(200, vm.getLongData("TotalNetworkKBpsReceived"));
			assertEquals(300, vm.getLongData("TotalNetworkKBpsSent"));
			assertEquals(2, vm.getLongData("CpuReadyTimeInPercent")); // 400 ms of 20 s
			assertEquals(1024, vm.getIntData("VMMemCtlUsedInKB"));
			assertEquals(15000, vm.getDateData("Start"));

			IEventNode host = byName.get("esx01");
			assertEquals("HostSystemResourceMetric", host.getStringData("Type"));
			assertEquals(40, host.getIntData("AggregateCpuPercentage"));
			assertEquals(700, host.getLongData("TotalNetworkKBpsSent"));
			assertEquals("hosts report no cpu ready", false, host.containsKey("CpuReadyTimeInPercent"));
		} finally {
			// Disconnects in finally so the session is closed even when an assertion fails.
			c.disconnect();
		}
	}

	private static ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference m = new ManagedObjectReference();
		m.setType(type);
		m.setValue(value);
		return m;
	}
}
