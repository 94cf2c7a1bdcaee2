package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.automation.ViewType;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BrowserUtils;
import com.zenlavio.factfinder.ui.util.ValueWithUseCount;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Tutorial is the primary API for creating and managing tutorials.
 */
@SuppressWarnings({ "serial" })
public class Tutorial implements ITutorial {
	// Tutorials are keyed by the view's simple class name, so every instance of one view class
	// shares one Tutorial and its step position.
	private static Map<String, Tutorial> tutorialMap = new HashMap<String, Tutorial>();
	// Keyed by simple class name. A true entry makes isDone report false even when the profile
	// marks that tutorial done.
	private static Map<String, Boolean> forcedShowMap = new HashMap<String, Boolean>();
	// One window listener per frame, shared by all tutorials on it. The use count tracks how many
	// tutorials still need it.
	private static Map<BlueFrame, ValueWithUseCount> frameMap = new HashMap<BlueFrame, ValueWithUseCount>();

	// the view this tutorial is attached to
	private ITutorialView view;
	private List<TutorialStep> stepList;
	// -1 means no step has been shown yet. Otherwise it indexes stepList.
	private int stepIndex;
	private ViewType nextView;
	
	/**
	 * Get existing tutorial by view
	 * @param view
	 * @return null if there is no such tutorial for the view
	 */
	public static Tutorial getTutorial(ITutorialView view) {
		if (view == null) {
			return null;
		}
		
		// look it up in previously created map
		String key = view.getClass().getSimpleName();
		return tutorialMap.get(key);
	}
	
	/**
	 * Determine whether the view has an active tutorial
	 * @param view
	 * @return true if the view has a tutorial step active
	 */
	public static boolean isActive(ITutorialView view) {
		if (view == null) {
			return false;
		}
		
		// True whenever a tutorial is registered for the view's class, even while it is detached
		// from any view instance.
		return (getTutorial(view) != null);
	}
	
	/**
	 * Returns if a tutorial is done or not
	 * @param view
	 * @return boolean
	 */
	public static boolean isDone(ITutorialView view) {
		// A forced show wins over the done flag stored in the profile.
		if (isForcedShow(view)) {
			return false;
		}
		
		ProfileConfiguration config = ClientProfileConfiguration.getCurrentCopy();
		return config.isTutorialDone(view.getClass().getSimpleName());
	}
	
	/**
	 * Show the view's tutorial panel.
	 * <P>
	 * The view is asked to create a new Tutorial if there is none.
	 * After creation, if the tutorial is requested to be shown the first time,
	 * window activation and deactivation listeners are registered.
	 * <p>
	 * The callout panel for the current step is shown on the frame's dark box.
	 * 
	 * @param view
	 */
	public static void show(ITutorialView view) {
		boolean realShow = false;
		Tutorial tutorial = null;
		// The view is first checked against isDone, which reads the profile on every call.
		if ((view != null) && !isDone(view)) {
			// look it up in previously created map
			tutorial = getTutorial(view);
			if (tutorial == null) {
				// not found, create and save it
				tutorial = (Tutorial)view.createTutorial();
				String key = view.getClass().getSimpleName();
				tutorialMap.put(key, tutorial);
				// Listeners are added only when the tutorial is first created. close() balances
				// this with removeActivateListeners.
				addActivateListeners(getFrame(view));
				realShow = true;
			}
			else {
				// a tutorial already exists
				if (tutorial.getView() == null) {
					// Reattaches a tutorial that viewClosed detached. It resumes at the step it
					// had reached.
					tutorial.setView(view);
					realShow = true;
				}
				else if (tutorial.getView() == view) {
					realShow = true;
				}
			}
		}
		
		// The tutorial is not shown when it is done, or when it is attached to another live
		// instance of the same class. Clearing the dark box keeps no stale callout on screen.
		if ((tutorial != null) && realShow) {
			tutorial.showCurrentStep();
		}
		else {
			getFrame(view).clearDarkBox();
		}
	}
	
	public static void hide(ITutorialView view) {
		getFrame(view).hideDarkBox();
	}
	
