/*
 * Builds the fields finder for a client or server request metric alert from up to three
 * disclosures. A request pattern editor is always shown. A process, app and port filter chooser
 * and a set of evaluation radio buttons appear only when an owning metric source is given. Each
 * change in these controls ends in updateContextLabel, which builds a finder without validating
 * the pattern and renders protocol, direction, preposition, process policy, port and app into the
 * context label. getFinder validates the pattern first and returns null when it is invalid. The
 * class of originalFinder decides whether a client or a server finder is returned.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;
import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.IpPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class RequestMetricContextPanel extends AMetricAlertContextPanel implements ProcessPolicyChooserPanel.ProcessPolicyLabelUpdateListener {
	/**
	 * Shows the current request pattern or regex, refreshed by the editor's update listener.
	 */
	private final BlueLabel patternLabel = new BlueLabel().bold();
	private final BlueLabel contextLabel = new BlueLabel();
	
	private final JRadioButton individualButton = new JRadioButton();
	private final JRadioButton rollupButton = new JRadioButton();
	
	// For rollups, the user can choose between Universal or
	// Per Transaction types of rollups.
	private final JRadioButton perTransactionRollupButton = new JRadioButton();
	private final JRadioButton universalRollupButton = new JRadioButton();
	
	private final ARequestMetricFieldsFinder originalFinder;
	
	/**
	 * When true, the aggregation type is fixed by the original pattern and the evaluation radio
	 * buttons are ignored.
	 */
	private final boolean isRequestRollupMetric;
	
	private final ProcessPolicyChooserPanel processPanel;
	
	private final RequestPatternEditorPanel requestPatternPanel;
	
	public RequestMetricContextPanel(ARequestMetricFieldsFinder originalFinder, RequestMetricSource owningMetricSource, IpPort owningIpPort, boolean isRequestRollupMetric) {
		this.originalFinder = originalFinder;
		this.isRequestRollupMetric = isRequestRollupMetric;
		setLayout(new MigLayout("flowy, fill, ins 0"));
		add(patternLabel);
		add(contextLabel);
		
		// The listener reads requestPatternPanel, which is assigned only after the editor's
		// constructor returns. The null check skips any callback fired during that construction.
		RequestPatternEditorPanel.RequestPatternUpdateListener updater = new RequestPatternEditorPanel.RequestPatternUpdateListener() {
			@Override
			public void editorUpdated() {
				if (requestPatternPanel != null) {
					String subtitle = requestPatternPanel.getRequestPatternPolicy().getRequestPatternOrRegex();
					patternLabel.setText("<html>" + addLineBreaksAndElide(subtitle));
					patternLabel.setToolTipText("<html>" + addLineBreaks(subtitle));
					updateContextLabel();
				}
			}					
		};
		requestPatternPanel = new RequestPatternEditorPanel(originalFinder, updater);
		addDisclosure(requestPatternPanel, "Matching Options");

		if (owningMetricSource == null) {
			// if no owning process, just show the originalFinder; there's no
			// opportunity to directly set a different one.
			processPanel = null;
		} else {
			// The chooser is seeded with the process that owns the source's request metric
			// manager, plus the finder's preposition and the given port.
			com.zenlavio.factfinder.model.Process owningProcess = owningMetricSource.getRequestMetricManager().getOwningProcess();
			processPanel = new ProcessPolicyChooserPanel(
					this, 
					owningProcess, 
					originalFinder.getPreposition(),
					owningIpPort,
					true,
					true,
					true,
					true
			);

			addDisclosure(processPanel, "Filter Options");
			
			// Button texts are built from the finder's direction gerund, so the same wording
			// serves both client and server finders.
			String gerund = originalFinder.getDirectionGerund();
			individualButton.setText("Individual: Evaluate at each process " + gerund + " the matching Transaction(s)");
			rollupButton.setText("Rollup: Evaluate across all processes " + gerund + " the matching Transaction(s)");
			perTransactionRollupButton.setText("Per Transaction: Evaluate multiple times, once per unique matching Transaction");
			universalRollupButton.setText("Universal: Evaluate once, across all matching Transactions");
			
			ActionListener topButtonListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateContextLabel();
				}
			};
			
			ButtonGroup topGroup = new ButtonGroup();
			topGroup.add(individualButton);
			topGroup.add(rollupButton);
			individualButton.addActionListener(topButtonListener);
			rollupButton.addActionListener(topButtonListener);
			
			// Individual is the default evaluation. getFinderWithoutCompile reads the rollup
			// buttons only when this is not selected.
			individualButton.setSelected(true);
			
			// The rollup sub-choice is a separate group, so it keeps its own selection while
			// Individual is chosen. Per Transaction is its default.
			ButtonGroup rollupGroup = new ButtonGroup();
			rollupGroup.add(perTransactionRollupButton);
			rollupGroup.add(universalRollupButton);
			perTransactionRollupButton.addActionListener(topButtonListener);
			universalRollupButton.addActionListener(topButtonListener);
			
			perTransactionRollupButton.setSelected(true);
			
			RoundedPanel aggregationPanel = new RoundedPanel(new MigLayout("flowy, fill"));
			aggregationPanel.add(individualButton);
			aggregationPanel.add(rollupButton);
			aggregationPanel.add(perTransactionRollupButton, "gapx 20");
			aggregationPanel.add(universalRollupButton, "gapx 20");

			addDisclosure(aggregationPanel, "Threshold Evaluation Options");
			
		}

		// Both labels are filled once, after every control exists, because updateContextLabel
		// reads the rollup buttons and processPanel.
		requestPatternPanel.updateRequestPatternLabel();
		updateContextLabel();
	}
	
	public void updateContextLabel() {
		boolean patternIsExact = requestPatternPanel.getRequestPatternPolicy().isExact();
		// The rollup sub-options are enabled only for a non-exact pattern with Rollup selected.
		// Example: an exact pattern, or Individual selected, leaves both disabled, but their
		// selection is kept.
		universalRollupButton.setEnabled(!patternIsExact && rollupButton.isSelected());
		perTransactionRollupButton.setEnabled(!patternIsExact && rollupButton.isSelected());

		// The unvalidated finder is used so that redrawing the label never pops up an error while
		// the user is typing a pattern.
		ARequestMetricFieldsFinder updatedFinder = getFinderWithoutCompile();
		ProcessOnMachinePolicy processOnMachinePolicy = updatedFinder.getProcessOnMachinePolicy();
		ApplicationPolicy appPolicy = updatedFinder.getApplicationPolicy();
		
		// Stays empty for client finders. It is filled only for a server finder that has a
		// chooser, or whose port policy does not match everything.
		String port = "";
		if (updatedFinder instanceof ServerRequestMetricFieldsFinder) {
			ServerRequestMetricFieldsFinder srmf = (ServerRequestMetricFieldsFinder)updatedFinder;
			IpPortMatchingPolicy ipPortPolicy = srmf.getIpPortPolicy();
			// With a Process Policy Chooser the port is always shown; without one,
			// only when the port policy is restrictive.
			if (processPanel != null || (ipPortPolicy != null && !ipPortPolicy.matchesAll())) {
				port = getPortText(ipPortPolicy);
			}
		}

		String protocolText = "<html>" + addLineBreaksAndElide(updatedFinder.getProtocolAndDirection());
		
		// With the default transaction process policy and no app, the label shows only protocol,
		// direction and port. Otherwise it adds the preposition, the process policy and an app
		// line.
		if (processOnMachinePolicy.isDefaultForTransactionAlerts() && appPolicy == null) {
			contextLabel.setText(protocolText + port);
			contextLabel.setToolTipText(protocolText + port);
		} else {
			String protocolAndPrepText = protocolText + " " + updatedFinder.getPreposition();
			// The leading break puts the app on its own line. With no app policy it adds nothing.
			String appText = appPolicy == null ? "" : "<br>for App <b>" + appPolicy.getPrimaryLabel();

			contextLabel.setText(
					protocolAndPrepText + " " + getPolicyElided(processOnMachinePolicy) 
					+ port + addLineBreaksAndElide(appText));
			contextLabel.setToolTipText(
					protocolAndPrepText + " " + getPolicyWrapped(processOnMachinePolicy) 
					+ port + addLineBreaks(appText));
		}		
		BlueSwingUtilities.packWindowAncestor(this);		
	}
	
	@Override
	public ARequestMetricFieldsFinder getFinder() {
		// A true result means the pattern is invalid and a popup was shown. Callers get null and
		// must handle it.
		if (requestPatternPanel.showPopupIfInvalid()) {
			return null;
		}
		return getFinderWithoutCompile();
	}
	
	// Builds the finder without validating the request pattern (and without
	// showing a popup for an invalid one).
	private ARequestMetricFieldsFinder getFinderWithoutCompile() {
		Protocol updatedProtocol = originalFinder.getProtocol();
		RequestPatternMatchingPolicy requestPatternPolicy = requestPatternPanel.getRequestPatternPolicy();
		ProcessOnMachinePolicy processOnMachinePolicy;
		ApplicationPolicy appPolicy;
		// Without a chooser, the process and app policies come from originalFinder. With one, they
		// come from the user's current selection.
		if (processPanel == null) {
			processOnMachinePolicy = originalFinder.getProcessOnMachinePolicy();
			appPolicy = originalFinder.getApplicationPolicy();
		} else {
			processOnMachinePolicy = processPanel.getProcessOnMachinePolicy();
			appPolicy = processPanel.getSelectedAppPolicy();
		}
		
		ARequestMetricFieldsFinder.AggregationType aggregationType;
		if (isRequestRollupMetric) {
			// Checks the original finder's pattern, not the edited one. Example: a rollup metric
			// with an exact original pattern gives PerTransactionRollup, and a non-exact one gives
			// UniversalRollup.
			if (originalFinder.getRequestPatternPolicy().isExact()) {
				aggregationType = ARequestMetricFieldsFinder.AggregationType.PerTransactionRollup;
			} else {
				// this is definitely a Rollup
				aggregationType = ARequestMetricFieldsFinder.AggregationType.UniversalRollup;
			}
		} else {
			// The radio buttons are consulted only when the chooser exists, since only then are
			// they shown. Otherwise the original aggregation type is kept.
			if (processPanel != null) {
				if (individualButton.isSelected()) {
					aggregationType = ARequestMetricFieldsFinder.AggregationType.Individual;
				} else if (perTransactionRollupButton.isSelected()) {
					aggregationType = ARequestMetricFieldsFinder.AggregationType.PerTransactionRollup;
				} else {
					aggregationType = ARequestMetricFieldsFinder.AggregationType.UniversalRollup;
				}
			} else {
				aggregationType = originalFinder.getAggregationType();
			}
		}
		
		// Only the client and server finder subtypes are handled. Any other subtype of
		// originalFinder throws IllegalStateException.
		if (originalFinder instanceof ClientRequestMetricFieldsFinder) {
			return new ClientRequestMetricFieldsFinder(
					processOnMachinePolicy, 
					updatedProtocol, 
					requestPatternPolicy,
					appPolicy,
					aggregationType
			);
		} else if (originalFinder instanceof ServerRequestMetricFieldsFinder) {
			IpPortMatchingPolicy updatedPolicy;
			if (processPanel == null) {
				// Without a port chooser, keep the original finder's IpPortMatchingPolicy.
				ServerRequestMetricFieldsFinder srmf = (ServerRequestMetricFieldsFinder)originalFinder;
				updatedPolicy = srmf.getIpPortPolicy();
			} else {
				// Otherwise use the port policy the user selected.
				updatedPolicy = processPanel.getSelectedIpPortPolicy();
			}
			
			return new ServerRequestMetricFieldsFinder(
					processOnMachinePolicy, 
					updatedProtocol,
					updatedPolicy,
					requestPatternPolicy,
					appPolicy,
					aggregationType
			);
		} else {
			throw new IllegalStateException("Unexpected ARequestMetricFieldsFinder " + originalFinder);
		}
	}
}
