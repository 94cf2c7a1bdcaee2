package com.zenlavio.factfinder.ui.help;

import javax.swing.JComponent;

/**
 * TutorialStep represents a step within a tutorial. A Tutorial can contain 
 * multiple TutorialStep objects which get displayed, one at a time, via Previous
 * and Next buttons.
 * <P>
 * TutorialStep is created by Tutorial.addStep()
 */
public class TutorialStep {
	public Tutorial tutorial;
	/**
	 * showStep resolves the target by targetName each time instead of reading this field.
	 */
	public JComponent target;
	public String targetName;
	public CalloutPanel calloutPanel;
	/**
	 * Passed to showCallout to choose whether the frame is dimmed for this step.
	 */
	public boolean showDarkBox;
	
	public TutorialStep(Tutorial tutorial, String targetName, CalloutPanel callout, boolean showDarkBox) {
		this.tutorial = tutorial;
		this.targetName = targetName;
		this.calloutPanel = callout;
		this.showDarkBox = showDarkBox;
	}
	
	public ITutorial getTutorial() {
		return tutorial;
	}
	
	public String getTargetName() {
		return targetName;
	}
	
	public CalloutPanel getCallout() {
		return calloutPanel;
	}
}
