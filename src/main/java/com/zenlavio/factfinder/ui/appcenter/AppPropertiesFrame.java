/*
 * Shows a properties window for one application, built entirely by refreshUI as a set of tabs: an
 * overview with name editing and status, the root processes, all participant processes, the
 * inclusion and exclusion rules, and an optional plugin-data tab. The app's alert counts are
 * cached in two fields. They are computed once in the constructor and recomputed by a listener on
 * the client alert configuration, which rebuilds the tabs only when a count changes. Each edit
 * (rename, reset name, delete a rule) takes two fresh copies of the app-list configuration and
 * changes only the second. It then sends both to the server through a SwingRmiCall as a
 * before/after pair.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.ui.components.JLabelBold;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.PluginDataHelper;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertUtils;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.CollectionUtils;
import com.jidesoft.tree.SortableTreeModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class AppPropertiesFrame extends APropertiesFrame {
	/**
	 * Final, so the same listener instance that the constructor registers with
	 * ClientAlertConfiguration stays reachable from this frame.
	 */
	private final BlueEventListener alertConfigChangeListener;

	/**
	 * Cached so the listener can compare them with fresh counts and skip a rebuild when nothing
	 * changed; buildStatusPanel reads them.
	 */
	private int numAppAlerts;
	private int numTxAlerts;


	public AppPropertiesFrame(Application application) {
		super(application);

		// Counts are set before the listener is registered and before the first refreshUI, so the
		// first status panel already shows them; appPolicy comes from the superclass.
		AlertConfiguration alertConfiguration = ClientAlertConfiguration.getCurrentCopy();
		numAppAlerts = AlertUtils.getNumAppAlerts(alertConfiguration, appPolicy);
		numTxAlerts = AlertUtils.getNumTxAlerts(alertConfiguration, appPolicy);
		alertConfigChangeListener = new BlueEventListener() {
			public void eventHappened(Object evt) {
				AlertConfiguration alertConfig = ClientAlertConfiguration.getCurrentCopy();
				int newAppAlerts = AlertUtils.getNumAppAlerts(alertConfig, appPolicy);
				int newTxAlerts = AlertUtils.getNumTxAlerts(alertConfig, appPolicy);
				// Only a change in either count rebuilds the UI; e.g. a new transaction alert
				// moves numTxAlerts from 0 to 1 and triggers refreshUI, while alert edits that
				// leave both counts equal do nothing.
				if(numAppAlerts != newAppAlerts || numTxAlerts != newTxAlerts) {
					numAppAlerts = newAppAlerts;
					numTxAlerts = newTxAlerts;
					refreshUI();
				}
			}
		};
		ClientAlertConfiguration.addListener(alertConfigChangeListener);

		refreshUI();
	}

	@Override
	protected void refreshUI() {
		Application modelFact = modelGraph.getAppModel().findOrCreateApplication(appPolicy);
		AppContents appContents = modelFact.getAppContents();
		// The tab index is captured before removeAll so a rebuild keeps the user on the same tab
		// by position; it is -1 when no tabs exist yet, and then the default selection is kept.
		int selectedTab = tabbedPane.getSelectedIndex();
		tabbedPane.removeAll();

		JPanel overviewTab = new JPanel(new MigLayout("flowy, fillx"));
		overviewTab.add(buildNamePanel(), "growx, gap bottom 15");
		overviewTab.add(buildStatusPanel(), "growx");
		tabbedPane.addTab("Overview", overviewTab);

		tabbedPane.addTab("Root Processes", buildProcessesTab(appContents.getRoots()));
		tabbedPane.addTab("Participants", buildProcessesTab(appContents.getAllProcessesInApp()));
		tabbedPane.addTab("Rules", buildRulesTab());

		if(PluginDataHelper.showPluginDataTab())
			tabbedPane.addTab("Plugin Data", buildPluginDataTab(appContents));

		if(selectedTab != -1)
			tabbedPane.setSelectedIndex(selectedTab);

		setTitle("Properties for App " + appPolicy.getPrimaryLabel());
	}

	/**
	 * Index 3 is Rules because refreshUI adds Overview, Root Processes, Participants and Rules in
	 * that order; reordering those tabs means changing this index.
	 */
	public void selectRulesTab() {
		tabbedPane.setSelectedIndex(3);
	}

	private JPanel buildNamePanel() {
		JPanel namePanel = new JPanel(new MigLayout());
		namePanel.setBorder(BlueSwingUtilities.createTitledBorder("Application Name"));
		namePanel.add(new JLabel("You may choose a new name for this application.  FactFinder will remember the new name."), "span");
		namePanel.add(new JLabel("Name:"), "align right");
		final JTextField field = new JTextField(appPolicy.getPrimaryLabel());
		namePanel.add(field, "w 300, align left");
		// Only an admin connection may edit the name.
		field.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());

		final JButton updateNameButton = new JButton();
		// After each key release the button is enabled only if the trimmed text is non-empty; e.g.
		// "   " disables it.
		field.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent arg0) {
				updateNameButton.setEnabled(field.getText().trim().length() > 0);
			}
		});
		updateNameButton.setAction(new SwingRmiAdminAction("Update Name") {
			@Override public void actionPerformed(ActionEvent e) {
				String newName = field.getText();
				// Blank names are rejected here as well, not only through the button's enabled
				// state.
				if(newName.trim().isEmpty())
					return;
				AppListConfiguration startingAlc = ClientAppListConfiguration.getCurrentCopy();
				String existingCustomName = startingAlc.getCustomAppName(appPolicy.getRootProcessPolicy());
				// existingCustomName is null when no custom name is stored; equals(null) is false,
				// so the rename goes on.
				if(newName.equals(existingCustomName))
					return;    // no change, do nothing

				// Typing the default name back is handled as removing the custom name, not as
				// storing a custom name equal to the default; with no custom name stored, nothing
				// is sent.
				String defaultName = appPolicy.getRootProcessPolicy().getNameForAppList();
				if(newName.equals(defaultName)) {
					if(existingCustomName != null)
						removeCustomAppName(startingAlc);
				}
				else {
					// A second fresh copy is edited so startingAlc keeps the unchanged state; the
					// server receives the before and after pair.
					AppListConfiguration newAlc = ClientAppListConfiguration.getCurrentCopy();
					newAlc.setApplicationNameAsPrimary(appPolicy.getRootProcessPolicy(), newName);

					new SwingRmiCall("Renaming App") {
						@Override public void call() throws Exception {
							ConsoleMain.getServerConnection().changeAppListConfiguration(startingAlc,
							                                                             newAlc);
						}
					}.start();
				}
			}
		});
		namePanel.add(updateNameButton, "gapleft 10");

		// With no custom name stored, reset only puts the current primary label back in the text
		// field, discarding typed text; otherwise it asks the server to drop the custom name.
		JButton resetNameButton = new JButton(new SwingRmiAdminAction("Reset Name") {
			@Override public void actionPerformed(ActionEvent e) {
				AppListConfiguration alc = ClientAppListConfiguration.getCurrentCopy();
				String existingCustomName = alc.getCustomAppName(appPolicy.getRootProcessPolicy());
				if(existingCustomName == null)
					field.setText(appPolicy.getPrimaryLabel());
				else
					removeCustomAppName(alc);
			}
		});
		namePanel.add(resetNameButton, "gapleft 10");
		return namePanel;
	}

	/**
	 * startingAlc is the caller's unchanged copy and is sent as the "before" state; the copy
	 * edited here is the "after" state.
	 */
	private void removeCustomAppName(final AppListConfiguration startingAlc) {
		AppListConfiguration newAlc = ClientAppListConfiguration.getCurrentCopy();
		newAlc.removeCustomApplicationName(appPolicy.getRootProcessPolicy());
		new SwingRmiCall("Removing Custom App Name") {
			@Override public void call() throws Exception {
				ConsoleMain.getServerConnection().changeAppListConfiguration(startingAlc,
				                                                             newAlc);
			}
		}.start();
	}

	private JPanel buildStatusPanel() {
		Application modelFact = modelGraph.getAppModel().findOrCreateApplication(appPolicy);
		JPanel statusTab = new JPanel(new MigLayout("wrap 2, gap 5 10"));
		statusTab.setBorder(BlueSwingUtilities.createTitledBorder("Application Details"));

		List<String> appConfig = ClientAppListConfiguration.getCurrentCopy().getAppConfigText(appPolicy);
		// The auto-discovered marker is inserted first, ahead of the configured definition lines.
		if(modelFact.isDiscovered())
			appConfig.add(0, "Auto-Discovered (Not removable)");

		statusTab.add(new JLabelBold("App Definition"), "top");
		// The lines are joined with <br> inside an HTML label so each shows on its own line, e.g.
		// ["A","B"] shows as two lines; an empty list shows "None".
		statusTab.add(new JLabel(appConfig.isEmpty() ? "None" :
				"<html>" + CollectionUtils.toSimpleDelimitedList(
				appConfig, "<br>")));

		List<String> monitoring = new ArrayList();
		if(ClientProfileConfiguration.getCurrentCopy().getWatchedApps().contains(appPolicy))
			monitoring.add("Added to Dashboard");
		// Uses the cached counts, so this panel reflects the listener's last update.
		if(numAppAlerts > 0)
			monitoring.add(numAppAlerts + " App Alert(s)");
		if(numTxAlerts > 0)
			monitoring.add(numTxAlerts + " associated Tx Alert(s)");

		statusTab.add(new JLabelBold("App Monitoring"), "top");
		statusTab.add(
				new JLabel(monitoring.isEmpty() ? "None" :
						"<html>" + CollectionUtils.toSimpleDelimitedList(
							monitoring, "<br>")));

		return statusTab;
	}

	/**
	 * Groups the processes into nested Hashtables (machine to process group to process) and turns
	 * them into a sorted, fully expanded tree with a hidden root. Processes with no group are
	 * skipped.
	 */
	private static JPanel buildProcessesTab(Collection<Process> processes) {
		JPanel panel = new JPanel(new BorderLayout());

		// machine -> process group -> process, turned into tree nodes below
		Hashtable machineHash = new Hashtable();
		for(Process proc : processes) {
			Machine machine = proc.getMachine();
			ProcessGroup group = proc.getGroup();
			if (group == null)
				continue;

			if(!machineHash.containsKey(machine))
				machineHash.put(machine, new Hashtable());

			Hashtable processGroupHash = (Hashtable) machineHash.get(machine);
			if(!processGroupHash.containsKey(group))
				processGroupHash.put(group, new Hashtable());

			Hashtable procHash = (Hashtable) processGroupHash.get(group);
			// Each process maps to itself, so duplicates collapse; because the value is not a
			// collection, createChildren makes it a leaf.
			procHash.put(proc, proc);
		}

		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		// Each Hashtable key becomes a node, shown by the tree through its toString, and each
		// nested Hashtable becomes its children.
		JTree.DynamicUtilTreeNode.createChildren(root, machineHash);
		SortableTreeModel sortableTreeModel = new SortableTreeModel(new DefaultTreeModel(root));
		// Sorting makes the display order independent of Hashtable iteration order.
		sortableTreeModel.sort();
		JTree tree = new JTree(sortableTreeModel);
		tree.setRootVisible(false);
		// getRowCount is read on every pass, so rows revealed by expanding a node are expanded
		// too, and all three levels open.
		for(int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);

		panel.add(new JScrollPane(tree));
		return panel;
	}

	private Component buildRulesTab() {
		JPanel rulesTab = new JPanel(new MigLayout("wrap 2"));
		ApplicationRootPolicy rootPolicy = appPolicy.getRootProcessPolicy();
		AppListConfiguration alc = ClientAppListConfiguration.getCurrentCopy();
		rulesTab.add(new JLabelBold("Root policy"));
		rulesTab.add(new JLabel(rootPolicy.getNameForPropertyDisplay()), "wrap");
		rulesTab.add(new JLabelBold("Inclusions"));
		// Each list gets the rules stored for this root policy in the current app-list
		// configuration.
		rulesTab.add(new InclusionList(rootPolicy, alc.getInclusions(rootPolicy)));
		rulesTab.add(new JLabelBold("Exclusions"));
		rulesTab.add(new ExclusionList(rootPolicy, alc.getExclusions(rootPolicy)));
		return new JScrollPane(rulesTab);
	}

	/**
	 * Lists one row per matching policy: its text and an admin-only Delete button. Subclasses
	 * decide in customize what deleting means. The constructor parameter is named inclusions, but
	 * ExclusionList passes exclusions through it.
	 */
	public abstract class AppShapingList extends JPanel {
		protected final ApplicationRootPolicy rootPolicy;

		public AppShapingList(ApplicationRootPolicy rootPolicy,
				Set<ModelElementMatchingPolicy<Process>> inclusions)
		{
			super(new MigLayout("wrap 2"));
			this.rootPolicy = rootPolicy;


			for(final ModelElementMatchingPolicy<Process> shaping : inclusions) {
				add(new JLabel(shaping.toString()));
				add(new JButton(new SwingRmiAdminAction("Delete") {
					@Override public void actionPerformed(ActionEvent e) {
						clickOn(shaping);
					}
				}));
			}
		}

		/**
		 * Like the rename path, two fresh copies are taken; only newAlc is changed by customize,
		 * and both go to the server as before and after.
		 */
		public void clickOn(ModelElementMatchingPolicy<Process> shaper) {
			final AppListConfiguration startingAlc = ClientAppListConfiguration.getCurrentCopy();
			AppListConfiguration newAlc = ClientAppListConfiguration.getCurrentCopy();
			customize(newAlc, shaper);

			new SwingRmiCall("Naming App") {
				@Override public void call() throws Exception {
					ConsoleMain.getServerConnection().changeAppListConfiguration(startingAlc,
					                                                             newAlc);
				}
			}.start();
		}

		public abstract void customize(AppListConfiguration alc,
		                               ModelElementMatchingPolicy<Process> shaping);
	}

	public class InclusionList extends AppShapingList {

		public InclusionList(ApplicationRootPolicy rootPolicy,
				Set<ModelElementMatchingPolicy<Process>> inclusions)
		{
			super(rootPolicy, inclusions);
		}

		@Override public void customize(AppListConfiguration alc,
				ModelElementMatchingPolicy<Process> shaping)
		{
			// Deleting from this list removes the policy from the root policy's inclusions.
			alc.removeApplicationInclusion(rootPolicy, shaping);
		}
	}

	public class ExclusionList extends AppShapingList {

		public ExclusionList(ApplicationRootPolicy rootPolicy,
		                     Set<ModelElementMatchingPolicy<Process>> exclusions)
		{
			super(rootPolicy, exclusions);
		}

		@Override public void customize(AppListConfiguration alc,
		                                ModelElementMatchingPolicy<Process> shaping)
		{
			// Deleting from this list removes the policy from the root policy's exclusions.
			alc.removeApplicationExclusion(rootPolicy, shaping);
		}
	}
}
