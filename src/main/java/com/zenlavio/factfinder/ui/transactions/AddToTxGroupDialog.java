/*
 * Lets the user pick or type a transaction group name, edit the request pattern taken from a
 * metrics finder, and add the resulting transaction to that group on the server. The constructor
 * takes a snapshot of the client's group configuration. showDialog then builds the name combo box,
 * the pattern panel and the buttons, in that order, because the button panel attaches a listener
 * to the combo box. Test & Add counts matches in the live model and asks for confirmation. It then
 * sends the old and new configurations through an RMI call and closes the window.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.alerts.RequestPatternEditorPanel;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.txgroups.TxGroup;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;

import gnu.trove.set.hash.TLongHashSet;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.combobox.ListComboBoxModel;

@SuppressWarnings("serial")
public class AddToTxGroupDialog extends BlueFrame {
	/**
	 * Finder the dialog was opened for; its protocol filters the offered groups, and it is the
	 * base for the finder built from the edited pattern.
	 */
	private final ARequestMetricFieldsFinder originalFinder;
	private final FactFinderFrame factFinderFrame;
	private final RequestPatternEditorPanel requestPatternPanel;
	private JComboBox				txGroupComboBox;
	private TxGroupsConfiguration   txGroupsConfiguration;
	/**
	 * Reset on each Test & Add press to the group whose name matches the typed text, or null when
	 * a new group must be created.
	 */
	private TxGroup					existingTxGroup;

	private JButton					saveButton;
	
	
	public AddToTxGroupDialog(ARequestMetricFieldsFinder finder, FactFinderFrame factFinderFrame) {
		this.originalFinder = finder;
		this.factFinderFrame = factFinderFrame;
		
		requestPatternPanel = new RequestPatternEditorPanel(finder, null);
		// This snapshot is both the base the updated configuration is copied from and the prior
		// value sent with the change request.
		txGroupsConfiguration = ClientTxGroupsConfiguration.getCurrentCopy();
		setTitle("Add Transaction To Tx Group");
		// flowy stacks the added components vertically in the order showDialog adds them.
		setLayout(new MigLayout("insets 5 5 5 5, flowy"));
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Call once after construction; the widgets are built here rather than in the constructor.
	 */
	public void showDialog() {
		addTxGroupPanel(this);
		add(requestPatternPanel);
		addButtons(this);
		
		packAndShow(factFinderFrame);
		toFront();
	}
	
	
	private void addTxGroupPanel(Container container) {
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout());

		panel.add(new JLabel("Tx Group:"));
		txGroupComboBox = new JComboBox();
		txGroupComboBox.setEditable(true);
		// Only groups with the same protocol as the original finder are offered; the box stays
		// editable so a new name can be typed.
		ArrayList<TxGroup> comboList = new ArrayList<TxGroup>(txGroupsConfiguration.getAllGroupsWithProtocol(originalFinder.getProtocol()));
		txGroupComboBox.setModel(new ListComboBoxModel(comboList));
        TxGroupToStringConverter  converter = new TxGroupToStringConverter();

        // do not let the editor react to the enter key
        InputMap im = ((JTextComponent)txGroupComboBox.getEditor().getEditorComponent()).getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "nothing");

        AutoCompleteDecorator.decorate(txGroupComboBox, converter);
        panel.add(txGroupComboBox);
		container.add(panel);
	}

	private void addButtons(Container container) {
		JPanel bottomPanel = makeButtonPanel();
		container.add(bottomPanel, "dock south");
		// Making Test & Add the root pane's default button lets Enter submit the dialog.
		getRootPane().setDefaultButton(saveButton);
	}
	

	private JPanel makeButtonPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 17 5 5 5", "[]push[]"));

		saveButton = new JButton(new SwingRmiAction("Test & Add") {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// showPopupIfInvalid reports the problem itself, so an invalid pattern simply ends
				// the action.
				if (requestPatternPanel.showPopupIfInvalid()) {
					return;
				}
				final RequestPatternMatchingPolicy policy = requestPatternPanel.getRequestPatternPolicy();
				final ARequestMetricFieldsFinder finder = TxDialogUtils.getNewFinder(originalFinder, policy);
				
				// The new finder is run against the live console model to preview its reach: each
				// returned metric counts as one location and each distinct request id as one
				// pattern, so metrics with ids 1, 1, 2, 2, 3 give 3 patterns in 5 locations.
				Collection<IRequestMetric> metrics = finder.findMetrics(ConsoleMain.getConsoleLiveModel());
				TLongHashSet patternSet = new TLongHashSet();
				for (IRequestMetric metric : metrics) {
					patternSet.add(metric.getRequestId());
				}


				// The editor text is read rather than the selected item so a freshly typed name is
				// used; a blank name ends the action without a message.
				String txGroupName = ((JTextField)txGroupComboBox.getEditor().getEditorComponent()).getText().trim();
				if (txGroupName.length() == 0) {
					return;
				}
				existingTxGroup = null;
				Collection<TxGroup> allGroups = txGroupsConfiguration.getAllGroupsWithProtocol(originalFinder.getProtocol());
				// Names are compared exactly, and if several groups share the name, the last one
				// iterated is kept.
				for (TxGroup group : allGroups) {
					if (txGroupName.equals(group.getName())) {
						existingTxGroup = group;
					}
				}
				
				final boolean createGroup = existingTxGroup == null;
				String message = String.format("This configuration matches %d unique transaction pattern(s) measured in %d location(s).\n\n" +
						(createGroup ? "Create Tx Group \"" + txGroupName + "\" and add this transaction?" : "Add this transaction to Tx Group \"" + txGroupName + "\"?"), 
						patternSet.size(), metrics.size());
				String[] options = new String[2];
			    options[0] = "Add";
			    options[1] = "Cancel";
			    int answer = JOptionPane.showOptionDialog(AddToTxGroupDialog.this, message, "Add to Tx Group", 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			    // showOptionDialog returns the index of the chosen option, so Add at index 0
			    // equals OK_OPTION, while Cancel (1) or closing the window (-1) stops here.
			    if (answer != JOptionPane.OK_OPTION) {
			    	return;
			    }
				
				factFinderFrame.addMyTxDashboardTabIfNecessary();

				// The configuration is built and sent inside the RMI call, which captures
				// createGroup, finder and txGroupName from the enclosing action.
				new SwingRmiCall("Adding transaction to Tx Group") {
					public void call() throws Exception {
						TxGroupsConfiguration updatedTxGroupsConfiguration;

						if (createGroup) {							
							TxGroup group = new TxGroup(txGroupName, finder);
				
							// Create a new configuration with this new group added
							updatedTxGroupsConfiguration = txGroupsConfiguration.copyWithNewGroup(group);
						} else {
							TxGroup updatedTxGroup;

							updatedTxGroup = existingTxGroup.copyWithTxAdded(finder);
							
							// Create a new configuration replacing the existing group with this modified version
							updatedTxGroupsConfiguration = txGroupsConfiguration.copyWithModifiedGroup(updatedTxGroup);
						}
		
						// Change the configuration
						ConsoleMain.getServerConnection().changeTxGroupsConfiguration(txGroupsConfiguration, updatedTxGroupsConfiguration);
					}

					// Close ourselves
					public void doFinally() {
						// The base class's finishing work runs before the window is disposed.
						super.doFinally();
						
						dispose();
					}
				}.start();
			}
		});

		
		txGroupComboBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				// The item may be a TxGroup from the list or typed text, so groups are turned into
				// their string form before the blank check; an all-whitespace name disables the
				// button.
				Object selectedItem = arg0.getItem();
				if (selectedItem instanceof TxGroup) {
					selectedItem = selectedItem.toString();
				}				
				boolean enabled = ((String)selectedItem).trim().length() > 0 ? true : false;
				saveButton.setEnabled(enabled);
			}
		});

		panel.add(saveButton, "align left");
		panel.add(new JButton(new AbstractAction("Cancel") {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				dispose();
			}
		}), "align right");

		return panel;
	}
}
