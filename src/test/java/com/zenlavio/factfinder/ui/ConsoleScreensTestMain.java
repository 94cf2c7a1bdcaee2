package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.ManageUsersPanel;
import com.zenlavio.factfinder.ui.alerts.AlertEmailTab;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;
import com.zenlavio.factfinder.ui.report.wizard.WizardFrame;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.server.Globals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test support: a console logged in to a running Management Server (args: host, rmi port, admin
 * name, password) doing the screen jobs the way a user's clicks do, printing one "name=value" line
 * per observation for ConsoleScreensTest.
 */
public class ConsoleScreensTestMain {
	public static void main(String[] args) {
		try {
			screens(args);
		} catch (Throwable t) {
			t.printStackTrace(Globals.RealSystemOut);
		}
		System.exit(0);
	}

	private static void screens(String[] args) throws Exception {
		Globals.load();
		BlueFonts.init(true, false);
		RmiGlobals.setSocketFactoryToProxy();

		// the login prompt of ConsoleAuthUI, answered as a user types
		answer("FactFinder Console", d -> {
			find(d, JTextField.class, f -> !(f instanceof JPasswordField)).get(0).setText(args[2]);
			find(d, JPasswordField.class, f -> true).get(0).setText(args[3]);
			button(d, "Login").doClick();
		});
		ConsoleMain.setLoginParams(args[0], Integer.parseInt(args[1]));
		ConsoleMain.attemptLogin();
		final RModelSubscription sub = ConsoleMain.ServerConnection.subscribeToLiveModel();
		final ModelGraph graph = sub.getInitialModel().getModelGraphWithAppModel();
		SwingUtilities.invokeAndWait(() -> ConsoleMain.doPostLoginSwingWork(sub, graph));
		out("login", ConsoleMain.getConnectedUser());

		run("map", ConsoleScreensTestMain::appCenterMap);
		run("help", ConsoleScreensTestMain::help);
		run("users", ConsoleScreensTestMain::users);
		run("email", ConsoleScreensTestMain::email);
		for (ReportType type : ReportType.values()) {
			run("report", () -> report(type));
		}
		Globals.RealSystemOut.println("DONE");
	}

	/** The "All Systems" map of the App Center once the demo's machines have reached the console. */
	private static void appCenterMap() throws Exception {
		AppCenter appCenter = edt(() -> (AppCenter) FactFinderFrame.getFrameCollection().iterator().next().getTabs().get(0));
		long end = System.currentTimeMillis() + 60000;
		String nodes = "", links = "";
		while (System.currentTimeMillis() < end && !(nodes.contains("db01") && links.contains("->"))) {
			Thread.sleep(1000);
			nodes = edt(() -> {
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
		ContextualHelpButton button = edt(() -> new ContextualHelpButton("MSHealthDashboard", true));
		edt(() -> {
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		HelpBroker broker = edt(() -> ConsoleMain.showAdminHelpFrame(new JFrame()));
		out("help.topic", broker.getCurrentID().id);
		out("help.displayed", broker.isDisplayed());
	}

	/** Administration > User Accounts > Create, with an empty, an existing and a new name. */
	private static void users() throws Exception {
		AdminFrame admin = edt(() -> {
			AdminFrame a = AdminFrame.getInstance();
			a.showPanel(ManageUsersPanel.ACTION, null);
			return a;
		});
		Container panel = (Container) edt(() -> admin.getPanel(ManageUsersPanel.ACTION.getKey()));
		SwingUtilities.invokeLater(() -> button(panel, "Create").doClick());
		JDialog d = waitDialog("Create User");
		for (String name : new String[] { "", "admin" }) {
			edt(() -> {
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
		out("users.server", await(() -> ConsoleMain.getServerConnection().getUsersConfiguration().containsUsername("alice")));
	}

	/** Administration > Alerts > Email > Add New Address, first with a bad address. */
	private static void email() throws Exception {
		AdminFrame admin = AdminFrame.getInstance();
		Container panel = (Container) edt(() -> {
			admin.showPanel(AlertEmailTab.ACTION, null);
			return admin.getPanel(AlertEmailTab.ACTION.getKey());
		});
		edt(() -> {
			button(panel, "Add New Address").doClick();
			return null;
		});
		Window f = waitWindow("Add Email Address");
		JTextField address = edt(() -> find(f, JTextField.class, t -> true).get(0));
		edt(() -> {
			address.setText("ops at example");
			button(f, "Save configuration").doClick();
			return null;
		});
		Thread.sleep(1000);
		out("email.refused", edt(() -> f.isShowing()) && !ConsoleMain.getServerConnection().getAlertConfiguration().getAlertActions().containsKey("ops at example"));
		edt(() -> {
			address.setText("ops@example.com");
			button(f, "Save configuration").doClick();
			return null;
		});
		out("email.server", await(() -> {
			AlertAction a = ConsoleMain.getServerConnection().getAlertConfiguration().getAlertActions().get("ops@example.com");
			return a != null && "ops@example.com".equals(a.config);
		}));
	}

	/** Generate Report of a type from the App Center, through the wizard's pages to the PDF. */
	private static void report(ReportType type) throws Exception {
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
		while (!tail.equals("%%EOF") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			closeDialog("Report Could Not Be Opened");
			if (pdf.length() > 10) {
				try (RandomAccessFile r = new RandomAccessFile(pdf, "r")) {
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
		out("report." + type, head + "..." + tail + " " + pdf.length());
	}

	// ------------------------------------------------------------------ support

	interface Job {
		void run() throws Exception;
	}

	private static void run(String name, Job job) {
		try {
			job.run();
		} catch (Throwable t) {
			t.printStackTrace(Globals.RealSystemOut);
			out(name + ".error", t);
		}
	}

	private static void out(String key, Object value) {
		Globals.RealSystemOut.println(key + "=" + value);
	}

	private static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	private static boolean await(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (c.call()) return true;
			Thread.sleep(300);
		}
		return false;
	}

	private static Window findWindow(String title) {
		for (Window w : Window.getWindows()) {
			String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null;
			if (w.isShowing() && title.equals(t)) return w;
		}
		return null;
	}

	private static Window waitWindow(String title) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Window w = edt(() -> findWindow(title));
			if (w != null) return w;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no window " + title);
	}

	private static JDialog waitDialog(String title) throws Exception {
		return (JDialog) waitWindow(title);
	}

	private static void closeDialog(String title) throws Exception {
		edt(() -> {
			Window w = findWindow(title);
			if (w != null) w.dispose();
			return null;
		});
	}

	/** Runs the action on the window with this title once it shows (from a helper thread). */
	private static void answer(String title, java.util.function.Consumer<Window> action) {
		Thread t = new Thread(() -> {
			try {
				Window w = waitWindow(title);
				SwingUtilities.invokeLater(() -> action.accept(w));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "answer " + title);
		t.setDaemon(true);
		t.start();
	}

	private static <T> List<T> find(Component c, Class<T> type, java.util.function.Predicate<T> p) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c) && p.test(type.cast(c))) found.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(find(child, type, p));
			}
		}
		return found;
	}

	private static AbstractButton button(Component c, String text) {
		List<AbstractButton> b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b.isEmpty()) throw new IllegalStateException("no button " + text);
		return b.get(0);
	}
}
