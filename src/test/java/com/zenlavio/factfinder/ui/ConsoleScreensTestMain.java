/*
 * Drives a live console through its map, help, administration, alert, dashboard, tutorial and
 * report screens with the clicks, text entries and mouse moves a user makes, then reads back what
 * the Management Server holds through ConsoleMain's server connection. main logs in, then runs
 * each screen job in a fixed order through run, which turns a failure into a name.error line so
 * the later jobs still run. Every observation goes to Globals.RealSystemOut as key=value, and the
 * output ends with DONE. All jobs share one console session and one server, so users, rules and
 * dashboards a job leaves stay visible to the jobs after it; nonAdmin logs the admin out and runs
 * last.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.admin.DisplayRulesPanel;
import com.zenlavio.factfinder.ui.admin.LicenseInfoPanel;
import com.zenlavio.factfinder.ui.admin.ManageUsersPanel;
import com.zenlavio.factfinder.ui.admin.VMwareIntegrationPanel;
import com.zenlavio.factfinder.ui.admin.health.MsHealthPanel;
import com.zenlavio.factfinder.ui.admin.processes.MsProcessPanel;
import com.zenlavio.factfinder.ui.alerts.AlertScriptTab;
import com.zenlavio.factfinder.ui.admin.collectors.AutoTraceConfigPanel;
import com.zenlavio.factfinder.ui.admin.collectors.CollectorValueObject;
import com.zenlavio.factfinder.ui.admin.collectors.DiscoveryRulesPanel;
import com.zenlavio.factfinder.ui.admin.collectors.ManageCollectorsPanel;
import com.zenlavio.factfinder.ui.admin.dashboards.ManageDashboardsValueObject;
import com.zenlavio.factfinder.ui.admin.dashboards.SharedAppDashboardsManagementPanel;
import com.zenlavio.factfinder.ui.admin.web.AppPickerDialog;
import com.zenlavio.factfinder.ui.admin.web.ManageSlaDashboardPanel;
import com.zenlavio.factfinder.ui.admin.web.SlaDashboardAppValueObject;
import com.zenlavio.factfinder.ui.admin.web.SlaDashboardValueObject;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.factfinder.ui.alerts.AlertEmailServerConfigPanel;
import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.factfinder.ui.alerts.AlertEmailTab;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppDashboardTab;
import com.zenlavio.factfinder.ui.help.AboutDialog;
import com.zenlavio.factfinder.ui.help.CalloutPanel;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.menu.MachineListContextMenu;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;
import com.zenlavio.factfinder.ui.report.wizard.WizardFrame;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.server.Globals;

import static com.zenlavio.factfinder.ui.ScreenHelper.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support: a console logged in to a running Management Server (args: host, rmi port, admin
 * name, password) doing the screen jobs the way a user's clicks do, printing one "name=value" line
 * per observation for ConsoleScreensTest.
 */
public class ConsoleScreensTestMain {
	/**
	 * Any throwable from the jobs is printed rather than rethrown, and System.exit(0) ends the JVM
	 * either way, even while windows or other non-daemon threads are still up.
	 */
	public static void main(String[] args) {
		try {
			screens(args);
		} catch (Throwable t) {
			// Printed to the same stream out writes to, so the trace sits among the key=value
			// lines.
			t.printStackTrace(Globals.RealSystemOut);
		}
		System.exit(0);
	}

	private static void screens(String[] args) throws Exception {
		// Configuration, fonts and the RMI socket factory are all set before logIn makes its first
		// contact with the server.
		Globals.load();
		BlueFonts.init(true, false);
		RmiGlobals.setSocketFactoryToProxy();

		// the login prompt of ConsoleAuthUI, answered as a user types
		logIn(args, 20000);
		out("login", ConsoleMain.getConnectedUser());

		run("map", ConsoleScreensTestMain::appCenterMap);
		run("help", ConsoleScreensTestMain::help);
		run("users", ConsoleScreensTestMain::users);
		run("lastadmin", ConsoleScreensTestMain::lastAdmin);
		run("email", ConsoleScreensTestMain::email);
		run("discovery", ConsoleScreensTestMain::discovery);
		run("duplicate", ConsoleScreensTestMain::duplicateRule);
		run("autotrace", ConsoleScreensTestMain::autoTrace);
		run("mailserver", ConsoleScreensTestMain::mailServer);
		run("dashboards", ConsoleScreensTestMain::sharedDashboards);
		run("scripts", ConsoleScreensTestMain::scripts);
		run("displayrules", ConsoleScreensTestMain::displayRules);
		run("server", ConsoleScreensTestMain::serverPanels);
		run("vmware", ConsoleScreensTestMain::vmware);
		run("alert", ConsoleScreensTestMain::machineAlert);
		run("appdashboard", ConsoleScreensTestMain::appDashboard);
		run("sla", ConsoleScreensTestMain::healthMonitoring);
		run("tutorial", ConsoleScreensTestMain::tutorialAndAbout);
		run("collectors", ConsoleScreensTestMain::collectors);
		// One report job per ReportType. All share the run name "report", but each writes its own
		// report.<type> key.
		for (ReportType type : ReportType.values()) {
			run("report", () -> report(type));
		}
		// The non-admin name and password are args[4] and args[5]; with fewer arguments the job is
		// skipped.
		if (args.length > 5) run("nonadmin", () -> nonAdmin(args[4], args[5]));
		// DONE marks that the last job was reached, not that every job passed.
		Globals.RealSystemOut.println("DONE");
	}

	/** The "All Systems" map of the App Center once the demo's machines have reached the console. */
	private static void appCenterMap() throws Exception {
		// Tab 0 of the first frame is taken as the App Center; the cast throws if it is anything
		// else.
		AppCenter appCenter = edt(() -> (AppCenter) FactFinderFrame.getFrameCollection().iterator().next().getTabs().get(0));
		// Polls once a second for up to 60 s, until db01 is among the nodes and at least one link
		// has been drawn. On timeout the last values read are still printed, so the output shows
		// what was there.
		long end = System.currentTimeMillis() + 60000;
		String nodes = "", links = "";
		while (System.currentTimeMillis() < end && !(nodes.contains("db01") && links.contains("->"))) {
			Thread.sleep(1000);
			nodes = edt(() -> {
				// A TreeSet sorts the names, so the output is stable, e.g. app01,db01,web01.
				TreeSet<String> names = new TreeSet<String>();
				for (Machine m : appCenter.getFullSystemYFilesModelMapper().getVisibleMachines()) {
					names.add(m.getName());
				}
				return String.join(",", names);
			});
			links = edt(() -> {
				YFilesModelMapper mapper = appCenter.getFullSystemYFilesModelMapper();
				TreeSet<String> names = new TreeSet<String>();
				for (BoxToBoxEdge edge : mapper.getAllBoxToBoxEdges()) {
					// Only edges the mapper has actually drawn and that have a machine at both
					// ends count, printed as client->server, e.g. web01->app01.
					if (mapper.getEdge(edge) != null && edge.getClientMachine() != null && edge.getServerMachine() != null) {
						names.add(edge.getClientMachine().getName() + "->" + edge.getServerMachine().getName());
					}
				}
				return String.join(",", names);
			});
		}
		out("map.nodes", nodes);
		out("map.links", links);
	}

