/*
 * Drives a logged-in console through the trace, full-details, chart, Correlatron, snapshot and
 * comparison screens and prints one key=value line per observation, which the parent test reads
 * back with ScreenHelper.keyValues. main calls screens, which prepares globals and fonts, logs in,
 * waits until app01 can be traced, opens its App Explorer and then runs each section through run,
 * so a failing section prints name.error and the later ones still run. The static frame is set in
 * screens before any section, and menu() and the sections read it. Swing state is touched only
 * inside edt calls; waits poll through await or waitFor, and dialogs that a click will open are
 * answered by helper threads started before that click.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.CompositeChartDetailsPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.console.ClientSnapshotMetadata;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.correlatron.Correlatron;
import com.zenlavio.factfinder.ui.fulldetails.BoxToBoxEdgeFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.ClientCloudFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsFrame;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetailsProvider;
import com.zenlavio.factfinder.ui.fulldetails.process.ProcessExplorerTab;
import com.zenlavio.factfinder.ui.menu.MainFileMenu;
import com.zenlavio.factfinder.ui.menu.MainReportsMenu;
import com.zenlavio.factfinder.ui.menu.MainToolsMenu;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.ms.rmi.RFile;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.ms.trace.SpoolTraceReader;
import com.zenlavio.ms.trace.TraceMetadataScraper.TraceMetadata;

import static com.zenlavio.factfinder.ui.ScreenHelper.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test support: a console logged in to a running Management Server fed by DemoTool (args: host,
 * rmi port, admin name, password) working the trace, full-details, chart, Correlatron and snapshot
 * screens from their places in the console; prints one "name=value" line per observation for
 * TraceAndSnapshotScreensTest.
 */
public class TraceAndSnapshotScreensTestMain {
	/**
	 * Whatever happens, the JVM ends with exit code 0; failures surface only as stack traces and
	 * error lines in the printed output.
	 */
	public static void main(String[] args) {
		try {
			screens(args);
		} catch (Throwable t) {
			t.printStackTrace(Globals.RealSystemOut);
		}
		// The explicit exit is needed because open Swing windows keep non-daemon AWT threads
		// alive, and the parent test blocks in waitFor until this JVM ends.
		System.exit(0);
	}

	/**
	 * The first console frame after login; menu(), explorer() and snapshotSort() all work on it.
	 */
	private static FactFinderFrame frame;
	private static ModelGraph graph;

