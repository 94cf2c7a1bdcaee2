/*
 * Builds the fixed-height header strip of an explorer tab from three side-by-side panels: a name
 * panel, a title panel that takes the spare width, and optional time controls. refreshUI copies
 * what it needs from the tab into one reused ViewModel, then pushes name, heading and subheading
 * into the child panels.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.ExplorerBuilder;
import com.zenlavio.factfinder.ui.appex.ExplorerType;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that appears on the top of a Map Explorer.
 *
 */
public class ExplorerHeadingPanel extends ColoredPanel
{
	public static class ViewModel
	{
		// Panel views
		public ExplorerType type;
		public String name;
		public String heading;
		public String subheading;
		public TimeControlsPanel.ViewModel timeControlsViewModel;
		
		/**
		 * Sample values, including a long subheading, for trying out wrapping and layout without a
		 * live explorer.
		 */
		public static ViewModel createTestModel()
		{
			ViewModel vm = new ViewModel();
			vm.name = "Test Explorer";
			vm.type = ExplorerType.UNKNOWN;
			vm.heading = "Test Heading";
			vm.subheading = "This is a really long subheading that is designed to go on forever to test wrapping and layout and ensure there aren't any issues.";
			vm.timeControlsViewModel = TimeControlsPanel.ViewModel.createTestModel();
			return vm;
		}
	}
	
	private static final Color HEADING_COLOR = ZenlaVioColors.BLUE;

	private static final java.awt.Dimension ZERO_SIZE = new Dimension();

	// Re-usable view model
	private ViewModel viewModel = new ViewModel();
	
	private ExplorerNamePanel	namePanel;
	private ExplorerTitlePanel	titlePanel;
	private TimeControlsPanel	timeControlsPanel;
	private boolean showTimeControls = false;
	
	public ExplorerHeadingPanel(boolean showTimeControls, ABlueExplorer aBlueExplorer)
	{
		super(Color.WHITE);

		this.showTimeControls = showTimeControls;
		setLayout(new MigLayout("ins 0, fill, gap 0, height 48!", "[][][]"));
		
		// Set up panels
		namePanel = new ExplorerNamePanel();
		add(namePanel, "growy");
		titlePanel = new ExplorerTitlePanel();
		add(titlePanel, "grow, pushx");
		timeControlsPanel = new TimeControlsPanel(true, true, false);
		timeControlsPanel.setBorder(new MatteBorder(0, 1, 0, 0, ZenlaVioColors.LIGHT_GRAY_D8));
		// initActions is called only here, with the explorer given to the constructor.
		timeControlsPanel.initActions(aBlueExplorer);
		add(timeControlsPanel, "growy");
	}
	
	public void refreshUI(FactFinderTab explorer)
	{
		if (explorer instanceof ABlueExplorer) {
		    ABlueExplorer explorerTab = (ABlueExplorer)explorer;
			ApplicationPolicy appPolicy = explorerTab.getAppPolicy();
			//
			// Populate View Model
			//
			viewModel.name = explorerTab.getAppMap().getTitle();
			viewModel.type = ExplorerBuilder.getExplorerType(explorerTab.getAppMap());
			viewModel.heading = explorerTab.getTitle();
			// Machine-view policies get a null subheading, which makes ExplorerTitlePanel use its
			// single scrollable heading label instead of the stacked pair.
			viewModel.subheading = appPolicy.isMachineViewPolicy() ? null : explorerTab.getApplication().getSecondaryLabel();
		}
		else {
			// Blank out View Model
			viewModel.name = "";
			viewModel.type = ExplorerType.UNKNOWN;
			viewModel.heading = "";
			viewModel.subheading = "";
		}
		refreshUI(viewModel, explorer);
	}
	
	protected void refreshUI(ViewModel viewModel, FactFinderTab explorer) {
		
		// Only checked when assertions are enabled; the public refreshUI reaches here even for a
		// null tab, through the blank branch.
		assert explorer!=null;
		
		// Refresh Name panel
		namePanel.refreshUI(viewModel.name, viewModel.type);

		// Refresh Title panel
		titlePanel.setHeading(viewModel.heading, viewModel.subheading);

		timeControlsPanel.setVisible(showTimeControls);
		// Visibility and size are reapplied from the constructor's flag on every refresh, with
		// ZERO_SIZE used while hidden, and the time controls are refreshed only when shown.
		BlueSwingUtilities.setAllSizes(timeControlsPanel, (showTimeControls ? null : ZERO_SIZE));
		if (showTimeControls) {
		    timeControlsPanel.refreshUI(explorer);
		}
	}


    public void updateLiveDate() {
	  if(timeControlsPanel!=null) {
	    timeControlsPanel.updateLiveDate();
	  }
    }
    
	
	public TimeControlsPanel getTimeControls()
	{
		return timeControlsPanel;
	}
}