	/** A user help button opens the help window at its topic. */
	private static void help() throws Exception {
		// Built on the event thread, as Swing components are.
		ContextualHelpButton button = edt(() -> new ContextualHelpButton("MSHealthDashboard", true));
		edt(() -> {
			// A synthetic single left click at (1,1) is dispatched straight to the component, so
			// it reaches the button's mouse listeners the way a real click does.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		// The help frame is fetched from ConsoleMain so the topic the click chose and whether the
		// help is displayed can be read.
		HelpBroker broker = edt(() -> ConsoleMain.showAdminHelpFrame(new JFrame()));
		out("help.topic", broker.getCurrentID().id);
		out("help.displayed", broker.isDisplayed());
	}

	/** Administration > User Accounts > Create, with an empty, an existing and a new name. */
	private static void users() throws Exception {
		// getInstance and showPanel run together on the event thread, so the panel exists before
		// getPanel looks it up.
		AdminFrame admin = edt(() -> {
			AdminFrame a = AdminFrame.getInstance();
			a.showPanel(ManageUsersPanel.ACTION, null);
			return a;
		});
		Container panel = (Container) edt(() -> admin.getPanel(ManageUsersPanel.ACTION.getKey()));
		// Posted with invokeLater rather than run through edt, so this thread stays free to wait
		// for the dialog the click opens.
		SwingUtilities.invokeLater(() -> button(panel, "Create").doClick());
		JDialog d = waitDialog("Create User");
		// An empty name and the existing admin name are tried in turn. A dialog still showing 300
		// ms after Create counts as a refusal, printed as users.refused[] and
		// users.refused[admin].
		for (String name : new String[] { "", "admin" }) {
			edt(() -> {
				// JPasswordField extends JTextField, so the filter is needed to pick the name
				// field rather than the password field.
				find(d, JTextField.class, f -> !(f instanceof JPasswordField)).get(0).setText(name);
				button(d, "Create").doClick();
				return null;
			});
			Thread.sleep(300);
			out("users.refused[" + name + "]", edt(() -> d.isShowing()));
		}
		edt(() -> {
			find(d, JTextField.class, f -> !(f instanceof JPasswordField)).get(0).setText("alice");
			find(d, JPasswordField.class, f -> true).get(0).setText("pw4alice");
			button(d, "Create").doClick();
			return null;
		});
		// Checked against the server's own user list, not the panel's table.
		out("users.server", await(() -> ConsoleMain.getServerConnection().getUsersConfiguration().containsUsername("alice")));
	}

	/** User Accounts > Modify: making the only administrator a plain user is refused; the server keeps its administrator. */
	private static void lastAdmin() throws Exception {
		Container panel = (Container) adminPanel(ManageUsersPanel.ACTION);
		javax.swing.JTable table = find(panel, javax.swing.JTable.class, t -> true).get(0);
		edt(() -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				// Selects the row whose first column is admin; if several matched, the last one
				// would stay selected.
				if ("admin".equals(table.getValueAt(r, 0))) table.setRowSelectionInterval(r, r);
			}
			return null;
		});
		SwingUtilities.invokeLater(() -> button(panel, "Modify").doClick());
		JDialog d = waitDialog("Modify User - admin");
		SwingUtilities.invokeLater(() -> {
			// The first combo box is set to its first entry, the choice the job relies on to turn
			// admin into a plain user.
			find(d, javax.swing.JComboBox.class, c -> true).get(0).setSelectedIndex(0);
			button(d, "Modify").doClick();
		});
		// Waits for either outcome: the failure window showing, or the server having no admin
		// left. The verdict is then read from the server, so a timeout still yields an answer.
		awaitTrue(() -> edt(() -> findWindow("Modify User Failure") != null)
				|| ConsoleMain.getServerConnection().getUsersConfiguration().numAdminUsers() == 0, 20000);
		// Disposes the failure window if it came, so it does not cover later jobs.
		closeDialog("Modify User Failure");
		out("lastadmin.kept", ConsoleMain.getServerConnection().getUsersConfiguration().numAdminUsers() > 0);
	}

	/** Administration > Alerts > Email > Add New Address, first with a bad address. */
	private static void email() throws Exception {
		Container panel = (Container) adminPanel(AlertEmailTab.ACTION);
		edt(() -> {
			button(panel, "Add New Address").doClick();
			return null;
		});
		Window f = waitWindow("Add Email Address");
		JTextField address = edt(() -> find(f, JTextField.class, t -> true).get(0));
		edt(() -> {
			// Text with no @ is tried first. Save configuration must leave the window open and
			// store nothing under that text.
			address.setText("ops at example");
			button(f, "Save configuration").doClick();
			return null;
		});
		Thread.sleep(1000);
		// Both must hold: the window still up after 1 s, and no alert action keyed by the bad
		// text.
		out("email.refused", edt(() -> f.isShowing()) && !ConsoleMain.getServerConnection().getAlertConfiguration().getAlertActions().containsKey("ops at example"));
		edt(() -> {
			address.setText("ops@example.com");
			button(f, "Save configuration").doClick();
			return null;
		});
		// Actions are keyed by address, and the saved action's config must hold the same address.
		out("email.server", await(() -> {
			AlertAction a = ConsoleMain.getServerConnection().getAlertConfiguration().getAlertActions().get("ops@example.com");
			return a != null && "ops@example.com".equals(a.config);
		}));
	}