	/**
	 * fully close the view's tutorial
	 * @param view
	 */
	public static void close(ITutorialView view, boolean showMessage) {
		final Class<?> viewClass = view.getClass();
		final Tutorial tutorial = getTutorial(view);
		if (tutorial != null) {
			// dispose drops the map and forced-show entries and nulls view and stepList. The view
			// class was read beforehand for that reason.
			tutorial.dispose();
		}
		
		BlueFrame frame = getFrame(view);
		frame.clearDarkBox();
		removeActivateListeners(frame);
		
		final BlueFrame finalFrame = frame;
		ProfileConfiguration config = ClientProfileConfiguration.getCurrentCopy();
		// The hint dialog appears only once per profile, and only on a FactFinderFrame.
		final boolean tellUser = showMessage && 
			(finalFrame instanceof FactFinderFrame) && !config.isTutorialMsgDisplayed();
		
		if (tellUser) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(frame,
							"To view this tutorial again, choose View Tutorial from the Help menu.  ",
							"FactFinder Tutorial",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		
		final String tutorialDoneName = viewClass.getSimpleName();
		// The profile change runs through SwingRmiCall. It sends both the old and the copied new
		// configuration. The message flag is set only when the dialog was actually shown.
		final SwingRmiCall rmiCall = new SwingRmiCall("Updating profile") {
			public void call() throws Exception {
				ProfileConfiguration oldConfig = ClientProfileConfiguration.getCurrentCopy();
				ProfileConfiguration config = new ProfileConfiguration(oldConfig);
				config.setTutorialDone(tutorialDoneName, true);
				if (tellUser) {
					config.setTutorialMsgDisplayed(true);
				}
				
				ConsoleMain.getServerConnection().changeProfileConfiguration(oldConfig, config);
			}
		};
		rmiCall.start();
	}
	
	/**
	 * when view is closed (e.g. main frame is disposed)
	 * the view is assumed to be closed but needs to tutorial to be redisplayed
	 * @param view
	 */
	public static void viewClosed(ITutorialView view) {
		// Detaches only when the tutorial belongs to this exact instance. The tutorial stays in
		// the map so a later show() can reattach and resume.
		Tutorial tutorial = getTutorial(view);
		if (tutorial != null && tutorial.getView() == view) {
			tutorial.setView(null);
		}
	}
	
	/**
	 * clear all tutorial objects
	 */
	public static void clearAll() {
		tutorialMap.clear();
		// Frame listeners are removed from their frames before the map is cleared.
		for (Map.Entry<BlueFrame, ValueWithUseCount> entry : frameMap.entrySet()) {
			entry.getKey().removeWindowListener((WindowListener)entry.getValue().getValue());
		}
		frameMap.clear();
		forcedShowMap.clear();
	}
	
	protected static void addActivateListeners(final BlueFrame frame) {
		if (frame == null) {
			return;
		}
		
		ValueWithUseCount vwuc = frameMap.get(frame);
		if (vwuc == null) {
			// The dark box is hidden while the frame is inactive and restored when it is activated
			// again.
			WindowAdapter listener = new WindowAdapter() {
				@Override
				public void windowActivated(WindowEvent e) {
					frame.showDarkBoxIfHidden();
				}
				
				@Override
				public void windowDeactivated(WindowEvent e) {
					frame.hideDarkBox();
				}
			};
			vwuc = new ValueWithUseCount(listener);
			frameMap.put(frame, vwuc);
			frame.addWindowListener(listener);
		}
		
		// For example, two tutorials on one frame give count 2. The first close leaves 1 and keeps
		// the listener. The second close removes it.
		vwuc.incrementUseCount();
	}
	
	protected static void removeActivateListeners(final BlueFrame frame) {
		if (frame == null) {
			return;
		}
		
		ValueWithUseCount vwuc = frameMap.get(frame);
		// The count is never decremented below zero, and an unknown frame is ignored.
		if (vwuc != null && vwuc.getUseCount() > 0) {
			vwuc.decrementUseCount();
			if (vwuc.getUseCount() == 0) {
				frame.removeWindowListener((WindowListener)vwuc.getValue());
				frameMap.remove(frame);
			}
		}
	}
	
	public Tutorial(ITutorialView view) {
		this.view = view;
		// Steps start unshown. showCurrentStep moves from -1 to 0.
		stepIndex = -1;
		stepList = new ArrayList<TutorialStep>();
	}
	
	protected void dispose() {
		// The view must still be attached, because the key comes from its class. Afterwards the
		// instance cannot be shown again.
		String key = view.getClass().getSimpleName();
		tutorialMap.remove(key);
		forcedShowMap.remove(key);
		view = null;
		stepList = null;
	}
	
	/**
	 * a step within a tutorial
	 * @param targetName identifies target object for the step
	 * @param placement placement of the callout in relationship to target
	 * @param cx x-cordinate of the reference/anchor point on the callout frame 
	 * @param cy y-cordinate of the reference/anchor point on the callout frame
	 * @param title tutorial title
	 * @param desc tutorial description
	 */
	public TutorialStep addStep(String targetName, int placement, float cx, float cy, String title, String desc) {
		// By default the step dims the frame with the dark box.
		return addStep(targetName, placement, cx, cy, true, title, desc);
	}
	
	public TutorialStep addStep(String targetName, int placement, float cx, float cy, boolean showDarkBox, String title, String desc) {
		CalloutPanel callout = createCallout(cx, cy, placement, title, desc);
		callout.getContentPane();
		
		TutorialStep step = new TutorialStep(this, targetName, callout, showDarkBox);
		addStep(step);
		
		return step;
	}
	
	/**
	 * a step within a tutorial. TutorialStep is usually created by addStep(). 
	 * It can be created separately and added to the tutorial directly by this method.
	 * @param step
	 */
	public void addStep(TutorialStep step) {
		stepList.add(step);
	}
	
	/**
	 * The view to go next after the tutorial is done.
	 * @param next
	 */
	public void setNextView(ViewType next) {
		nextView = next;
	}
	
	public ViewType getNextView() {
		return nextView;
	}
	
	public void showStep(TutorialStep step) {
		if (step == null) {
			return;
		}
		
		// The dark box is reset and shown before the callout is placed on it.
		BlueFrame frame = Tutorial.getFrame(view);
		frame.clearDarkBox();
		frame.showDarkBox(true);
		DarkBoxGlassPane glassPane = frame.getDarkBox();
		
		JComponent target = null;
		if (view instanceof ITutorialView) {
			// The target is resolved by name on every show. It may be null if the view has no
			// component for that name, and it is passed on as is.
			target = view.getComponentByName(step.getTargetName());
		}

		CalloutPanel callout = step.getCallout();
		TutorialCalloutContentPanel contentPanel = (TutorialCalloutContentPanel)callout.getContentPane();
		// Buttons must reflect the new stepIndex before the callout is displayed.
		contentPanel.updateButtonState(this);
		
		glassPane.showCallout(target, callout, step.showDarkBox);
	}
	
	public void showCurrentStep() {
		// An empty step list shows nothing and leaves stepIndex at -1.
		if (stepList.size() > 0) {
			if (stepIndex == -1) {
				stepIndex = 0;
			}
			
			showStep(stepList.get(stepIndex));
		}
	}
	
	public void firstStep() {
		if (stepList.size() > 0) {
			stepIndex = 0;
			showStep(stepList.get(0));
		}
	}
	
	public void nextStep() {
		// Does nothing before the first step has been shown.
		if (stepIndex != -1) {
			if (stepIndex < stepList.size() - 1) {
				stepIndex++;
				showStep(stepList.get(stepIndex));
			}
			else {
				// close current tutorial
				// show Next View
				if (nextView != null) {
					// The next view's tutorial is forced so it appears even if its tutorial was
					// already done.
					Tutorial.setForcedShow(nextView.clazz, true);
					BrowserUtils.showView(Tutorial.getFrame(view), nextView);
					
					// Must come last. close disposes this tutorial and nulls view, and
					// getFrame(view) above still needs it.
					Tutorial.close(view, false);
				}
			}
		}
	}
	
	public void prevStep() {
		// Does nothing on the first step or before any step.
		if (stepIndex > 0) {
			stepIndex--;
			showStep(stepList.get(stepIndex));
		}
	}
	
	public static void setForcedShow(ITutorialView view, boolean forceShow) {
		setForcedShow(view.getClass(), forceShow);
	}
	
	public static void setForcedShow(Class<?> clazz, boolean forceShow) {
		// A false value is stored explicitly. isForcedShow treats it the same as an absent entry.
		forcedShowMap.put(clazz.getSimpleName(), Boolean.valueOf(forceShow));
	}
	
	public static boolean isForcedShow(ITutorialView view) {
		if (view == null) {
			return false;
		}
		
		Boolean bool = forcedShowMap.get(view.getClass().getSimpleName());
		return (bool != null) && bool.booleanValue();
	}
	
	public CalloutPanel createCallout(float cx, float cy, int placement, String title, String desc) {
		CalloutPanel callout = new CalloutPanel(placement, 12, cx, cy);
		
		TutorialCalloutContentPanel contentPanel = new TutorialCalloutContentPanel(title, desc);
		callout.setContentPane(contentPanel);
		contentPanel.setPrevAction(new PrevAction());
		// Each callout gets its own actions. They look the tutorial up by the view's class when
		// clicked.
		contentPanel.setNextAction(new NextAction());
		contentPanel.setDoneAction(new DoneAction());
		contentPanel.setCloseAction(new CloseAction());
		
		return callout;
	}
	
	protected void setView(ITutorialView view) {
		this.view = view;
	}
	
	public ITutorialView getView() {
		return view;
	}
	
	public static BlueFrame getFrame(ITutorialView view) {
		if (view instanceof FactFinderTab) {
			return ((FactFinderTab)view).getOwningFrame();
		}
		
		// A view that is not a FactFinderTab must be a JComponent, or this cast throws. Null is
		// returned when the window is not a BlueFrame.
		Window frame = SwingUtilities.getWindowAncestor((JComponent)view);
		if (frame instanceof BlueFrame) {
			return (BlueFrame)frame;
		}
		
		return null;
	}
	
	public List<TutorialStep> getStepList() {
		return stepList;
	}
	
	public int getStepIndex() {
		return stepIndex;
	}
	
	private class PrevAction extends AbstractAction {
		public PrevAction() {
			super("Back");
		}
		
		public void actionPerformed(ActionEvent e) {
			Tutorial.getTutorial(view).prevStep();
		}
	}
	
	private class NextAction extends AbstractAction {
		public NextAction() {
			super("Next");
		}
		
		public void actionPerformed(ActionEvent e) {
			Tutorial.getTutorial(view).nextStep();
		}
	}
	
	private class DoneAction extends AbstractAction {
		public DoneAction() {
			super("Done");
		}
		
		public void actionPerformed(ActionEvent e) {
			// Done and X both close the tutorial with the one-time hint dialog.
			Tutorial.close(view, true);
		}
	}
	
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super("X");
		}
		
