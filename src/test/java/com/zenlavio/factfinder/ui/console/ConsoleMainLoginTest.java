package com.zenlavio.factfinder.ui.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.LiveFactFinderFrame;
import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;

import static com.zenlavio.factfinder.ui.ScreenHelper.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's start: ConsoleMain with host and port opens the login dialog and logs in at once,
 * asking for the user through ConsoleAuthUI. A wrong password shows the error and leaves the login
 * dialog; the right one opens the live frame, whose status bar names the server and the user until
 * the server stops. The server (licence object, own JVM) and the console (own JVM and working
 * folder, run by Driver) are apart. Needs a display (run under xvfb-run).
 */
public class ConsoleMainLoginTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginDialogOpensTheLiveFrameAndItsStatusFollowsTheServer() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TestServer server = new TestServer(tmp.newFolder("ms"), "zenlavio.factfinder.webserver.enabled=false\n").user("admin", "s3cret", true);
		int rmiPort = server.rmiPort;
		ChildJvm console = null;
		try {
			server.start(Collections.<String>emptyList(), 60000);
			console = new ChildJvm(tmp.newFolder("console"), Arrays.asList("--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
					"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED", "--add-exports", "java.desktop/sun.swing.table=ALL-UNNAMED"),
					Driver.class.getName(), "127.0.0.1", String.valueOf(rmiPort), "admin", "s3cret");
			boolean loggedIn = console.awaitLine("@@status=Connected", 60000);
			server.stop();
			console.waitFor(60000);
			String out = console.output();
			assertTrue(out, loggedIn);
			assertTrue(out, out.contains("@@error=<html><p>FactFinder Console had an error while logging in: <br>Invalid user name or password.\n"));
			assertTrue(out, out.contains("@@loginDialogAfterError=true\n"));
			assertTrue(out, out.contains("@@tabs=[App Center, App Dashboard, Top Transactions, Tx Dashboard]\n"));
			assertTrue(out, out.contains("@@status=Connected to 127.0.0.1:" + rmiPort + " as admin"));
			assertTrue(out, out.contains("@@statusAfterStop=Not Connected to 127.0.0.1:" + rmiPort + "\n"));
		} finally {
			server.stop();
			if (console != null) console.stop();
		}
	}

	/** A port that is not a number, given as ConsoleMain's argument, shows the login error and leaves the login dialog. */
	@Test
	public void aPortThatIsNotANumberShowsTheLoginError() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		ChildJvm console = new ChildJvm(tmp.newFolder("badport"), Arrays.asList("--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED", "--add-exports", "java.desktop/sun.swing.table=ALL-UNNAMED"),
				BadPortDriver.class.getName(), "127.0.0.1", "75x65");
		try {
			console.waitFor(60000);
			String out = console.output();
			assertTrue(out, out.contains("@@error=<html><p>FactFinder Console had an error while logging in: <br>For input string: \"75x65\"\n"));
			assertTrue(out, out.contains("@@loginDialogAfterError=true\n"));
		} finally {
			console.stop();
		}
	}

	/** The console JVM of the bad port case: ConsoleMain.main with host and port, then reads the error shown. */
	public static class BadPortDriver {
		public static void main(String[] args) throws Exception {
			// The error dialog is modal and opens while main still waits for the event thread.
			new Thread(() -> {
				try {
					ConsoleMain.main(new String[] { args[0], args[1] });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			Window error = Driver.await(() -> Driver.showing(JOptionPane.class));
			Driver.out("error", find(error, JOptionPane.class).get(0).getMessage());
			Driver.out("loginDialogAfterError", edt(() -> Driver.showing(LoginDialog.class) != null));
			System.exit(0);
		}
	}

	/** The console JVM: ConsoleMain.main, then answers and reads its windows as a user would. */
	public static class Driver {
		public static void main(String[] args) throws Exception {
			ConsoleMain.main(new String[] { args[0], args[1] });
			answerLoginPrompt(args[2], "wrong");
			Window error = await(() -> showing(JOptionPane.class));
			out("error", find(error, JOptionPane.class).get(0).getMessage());
			out("loginDialogAfterError", edt(() -> showing(LoginDialog.class) != null));
			edt(() -> { button(error, "OK").doClick(); return null; });
			edt(() -> { button(showing(LoginDialog.class), "Connect").doClick(); return null; });
			answerLoginPrompt(args[2], args[3]);

			final Window frame = await(() -> showing(LiveFactFinderFrame.class));
			JTabbedPane tabs = edt(() -> find(frame, JTabbedPane.class).get(0));
			out("tabs", edt(() -> {
				List<String> titles = new ArrayList<String>();
				for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i).trim());
				return titles;
			}));
			out("status", await(() -> statusText(frame, "Connected to")));
			out("statusAfterStop", await(() -> statusText(frame, "Not Connected")));
			System.exit(0);
		}

		private static void answerLoginPrompt(String user, String password) throws Exception {
			final Window prompt = await(() -> showing(JPasswordField.class));
			edt(() -> {
				find(prompt, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get().setText(user);
				find(prompt, JPasswordField.class).get(0).setText(password);
				button(prompt, "Login").doClick();
				return null;
			});
		}

		/** A showing window that is, or holds, a component of the type. */
		private static Window showing(Class<?> type) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && (type.isInstance(w) || !find(w, type).isEmpty())) return w;
			}
			return null;
		}

		private static String statusText(Window frame, String prefix) {
			String text = ((FactFinderFrame) frame).getStatusBar() == null ? null : find(((FactFinderFrame) frame).getStatusBar(), JLabel.class)
					.stream().map(JLabel::getText).filter(t -> t != null && t.startsWith(prefix)).findFirst().orElse(null);
			return text;
		}

		private static void out(String key, Object value) {
			System.out.println("@@" + key + "=" + value);
		}

		private static <T> T await(Callable<T> c) throws Exception {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				T t = edt(c);
				if (t != null) return t;
				Thread.sleep(200);
			}
			System.out.println("@@timeout");
			System.exit(2);
			return null;
		}
	}
}