	/** Collector Management: Activate sets web01 to full volume on the server; Remove drops a collector's entry. */
	private static void collectors() throws Exception {
		ManageCollectorsPanel panel = (ManageCollectorsPanel) adminPanel(ManageCollectorsPanel.ACTION);
		// Waits until both web01 and db01 are listed, so the table has been filled from the server
		// before anything is selected.
		await(() -> edt(() -> collector(panel, "web01") != null && collector(panel, "db01") != null));
		edt(() -> {
			panel.getCollectorTable().setSelection(java.util.Collections.singleton(collector(panel, "web01")));
			button(panel, "Activate").doClick();
			return null;
		});
		// web01's machine id is read before Remove, because the row goes away with the removal
		// while the server lookup afterwards still needs the id.
		String web01 = edt(() -> ((MachineIdentityPolicy) collector(panel, "web01").machineMatchingPolicy).getId());
		out("collectors.fullVolume", await(() -> ConsoleMain.getServerConnection().getCollectorLicenseConfiguration().findEntryForMachineId(web01).isFullVolume()));
		// answer is armed before the click that opens the Remove Collectors confirmation, so the
		// dialog is answered as soon as it shows.
		answer("Remove Collectors", d -> button(d, "Remove").doClick());
		edt(() -> {
			panel.getCollectorTable().setSelection(java.util.Collections.singleton(collector(panel, "web01")));
			button(panel, "Remove").doClick();
			return null;
		});
		// A null entry from findEntryForMachineId means the server dropped web01's licence entry.
		out("collectors.removed", await(() -> ConsoleMain.getServerConnection().getCollectorLicenseConfiguration().findEntryForMachineId(web01) == null));
	}

	/** Shows an Administration panel as the tree's click does. */
	private static AdminPanel adminPanel(AdminAction action) throws Exception {
		// The return type is AdminPanel; callers cast it to the concrete panel or to Container.
		return edt(() -> {
			AdminFrame.getInstance().showPanel(action, null);
			return AdminFrame.getInstance().getPanel(action.getKey());
		});
	}

	/**
	 * Matches on primaryDnsName and returns null while the list lacks that name, which the await
	 * polls above depend on. Callers invoke it inside edt.
	 */
	private static CollectorValueObject collector(ManageCollectorsPanel panel, String name) {
		for (Object o : panel.getCollectorViewModel().getList()) {
			CollectorValueObject c = (CollectorValueObject) o;
			if (name.equals(c.primaryDnsName)) return c;
		}
		return null;
	}

	/**
	 * Discovery Rules: Add New Rule with a bad address is refused, with a good one saved (the table
	 * then no longer editing, the row showing Edit Rule); Cancel on a new rule ends the editing too; X removes the rule.
	 */
	private static void discovery() throws Exception {
		DiscoveryRulesPanel panel = (DiscoveryRulesPanel) adminPanel(DiscoveryRulesPanel.ACTION);
		javax.swing.JTable table = find(panel, javax.swing.JTable.class, t -> true).get(0);
		edt(() -> {
			button(panel, "Add New Rule").doClick();
			return null;
		});
		for (String address : new String[] { "300.1.1.1", "127.0.0.1" }) {
			edt(() -> {
				// Column 1 of the last row holds the name field and then the address field; column
				// 2 holds the action buttons.
				Container row = (Container) lastRowCell(panel, 1);
				List<JTextField> fields = find(row, JTextField.class, t -> true);
				fields.get(0).setText("loopback");
				fields.get(1).setText(address);
				// Hovering makes the table edit the actions cell, so its buttons are live
				// components that can be clicked.
				button(hoverLastActions(table), "Save Rule").doClick();
				return null;
			});
			Thread.sleep(500);
		}
		// Saved means the server lists a discovery place named loopback.
		out("discovery.saved", await(() -> hasPlace("loopback")));
		// After saving, the table must have left editing, and the last row's actions cell must
		// offer Edit Rule again.
		out("discovery.savedRow", await(() -> edt(() -> !table.isEditing() && !find((Container) lastRowCell(panel, 2), AbstractButton.class, b -> "Edit Rule".equals(b.getText())).isEmpty())));
		// Add New Rule and Cancel run in one event-thread turn, and the table must then have left
		// editing.
		out("discovery.cancelled", edt(() -> {
			button(panel, "Add New Rule").doClick();
			button(hoverLastActions(table), "Cancel").doClick();
			return !table.isEditing();
		}));
		answer("Confirm Delete", d -> button(d, "Delete Rule").doClick());
		edt(() -> {
			// X on the last row is confirmed through the Delete Rule answer armed just before;
			// success means the server no longer lists loopback.
			button(hoverLastActions(table), "X").doClick();
			return null;
		});
		out("discovery.removed", await(() -> !hasPlace("loopback")));
	}

	/**
	 * A rule edited to the address of another is refused as a duplicate; a click on its Active box
	 * then leaves it on the server.
	 */
	private static void duplicateRule() throws Exception {
		DiscoveryRulesPanel panel = (DiscoveryRulesPanel) adminPanel(DiscoveryRulesPanel.ACTION);
		javax.swing.JTable table = find(panel, javax.swing.JTable.class, t -> true).get(0);
		// Two rules with distinct loopback addresses are added one after the other. Each is
		// awaited until the server lists it and its row shows Edit Rule again.
		for (String[] rule : new String[][] { { "first", "127.0.0.1" }, { "second", "127.0.0.2" } }) {
			edt(() -> {
				button(panel, "Add New Rule").doClick();
				return null;
			});
			Thread.sleep(500);
			edt(() -> {
				List<JTextField> fields = find((Container) lastRowCell(panel, 1), JTextField.class, t -> true);
				fields.get(0).setText(rule[0]);
				fields.get(1).setText(rule[1]);
				button(hoverActions(table, table.getRowCount() - 1), "Save Rule").doClick();
				return null;
			});
			await(() -> hasPlace(rule[0]) && edt(() -> ruleRow(table, rule[0]) >= 0
					&& !find((Container) table.getValueAt(ruleRow(table, rule[0]), 2), AbstractButton.class, b -> "Edit Rule".equals(b.getText())).isEmpty()));
		}
		edt(() -> {
			// Rows are looked up by name before each step rather than kept as an index.
			button(hoverActions(table, ruleRow(table, "second")), "Edit Rule").doClick();
			return null;
		});
		Thread.sleep(500);
		edt(() -> {
			find((Container) table.getValueAt(ruleRow(table, "second"), 1), JTextField.class, t -> true).get(1).setText("127.0.0.1");
			button(hoverActions(table, ruleRow(table, "second")), "Save Rule").doClick();
			return null;
		});
		edt(() -> {
			// Then the Active box in column 0 is clicked; despite this, the rule must stay on the
			// server.
			find((Container) table.getValueAt(ruleRow(table, "second"), 0), javax.swing.JCheckBox.class, t -> true).get(0).doClick();
			return null;
		});
		// awaitTrue gets 5 s to see second vanish from the server; a false result is printed as
		// kept.
		out("duplicate.kept", !awaitTrue(() -> !hasPlace("second"), 5000));
		edt(() -> {
			// Cancel ends the refused edit so that the rows can be deleted.
			button(hoverActions(table, ruleRow(table, "second")), "Cancel").doClick();
			return null;
		});
		// The two rules are removed in reverse order, each awaited both on the server and in the
		// table before the next.
		for (String name : new String[] { "second", "first" }) {
			await(() -> edt(() -> ruleRow(table, name) >= 0));
			answer("Confirm Delete", d -> button(d, "Delete Rule").doClick());
			edt(() -> {
				button(hoverActions(table, ruleRow(table, name)), "X").doClick();
				return null;
			});
			await(() -> !hasPlace(name) && edt(() -> ruleRow(table, name) < 0));
		}
	}

