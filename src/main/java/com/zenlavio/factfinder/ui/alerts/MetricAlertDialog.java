/*
 * Provides a Swing window for adding, editing or viewing one metric alert rule. A new rule starts
 * from a MetricSource, and an existing rule is loaded from the MetricAlertRule passed in. Each
 * constructor only fills state; show() builds the form from that state and registers for
 * alert-configuration changes. The form holds a context panel, a threshold row with "N of M" and
 * backoff options, the action tables and a custom-parameter table. "Test and Save Alert" builds a
 * VotingMetricAlertRule, counts how many items it matches and how many alerts it would fire
 * against live data, and after confirmation sends the old and new AlertConfiguration to the
 * server.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.ManageAlertsTab;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.DisclosureTriangle;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.JLabelBold;
import com.zenlavio.factfinder.ui.components.ValidatingNumberField;
import com.zenlavio.factfinder.ui.components.ValidatingTextComponent;
import com.zenlavio.factfinder.ui.components.ValidatingTextField;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.factfinder.ui.util.InteractiveCell;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertActionHandler;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.alerts.metric.ThresholdOperatorNames.ThresholdOperator;
import com.zenlavio.ms.alerts.metric.VotingMetricAlertRule;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.ObjectHolder;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;

public class MetricAlertDialog extends BlueFrame
{
	/**
	 * Upper bound, in minutes, for the backoff field: 24 * 60 = 1440 minutes, which is one day.
	 */
	private final static int MAX_BACKOFF = 24 * 60;
	/**
	 * N in "trigger when beyond threshold for N of M measurements". It defaults to 3, is kept
	 * between 1 and M by the spinner listeners, and is replaced from a voting rule when editing.
	 */
	private final ObjectHolder<Integer> holderN = new ObjectHolder<Integer>(3);
	/**
	 * M in "N of M measurements". It defaults to 4 and is kept between N and 40 by the spinner
	 * listeners.
	 */
	private final ObjectHolder<Integer> holderM = new ObjectHolder<Integer>(4);
	/**
	 * Null when an existing rule is edited; the metric finder then comes from oldRule instead.
	 */
	private final MetricSource metricSource;
	/**
	 * Null when adding. A non-null value switches the title to Edit/View, adds a Delete button and
	 * makes saving replace this rule rather than add a new one.
	 */
	private final MetricAlertRule oldRule;
	/**
	 * Choices for the metric combo. It is null when there is no metric source, which is the edit
	 * case, or when the list is limited to average response time and the source has no such field;
	 * the combo then becomes a fixed label.
	 */
	private final MetricDisplayInformation[] possibleMetricTypes;
	/**
	 * Names of the alert actions the saved rule will trigger. The popup, SCOM and table checkboxes
	 * all write straight into this set, and config changes prune it.
	 */
	private final Set<String> enabledActionNames = new HashSet<String>();
	/**
	 * Created in the private constructor, registered in buildUI, and it rebuilds the action panel
	 * whenever the client alert configuration changes.
	 */
	private final BlueEventListener configChangeListener;
	/**
	 * Backoff shown in whole minutes; integer division by the per-minute millisecond count drops
	 * any partial minute. It is multiplied back to milliseconds when the rule is built.
	 */
	private int backoffMinutes = VotingMetricAlertRule.DEFAULT_T / Duration.ONE_MINUTE.getMS();
	private boolean backoffEnabled = true;
	private MetricDisplayInformation metricDisplayInformation;
	private ThresholdOperator operator;
	/**
	 * The value -1 marks a new rule with no threshold yet; the threshold field displays it as 0.
	 */
	private int threshold;
	private final ActionPanel actionPanel = new ActionPanel();
	private JCheckBox scomCheckBox;
	private CustomActionParamsPanel customActionParamsPanel;
	private JLabel scomCustomActionWarningLabel;
	private final JCheckBox includeNonTxCheckBox = new JCheckBox("Include Non-Transactional Traffic");
	private AMetricAlertContextPanel contextPanel;
	private JLabel thresholdUnitsLabel;
	private ValidatingNumberField thresholdTextField;
	private JLabel backoffLabel1, backoffLabel2;
	private ValidatingNumberField backoffTimeField;
	private JCheckBox backoffEnabledCheckBox;
	/**
	 * Set by show(). showAdminPanel uses it to find the owning window for admin panels.
	 */
	private Container parent;
	private DisclosureTriangle thresholdOptions;

	/**
	 * Opens an Add dialog over every alert field the source offers.
	 */
	public MetricAlertDialog(MetricSource metricSource, MetricDisplayInformation initialMetricType)
	{
		this(metricSource, initialMetricType, false);
	}

	/**
	 * Add mode. When limitToAverageResponse is true, only the AverageResponseTime field is
	 * offered.
	 */
	public MetricAlertDialog(MetricSource metricSource, MetricDisplayInformation initialMetricType, boolean limitToAverageResponse)
	{
		this("Add", metricSource, null, limitToAverageResponse);

		// Runs after the delegated constructor because it needs possibleMetricTypes to be filled
		// in.
		metricDisplayInformation = getInitialMetricDisplayInformation(initialMetricType);
		operator = ThresholdOperator.Greater;
		// A negative value marks "no threshold yet" and is shown as 0 in the field.
		threshold = -1;

		// Initially turn on the default alerts
		for (Map.Entry<String, AlertAction> entry : ClientAlertConfiguration.getCurrentActionsCopy().entrySet())
			if (entry.getValue().isDefault)
				enabledActionNames.add(entry.getKey());
		// Built last because its SCOM note reads enabledActionNames, which must already hold the
		// default actions.
		customActionParamsPanel = new CustomActionParamsPanel();
	}

	public MetricAlertDialog(MetricAlertRule oldRule)
	{
		this(oldRule, false);
	}

	/**
	 * Edit mode when connected as admin, otherwise a read-only View. All values are copied from
	 * oldRule, and metricSource stays null.
	 */
	public MetricAlertDialog(MetricAlertRule oldRule, boolean limitToAverageResponse)
	{
		this(SwingRmiAdminAction.isConnectedAsAdmin() ? "Edit" : "View", null, oldRule, limitToAverageResponse);

		metricDisplayInformation = oldRule.getMetricDisplayInformation();
		operator = oldRule.getOperator();
		threshold = oldRule.getThreshold();
		enabledActionNames.addAll(oldRule.getAlertActions());
		// The checkbox is a field created before construction, so its state can be set here even
		// though the UI is not built yet.
		includeNonTxCheckBox.setSelected(oldRule.shouldIncludeNonTxTraffic());
		// Only voting rules carry N, M and backoff; any other rule keeps the defaults of 3 of 4
		// and the default backoff.
		if (oldRule instanceof VotingMetricAlertRule)
		{
			VotingMetricAlertRule vmar = (VotingMetricAlertRule) oldRule;
			holderN.set(vmar.getHitsNeededToFire());
			holderM.set(vmar.getSpan());

			backoffMinutes = vmar.getBackoffTime() / Duration.ONE_MINUTE.getMS();
			backoffEnabled = vmar.isBackoffEnabled();
		}

		// Created after enabledActionNames and oldRule are set, because its SCOM note and initial
		// rows read them.
		customActionParamsPanel = new CustomActionParamsPanel();
	}

	/**
	 * Shared setup for both modes. Exactly one of metricSource and oldRule is non-null, and
	 * getOriginalMetricFieldsFinder relies on that. It sets only the frame and the metric list;
	 * the widgets are built later in show().
	 */
	private MetricAlertDialog(String title, MetricSource metricSource, MetricAlertRule oldRule, boolean limitToAverageResponse)
	{
		this.metricSource = metricSource;
		this.oldRule = oldRule;
		MetricFieldsFinder initialFinder = getOriginalMetricFieldsFinder();
		if (limitToAverageResponse)
		{
			MetricDisplayInformation averageResponseInfo = null;
			// Looks for the field named AverageResponseTime; if none is found, possibleMetricTypes
			// ends up null and the metric appears as a label.
			MetricDisplayInformation[] possibles = metricSource == null ? null : metricSource.getPossibleAlertFields();
			if (possibles != null)
				for (MetricDisplayInformation info : possibles)
					if ("AverageResponseTime".equals(info.getFieldName()))
					{
						averageResponseInfo = info;
						break;
					}
			possibleMetricTypes = averageResponseInfo == null ? null : new MetricDisplayInformation[] { averageResponseInfo };
		}
		else
			possibleMetricTypes = metricSource == null ? null : metricSource.getPossibleAlertFields();
		// For example, an Add dialog whose finder reports a rule type R gets the title "Add Alert:
		// R".
		setTitle(title + " Alert: " + initialFinder.getRuleType());

		// Two columns: right-aligned captions on the left and left-aligned content on the right;
		// rows that start with "skip" leave the caption column empty.
		setLayout(new MigLayout("insets 5 5 5 5, gapy 1", "[right][left]"));
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Forwards every config-change event to the action panel, which rebuilds itself only when
		// the set of actions really differs.
		configChangeListener = new BlueEventListener()
		{
			@Override
			public void eventHappened(Object object)
			{
				actionPanel.handleAlertConfigChange();
			}
		};
	}

	/**
	 * Chooses the starting metric. It first tries an exact match, then tries again with a trailing
	 * FrontEnd and then BackEnd suffix removed. For example, a field named XFrontEnd is looked up
	 * as X. If both fail, or no metric is given, the first possible type is used.
	 */
	private MetricDisplayInformation getInitialMetricDisplayInformation(MetricDisplayInformation initialMetricType)
	{
		if (initialMetricType != null)
		{
			// Prefer the exact match and then try a close match
			for (MetricDisplayInformation possible : possibleMetricTypes)
				if (possible.equals(initialMetricType))
					return possible;

			// The name is passed through removeEnd twice: "FrontEnd" is stripped first, then
			// "BackEnd". MetricDisplayManager resolves the remaining core name to a display entry.
			MetricDisplayInformation coreInfo = MetricDisplayManager.findField(StringUtils.removeEnd(StringUtils.removeEnd(initialMetricType.getFieldName(), "FrontEnd"), "BackEnd"));
			if (coreInfo != null)
				for (MetricDisplayInformation possible : possibleMetricTypes)
					if (possible.equals(coreInfo))
						return possible;
		}
		return possibleMetricTypes[0];
	}

	/**
	 * Returns the source's finder when adding and the old rule's finder when editing; context,
	 * rule type and the non-transactional option all come from it.
	 */
	private MetricFieldsFinder getOriginalMetricFieldsFinder()
	{
		return metricSource == null ? oldRule.getMetricFinder() : metricSource.getMetricsFinder();
	}

	/**
	 * Must be called once after construction; it builds all widgets, packs against the parent and
	 * brings the window forward. Only admins get focus placed in the threshold field, since the
	 * field is disabled for everyone else.
	 */
	public void show(Container parent)
	{
		this.parent = parent;
		buildUI();
		packAndShow(parent);
		toFront();
		if (SwingRmiAdminAction.isConnectedAsAdmin())
			thresholdTextField.requestFocus();
	}

	/**
	 * The order of these calls is the row order in the MigLayout grid. The listener is registered
	 * before the first explicit refresh so that no configuration change is missed between the two.
	 */
	private void buildUI()
	{
		addContextAndOptionsPanel(this);
		addThresholdAndOptionsPanel(this);
		addActionsAndOptionsPanel(this);
		addButtons(this);
		ClientAlertConfiguration.addListener(configChangeListener);
		// Fills the action panel for the first time; after this, only real configuration changes
		// rebuild it.
		actionPanel.handleAlertConfigChange();
	}

	/**
	 * Docked south so the buttons stay at the bottom no matter how many grid rows come before
	 * them.
	 */
	private void addButtons(Container panel)
	{
		panel.add(makeButtonPanel(getRootPane()), "dock south");
	}

	/**
	 * The actions section starts expanded when any action is already enabled, and the
	 * custom-parameter section starts expanded when the edited rule has parameters.
	 */
	private void addActionsAndOptionsPanel(Container panel)
	{
		panel.add(new JLabel("Action:"), "aligny top, gaptop 5");
		panel.add(new JLabel("<html>Show an alert in the events panel</html>"), "aligny top, gaptop 5, wrap");
		DisclosureTriangle actionPanelTriangle = new DisclosureTriangle(actionPanel, "Additional Actions", true);
		if (!enabledActionNames.isEmpty())
			actionPanelTriangle.setCollapsed(false);
		panel.add(actionPanelTriangle, "skip, gaptop 5, align left, span");
		DisclosureTriangle customParamsPanelTriangle = new DisclosureTriangle(customActionParamsPanel, "Custom Action Parameters", true);
		panel.add(customParamsPanelTriangle, "skip, gaptop 5, align left, span");
		if (oldRule != null && !oldRule.getCustomActionParams().isEmpty())
			customParamsPanelTriangle.setCollapsed(false);
	}

	/**
	 * Adds a checkbox, a minutes field and labels on one row. enableBackoffComponents runs last
	 * because it uses the field and both labels.
	 */
	private void addBackoffFields(Container panel)
	{
		backoffLabel1 = new JLabel("Don't trigger again for at least");
		backoffLabel2 = new JLabel("minutes");
		backoffEnabledCheckBox = new JCheckBox();
		backoffEnabledCheckBox.setSelected(backoffEnabled);
		backoffEnabledCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				backoffEnabled = backoffEnabledCheckBox.isSelected();
				enableBackoffComponents();
			}
		});
		backoffEnabledCheckBox.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		panel.add(backoffEnabledCheckBox, "w 20!");
		panel.add(backoffLabel1, "alignx left, split 3");
		// Starts with the current backoff and accepts values from 0 to MAX_BACKOFF minutes.
		backoffTimeField = new ValidatingNumberField(backoffMinutes, 0, MAX_BACKOFF);
		backoffTimeField.setToolTipText("The number of minutes before this alert can fire again, up to a max of " + MAX_BACKOFF);
		backoffTimeField.setOpaque(false);
		backoffTimeField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		panel.add(backoffTimeField, "w 45!");
		panel.add(backoffLabel2, "wrap");
		enableBackoffComponents();
	}

	/**
	 * The finder creates its own context panel; the Save action later reads the finder back from
	 * that panel.
	 */
	private void addContextAndOptionsPanel(Container panel)
	{
		MetricFieldsFinder initialFinder = getOriginalMetricFieldsFinder();
		contextPanel = initialFinder.createContextPanel(metricSource);
		panel.add(new JLabel(initialFinder.getRuleType() + ":"), "aligny top");
		panel.add(contextPanel, "aligny top, wrap");
	}

	/**
	 * Builds the "metric, operator, value, units" row and then a collapsible panel holding the
	 * N-of-M spinners, the backoff row and the optional non-transactional checkbox.
	 */
	private void addThresholdAndOptionsPanel(Container panel)
	{
		panel.add(new JLabel("Threshold:"), "aligny top, gapy 5 0");
		panel.add(makeMetricTypeCombo(metricDisplayInformation, getBackground()), "wmin 75, split 4, gapy 5 0");
		panel.add(makeOperatorCombo(getBackground()), "split 4");
		// Accepts 0 up to Integer.MAX_VALUE; the -1 of a new rule is shown as 0.
		thresholdTextField = new ValidatingNumberField(threshold < 0 ? 0 : threshold, 0, Integer.MAX_VALUE);
		thresholdTextField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		panel.add(thresholdTextField, "width 10%!, gap top 4");
		thresholdUnitsLabel = new JLabel();
		panel.add(thresholdUnitsLabel, "width 15%!, wrap");

		RoundedPanel thresholdOptionsPanel = new RoundedPanel(new MigLayout("insets 5 5 5 5"));
		thresholdOptionsPanel.add(new JLabel("Trigger when beyond threshold for"), "skip, aligny top, alignx left, gapy 2, split 5");
		// N may range from 1 to min(M, 40). With the defaults N=3 and M=4, N ranges 1..4.
		final SpinnerNumberModel spinnerModelN = new SpinnerNumberModel(holderN.get().intValue(), 1, Math.min(holderM.get().intValue(), 40), 1);
		// M may range from max(N, 1) to 40. With the defaults, M ranges 3..40.
		final SpinnerNumberModel spinnerModelM = new SpinnerNumberModel(holderM.get().intValue(), Math.max(holderN.get().intValue(), 1), 40, 1);
		// Each spinner's change moves the other's bound, so N never exceeds M. For example,
		// raising N to 4 raises M's minimum to 4.
		spinnerModelN.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent ce)
			{
				holderN.set(spinnerModelN.getNumber().intValue());

				spinnerModelM.setMinimum(Math.max(holderN.get().intValue(), 1));
			}
		});
		// Lowering M to 3 caps N's maximum at 3; the 40 cap keeps N inside the M spinner's own
		// range.
		spinnerModelM.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent ce)
			{
				holderM.set(spinnerModelM.getNumber().intValue());

				spinnerModelN.setMaximum(Math.min(holderM.get().intValue(), 40));
			}
		});
		JSpinner spinnerN = new JSpinner(spinnerModelN);
		spinnerN.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		thresholdOptionsPanel.add(spinnerN, "w 42!");
		thresholdOptionsPanel.add(new JLabel("of"));
		JSpinner spinnerM = new JSpinner(spinnerModelM);
		spinnerM.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		// The maximum is read from the model, so the tooltip reads "up to 40".
		spinnerM.setToolTipText("Number of 15 second measurements, up to " + spinnerModelM.getMaximum());
		thresholdOptionsPanel.add(spinnerM, "w 42!");
		thresholdOptionsPanel.add(new JLabel("measurements"), "wrap");
		addBackoffFields(thresholdOptionsPanel);

		// The non-transactional option appears only when the finder lists metric types that can
		// exclude traffic; the call below then sets the units label and the checkbox's enabled
		// state for the current metric.
		if (getOriginalMetricFieldsFinder().getTypesThatCanExcludeSomeTraffic() != null)
		{
			thresholdOptionsPanel.add(includeNonTxCheckBox, "span, wrap");
			handleMetricTypeChanged(metricDisplayInformation);
		}

		// Starts collapsed while every option is at its default (N=3, M=4, backoff on with the
		// default minutes); any other value opens it so the change is visible.
		thresholdOptions = new DisclosureTriangle(thresholdOptionsPanel, "Threshold Options", true);
		if (holderM.get().intValue() != 4 ||
			holderN.get().intValue() != 3 ||
			!backoffEnabled ||
			backoffMinutes != VotingMetricAlertRule.DEFAULT_T / Duration.ONE_MINUTE.getMS())
			thresholdOptions.setCollapsed(false);
		panel.add(thresholdOptions, "skip, w 475!, gaptop 5, align left, span");
	}

	/**
	 * Relies on show() having set parent.
	 */
	private void showAdminPanel(AdminAction action)
	{
		Window parentWindow = BlueSwingUtilities.getWindowAncestor(parent);
		AdminFrame.getInstance().showPanel(action, parentWindow);
	}

	/**
	 * Cancel, Delete (edit/view only) and Manage Alerts sit on the left, and Test and Save on the
	 * right; Test and Save is the root pane's default button, so Enter triggers it.
	 */
	private JPanel makeButtonPanel(JRootPane rootPane)
	{
		JPanel bpanel = new JPanel(new MigLayout("insets 17 5 5 5", "[]push[][]"));
		bpanel.add(new JButton(new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		}), "align left");
		if (oldRule != null)
		{
			JButton deleteButton = new JButton(createDeleteAction("Delete", oldRule, this));
			deleteButton.setToolTipText("Permanently remove this Alert");
			bpanel.add(deleteButton, "align left");
		}
		bpanel.add(new JButton(new AbstractAction("Manage Alerts")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showAdminPanel(ManageAlertsTab.ACTION);
			}
		}), "align right");
		// Validates, builds a candidate rule, dry-runs it on live data, asks for confirmation and
		// then sends the change to the server. Each step returns early and leaves the dialog open.
		JButton testAndSave = new JButton(new SwingRmiAdminAction("Test and Save Alert")
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				boolean hadError = false;
				// Checks the threshold field and then the backoff field, stopping at the first
				// invalid one so only one error popup appears.
				for (ValidatingNumberField f : new ValidatingNumberField[] { thresholdTextField, backoffTimeField })
				{
					// An invalid backoff field may be hidden inside the collapsed options, so
					// those are expanded first so the popup points at a visible field.
					if (!f.hasValidValue())
					{
						// Trigger any validation errors
						if (f == backoffTimeField)
							thresholdOptions.expand();
						f.setOverlayVisible(true);
						f.requestFocusInWindow();
						f.showInvalidPopup();
						hadError = true;
						break;
					}
				}
				if (hadError)
					return;

				// A null finder means the context panel cannot yet form a context; the save is
				// dropped without a message.
				final MetricFieldsFinder finder = contextPanel.getFinder();
				if (finder == null)
					return;

				// New rules are created enabled; an edited rule keeps its existing enabled flag.
				boolean enabled = oldRule == null || oldRule.isEnabled();
				threshold = thresholdTextField.getValue();
				backoffMinutes = backoffTimeField.getValue();

				// The checkbox counts only when the chosen metric supports excluding traffic;
				// otherwise it is ignored even if it is still checked.
				boolean includeNonTx = includeNonTxCheckBox.isSelected() && canCurrentFieldExcludeSomeTraffic(metricDisplayInformation);
				UUID id;
				// Reusing the voting rule's id keeps the identity of the replaced rule; anything
				// else gets a fresh random id.
				if (oldRule instanceof VotingMetricAlertRule)
					id = ((VotingMetricAlertRule) oldRule).getId();
				else
					id = UUID.randomUUID();
				// The constructor takes M before N, and the backoff is converted from minutes to
				// milliseconds. For example, 30 minutes becomes 30 * ONE_MINUTE.getMS().
				final MetricAlertRule rule = new VotingMetricAlertRule(enabled, enabledActionNames, finder, metricDisplayInformation, includeNonTx, operator, threshold, holderM.get().intValue(), holderN.get().intValue(), backoffMinutes * Duration.ONE_MINUTE.getMS(), backoffEnabled, id, customActionParamsPanel.getCustomParams());
				// Collects the metric fields in the console's live model that this rule's context
				// matches; their count is the "matches" number shown.
				Collection<MetricField> allAttributes = rule.findMetricFields(ConsoleMain.getConsoleLiveModel());
				final MutableInt numFiredAlerts = new MutableInt();
				// A dry run at the current time: the handler only counts calls with shouldFire
				// set, and no real action is taken.
				rule.checkConditions(allAttributes, new AlertActionHandler()
				{
					@Override
					public void handleTriggerActions(MetricAlertRule r, long timestamp, MetricSource source, double value, boolean shouldFire) throws Exception
					{
						if (shouldFire)
							numFiredAlerts.increment();
					}
				}, System.currentTimeMillis());

				// For example, 5 matching items and 2 firing results read "matches 5 item(s)" and
				// "would trigger 2 Alert(s)".
				String message = String.format("Based on data from active Collectors:%n - This Context matches %d item(s).%n - This Threshold would trigger %d Alert(s) immediately.%n%nClick 'Save' to save this Alert or 'Cancel' to continue editing.", allAttributes.size(), numFiredAlerts.intValue());
				String[] options = new String[] { "Save", "Cancel" };
				// Options are {"Save", "Cancel"}, so Save is index 0, which equals YES_OPTION. Cancel
				// and closing the window both return to editing.
				if (JOptionPane.showOptionDialog(MetricAlertDialog.this, message, "Validate Alert Configuration", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]) != JOptionPane.YES_OPTION)
					return;

				// The unchanged copy goes to the server together with the new one, which lets the
				// server compare against the state this edit started from.
				final AlertConfiguration oldConfiguration = ClientAlertConfiguration.getCurrentCopy();
				final AlertConfiguration newConfiguration = new AlertConfiguration(oldConfiguration);
				final String message2;
				// With no old rule the new rule is added; otherwise the old rule is replaced in
				// place.
				if (oldRule == null)
				{
					message2 = "Adding Alert";
					newConfiguration.addRule(rule);
				}
				else
				{
					message2 = "Editing Alert";
					newConfiguration.replaceRule(oldRule, rule);
				}
				// The RMI call runs through SwingRmiCall, and the dialog closes only in success();
				// on failure it stays open with the user's input.
				new SwingRmiCall(message2)
				{
					@Override
					public void call() throws Exception
					{
						ConsoleMain.getServerConnection().changeAlertConfiguration(oldConfiguration, newConfiguration);
					}

					@Override
					public void success()
					{
						dispose();
					}
				}.start();
			}
		});
		bpanel.add(testAndSave, "align right");
		rootPane.setDefaultButton(testAndSave);
		return bpanel;
	}

	/**
	 * With no list of metric types, a bold read-only label shows the current metric. Otherwise an
	 * editable combo lists every type and shows all of them without scrolling.
	 */
	private JComponent makeMetricTypeCombo(MetricDisplayInformation fixed, final Color background)
	{
		if (possibleMetricTypes == null)
			return new JLabelBold(metricDisplayInformation.getLongName());

		JComboBox output = new JComboBox(possibleMetricTypes);
		output.setMaximumRowCount(possibleMetricTypes.length);
		output.setOpaque(true);
		output.setBackground(background);
		// The item is selected before the listener is added, so this initial selection does not
		// trigger handleMetricTypeChanged.
		output.setSelectedItem(fixed);
		output.setRenderer(new ListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				MetricDisplayInformation v = (MetricDisplayInformation) value;
				JLabel label = new JLabel(v.getLongName());
				label.setOpaque(true);
				if (isSelected)
					label.setBackground(ZenlaVioColors.COLOR_SELECTED);
				else
					label.setBackground(background);
				return label;
			}
		});
		// Keeps metricDisplayInformation, the units label and the non-transactional checkbox in
		// step with the selection.
		output.addActionListener(new MetricTypeActionListener(output));
		output.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		return output;
	}

	/**
	 * Shows the metric's short units next to the threshold; the non-transactional option is
	 * enabled only for admins and only for metrics that support it.
	 */
	private void handleMetricTypeChanged(MetricDisplayInformation newMetricInformation)
	{
		thresholdUnitsLabel.setText(newMetricInformation.getShortUnitsName());
		includeNonTxCheckBox.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin() && canCurrentFieldExcludeSomeTraffic(newMetricInformation));
	}

	private boolean canCurrentFieldExcludeSomeTraffic(MetricDisplayInformation currentInfo)
	{
		// ArrayUtils.contains returns false for a null array, so finders without such types always
		// answer false.
		return ArrayUtils.contains(getOriginalMetricFieldsFinder().getTypesThatCanExcludeSomeTraffic(), currentInfo);
	}

	/**
	 * Copies the combo's selection into the dialog state that Save reads.
	 */
	private final class MetricTypeActionListener implements ActionListener
	{
		private final JComboBox owner;

		private MetricTypeActionListener(JComboBox owner)
		{
			this.owner = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			metricDisplayInformation = (MetricDisplayInformation) owner.getSelectedItem();
			handleMetricTypeChanged(metricDisplayInformation);
		}
	}

	/**
	 * Offers only the Greater and Less operators and shows each by its short name; the current
	 * operator is preselected before the listener is attached.
	 */
	private JComboBox makeOperatorCombo(final Color background)
	{
		ThresholdOperator greaterThan = ThresholdOperator.Greater;
		ThresholdOperator lessThan = ThresholdOperator.Less;

		Object[] metricOperators = new Object[] { greaterThan, lessThan };

		JComboBox output = new JComboBox(metricOperators);
		output.setOpaque(true);
		output.setBackground(background);
		output.setSelectedItem(operator);
		output.setRenderer(new ListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				ThresholdOperator v = (ThresholdOperator) value;
				JLabel label = new JLabel(v.getShortName());
				label.setOpaque(true);
				if (isSelected)
					label.setBackground(ZenlaVioColors.COLOR_SELECTED);
				else
					label.setBackground(background);
				return label;
			}
		});

		output.addActionListener(new OperatorActionListener(output));

		output.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		return output;
	}

	/**
	 * Called when the backoff row is built and whenever the checkbox toggles. The minutes field
	 * and labels are enabled only when backoff is on and the user is admin.
	 */
	private void enableBackoffComponents()
	{
		// Fall back to the default backoff when the entered value is invalid
		if (!backoffTimeField.hasValidValue())
			backoffTimeField.setValue(VotingMetricAlertRule.DEFAULT_T / Duration.ONE_MINUTE.getMS());
		// Resets the background, which may still show an invalid state from an earlier value.
		backoffTimeField.setBackground(Color.white);
		backoffTimeField.setEnabled(backoffEnabled && SwingRmiAdminAction.isConnectedAsAdmin());
		backoffLabel1.setEnabled(backoffEnabled && SwingRmiAdminAction.isConnectedAsAdmin());
		backoffLabel2.setEnabled(backoffEnabled && SwingRmiAdminAction.isConnectedAsAdmin());
	}

	/**
	 * Copies the selected operator into the dialog state that Save reads.
	 */
	private final class OperatorActionListener implements ActionListener
	{
		private final JComboBox owner;

		private OperatorActionListener(JComboBox owner)
		{
			this.owner = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			operator = (ThresholdOperator) owner.getSelectedItem();
		}
	}

	/**
	 * Lists the available alert actions with checkboxes tied to enabledActionNames. It is rebuilt
	 * from the current client alert configuration whenever that configuration changes.
	 */
	private class ActionPanel extends RoundedPanel
	{
		private static final String ENABLED_COLUMN = "Enabled";
		/**
		 * The action map from the last rebuild; null before the first call, which forces the first
		 * rebuild.
		 */
		private Map<String, AlertAction> lastKnownActions = null;

		public ActionPanel()
		{
			setLayout(new MigLayout("gapy 0"));
		}

		/**
		 * Compares the current actions with the last known map and returns without work when they
		 * are equal. Otherwise it prunes enabled names that no longer exist, clears the panel and
		 * adds, in order, the popup checkbox, SCOM if defined, the email table and the script
		 * table.
		 */
		public void handleAlertConfigChange()
		{
			Map<String, AlertAction> actions = ClientAlertConfiguration.getCurrentActionsCopy();
			boolean changed = lastKnownActions == null || !lastKnownActions.equals(actions);
			lastKnownActions = actions;
			if (changed)
			{
				// Iterates with an explicit Iterator so entries can be removed safely during the
				// loop.
				Iterator<String> iter = enabledActionNames.iterator();
				while (iter.hasNext())
				{
					// Automatically remove any alert handlers that are no longer defined
					String action = iter.next();
					// ConsolePopup is kept even though it is not a configured action, because the
					// popup checkbox adds it by that name.
					if (!"ConsolePopup".equals(action) && !lastKnownActions.containsKey(action))
						iter.remove();
				}

				removeAll();

				// Build email and script configuration links
				JEditorPane links = new JEditorPane("text/html", "<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='config_alert_email'>Configure Email</a></font>");
				// Read-only HTML pane, so the link can be clicked but the text cannot be edited;
				// activation opens the admin email tab.
				links.setEditable(false);
				links.setBackground(ZenlaVioColors.TRANSPARENT);
				links.setOpaque(false);
				links.addHyperlinkListener(new HyperlinkListener()
				{
					@Override
					public void hyperlinkUpdate(HyperlinkEvent hle)
					{
						if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
							showAdminPanel(AlertEmailTab.ACTION);
					}
				});

				JEditorPane scriptLinks = new JEditorPane("text/html", "<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='config_alert_script'>Configure Scripts</a></font>");
				scriptLinks.setEditable(false);
				scriptLinks.setBackground(ZenlaVioColors.TRANSPARENT);
				scriptLinks.setOpaque(false);
				scriptLinks.addHyperlinkListener(new HyperlinkListener()
				{
					@Override
					public void hyperlinkUpdate(HyperlinkEvent hle)
					{
						if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
							showAdminPanel(AlertScriptTab.ACTION);
					}
				});

				// Popup
				addCheckBoxAction("Pop-up", "Enable Pop-up Window", "ConsolePopup");

				// SCOM
				if (actions.containsKey("SCOM"))
				{
					// The SCOM checkbox also shows or hides the SCOM note in the custom-parameter
					// panel, which already exists because it is built in the constructor.
					scomCheckBox = addCheckBoxAction("System Center Operations Manager", "Enable SCOM Integration", "SCOM");
					scomCheckBox.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							scomCustomActionWarningLabel.setVisible(scomCheckBox.isSelected());
						}
					});
				}

				// Email
				add(new BlueLabel("Email").bold(), "split, gap top 5");
				// Pushed to the right of the Email heading on the same row.
				add(links, "gap top 5, gap left push, wrap");
				add(buildEmailActionsTable(), "h 80, growy 0, growx, wrap");

				// Scripts
				add(new BlueLabel("Scripts").bold(), "split, gap top 5");
				add(scriptLinks, "gap top 5, gap left push, wrap");
				add(buildScriptActionsTable(), "h 80, growy 0, growx, wrap");

				// Called after the rebuild, once every new component has been added.
				BlueSwingUtilities.reallyReallyInvalidate(this);
			}
		}

		/**
		 * Adds a bold heading and an indented checkbox that is checked when name is enabled;
		 * toggling it adds or removes name from enabledActionNames.
		 */
		private JCheckBox addCheckBoxAction(String label, String checkBoxLabel, final String name)
		{
			add(new BlueLabel(label).bold(), "wrap");
			final JCheckBox checkBox = new JCheckBox(checkBoxLabel);
			checkBox.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
			checkBox.setSelected(enabledActionNames.contains(name));
			checkBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (checkBox.isSelected())
						enabledActionNames.add(name);
					else
						enabledActionNames.remove(name);
				}
			});
			add(checkBox, "gap left 21, wrap");
			return checkBox;
		}

		/**
		 * One row per Email action: enabled checkbox, action name, and the config shown as the
		 * target.
		 */
		private Component buildEmailActionsTable()
		{
			ActionsTable table = new ActionsTable();
			for (Map.Entry<String, AlertAction> entry : lastKnownActions.entrySet())
				if (entry.getValue().type.equals("Email"))
				{
					Vector<Object> v = new Vector<Object>();
					v.add(new ActionActivePanel(entry.getKey()));
					v.add(new BlueLabel(entry.getKey()));
					// For Email actions the config is cast to String and shown as the target.
					v.add(new BlueLabel((String) entry.getValue().config));
					((DefaultTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel())).addRow(v);
				}
			return new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		private Component buildScriptActionsTable()
		{
			ActionsTable table = new ActionsTable();
			for (Map.Entry<String, AlertAction> entry : lastKnownActions.entrySet())
				if (entry.getValue().type.equals("Script"))
				{
					Vector<Object> v = new Vector<Object>();
					v.add(new ActionActivePanel(entry.getKey()));
					v.add(new BlueLabel(entry.getKey()));
					// For Script actions the target column shows the script's command line.
					v.add(new BlueLabel(((AlertConfiguration.ScriptConfiguration) entry.getValue().config).commandLine));
					((DefaultTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel())).addRow(v);
				}
			return new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		/**
		 * Small read-only table with fixed 18-pixel rows; only the Enabled column is interactive.
		 */
		private class ActionsTable extends BlueJideTable
		{
			public ActionsTable()
			{
				super();
				setModel(new AlertActionsTableModel());
				// Column 0 holds an ActionActivePanel, and marking it interactive lets its
				// checkbox receive clicks.
				setInteractiveColumns(new int[] { 0 });
				getColumn(ENABLED_COLUMN).setMinWidth(75);
				getColumn(ENABLED_COLUMN).setMaxWidth(75);
			}

			@Override
			public int getRowHeight()
			{
				return 18;
			}
		}

		/**
		 * Columns are chosen by class: column 0 renders as ActionActivePanel and the rest as
		 * labels; only column 0 can be edited.
		 */
		private class AlertActionsTableModel extends DefaultTableModel
		{
			public AlertActionsTableModel()
			{
				addColumn(ENABLED_COLUMN);
				addColumn("Label");
				addColumn("Target");
			}

			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				switch (columnIndex)
				{
				case 0:
					return ActionActivePanel.class;
				default:
					return JLabel.class;
				}
			}

			@Override
			public boolean isCellEditable(int row, int col)
			{
				return col == 0;
			}
		}

		/**
		 * Cell component wrapping one action's checkbox; it starts checked when the action is
		 * enabled and writes changes back into enabledActionNames.
		 */
		private class ActionActivePanel extends JPanel implements Comparable<ActionActivePanel>
		{
			private final JCheckBox checkbox;

			public ActionActivePanel(final String actionName)
			{
				checkbox = new JCheckBox("", enabledActionNames.contains(actionName));
				checkbox.setAction(new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						if (checkbox.isSelected())
							enabledActionNames.add(actionName);
						else
							enabledActionNames.remove(actionName);
					}
				});
				// Disabling the action rather than the checkbox makes it read-only for non-admins.
				checkbox.getAction().setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
				checkbox.setBorder(BorderFactory.createEmptyBorder());
				checkbox.setOpaque(false);
				this.setLayout(new MigLayout("align center"));
				add(checkbox, "wrap");
				this.setOpaque(false);
			}

			/**
			 * Orders by checked state with unchecked first, using Boolean ordering where false <
			 * true, so the column can be sorted.
			 */
			@Override
			public int compareTo(ActionActivePanel o)
			{
				return new Boolean(checkbox.isSelected()).compareTo(o.checkbox.isSelected());
			}
		}
	}

	/**
	 * Editable key/value table of custom parameters for the rule's actions. It is filled from the
	 * old rule, and Save reads it back through getCustomParams.
	 */
	private class CustomActionParamsPanel extends RoundedPanel
	{
		private final CustomParamsTable table;

		public CustomActionParamsPanel()
		{
			setLayout(new MigLayout("gapy 0, hidemode 3"));
			add(new JLabel("These custom parameters will be passed to all associated alert scripts:"), "wrap");
			// Created here but also toggled by the SCOM checkbox in ActionPanel; it starts visible
			// when SCOM is already enabled.
			scomCustomActionWarningLabel = new JLabel("Note: A maximum of 3 custom fields can be exported to SCOM.");
			scomCustomActionWarningLabel.setVisible(enabledActionNames.contains("SCOM"));
			add(scomCustomActionWarningLabel, "wrap");

			table = new CustomParamsTable();

			// populate the table from data in the existing rule
			Map<String, String> oldParams = oldRule == null ? Collections.<String, String> emptyMap() : oldRule.getCustomActionParams();
			// Each row pairs a key and value with its own Edit/Remove cell.
			for (Map.Entry<String, String> oldEntry : oldParams.entrySet())
				table.getDefaultTableModel().addRow(new Object[] { oldEntry.getKey(), oldEntry.getValue(), new EditRemoveRowButton() });

			table.setRowHeight(12);

			// sort by key
			table.sortColumn(0, true, true);
			// Row selection is off so clicks go to the Edit/X buttons rather than selecting rows.
			table.setRowSelectionAllowed(false);

			add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "h 180, growy 0, growx, wrap");
			// Opens the editor with empty fields; if saved, it appends a model row and scrolls to
			// where that row lands after sorting.
			JButton addNewButton = new JButton(new SwingRmiAdminAction("+")
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					Map<String, String> keyVal = displayEditKeyValuePair("", "");
					if (keyVal != null)
					{
						Map.Entry<String, String> entry = keyVal.entrySet().iterator().next();
						table.getDefaultTableModel().addRow(new Object[] { entry.getKey(), entry.getValue(), new EditRemoveRowButton() });
						// The new row is the last model row, and getSortedRowAt maps it to its
						// view position.
						table.scrollRowToVisible(table.getSortedRowAt(table.getDefaultTableModel().getRowCount() - 1));
					}
				}
			});
			addNewButton.setToolTipText("Add a new custom parameter");
			add(addNewButton);
		}

		/**
		 * Reads rows in model order, trims keys and values, and skips any row whose key or value
		 * is blank; a duplicate trimmed key would keep the later row's value.
		 */
		public Map<String, String> getCustomParams()
		{
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < table.getDefaultTableModel().getRowCount(); i++)
			{
				String key = (String) table.getDefaultTableModel().getValueAt(i, 0);
				String val = (String) table.getDefaultTableModel().getValueAt(i, 1);
				key = key.trim();
				val = val.trim();
				if (!StringUtils.isBlank(key) && !StringUtils.isBlank(val))
					map.put(key.trim(), val.trim());
			}
			return map;
		}

		/**
		 * Cell with Edit and X buttons. Each button finds its row by identity in column 2, because
		 * sorting and deletions make view indexes differ from model indexes.
		 */
		private class EditRemoveRowButton extends JPanel implements InteractiveCell
		{
			public EditRemoveRowButton()
			{
				setBackground(Color.white);
				setLayout(new MigLayout("ins 1, gap 1 1, fill", "[grow, center]"));
				add(new JButton(new SwingRmiAdminAction("Edit")
				{
					@Override
					public void actionPerformed(ActionEvent arg0)
					{
						// Searches the model for the row whose column-2 cell is this exact panel.
						for (int i = 0; i < table.getDefaultTableModel().getRowCount(); i++)
						{
							if (table.getDefaultTableModel().getValueAt(i, 2) == EditRemoveRowButton.this)
							{
								String key = (String) table.getDefaultTableModel().getValueAt(i, 0);
								String value = (String) table.getDefaultTableModel().getValueAt(i, 1);
								Map<String, String> keyVal = displayEditKeyValuePair(key, value);
								if (keyVal != null)
								{
									Map.Entry<String, String> entry = keyVal.entrySet().iterator().next();
									table.getDefaultTableModel().setValueAt(entry.getKey(), i, 0);
									table.getDefaultTableModel().setValueAt(entry.getValue(), i, 1);
								}
								break;
							}
						}
					}
				}), "sg");
				add(new JButton(new SwingRmiAdminAction("X")
				{
					@Override
					public void actionPerformed(ActionEvent arg0)
					{
						for (int i = 0; i < table.getDefaultTableModel().getRowCount(); i++)
						{
							if (table.getDefaultTableModel().getValueAt(i, 2) == EditRemoveRowButton.this)
							{
								// Removes the model row found by identity, and the loop stops
								// right away because later indexes have shifted.
								table.getDefaultTableModel().removeRow(i);
								break;
							}
						}
					}
				}), "sg");
			}

			/**
			 * Required by InteractiveCell.
			 */
			@Override
			public void refreshUI()
			{
				// nothing, since our color never changes
			}
		}

		/**
		 * Shows the editor in an option dialog with Cancel at index 0 and the validating Save
		 * button at index 1. It returns a single-entry map of the trimmed key and value on Save,
		 * or null on Cancel or close.
		 */
		private Map<String, String> displayEditKeyValuePair(String key, String value)
		{
			KeyValuePairEditor editor = new KeyValuePairEditor(key, value);
			// The Save button is built from the editor's validated fields.
			JButton saveButton = ValidatingTextComponent.createValidatingButton("Save", editor.validatedComponents());
			int result = JOptionPane.showOptionDialog(MetricAlertDialog.this, editor, "Edit Custom Parameter", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[] { "Cancel", saveButton }, saveButton);
			// Index 1 is the Save button; Cancel returns 0 and closing the dialog returns -1.
			if (result == 1)
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put(editor.getKeyString(), editor.getValueString());
				return map;
			}
			else
			{
				return null;
			}
		}

		/**
		 * Form with key and value fields. The key field also rejects a key that another row
		 * already uses.
		 */
		private class KeyValuePairEditor extends JPanel
		{
			/**
			 * The key being edited, or empty when adding; rows holding this key are skipped in the
			 * duplicate check.
			 */
			private final String originalKey;
			private final ValidatingTextField valueField = new ValidatingTextField("Value");
			/**
			 * Extends the validation message with a duplicate-key check. Keys are compared after
			 * trimming, so " a " clashes with an existing "a".
			 */
			private final ValidatingTextField keyField = new ValidatingTextField("Key")
			{
				@Override
				public String getLimitsText()
				{
					((JTextField) valueField.getActualComponent()).setColumns(40);
					((JTextField) keyField.getActualComponent()).setColumns(40);
					String thisKey = getText();
					// A blank key skips the duplicate scan and falls back to the field's normal
					// validation.
					if (!StringUtils.isBlank(thisKey))
					{
						for (int i = 0; i < table.getDefaultTableModel().getRowCount(); i++)
						{
							String key = (String) table.getDefaultTableModel().getValueAt(i, 0);
							// not comparing to our own row
							if (!key.equals(originalKey) && thisKey.trim().equals(key.trim()))
								return "That custom key is already defined";
						}
					}
					// No duplicate found, so the field's own limit text applies.
					return super.getLimitsText();
				}
			};

			public KeyValuePairEditor(String key, String value)
			{
				this.originalKey = key;
				setLayout(new MigLayout());
				// Blank values are not written, so the fields keep their initial empty state.
				if (!StringUtils.isBlank(value))
					valueField.setText(value);
				if (!StringUtils.isBlank(key))
					keyField.setText(key);
				add(new JLabel9Bold("Key"));
				add(keyField, "wmin 150px, growx, wrap");
				add(new JLabel9Bold("Value"));
				add(valueField, "wmin 150px, growx, wrap");
			}

			public String getKeyString()
			{
				return keyField.getText().trim();
			}

			public String getValueString()
			{
				return valueField.getText().trim();
			}

			public ValidatingTextComponent[] validatedComponents()
			{
				return new ValidatingTextComponent[] { keyField, valueField };
			}
		}

		/**
		 * Three columns, Key, Value and Actions, with fixed 36-pixel rows and a fixed 120-pixel
		 * Actions column.
		 */
		private class CustomParamsTable extends BlueJideTable
		{
			private DefaultTableModel defaultModel;

			public CustomParamsTable()
			{
				// Only the Actions column is editable, and only for admins, so its buttons respond
				// to clicks; keys and values change only through the editor dialog.
				defaultModel = new DefaultTableModel()
				{
					@Override
					public boolean isCellEditable(int row, int column)
					{
						return SwingRmiAdminAction.isConnectedAsAdmin() && column == 2;
					}

					@Override
					public Class<?> getColumnClass(int column)
					{
						// Column 2 renders as an EditRemoveRowButton; all other columns are plain
						// strings.
						return column == 2 ? EditRemoveRowButton.class : String.class;
					}
				};
				defaultModel.addColumn("Key");
				defaultModel.addColumn("Value");
				defaultModel.addColumn("Actions");
				setModel(defaultModel);
				// Marks the Actions column as interactive so its buttons receive clicks.
				setInteractiveColumns(new int[] { 2 });
				BlueTableUtils.setColumnWidths(this, "Actions", 120, 120, 120);
			}

			public DefaultTableModel getDefaultTableModel()
			{
				return defaultModel;
			}

			@Override
			public int getRowHeight()
			{
				return 36;
			}
		}
	}

	/**
	 * Builds a delete action usable outside this dialog. After a Yes answer it removes oldRule
	 * from a copy of the configuration, sends the old and new copies over RMI, and disposes
	 * windowToDispose only on success and only when it is not null.
	 */
	public static SwingRmiAdminAction createDeleteAction(String label, final MetricAlertRule oldRule, final Window windowToDispose)
	{
		return new SwingRmiAdminAction(label)
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// The two strings are shown as two message lines in the confirm dialog.
				String[] options = { "This will permanently delete this rule.", "Are you sure?" };
				if (JOptionPane.showConfirmDialog(windowToDispose, options, "Confirm Delete Alert", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
				{
					// The untouched copy is sent along with the changed copy, as in the save path.
					final AlertConfiguration oldConfiguration = ClientAlertConfiguration.getCurrentCopy();
					final AlertConfiguration newConfiguration = new AlertConfiguration(oldConfiguration);
					newConfiguration.removeRule(oldRule);
					new SwingRmiCall("Removing Alert Rule")
					{
						@Override
						public void call() throws Exception
						{
							ConsoleMain.getServerConnection().changeAlertConfiguration(oldConfiguration, newConfiguration);
						}

						@Override
						public void success()
						{
							if (windowToDispose != null)
								windowToDispose.dispose();
						}
					}.start();
				}
			}
		};
	}
}
