package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.server.Globals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test support for the console JVMs of the screen tests: runs calls on the event thread, polls,
 * finds windows by title and components by type, and answers a window once it shows.
 */
public class ScreenHelper {
	/** Runs the call on the event thread and returns its result (or throws its exception). */
	public static <T> T edt(Callable<T> c) throws Exception {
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

	/** Polls until the call gives a non-null value; null on timeout. */
	public static <T> T await(Callable<T> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			T t = c.call();
			if (t != null) return t;
			Thread.sleep(300);
		}
		return null;
	}

	/** Polls until the call gives true; false on timeout. */
	public static boolean awaitTrue(Callable<Boolean> c, long ms) throws Exception {
		return await(() -> c.call() ? Boolean.TRUE : null, ms) != null;
	}

	public static String title(Window w) {
		return w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
	}

	/** The showing window with this title, or null. */
	public static Window findWindow(String title) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && title.equals(title(w))) return w;
		}
		return null;
	}

	/** Waits up to ms for a showing window the predicate accepts. */
	public static Window waitWindow(Predicate<Window> p, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Window w = edt(() -> {
				for (Window x : Window.getWindows()) if (x.isShowing() && p.test(x)) return x;
				return null;
			});
			if (w != null) return w;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no window");
	}

	/** Waits up to ms for the showing window with this title. */
	public static Window waitWindow(String title, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Window w = edt(() -> findWindow(title));
			if (w != null) return w;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no window " + title);
	}

	/** Runs the action on the window with this title once it shows within ms (from a helper thread). */
	public static void answer(String title, long ms, Consumer<Window> action) {
		Thread t = new Thread(() -> {
			try {
				Window w = waitWindow(title, ms);
				SwingUtilities.invokeLater(() -> action.accept(w));
			} catch (Exception e) {
				e.printStackTrace(Globals.RealSystemOut);
			}
		}, "answer " + title);
		t.setDaemon(true);
		t.start();
	}

	/** The components of the type the predicate accepts in the tree, the items of menus too when intoMenus. */
	public static <T> List<T> find(Component c, Class<T> type, Predicate<T> p, boolean intoMenus) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c) && p.test(type.cast(c))) found.add(type.cast(c));
		Component[] children = intoMenus && c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) found.addAll(find(child, type, p, intoMenus));
		return found;
	}

	public static <T> List<T> find(Component c, Class<T> type, Predicate<T> p) {
		return find(c, type, p, false);
	}

	public static <T> List<T> find(Component c, Class<T> type) {
		return find(c, type, x -> true, false);
	}

	/** The first button with this text in the tree (menu items too when intoMenus). */
	public static AbstractButton button(Component c, String text, boolean intoMenus) {
		List<AbstractButton> b = find(c, AbstractButton.class, x -> text.equals(x.getText()), intoMenus);
		if (b.isEmpty()) throw new IllegalStateException("no button " + text);
		return b.get(0);
	}

	public static AbstractButton button(Component c, String text) {
		return button(c, text, false);
	}

	/** Answers the console's login prompt (ConsoleAuthUI) as a user types, once it shows within ms. */
	public static void answerLogin(String user, String password, long ms) {
		answer("FactFinder Console", ms, d -> {
			find(d, JTextField.class, f -> !(f instanceof JPasswordField)).get(0).setText(user);
			find(d, JPasswordField.class, f -> true).get(0).setText(password);
			button(d, "Login").doClick();
		});
	}

	/**
	 * Logs the console in at host args[0], port args[1] as user args[2] with password args[3] through
	 * its prompt, then subscribes to the live model and builds the main frame as after a login.
	 */
	public static void logIn(String[] args, long ms) throws Exception {
		answerLogin(args[2], args[3], ms);
		ConsoleMain.setLoginParams(args[0], Integer.parseInt(args[1]));
		ConsoleMain.attemptLogin();
		final RModelSubscription sub = ConsoleMain.ServerConnection.subscribeToLiveModel();
		final ModelGraph graph = sub.getInitialModel().getModelGraphWithAppModel();
		SwingUtilities.invokeAndWait(() -> ConsoleMain.doPostLoginSwingWork(sub, graph));
	}

	/** The key=value lines that a harness's console JVM printed, by key. */
	public static Map<String, String> keyValues(String output) {
		Map<String, String> seen = new HashMap<String, String>();
		for (String line : output.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.matches("[a-zA-Z.\\[\\]-]+=.*")) {
				seen.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return seen;
	}
}