	/** The table row of the discovery rule with this name, or -1. */
	private static int ruleRow(javax.swing.JTable table, String name) {
		for (int r = 0; r < table.getRowCount(); r++) {
			// Column 1's text is matched by prefix, so the first row whose text begins with the
			// name is returned.
			if (table.getValueAt(r, 1).toString().startsWith(name)) return r;
		}
		return -1;
	}

	/** Moves the mouse along the row from its first cell to its actions cell, as a user does before a click: the table edits that cell. */
	private static Container hoverActions(javax.swing.JTable table, int row) {
		// Moves over column 0 and then column 2, 5 px inside each cell, so the table sees the
		// pointer cross the row before it reaches the actions cell.
		for (int column : new int[] { 0, 2 }) {
			java.awt.Rectangle r = table.getCellRect(row, column, false);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 0, false));
		}
		return (Container) table.getEditorComponent();
	}

	/** Moves the mouse over the last row's actions cell, as a user does before a click: the table edits that cell. */
	private static Container hoverLastActions(javax.swing.JTable table) {
		// The same 5 px offset into the last row's actions cell, with no move through column 0
		// first.
		java.awt.Rectangle r = table.getCellRect(table.getRowCount() - 1, 2, false);
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 0, false));
		return (Container) table.getEditorComponent();
	}

	private static Object lastRowCell(DiscoveryRulesPanel panel, int column) {
		javax.swing.JTable table = find(panel, javax.swing.JTable.class, t -> true).get(0);
		// Reads the model rather than the view, so the last model row is returned however the view
		// orders its rows.
		return table.getModel().getValueAt(table.getModel().getRowCount() - 1, column);
	}

	/**
	 * Asks the server, not the table, so it needs no event thread.
	 */
	private static boolean hasPlace(String name) throws Exception {
		for (DiscoveryConfiguration.PlaceDescriptor p : ConsoleMain.getServerConnection().getDiscoveryConfiguration().getDiscoveryPlaces()) {
			if (name.equals(p.getName())) return true;
		}
		return false;
	}

	/** AutoTrace > Configure...: an out-of-range threshold keeps the editor open; 250 ms is then the server's default. */
	private static void autoTrace() throws Exception {
		Container panel = (Container) adminPanel(AutoTraceConfigPanel.ACTION);
		// The Configure link is the editor pane whose text contains Configure.
		javax.swing.JEditorPane link = edt(() -> find(panel, javax.swing.JEditorPane.class, p -> p.getText().contains("Configure")).get(0));
		// Its hyperlink event is fired directly with a null URL, posted later so this thread can
		// wait for the editor window.
		SwingUtilities.invokeLater(() -> link.fireHyperlinkUpdate(new javax.swing.event.HyperlinkEvent(link, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null)));
		Window d = waitWindow("Edit AutoTrace Config");
		// -5 is tried first and counts as refused if the window still shows 500 ms later; 250 is
		// then saved.
		for (String value : new String[] { "-5", "250" }) {
			edt(() -> {
				find(d, JTextField.class, t -> true).get(0).setText(value);
				button(d, "Save").doClick();
				return null;
			});
			Thread.sleep(500);
			if (value.startsWith("-")) out("autotrace.refused", edt(() -> d.isShowing()));
		}
		out("autotrace.server", await(() -> ConsoleMain.getServerConnection().getCollectorLicenseConfiguration().getGlobalAutoTraceConfig().getSlowTimeThresholdMillis() == 250));
	}

	/** Alerts > Email > Test & Save: a test mail reaches an SMTP listener on this machine, then Save stores the server. */
	private static void mailServer() throws Exception {
		// Port 0 lets the system choose a free port, bound to the loopback address with a backlog
		// of 5.
		java.net.ServerSocket smtp = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		// A StringBuffer, because the listener thread appends to it while the job thread polls it.
		StringBuffer mail = new StringBuffer();
		// A minimal SMTP responder for a single connection. It keeps every received line in mail
		// and sends a 220 greeting first.
		Thread listener = new Thread(() -> {
			try (java.net.Socket s = smtp.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				java.io.Writer w = new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
				w.write("220 localhost\r\n");
				w.flush();
				boolean data = false;
				for (String line; (line = in.readLine()) != null;) {
					mail.append(line).append('\n');
					// Outside data mode a command gets 250, DATA gets 354 and QUIT gets 221. In
					// data mode only the lone dot is answered, with 250. For example, MAIL FROM
					// gets 250 ok, a Subject line after DATA gets no reply, and "." gets 250
					// queued and leaves data mode.
					String reply = data ? (line.equals(".") ? "250 queued" : null)
							: line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
					if (line.startsWith("DATA")) data = true;
					if (line.equals(".")) data = false;
					if (reply != null) {
						w.write(reply + "\r\n");
						w.flush();
					}
					// QUIT ends the loop, and try-with-resources then closes the connection.
					if (line.startsWith("QUIT")) break;
				}
			} catch (Exception e) {
				e.printStackTrace(Globals.RealSystemOut);
			}
		}, "smtp");
		// A daemon thread, so it cannot keep the JVM alive if no mail arrives.
		listener.setDaemon(true);
		listener.start();
		Container panel = find((Container) adminPanel(AlertEmailTab.ACTION), AlertEmailServerConfigPanel.class, p -> true).get(0);
		edt(() -> {
			// The host is the first plain text field and the port the second.
			List<JTextField> f = find(panel, JTextField.class, t -> !(t instanceof JPasswordField));
			f.get(0).setText("localhost");
			javax.swing.JCheckBox ssl = find(panel, javax.swing.JCheckBox.class, c -> "Use SSL".equals(c.getText())).get(0);
			// SSL is switched off because the listener speaks plain text.
			if (ssl.isSelected()) ssl.doClick();
			f.get(1).setText(String.valueOf(smtp.getLocalPort()));
			button(panel, "Test & Save configuration").doClick();
			return null;
		});
		Window d = waitWindow("Test and Save Server Config");
		edt(() -> {
			find(d, JTextField.class, t -> true).get(0).setText("ops@example.com");
			button(d, "Test").doClick();
			return null;
		});
		// Sent means both the recipient command for the test address and the lone dot ending the
		// data have arrived.
		out("mailserver.sent", await(() -> mail.indexOf("RCPT TO:<ops@example.com>") >= 0 && mail.indexOf("\n.\n") >= 0));
		// Save configuration is clicked only once it is enabled.
		await(() -> edt(() -> button(d, "Save configuration").isEnabled()));
		edt(() -> {
			button(d, "Save configuration").doClick();
			return null;
		});
		out("mailserver.server", await(() -> {
			AlertConfiguration.EmailConfiguration c = ConsoleMain.getServerConnection().getAlertConfiguration().emailConfiguration;
			return c != null && "localhost".equals(c.serverName) && c.serverPort == smtp.getLocalPort();
		}));
		// The server socket is closed only after the checks, since the listener no longer needs it
		// once its one connection ends.
		smtp.close();
	}

	/** Shared App Dashboards: New, Rename and Delete change the server's dashboards. */
	private static void sharedDashboards() throws Exception {
		SharedAppDashboardsManagementPanel panel = (SharedAppDashboardsManagementPanel) adminPanel(SharedAppDashboardsManagementPanel.ACTION);
		// Each answer is armed before its click is posted, so the name dialog is filled in as soon
		// as it shows.
		answer("Create New Shared Dashboard", d -> {
			find(d, JTextField.class, t -> true).get(0).setText("Shop");
			button(d, "OK").doClick();
		});
		SwingUtilities.invokeLater(() -> button(panel, "New").doClick());
		out("dashboards.created", await(() -> appDashboard("Shop") != null));
		answer("Rename Shared Dashboard", d -> {
			find(d, JTextField.class, t -> true).get(0).setText("Store");
			button(d, "OK").doClick();
		});
		// The dashboard is selected by name once the panel's list holds it, before Rename is
		// posted.
		select(panel, "Shop");
		SwingUtilities.invokeLater(() -> button(panel, "Rename").doClick());
		out("dashboards.renamed", await(() -> appDashboard("Store") != null && appDashboard("Shop") == null));
		answer("Delete Dashboard", d -> button(d, "Delete").doClick());
		select(panel, "Store");
		SwingUtilities.invokeLater(() -> button(panel, "Delete").doClick());
		out("dashboards.deleted", await(() -> appDashboard("Store") == null));
	}

	private static void select(SharedAppDashboardsManagementPanel panel, String name) throws Exception {
		// Polls until the named row is in the panel's list, then selects it alone; returns once
		// that selection is made or await's limit passes.
		await(() -> edt(() -> {
			for (ManageDashboardsValueObject vo : panel.getDashboardsViewModel().getList()) {
				if (name.equals(vo.name)) {
					panel.getDashboardsTable().setSelection(java.util.Collections.singleton(vo));
					return true;
				}
			}
			return false;
		}));
	}

	/**
	 * Returns null until the server holds an app dashboard with that name.
	 */
	private static Dashboard<?> appDashboard(String name) throws Exception {
		for (Dashboard<?> d : ConsoleMain.getServerConnection().getDashboardsConfiguration().getAllAppDashboards()) {
			if (name.equals(d.getName())) return d;
		}
		return null;
	}

	/** Alerts > Scripts > Add New Script: a failing script is not saveable; a passing one is saved to the server. */
	private static void scripts() throws Exception {
		Container panel = (Container) adminPanel(AlertScriptTab.ACTION);
		edt(() -> {
			button(panel, "Add New Script").doClick();
			return null;
		});
		Window d = waitWindow("Add Alert Script");
		// a script reads the alert on its stdin
		for (String script : new String[] { "false", "cat" }) {
			// false exits non-zero; cat exits 0 after copying its input. The second field is the
			// name the action is stored under, e.g. check-cat.
			edt(() -> {
				find(d, JTextField.class, t -> true).get(0).setText(script);
				find(d, JTextField.class, t -> true).get(1).setText("check-" + script);
				button(d, "Test").doClick();
				return null;
			});
			// Waits until Test or Save configuration is enabled before judging the result.
			await(() -> edt(() -> button(d, "Test").isEnabled() || button(d, "Save configuration").isEnabled()));
			if (script.equals("false")) out("scripts.refused", !edt(() -> button(d, "Save configuration").isEnabled()));
		}
		edt(() -> {
			button(d, "Save configuration").doClick();
			return null;
		});
		out("scripts.server", await(() -> ConsoleMain.getServerConnection().getAlertConfiguration().getAlertActions().containsKey("check-cat")));
	}

	/** Display Rules: an edit saved and reloaded is the server's custom rules file; an edit begun before another change is refused. */
	private static void displayRules() throws Exception {
		Container panel = (Container) adminPanel(DisplayRulesPanel.ACTION);
		// The editor is the first text component that is not a one-line field.
		JTextComponent editor = edt(() -> find(panel, JTextComponent.class, t -> !(t instanceof JTextField)).get(0));
		// The appended rule's exact text is then looked for in the server's custom rules file.
		String rule = "ProcessName = \"screens16\" : GroupName = \"Screens\";\n";
		await(() -> edt(() -> editor.getText() != null));
		edt(() -> {
			editor.setText(editor.getText() + rule);
			button(panel, "Save and Reload").doClick();
			return null;
		});
		out("displayrules.server", await(() -> ConsoleMain.getServerConnection().getRulesEngine().getCustomDisplayRulesFileContent().contains(rule)));
		// Disposes a Display Rules window if one showed after saving.
		closeDialog("Display Rules");
		// Waits until the reload brings the rule back into the editor, so the editor matches the
		// server before the stale edit starts.
		await(() -> edt(() -> editor.getText().contains(rule)));
		String current = ConsoleMain.getServerConnection().getRulesEngine().getCustomDisplayRulesFileContent();
		edt(() -> {
			// another console changes the rules while this editor still shows the older text
			ConsoleMain.getServerConnection().setCustomDisplayRulesFile(current, current + "# other\n");
			editor.setText(current + "# mine\n");
			button(panel, "Save and Reload").doClick();
			return null;
		});
		// 2 s are allowed for the editor's save to land or be refused. Refused means the file
		// still ends with the other change and holds no "# mine".
		Thread.sleep(2000);
		String now = ConsoleMain.getServerConnection().getRulesEngine().getCustomDisplayRulesFileContent();
		out("displayrules.staleRefused", now.endsWith("# other\n") && !now.contains("# mine"));
		closeDialog("Display Rules");
	}

	/** Server > Health, Processes and License show what the server runs and holds. */
	private static void serverPanels() throws Exception {
		Container health = (Container) adminPanel(MsHealthPanel.ACTION);
		// A one-element array, so the lambda can hand back the last text it read.
		String[] machines = { "" };
		await(() -> edt(() -> {
			// Looks for Machines, an optional colon, the joining bar and digits, e.g.
			// "Machines:|4|" gives 4. Without a match the whole text is kept so the output shows
			// what was seen.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("Machines:?\\|(\\d+)").matcher(texts(health));
			machines[0] = m.find() ? m.group(1) : texts(health);
			// Done once the count is at least three.
			return machines[0].matches("\\d+") && Integer.parseInt(machines[0]) >= 3;
		}));
		out("health.machines", machines[0]);
		Container processes = (Container) adminPanel(MsProcessPanel.ACTION);
		out("processes.console", await(() -> edt(() -> texts(processes).contains("admin"))));
		Container licence = (Container) adminPanel(LicenseInfoPanel.ACTION);
		out("license.licensee", edt(() -> texts(licence).contains("Test Licensee")));
	}

	/** The labels' and tables' texts under a component, joined by '|'. */
	private static String texts(Container c) {
		StringBuilder b = new StringBuilder();
		// Only labels and tables that are showing count. Each cell is appended as text, so an
		// empty cell shows as null.
		for (javax.swing.JLabel l : find(c, javax.swing.JLabel.class, x -> x.isShowing())) {
			b.append(l.getText()).append('|');
		}
		for (javax.swing.JTable t : find(c, javax.swing.JTable.class, x -> x.isShowing())) {
			for (int r = 0; r < t.getRowCount(); r++) {
				for (int col = 0; col < t.getColumnCount(); col++) {
					b.append(t.getValueAt(r, col)).append('|');
				}
			}
		}
		// Tags are stripped, so "<html><b>4</b></html>" reads as 4.
		return b.toString().replaceAll("<[^>]*>", "");
	}

	/** VMware Integration: a wrong password fails the test; the right one is saved as the server's vCenter. */
	private static void vmware() throws Exception {
		Container panel = (Container) adminPanel(VMwareIntegrationPanel.ACTION);
		for (String password : new String[] { "wrong", "s3cret" }) {
			edt(() -> {
				List<JTextField> f = find(panel, JTextField.class, t -> !(t instanceof JPasswordField));
				// The URL points at a vCenter endpoint on this machine; the user name goes in the
				// second plain field.
				f.get(0).setText("https://127.0.0.1/sdk");
				f.get(1).setText("admin");
				find(panel, JPasswordField.class, t -> true).get(0).setText(password);
				button(panel, "Test & Save Settings").doClick();
				return null;
			});
			// The wrong password must bring up Connection Failed, and that window is disposed
			// before the right password is tried.
			if (password.equals("wrong")) {
				Window failed = waitWindow("Connection Failed");
				out("vmware.refused", true);
				edt(() -> {
					failed.dispose();
					return null;
				});
			}
		}
		// After the right password, Save in the success window stores the settings.
		Window ok = waitWindow("Connection Succeeded");
		edt(() -> {
			button(ok, "Save").doClick();
			return null;
		});
		out("vmware.server", await(() -> {
			VMwareConfiguration c = ConsoleMain.getServerConnection().getVMwareConfiguration();
			return c != null && "https://127.0.0.1/sdk".equals(c.serverUrl);
		}));
	}

	/** A machine's context menu > Add Alert: CPU above 0 with a pop-up; the demo's CPU fires it into Recent Alerts. */
	private static void machineAlert() throws Exception {
		LiveFactFinderFrame frame = edt(() -> (LiveFactFinderFrame) FactFinderFrame.getFrameCollection().iterator().next());
		JPopupMenu menu = edt(() -> {
			AppCenter appCenter = (AppCenter) frame.getTabs().get(0);
			for (Machine m : appCenter.getFullSystemYFilesModelMapper().getVisibleMachines()) {
				// The context menu is built directly for app01; if app01 is not among the visible
				// machines, menu is null.
				if (m.getName().equals("app01")) return new MachineListContextMenu(appCenter.getAppMap(), m);
			}
			return null;
		});
		edt(() -> {
			find(menu, AbstractButton.class, b -> String.valueOf(b.getText()).startsWith("Add Alert for")).get(0).doClick();
			return null;
		});
		// Polls for a showing MetricAlertDialog, then takes the first one found; d is null if none
		// showed within await's limit.
		Window d = await(() -> edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof MetricAlertDialog && w.isShowing()) return true;
			}
			return false;
		})) ? edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof MetricAlertDialog && w.isShowing()).findFirst().get()) : null;
		// first the validation window closed instead of answered: the alert stays in the dialog, unsaved
		int rules = ConsoleMain.getServerConnection().getAlertConfiguration().getAllRules().size();
		boolean[] closed = { false };
		// The first validation window is closed with a WINDOW_CLOSING event, as the title-bar
		// close does, and the flag records that it came.
		answer("Validate Alert Configuration", v -> {
			closed[0] = true;
			v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING));
		});
		edt(() -> {
			// The threshold field is the first all-digit text field nested at least two containers
			// deep; it is set to 0 so any CPU use crosses it.
			find(d, JTextField.class, t -> t.getParent() != null && t.getParent().getParent() != null).stream()
					.filter(t -> "0".equals(t.getText()) || t.getText().matches("\\d+")).findFirst().get().setText("0");
			// Toggles Enable Pop-up Window, so a fired alert opens a window.
			find(d, javax.swing.JCheckBox.class, c -> "Enable Pop-up Window".equals(c.getText())).get(0).doClick();
			button(d, "Test and Save Alert").doClick();
			return null;
		});
		// Allows 5 s for the validation window to come and be closed before the dialog and the
		// server are checked.
		Thread.sleep(5000);
		out("alert.closed.answered", closed[0]);
		out("alert.closed.editing", edt(() -> d.isShowing()));
		out("alert.closed.unsaved", ConsoleMain.getServerConnection().getAlertConfiguration().getAllRules().size() == rules);
		// Second round: this time the validation window is answered with Save.
		answer("Validate Alert Configuration", v -> button(v, "Save").doClick());
		edt(() -> {
			button(d, "Test and Save Alert").doClick();
			return null;
		});
		out("alert.server", await(() -> ConsoleMain.getServerConnection().getAlertConfiguration().getAllRules().size() > rules));
		// Allows up to 90 s, polling every 500 ms, for the demo's metrics to fire the alert and
		// open Recent Alerts.
		long end = System.currentTimeMillis() + 90000;
		Window popup = null;
		while (popup == null && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			popup = edt(() -> findWindow("Recent Alerts"));
		}
		out("alert.popup", popup != null);
		if (popup != null) {
			// Copied into an effectively final local so the lambda can use it.
			Window p = popup;
			out("alert.recent", edt(() -> texts((Container) p).contains("app01")));
		}
	}

	/** The App Dashboard tab lists the demo's discovered apps, each with a traffic light. */
	@SuppressWarnings("unchecked")
	private static void appDashboard() throws Exception {
		LiveFactFinderFrame frame = edt(() -> (LiveFactFinderFrame) FactFinderFrame.getFrameCollection().iterator().next());
		AppDashboardTab tab = edt(() -> (AppDashboardTab) frame.getTabs().stream().filter(t -> t instanceof AppDashboardTab).findFirst().get());
		// The private apps set is read by reflection.
		java.lang.reflect.Field appsField = AppDashboardTab.class.getDeclaredField("apps");
		appsField.setAccessible(true);
		String[] seen = { "" };
		await(() -> edt(() -> {
			frame.setSelectedTab(tab);
			TreeSet<String> lights = new TreeSet<String>();
			java.util.Set<Application> apps = (java.util.Set<Application>) appsField.get(tab);
			if (apps != null) {
				for (Application a : apps) {
					lights.add(a.getName() + ":" + a.getTrafficLightState().getColor());
				}
			}
			seen[0] = String.join(",", lights);
			// Done once at least one app is listed and none shows an EMPTY light, e.g.
			// "httpd:GREEN".
			return !lights.isEmpty() && !seen[0].contains(":EMPTY");
		}));
		out("appdashboard.apps", seen[0]);
		// The names of the live model's active applications are printed as well.
		out("appdashboard.discovered", edt(() -> {
			TreeSet<String> names = new TreeSet<String>();
			for (Application a : ConsoleMain.getConsoleLiveModel().getAppModel().getActiveApplications()) {
				names.add(a.getName());
			}
			return String.join(",", names);
		}));
	}

	/** Web > Health Monitoring: New dashboard, Add Applications, then Set Status Threshold on the app. */
	private static void healthMonitoring() throws Exception {
		// what the panel's listeners throw on the event thread while the server's changes come in
		List<Throwable> edtErrors = java.util.Collections.synchronizedList(new java.util.ArrayList<Throwable>());
		// The previous default handler is kept, still called for each error, and put back at the
		// end.
		Thread.UncaughtExceptionHandler logging = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			edtErrors.add(e);
			logging.uncaughtException(t, e);
		});
		ManageSlaDashboardPanel panel = (ManageSlaDashboardPanel) adminPanel(ManageSlaDashboardPanel.ACTION);
		answer("Create Health Monitoring Dashboard", d -> {
			find(d, JTextField.class, t -> true).get(0).setText("Ops");
			button(d, "OK").doClick();
		});
		SwingUtilities.invokeLater(() -> button(panel, "New").doClick());
		await(() -> slaDashboard("Ops") != null);
		// Selects the Ops row once it is listed; done when exactly one row is selected.
		await(() -> edt(() -> {
			for (SlaDashboardValueObject vo : panel.getSlaDashboardViewModel().getList()) {
				if ("Ops".equals(vo.name)) panel.getDashboardTable().setSelection(java.util.Collections.singleton(vo));
			}
			return panel.getDashboardTable().getSelectedRowCount() == 1;
		}));
		String[] picked = { null };
		// The picker's first row is chosen, and its name is kept to compare with the server's
		// entry later.
		answer("Add Applications", d -> {
			CheckBoxTable<?> t = ((AppPickerDialog) d).getAppTable();
			t.setRowSelectionInterval(0, 0);
			picked[0] = String.valueOf(((SlaDashboardAppValueObject) t.getSelection().iterator().next()).name);
			button(d, "OK").doClick();
		});
		SwingUtilities.invokeLater(() -> button(panel, "Add Applications").doClick());
		// Waits for the new entry on the server before looking at the panel.
		await(() -> slaDashboard("Ops").getAllEntries().size() == 1);
		// the app's row shows once the server's change reaches the panel; selected, it takes Set Status Threshold
		out("sla.rows", await(() -> edt(() -> {
			if (panel.getAppTable().getRowCount() != 1) return false;
			panel.getAppTable().setRowSelectionInterval(0, 0);
			return panel.getAppTable().getSelection().equals(java.util.Collections.singleton(panel.getSlaAppViewModel().get(0)))
					&& button(panel, "Set Status Threshold").isEnabled();
		})));
		SwingUtilities.invokeLater(() -> button(panel, "Set Status Threshold").doClick());
		await(() -> edt(() -> java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MetricAlertDialog && w.isShowing())));
		Window d = edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof MetricAlertDialog && w.isShowing()).findFirst().get());
		answer("Validate Alert Configuration", v -> button(v, "Save").doClick());
		// The threshold field is private and reached by reflection; 750 is set through
		// ValidatingNumberField's setValue.
		java.lang.reflect.Field field = MetricAlertDialog.class.getDeclaredField("thresholdTextField");
		field.setAccessible(true);
		edt(() -> {
			((com.zenlavio.factfinder.ui.components.ValidatingNumberField) field.get(d)).setValue(750);
			button(d, "Test and Save Alert").doClick();
			return null;
		});
		// The dashboard's one entry must carry the picked app's name as its primary label.
		out("sla.server", await(() -> {
			SlaDashboard ops = slaDashboard("Ops");
			return ops.getAllEntries().size() == 1 && ops.getAllEntries().get(0).getPolicy().getPrimaryLabel().equals(picked[0]);
		}));
		// A rule with threshold 750 on average response time shows that the threshold reached the
		// server.
		out("sla.threshold", await(() -> ConsoleMain.getServerConnection().getAlertConfiguration().getAllRules().stream()
				.anyMatch(r -> r.getThreshold() == 750 && r.getMetricDisplayInformation() == com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTime)));
		// Restored before printing, so errors from later jobs are not collected.
		Thread.setDefaultUncaughtExceptionHandler(logging);
		// Printed as a list, which is [] when nothing was thrown.
		out("sla.edtErrors", edtErrors);
	}

	/**
	 * Returns null until the server holds a health monitoring dashboard with that name.
	 */
	private static SlaDashboard slaDashboard(String name) throws Exception {
		for (SlaDashboard d : ConsoleMain.getServerConnection().getSlaDashboardsConfiguration().getDashboards()) {
			if (name.equals(d.getName())) return d;
		}
		return null;
	}

	/** The App Dashboard's tutorial shows its callouts; Help > About shows the console's and server's versions. */
	private static void tutorialAndAbout() throws Exception {
		LiveFactFinderFrame frame = edt(() -> (LiveFactFinderFrame) FactFinderFrame.getFrameCollection().iterator().next());
		AppDashboardTab tab = edt(() -> (AppDashboardTab) frame.getTabs().stream().filter(t -> t instanceof AppDashboardTab).findFirst().get());
		edt(() -> {
			frame.setSelectedTab(tab);
			Tutorial.setForcedShow(tab, true);
			Tutorial.show(tab);
			return null;
		});
		// Any showing CalloutPanel under the frame's root pane means the tutorial is displayed.
		out("tutorial.callout", await(() -> edt(() -> !find(frame.getRootPane(), CalloutPanel.class, c -> c.isShowing()).isEmpty())));
		edt(() -> {
			Tutorial.close(tab, false);
			return null;
		});
		SwingUtilities.invokeLater(() -> AboutDialog.displayAboutDialog(frame));
		Window about = null;
		// Polls every 200 ms for up to 20 s for a showing AboutDialog.
		for (long end = System.currentTimeMillis() + 20000; about == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
			about = edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof AboutDialog && w.isShowing()).findFirst().orElse(null));
		}
		Window a = about;
		String t = edt(() -> texts((Container) a));
		// Both lines must appear with the exact strings, e.g. "Console: " followed by the
		// console's summary version string.
		out("about.versions", t.contains("Console: " + com.zenlavio.util.VersionUtils.getSummaryString()) && t.contains("Management Server: " + ConsoleMain.getServerVersionString()));
		edt(() -> {
			a.dispose();
			return null;
		});
	}

	/** Logged in again as a user without admin rights, the admin actions are disabled. */
	private static void nonAdmin(String user, String password) throws Exception {
		// The admin session is ended first, and answerLogin is armed before relogin, so the prompt
		// relogin opens gets the non-admin credentials.
		ConsoleMain.logout();
		answerLogin(user, password, 20000);
		ConsoleMain.relogin();
		out("nonadmin.login", await(() -> ConsoleMain.getConnectedUser() != null && ConsoleMain.getConnectedUser().toString().startsWith(user)));
		TreeSet<String> enabled = new TreeSet<String>();
		// Pairs of a panel's action and the button that performs its admin job. Each button found
		// enabled is listed, so [] means all are disabled.
		Object[][] checks = { { ManageUsersPanel.ACTION, "Create" }, { ManageCollectorsPanel.ACTION, "Activate" },
				{ DiscoveryRulesPanel.ACTION, "Add New Rule" }, { DisplayRulesPanel.ACTION, "Save and Reload" },
				{ AlertScriptTab.ACTION, "Add New Script" }, { VMwareIntegrationPanel.ACTION, "Test & Save Settings" } };
		for (Object[] c : checks) {
			Container panel = (Container) adminPanel((AdminAction) c[0]);
			if (edt(() -> button(panel, (String) c[1]).isEnabled())) enabled.add((String) c[1]);
		}
		out("nonadmin.enabled", enabled);
	}

	/** Generate Report of a type from the App Center, through the wizard's pages to the PDF. */
	private static void report(ReportType type) throws Exception {
		// A unique name in the working directory is reserved and the file deleted, so the length
		// check below sees only what the wizard writes.
		File pdf = File.createTempFile("report-" + type, ".pdf", new File("."));
		pdf.delete();
		WizardFrame wizard = edt(() -> {
			AppCenter appCenter = (AppCenter) FactFinderFrame.getFrameCollection().iterator().next().getTabs().get(0);
			WizardFrame w = ReportWizardFactory.createReportWizard(type, appCenter, null, null);
			w.smokeReport(pdf);
			return w;
		});
		String head = "", tail = "";
		long end = System.currentTimeMillis() + 90000;
		// Polls every 500 ms for up to 90 s until the file ends in %%EOF, disposing any Report
		// Could Not Be Opened window each round.
		while (!tail.equals("%%EOF") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			closeDialog("Report Could Not Be Opened");
			if (pdf.length() > 10) {
				try (RandomAccessFile r = new RandomAccessFile(pdf, "r")) {
					// Reads the first 5 bytes, e.g. %PDF-, and the last 6, trimmed so that a
					// trailing newline after %%EOF drops out.
					byte[] b = new byte[5];
					r.readFully(b);
					head = new String(b, StandardCharsets.ISO_8859_1);
					r.seek(pdf.length() - 6);
					b = new byte[6];
					r.readFully(b);
					tail = new String(b, StandardCharsets.ISO_8859_1).trim();
				}
			}
		}
		edt(() -> {
			wizard.dispose();
			return null;
		});
		// Printed as head...tail and the size, e.g. "%PDF-...%%EOF 48213".
		out("report." + type, head + "..." + tail + " " + pdf.length());
	}

	// ------------------------------------------------------------------ support

	interface Job {
		/**
		 * Like Runnable, but it may throw checked exceptions, so jobs need no try blocks of their
		 * own.
		 */
		void run() throws Exception;
	}

	/**
	 * Catches every Throwable, AssertionError included, prints its trace and emits name.error with
	 * the throwable, then returns so the next job runs.
	 */
	private static void run(String name, Job job) {
		try {
			job.run();
		} catch (Throwable t) {
			t.printStackTrace(Globals.RealSystemOut);
			out(name + ".error", t);
		}
	}

	/**
	 * One line per observation. Concatenation prints null as null, and a list or set as [a, b].
	 */
	private static void out(String key, Object value) {
		Globals.RealSystemOut.println(key + "=" + value);
	}

	/**
	 * The 20 s limit every await in this class polls under; the boolean is whatever awaitTrue
	 * returns.
	 */
	private static boolean await(Callable<Boolean> c) throws Exception {
		return awaitTrue(c, 20000);
	}

	private static Window waitWindow(String title) throws Exception {
		return ScreenHelper.waitWindow(title, 20000);
	}

	/**
	 * The cast throws if the window with that title is not a JDialog.
	 */
	private static JDialog waitDialog(String title) throws Exception {
		return (JDialog) waitWindow(title);
	}

	/**
	 * Disposes the window if it is found; a missing window is not an error.
	 */
	private static void closeDialog(String title) throws Exception {
		edt(() -> {
			Window w = findWindow(title);
			if (w != null) w.dispose();
			return null;
		});
	}

	/** Runs the action on the window with this title once it shows (from a helper thread). */
	private static void answer(String title, java.util.function.Consumer<Window> action) {
		// Returns without waiting, so it is called before the click that opens the window; 20 s is
		// the limit passed to ScreenHelper.
		ScreenHelper.answer(title, 20000, action);
	}
}