		public void actionPerformed(ActionEvent e) {
			Tutorial.close(view, true);
		}
	}
	
	// Demo view for main. The names passed to addStep must match those handled in
	// getComponentByName.
	private static class WidgetsPanel extends JPanel implements ITutorialView {
		// hold references to some widgets
		private JLabel label1;
		private JLabel label2;
		private JLabel label3;
		
		public WidgetsPanel() {
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setLayout(new MigLayout("ins 20"));
			
			label1 = new JLabel("App Center");
			add(label1, "x 10, y 10");
			label2 = new JLabel("App List");
			add(label2, "x 50, y 150");
			label3 = new JLabel("App Summary");
			add(label3, "x 200, y 300");
			
			add(new JButton("click me"), "x 250, y 200");
		}
		
		public ITutorial createTutorial() {
			Tutorial tutorial = new Tutorial(this);
			tutorial.addStep("label1", 1, 0.5f, 0.05f, "App Center", 
					"<html>Bottom popup: The App Center provides a unified view for 24/7 application system management. It is the default view each time FactFinder is open and acts as a starting point when FactFinder. <p><p>The App Center is comprised of three summary views:<ul><li>System Summary<li>App Summary<li>Machine Summary</ul>");
			tutorial.addStep("label2", 2, 0.5f, 0.1f,  "App List", 
					"<html>Bottom popup: The App List contains a list of all discovered applications, user-created applications, user-monitored App Dashboard applications, and Tx Groups." +
					"For each listed item the status, name, ART graph, ART value, and Load value are provided.");
			// Two steps target label2, showing a sequence of callouts on one component.
			tutorial.addStep("label2", 2, 0.5f, 0.9f,  "App List", 
			"<html>This shows that we can display a sequence of popups on the same component.");
			tutorial.addStep("label3", 2, 0.5f, 0.5f, "App Summary", 
					"<html>Right popup: If an application is selected in the App List, the blue App Summary Panel in the middle column displays the ART, Load, and Load Curve performance graphs for the application. Click on any of the performance graphs to view a Graph Pop-up for it. Refer to Graphs for details on how to interpret the graphs.<p><p>The App Summary Map contains only the machines belonging to the application - the machine on which the application runs and all the machines that contain processes that connect to the selected application. Mouse over each machine to view the machine name."); 
			return tutorial;
		}
		
		public JComponent getComponentByName(String name) {
			if ("label1".equals(name)) {
				return label1;
			}
			else if ("label2".equals(name)) {
				return label2;
			}
			else if ("label3".equals(name)) {
				return label3;
			}
			
			return null;
		}
	}
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new BlueFrame();
				WidgetsPanel widgetsPanel = new WidgetsPanel();
				frame.setContentPane(widgetsPanel);
				frame.setSize(new Dimension(800, 700));
				frame.setLocation(200, 100);
				frame.setVisible(true);
				
				// Queued behind the frame's display, so show runs after setVisible has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Tutorial.show(widgetsPanel);
					}
				});
			}
		});
	}
}