	private static void screens(String[] args) throws Exception {
		Globals.load();
		BlueFonts.init(true, false);
		RmiGlobals.setSocketFactoryToProxy();
		// The login prompt gets 30 s to appear before the answering thread gives up.
		logIn(args, 30000);
		// Read on the event thread because the frame collection is Swing state.
		frame = edt(() -> FactFinderFrame.getFrameCollection().iterator().next());
		graph = ConsoleMain.getConsoleLiveModel();
		out("login", ConsoleMain.getConnectedUser());
		// Polls up to 60 s, each check on the event thread, until app01 is in the live model and
		// canBeTraced; until then the result is null.
		Machine app01 = await(() -> edt(() -> {
			Machine m = machine("app01");
			return m != null && m.canBeTraced() ? m : null;
		}), 60000);

		AppExplorerAppMap map = explorer(app01);
		// with nothing selected in the map the machine items of Tools stay disabled
		out("tools.noselection", edt(() -> {
			// Clearing every selection first means the Tools items are judged with no machine
			// chosen.
			map.getYFilesModelMapper().clearAllFormsOfSelectionForEverythingEveryWhere();
			MainToolsMenu tools = (MainToolsMenu) menu("Tools");
			// The menu is opened and closed by hand, as a real open would do, so the items'
			// enabled state is read between the two calls.
			tools.menuOpened();
			String s = "";
			for (Component c : tools.getMenuComponents()) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().matches("View Machine Full Details|Gather Traces on.*")) {
					// Matching items are joined with commas, e.g. "View Machine Full
					// Details:false,Gather Traces on Machine...:false".
					s += (s.isEmpty() ? "" : ",") + ((JMenuItem) c).getText() + ":" + c.isEnabled();
				}
			}
			tools.menuClosed();
			return s;
		}));
		// The order matters: each later section reuses the map, and snapshotSort expects the
		// snapshots saved by the snapshots section.
		run("trace", () -> traces(map, app01));
		run("details", () -> fullDetails(map, app01));
		run("snapshot", () -> snapshots(map));
		run("snapshot.sort", () -> snapshotSort(map));
		// DONE marks that every section was reached.
		Globals.RealSystemOut.println("DONE");
	}

	/**
	 * Linear scan of the live model by exact name; null when absent. Callers run it on the event
	 * thread.
	 */
	private static Machine machine(String name) {
		for (Machine m : ConsoleMain.getConsoleLiveModel().getAllMachines()) {
			if (name.equals(m.getName())) return m;
		}
		return null;
	}

	/** The machine's App Explorer tab, as the App Center's machine list opens it. */
	private static AppExplorerAppMap explorer(Machine m) throws Exception {
		edt(() -> {
			// Opens the explorer as the App Center's machine list would, then the next step polls
			// up to 30 s until that tab is current.
			frame.showAppExplorer(m.makeMachineListPolicy(), m.getModelGraph(), true);
			return null;
		});
		return await(() -> edt(() -> frame.getCurrentTab() instanceof ABlueExplorer
				? ((ABlueExplorer) frame.getCurrentTab()).getAppMap() : null), 30000);
	}

	/**
	 * Searches only the top-level menus of the frame's menu bar, by exact text, and throws when
	 * none matches.
	 */
	private static JMenu menu(String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			if (text.equals(frame.getJMenuBar().getMenu(i).getText())) return frame.getJMenuBar().getMenu(i);
		}
		throw new IllegalStateException("no menu " + text);
	}

	/** Opens the Tools menu with app01 selected in the explorer's map and clicks an item. */
	private static void toolsItem(AppExplorerAppMap map, Machine m, String prefix) throws Exception {
		edt(() -> {
			YFilesModelMapper mapper = map.getYFilesModelMapper();
			// Adds the machine to the map selection so the Tools items that need a machine become
			// active.
			mapper.setSelected(m, true);
			MainToolsMenu tools = (MainToolsMenu) menu("Tools");
			tools.menuOpened();
			for (Component c : tools.getMenuComponents()) {
				// Every item whose text starts with the prefix is logged and clicked, not just the
				// first; the click runs on the event thread.
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(prefix)) {
					JMenuItem item = (JMenuItem) c;
					out("tools[" + prefix + "].enabled", item.isEnabled());
					item.doClick();
				}
			}
			tools.menuClosed();
			return null;
		});
	}

	// ------------------------------------------------------------------ traces

	private static void traces(AppExplorerAppMap map, Machine app01) throws Exception {
		toolsItem(map, app01, "Gather Traces on");
		Window dialog = waitWindow("Gather Traces on app01");
		edt(() -> {
			// The first combo box in the dialog is taken as the duration selector.
			JComboBox<?> duration = find(dialog, JComboBox.class, c -> true).get(0);
			duration.setSelectedIndex(0); // one minute
			button(dialog, "Gather Traces").doClick();
			return null;
		});
		// Up to 20 s for the model to report app01 as being traced.
		out("trace.started", await(() -> edt(() -> app01.isBeingTraced()), 20000) != null);
		edt(() -> {
			menuItem(menu("Tools"), "Manage Traces").doClick();
			return null;
		});
		Window list = waitWindow("Trace Manager");
		// True once the Trace Manager shows an app01 label and a Stop Trace button together; a 20
		// s timeout prints false.
		out("trace.listed", await(() -> edt(() -> labels(list).contains("app01") && buttons(list).contains("Stop Trace") ? true : null), 20000) != null);
		// a demo tick (every 15 s) sends the cart trace group while the trace runs
		Thread.sleep(35000);
		edt(() -> {
			button(list, "Stop Trace").doClick();
			return null;
		});
		// The first trace no longer in progress is taken as the one just stopped; polls up to 30
		// s.
		TraceMetadata meta = await(() -> {
			for (TraceMetadata t : ClientTraceMetadata.getCurrentCopy()) {
				if (!t.isInProgress()) return t;
			}
			return null;
		}, 30000);
		// Prints the agent name and whether the trace file has any bytes, e.g. "app01 true".
		out("trace.finished", meta.agentName + " " + (meta.fileSizeInBytes > 0));

		// the viewer of the gathered trace: SpoolTraceReader -gui on the server's spool file
		File spool = new File("trace.spool");
		// The server streams the trace file in chunks; the loop copies until getNextChunk returns
		// null, into trace.spool in the working directory.
		RFile r = ConsoleMain.getServerConnection().getTraceFile(meta.traceId);
		try (FileOutputStream os = new FileOutputStream(spool)) {
			for (byte[] b; (b = r.getNextChunk()) != null;) os.write(b);
		}
		r.close();
		// The viewer has its own run, so a viewer failure only adds trace.viewer.error and the
		// export below still runs.
		run("trace.viewer", () -> {
			SpoolTraceReader.main(new String[] { "-gui", spool.getPath() });
			Window viewer = waitWindow("Trace viewer");
			out("trace.viewer.rows", edt(() -> {
				List<JTable> tables = find(viewer, JTable.class, t -> true);
				// -1 when the viewer shows no table.
				return tables.isEmpty() ? -1 : tables.get(0).getRowCount();
			}));
		});

		// Export from the Trace Manager
		File csv = new File("trace-export.csv").getAbsoluteFile();
		// The chooser answer is armed before the click so its thread is already polling when the
		// dialog appears.
		answerFileChooser(csv);
		await(() -> edt(() -> buttons(list).contains("Export") ? true : null), 20000);
		edt(() -> {
			button(list, "Export").doClick();
			return null;
		});
		// Once the CSV is non-empty, its first line is printed; the test checks it begins with
		// "Trace file from app01".
		out("trace.export", await(() -> csv.length() > 0 ? new String(Files.readAllBytes(csv.toPath()), "UTF-8").split("\n")[0] : null, 20000));
	}

	// ------------------------------------------------------------------ full details, charts, correlatron

	private static void fullDetails(AppExplorerAppMap map, Machine app01) throws Exception {
		toolsItem(map, app01, "View Machine Full Details");
		// The title prefix match tolerates whatever follows the machine name in the frame title.
		FullDetailsFrame machineFrame = (FullDetailsFrame) waitWindowStarting("Machine app01");
		// More than two tab titles is taken as the frame being built; the titles of every tabbed
		// pane are listed together.
		out("details.machine.tabs", await(() -> edt(() -> {
			List<String> t = tabs(machineFrame);
			return t.size() > 2 ? t : null;
		}), 30000));
		List<String> tabs = edt(() -> tabs(machineFrame));
		for (String tab : tabs) {
			edt(() -> {
				selectTab(machineFrame, tab);
				return null;
			});
			// Gives each selected tab 1.5 s to build before its showing tables and charts are
			// counted, e.g. "2 tables, 3 charts".
			Thread.sleep(1500);
			out("details.machine[" + tab + "]", edt(() -> find(machineFrame, JTable.class, t -> t.isShowing()).size() + " tables, "
					+ find(machineFrame, BlueChartPanel.class, c -> c.isShowing()).size() + " charts"));
		}
		run("details.java", () -> {
			MachineFullDetails details = edt(() -> find(machineFrame, MachineFullDetails.class, x -> true).get(0));
			com.zenlavio.factfinder.model.Process java = edt(() -> {
				// The first process whose name contains "java", in any case, gets a process
				// explorer tab.
				for (com.zenlavio.factfinder.model.Process p : details.getMachine().getAllProcesses()) {
					if (p.getName().toLowerCase().contains("java")) return p;
				}
				return null;
			});
			ProcessExplorerTab pe = edt(() -> details.createProcessExplorerTab(java));
			out("details.process.tabs", await(() -> edt(() -> tabs(pe).isEmpty() ? null : tabs(pe)), 20000));
		});
		run("details.storage", () -> {
			edt(() -> {
				// web01 is opened through the provider directly, with the same map, so its Storage
				// tab can be checked.
				MachineFullDetailsProvider.showFullDetails(map, machine("web01"));
				return null;
			});
			Window w = waitWindowStarting("Machine web01");
			out("details.web.tabs", await(() -> edt(() -> tabs(w).size() > 2 ? tabs(w) : null), 30000));
		});
		run("charts", () -> charts(machineFrame, tabs));

		// The first edge in the map whose both ends are machines; a null result prints
		// details.link=null and skips the link frame.
		BoxToBoxEdge edge = edt(() -> {
			for (BoxToBoxEdge e : map.getYFilesModelMapper().getAllBoxToBoxEdges()) {
				if (e.getClientMachine() != null && e.getServerMachine() != null) return e;
			}
			return null;
		});
		out("details.link", edge == null ? null : edge.getClientMachine().getName() + "->" + edge.getServerMachine().getName());
		if (edge != null) {
			edt(() -> {
				BoxToBoxEdgeFullDetails.showFullDetails(map, edge, map.getAppPolicy());
				return null;
			});
			// An edge from app01 opens a frame titled from "Other Applications on app01"; any
			// other starts with the client name followed by " to".
			Window w = waitWindowStarting(edge.getClientMachine().getName().equals("app01") ? "Other Applications on app01" : edge.getClientMachine().getName() + " to");
			out("details.link.title", title(w));
			out("details.link.tabs", await(() -> edt(() -> tabs(w).isEmpty() ? null : tabs(w)), 30000));
		}
		ClientCloud cloud = edt(() -> map.getYFilesModelMapper().getClientCloud());
		out("details.cloud", cloud != null);
		if (cloud != null) {
			edt(() -> {
				ClientCloudFullDetails.showFullDetails(cloud, map);
				return null;
			});
			Window w = waitWindowStarting("Client");
			out("details.cloud.title", title(w));
			out("details.cloud.tabs", await(() -> edt(() -> tabs(w).isEmpty() ? null : tabs(w)), 30000));
		}
	}

	/**
	 * A Service Levels chart clicked opens its line chart; a right-click offers Launch Correlatron,
	 * whose dialog picks the second metric.
	 */
	private static void charts(FullDetailsFrame f, List<String> tabs) throws Exception {
		edt(() -> {
			// The first tab title of the machine frame is the one whose charts are searched.
			selectTab(f, tabs.get(0));
			return null;
		});
		Thread.sleep(1500);
		BlueChartPanel chart = edt(() -> {
			for (BlueChartPanel c : find(f, BlueChartPanel.class, x -> x.isShowing())) {
				// Only a showing chart with more than one dataset is taken, so the line chart has
				// several series to report.
				if (c.getChartBuilder() != null && c.getChartBuilder().getDatasetBuilders(true).size() > 1) return c;
			}
			return null;
		});
		out("charts.chart", chart == null ? null : edt(() -> chart.getChartBuilder().getChartDetailsPanelTitle()));
		click(chart, MouseEvent.BUTTON1);
		// The line chart is recognised by any titled window that holds a
		// CompositeChartDetailsPanel.
		Window line = waitFor(w -> !find(w, CompositeChartDetailsPanel.class, x -> true).isEmpty());
		out("charts.line", edt(() -> {
			List<String> series = new ArrayList<String>();
			for (DatasetBuilder d : chart.getChartBuilder().getDatasetBuilders(true)) {
				// Each series prints as name:count, -1 when it has no metric data, e.g. "ART
				// Front-end:40".
				series.add(d.getDataName() + ":" + (d.getMetricData() == null ? -1 : d.getMetricData().getItemCount()));
			}
			return title(line) + " " + series;
		}));

		click(chart, MouseEvent.BUTTON3);
		edt(() -> {
			// The popup item may live in any window, so every window is searched and the first
			// showing Launch Correlatron item is clicked.
			for (Window w : Window.getWindows()) {
				for (JMenuItem i : find(w, JMenuItem.class, x -> x.isShowing() && "Launch Correlatron".equals(x.getText()))) {
					i.doClick();
					return null;
				}
			}
			throw new IllegalStateException("no Launch Correlatron item");
		});
		Window choose = waitWindow("Choose metric to correlate");
		out("correlatron.choices", edt(() -> {
			List<JRadioButton> r = find(choose, JRadioButton.class, x -> true);
			// Picks the second metric, so the dialog must offer at least two; the count of choices
			// is printed.
			r.get(1).doClick();
			button(choose, "Correlate").doClick();
			return r.size();
		}));
		Window corr = waitWindow("Correlatron");
		// Rows are summed over every table in the Correlatron window and must exceed one before
		// the count is printed.
		out("correlatron.rows", await(() -> edt(() -> {
			int rows = 0;
			for (JTable t : find(corr, JTable.class, x -> true)) rows += t.getRowCount();
			return rows > 1 ? rows : null;
		}), 30000));
	}

	private static void click(Component c, int button) throws Exception {
		edt(() -> {
			// A single synthetic MOUSE_CLICKED at (10, 10), without press or release events, with
			// the button mask matching the button.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
					10, 10, 1, false, button));
			return null;
		});
	}

	// ------------------------------------------------------------------ snapshots

	private static void snapshots(AppExplorerAppMap map) throws Exception {
		// Names known before saving, so the snapshot that appears afterwards can be told apart.
		java.util.Set<String> before = new java.util.HashSet<String>();
		for (SnapshotMetadata m : ClientSnapshotMetadata.getCurrentCopy()) before.add(m.snapshotName);
		// The Save Snapshot dialog is answered from a helper thread armed before the menu click.
		answer("Save Snapshot", 30000, d -> {
			find(d, JTextField.class, f -> true).get(0).setText("demo run");
			button(d, "Save Snapshot").doClick();
		});
		edt(() -> {
			menuItem(menu("File"), "Save Snapshot...").doClick();
			return null;
		});
		// The first snapshot name not known before is the new one; polls up to 60 s.
		SnapshotMetadata saved = await(() -> {
			for (SnapshotMetadata m : ClientSnapshotMetadata.getCurrentCopy()) {
				if (!before.contains(m.snapshotName)) return m;
			}
			return null;
		}, 60000);
		out("snapshot.saved", saved == null ? null : saved.snapshotName);
		edt(() -> {
			menuItem(menu("Tools"), "Manage Snapshots").doClick();
			return null;
		});
		Window manage = waitWindowStarting("Snapshot List");
		out("snapshot.listed", await(() -> edt(() -> {
			List<JTable> t = find(manage, JTable.class, x -> true);
			return !t.isEmpty() && t.get(0).getRowCount() > 0 ? t.get(0).getRowCount() : null;
		}), 20000));

		// Waits 5 s before checking that no "Failed to export file" window has opened.
		Thread.sleep(5000);
		out("snapshot.failed", edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && "Failed to export file".equals(title(w))) return true;
			}
			return false;
		}));

		// Export writes the .fff, View opens the snapshot frame
		File fff = new File("demo-run.fff").getAbsoluteFile();
		// The first cell of the snapshot table is itself a component, and its Export and View
		// buttons are searched inside it.
		Component cell = edt(() -> (Component) find(manage, JTable.class, x -> true).get(0).getValueAt(0, 0));
		answerFileChooser(fff);
		edt(() -> {
			button(cell, "Export").doClick();
			return null;
		});
		// Prints true for a file over 1000 bytes, false for a smaller non-empty one, and null if
		// nothing is written within 60 s.
		out("snapshot.export", await(() -> fff.length() > 0 ? fff.length() > 1000 : null, 60000));
		edt(() -> {
			button(cell, "View").doClick();
			return null;
		});
		Window view = waitFor(w -> w instanceof FactFinderFrame && ((FactFinderFrame) w).isSnapshot());
		out("snapshot.view", await(() -> edt(() -> {
			List<String> m = machines((FactFinderFrame) view);
			return m.isEmpty() ? null : m;
		}), 30000));
		edt(() -> {
			// Disposing the viewed snapshot frame keeps waitFor below from matching it instead of
			// the imported one.
			view.dispose();
			return null;
		});

		// File > Open Snapshot (LoadSnapshot) imports the .fff as a new snapshot
		java.util.Set<String> known = new java.util.HashSet<String>();
		// Names after the save, so the import is recognised as one more new name.
		for (SnapshotMetadata m : ClientSnapshotMetadata.getCurrentCopy()) known.add(m.snapshotName);
		answerFileChooser(fff);
		// invokeLater returns at once, so this thread goes straight on to polling while the click
		// and its chooser run on the event thread.
		SwingUtilities.invokeLater(() -> menuItem(menu("File"), "Open Snapshot...").doClick());
		out("snapshot.imported", await(() -> {
			for (SnapshotMetadata m : ClientSnapshotMetadata.getCurrentCopy()) {
				if (!known.contains(m.snapshotName)) return m.snapshotName;
			}
			return null;
		}, 60000));
		Window imported = waitFor(w -> w instanceof FactFinderFrame && ((FactFinderFrame) w).isSnapshot());
		// the same file again: its name exists, so the server keeps both under distinct names
		for (SnapshotMetadata m : ClientSnapshotMetadata.getCurrentCopy()) known.add(m.snapshotName);
		answerFileChooser(fff);
		SwingUtilities.invokeLater(() -> menuItem(menu("File"), "Open Snapshot...").doClick());
		out("snapshot.imported.again", await(() -> {
			for (SnapshotMetadata m : ClientSnapshotMetadata.getCurrentCopy()) {
				if (!known.contains(m.snapshotName)) return m.snapshotName;
			}
			return null;
		}, 60000));
		// The imported frame, found after the first import, is read only after the second import
		// has been seen.
		out("snapshot.imported.view", await(() -> edt(() -> {
			List<String> m = machines((FactFinderFrame) imported);
			return m.isEmpty() ? null : m;
		}), 30000));
	}

	/** Reports > Comparison Report... on the explorer, Choose a Snapshot, then a click on the list's File Size heading. */
	private static void snapshotSort(AppExplorerAppMap map) throws Exception {
		edt(() -> {
			for (FactFinderTab tab : frame.getTabs()) {
				// Selecting the tab holding this map makes the report act on its explorer.
				if (tab instanceof TabWithAppMap && ((TabWithAppMap) tab).getAppMap() == map) frame.setSelectedTab(tab);
			}
			MainReportsMenu reports = (MainReportsMenu) menu("Reports");
			reports.menuOpened();
			menuItem(reports, "Comparison Report...").doClick();
			reports.menuClosed();
			return null;
		});
		Window wizard = waitWindow("Comparison Report");
		edt(() -> {
			button(wizard, "Choose a Snapshot").doClick();
			return null;
		});
		out("snapshot.sort.rows", await(() -> edt(() -> {
			// Each snapshot row carries a "Select >" button, so their count is the row count.
			List<AbstractButton> rows = find(wizard, AbstractButton.class, b -> "Select >".equals(b.getText()));
			return rows.isEmpty() ? null : rows.size();
		}), 20000));
		out("snapshot.sort.filesize", edt(() -> {
			javax.swing.JLabel heading = find(wizard, javax.swing.JLabel.class, l -> "File Size".equals(l.getText())).get(0);
			// A synthetic click at (1, 1) with no modifiers on the heading label; the same count
			// afterwards shows the rows were kept.
			heading.dispatchEvent(new MouseEvent(heading, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			return find(wizard, AbstractButton.class, b -> "Select >".equals(b.getText())).size();
		}));
		edt(() -> {
			wizard.dispose();
			return null;
		});
	}

	/**
	 * Visible machine names across every tab with an app map, sorted, e.g. "[app01, db01, web01]".
	 */
	private static List<String> machines(FactFinderFrame f) {
		List<String> names = new ArrayList<String>();
		for (FactFinderTab tab : f.getTabs()) {
			if (tab instanceof TabWithAppMap && ((TabWithAppMap) tab).getAppMap() != null) {
				for (Machine m : ((TabWithAppMap) tab).getAppMap().getYFilesModelMapper().getVisibleMachines()) names.add(m.getName());
			}
		}
		java.util.Collections.sort(names);
		return names;
	}

	// ------------------------------------------------------------------ support

	interface Job {
		void run() throws Exception;
	}

	/**
	 * A Throwable prints its stack trace and name.error=message; it never propagates, so the next
	 * section runs.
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
	 * Keys containing spaces, such as tools[...].enabled, fall outside keyValues's key pattern and
	 * show only in the raw output.
	 */
	private static void out(String key, Object value) {
		Globals.RealSystemOut.println(key + "=" + value);
	}

	private static Window waitFor(Predicate<Window> p) throws Exception {
		// Only windows with a title are tried, which also keeps title-based predicates from seeing
		// null; gives up after 30 s with IllegalStateException.
		return ScreenHelper.waitWindow(x -> title(x) != null && p.test(x), 30000);
	}

	private static Window waitWindow(String t) throws Exception {
		return waitFor(w -> t.equals(title(w)));
	}

	private static Window waitWindowStarting(String t) throws Exception {
		return waitFor(w -> title(w).startsWith(t));
	}

	/** Answers the next file chooser dialog with this file. */
	private static void answerFileChooser(File file) {
		// A daemon thread, so it never holds the JVM open; it waits for any titled window
		// containing a file chooser.
		Thread t = new Thread(() -> {
			try {
				Window w = waitFor(x -> !find(x, JFileChooser.class, c -> true).isEmpty());
				SwingUtilities.invokeLater(() -> {
					JFileChooser c = find(w, JFileChooser.class, x -> true).get(0);
					// The file is set and approved on the event thread, as with a user's choice.
					c.setSelectedFile(file);
					c.approveSelection();
				});
			} catch (Exception e) {
				e.printStackTrace(Globals.RealSystemOut);
			}
		}, "answer file chooser");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Looks only at the menu's direct items, by exact text, and throws when none matches.
	 */
	private static JMenuItem menuItem(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
		}
		throw new IllegalStateException("no menu item " + text);
	}

	private static TreeSet<String> labels(Component c) {
		TreeSet<String> s = new TreeSet<String>();
		// Sorted and without duplicates, so membership tests ignore order and repeats.
		for (javax.swing.JLabel l : find(c, javax.swing.JLabel.class, x -> x.getText() != null)) s.add(l.getText());
		return s;
	}

	private static TreeSet<String> buttons(Component c) {
		TreeSet<String> s = new TreeSet<String>();
		for (AbstractButton b : find(c, AbstractButton.class, x -> x.getText() != null)) s.add(b.getText());
		return s;
	}

	private static List<String> tabs(Component c) {
		List<String> s = new ArrayList<String>();
		// Titles of every tabbed pane in the tree, in depth-first order, joined into one list.
		for (JTabbedPane p : find(c, JTabbedPane.class, x -> true)) {
			for (int i = 0; i < p.getTabCount(); i++) s.add(p.getTitleAt(i));
		}
		return s;
	}

	private static void selectTab(Component c, String title) {
		// Selects the title in every tabbed pane that has it; panes without it are left alone.
		for (JTabbedPane p : find(c, JTabbedPane.class, x -> true)) {
			int i = p.indexOfTab(title);
			if (i >= 0) p.setSelectedIndex(i);
		}
	}
}
