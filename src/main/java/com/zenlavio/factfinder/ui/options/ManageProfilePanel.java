/*
 * A Swing admin panel with one checkbox that turns the current user's permission to use rewind
 * data for historical queries on or off. A click copies the cached profile configuration, sets the
 * rewind flag on the copy, and passes both old and new configurations to the server connection
 * inside a SwingRmiCall. refreshUI reloads the cache and syncs the checkbox after each save,
 * whenever ClientProfileConfiguration notifies its listeners, and when the panel becomes visible.
 * currentProfileConfig is filled only by refreshUI, so init must run before the panel is shown.
 */
package com.zenlavio.factfinder.ui.options;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.console.ClientMsConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.util.BlueEventListener;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ManageProfilePanel extends AbstractAdminPanel {
	
	private static final String FeatureTitle = "User Preferences";
	private static final String FeatureSubheading = "Account-specific settings";
	/**
	 * The box's action can be enabled only when the caller enables it and ClientMsConfiguration's
	 * current copy also allows rewind.
	 */
	private JCheckBox allowRewind;

	private ProfileConfiguration currentProfileConfig;
	private BlueEventListener configChangeListener;
	
	public ManageProfilePanel(AdminFrame parent, AdminAction menuItem) {
		super(parent, menuItem, null);
	}
	
	@Override
	public AdminPanel init() {
		super.init();
		
		allowRewind = new JCheckBox(new SwingRmiAction("Allow use of Rewind Data for Historical Queries") {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled && ClientMsConfiguration.getCurrentCopy().allowsRewind());
			}
			
			public void actionPerformed(ActionEvent e) {
				final ProfileConfiguration oldConfig = currentProfileConfig;
				final ProfileConfiguration newConfig = new ProfileConfiguration(oldConfig);
				
				newConfig.setAllowRewind(allowRewind.isSelected());
				
				new SwingRmiCall("Saving") {
					@Override
					public void call() throws Exception {
						ConsoleMain.getServerConnection().changeProfileConfiguration(oldConfig, newConfig);
					}
					
					@Override
					public void doFinally() {
						// Re-reads the current profile copy after the save, so the checkbox shows
						// the stored value instead of just the click.
						refreshUI();
					}
				}.start();
			}
		});
		
		JPanel rewindPanel = new JPanel();
		rewindPanel.setLayout(new MigLayout("ins 0"));
		rewindPanel.add(allowRewind);
		rewindPanel.add(new ContextualHelpButton("UserPreferences", true), "wrap");
		
		getContentPane().add(rewindPanel, "dock north");
	
		configChangeListener = new BlueEventListener() {
			@Override
			public void eventHappened(Object source) {
				refreshUI();				
			}
		};
		// Picks up profile changes made elsewhere; refreshUI ignores them while the panel is
		// hidden.
		ClientProfileConfiguration.addListener(configChangeListener);	

		addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Only the change to visible triggers a reload, which catches any updates that
				// were skipped while the panel was hidden.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
					refreshUI();
			}
		});

		return this;
	}
	
	@Override
	public void refreshUI() {
		// While hidden, currentProfileConfig keeps its last loaded value until the panel is shown
		// again.
		if (!isShowing())
			return;
		
		currentProfileConfig = ClientProfileConfiguration.getCurrentCopy();
		
		allowRewind.setSelected(currentProfileConfig.allowsRewind());
	}
	
	@Override
	public String getName() {
		return FeatureTitle;
	}
	
	@Override
	public String getSubheading() {
		return FeatureSubheading;
	}

}
