/*
 * Builds the body of one tutorial callout: a title with a Done button to its right, an HTML text
 * pane sized to its text at a fixed width of 400, and a row of Back and Next buttons.
 * Tutorial.createCallout builds it and installs the actions through the setters. Tutorial.showStep
 * calls updateButtonState before each display, which shows or hides buttons according to where the
 * current step sits in the step list.
 */
package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BrowserUtils;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import net.miginfocom.swing.MigLayout;

/**
 * CalloutContentPanel contains the content pane inside a CalloutPanel
 */
@SuppressWarnings("serial")
public class TutorialCalloutContentPanel extends JPanel {
	// close button icons
	private static final String CLOSE_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/close_button_27x27.png";
	/**
	 * Icons are loaded once, when the class initialises, from absolute classpath paths resolved
	 * through ABlueNodeRenderer's class.
	 */
	private static final ImageIcon CLOSE_ICON  = new ImageIcon(ABlueNodeRenderer.class.getResource(CLOSE_ICON_PATH));
	
	private static final String PREV_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/left_34x34.png";
	private static final ImageIcon PREV_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PREV_ICON_PATH));
	private static final String NEXT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/right_34x34.png";
	private static final ImageIcon NEXT_ICON  = new ImageIcon(ABlueNodeRenderer.class.getResource(NEXT_ICON_PATH));
	private static final String PREV_PRESSED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/left_pressed_34x34.png";
	private static final ImageIcon PREV_PRESSED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PREV_PRESSED_ICON_PATH));
	private static final String NEXT_PRESSED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/right_pressed_34x34.png";
	private static final ImageIcon NEXT_PRESSED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(NEXT_PRESSED_ICON_PATH));
	private static final String PREV_DISABLED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/left_disabled_34x34.png";
	private static final ImageIcon PREV_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PREV_DISABLED_ICON_PATH));
	private static final String NEXT_DISABLED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/right_disabled_34x34.png";
	private static final ImageIcon NEXT_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(NEXT_DISABLED_ICON_PATH));
	
	private JPanel buttonPanel = new JPanel();
	private JButton prevButton = new JButton();
	private JButton nextButton = new JButton();
	private JButton doneButton = new JButton();
	private JButton closeButton = new JButton();
	private Action prevAction;
	private Action nextAction;
	private Action closeAction;
	private JEditorPane textEditorPane; 
	
	TutorialCalloutContentPanel(String title, String desc) {
		// With hidemode 2, MigLayout gives a hidden component zero size and drops its gaps, so
		// buttons hidden by updateButtonState leave no empty space.
		setLayout(new MigLayout("ins 10 20 10 10, gapy 15, hidemode 2"));
		setOpaque(false);

		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT3);
		titleLabel.setForeground(ZenlaVioColors.DARK_BLUE);
		add(titleLabel, "gaptop 10");
		doneButton.setContentAreaFilled(false);
		doneButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		
		// The Done button fills the second column of the first row, so the text pane and button
		// row below span both columns.
		add(doneButton, "wrap, top, right");
		// Text without an "<html>" tag in any letter case gets one prepended, so the pane parses
		// it as HTML. A null desc throws here.
		if (desc.toLowerCase().indexOf("<html>") == -1) {
			desc = "<html>" + desc;
		}
		
		textEditorPane = new JEditorPane("text/html", desc) {
			// Offsets above zero move back one so the rectangle is that of a character inside the
			// text. For example, an end offset of 120 maps to modelToView(119), while a start
			// offset of 0 stays 0.
			private Rectangle createRect(Position pos) throws BadLocationException {
				int offset = pos.getOffset();
				if (offset > 0) {
					offset--;
				}
				return modelToView(offset);
			}
			
			// height fitted to the rendered text at a fixed width of 400
			public Dimension getPreferredSize() {
				try {
					Rectangle r1 = createRect(getDocument().getStartPosition());
					Rectangle r2 = createRect(getDocument().getEndPosition());
					if (r1 == null || r2 == null) {
						return super.getPreferredSize();
					}
					
					// The height runs from the top of the first character to the bottom of the
					// last, plus 4 pixels. For example, r1.y=3, r2.y=80 and r2.height=16 give
					// 80+16-3+4 = 97, so the result is 400 x 97.
					int height = r2.y + r2.height - r1.y;
					height += 4;
					return new Dimension(400, height) ;
				}
				catch (BadLocationException ex) {
					return super.getPreferredSize();
				}
			}
		};
		
		// A fixed preferred size is set here, so both fallbacks in getPreferredSize return 400 x
		// Integer.MAX_VALUE through super.
		textEditorPane.setPreferredSize(new Dimension(400, Integer.MAX_VALUE));
		textEditorPane.setEditable(false);
		textEditorPane.setFont(BlueFonts.THIN_HEADING_FONT);
		textEditorPane.setBackground(ZenlaVioColors.TRANSPARENT);
		BrowserUtils.addExtendedLinkListener(textEditorPane);
		add(textEditorPane, "wrap, spanx 2");
		
		buttonPanel.setLayout(new MigLayout("ins 0, fillx"));
		buttonPanel.setOpaque(false);
		prevButton.setContentAreaFilled(false);
		prevButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		prevButton.setFont(BlueFonts.THIN_HEADING_FONT);
		prevButton.setForeground(ZenlaVioColors.DARK_GRAY_40);
		prevButton.setIconTextGap(7);
		buttonPanel.add(prevButton);
		
		nextButton.setContentAreaFilled(false);
		nextButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		nextButton.setFont(BlueFonts.THIN_HEADING_FONT);
		nextButton.setForeground(ZenlaVioColors.DARK_GRAY_40);
		// The Next text sits to the left of its icon, while Back keeps the default of text to the
		// right of its icon.
		nextButton.setHorizontalTextPosition(AbstractButton.LEFT);
		nextButton.setIconTextGap(7);
		buttonPanel.add(nextButton, "right");
		
		add(buttonPanel, "growx, spanx 2");
		
		// Icons are installed before any action exists. Each setter applies its icons after
		// setAction, so they are reapplied whenever an action is replaced.
		setPrevAction(null);
		setNextAction(null);
	}
	
	public JEditorPane getTextLabel() {
		return textEditorPane;
	}
	
	// called when step gets updated
	public void updateButtonState(Tutorial tutorial) {
		// Example: with 4 steps, index 3 and no next view, Next is hidden, Done is shown, and the
		// row stays visible because Back is shown. With one step and no next view, the whole row
		// is hidden.
		boolean isLast = tutorial.getStepIndex() >= tutorial.getStepList().size() - 1;
		boolean isFirst = tutorial.getStepIndex() == 0;
		boolean hasNextTutorial = tutorial.getNextView() != null;
		boolean showNextTutorial = isLast && hasNextTutorial;
				
		prevButton.setVisible(!isFirst);
		nextButton.setVisible(!isLast || showNextTutorial);
		// On the last step with a next view set, Next reads "Next Tutorial". Its action then calls
		// Tutorial.nextStep, which opens that view.
		nextButton.setText(showNextTutorial ? "Next Tutorial" : "Next");
		nextButton.setFont(showNextTutorial ? BlueFonts.SEMIBOLD_HEADING_FONT : BlueFonts.THIN_HEADING_FONT);
		doneButton.setVisible(isLast);
		buttonPanel.setVisible(isFirst == false || isLast == false || hasNextTutorial);
	}
	
	public void setPrevAction(Action a) {
		prevAction = a;
		prevButton.setAction(a);
		prevButton.setIcon(PREV_ICON);
		prevButton.setPressedIcon(PREV_PRESSED_ICON);
		prevButton.setDisabledIcon(PREV_DISABLED_ICON);
	}
	
	public void setNextAction(Action a) {
		nextAction = a;
		nextButton.setAction(a);
		nextButton.setIcon(NEXT_ICON);
		nextButton.setPressedIcon(NEXT_PRESSED_ICON);
		nextButton.setDisabledIcon(NEXT_DISABLED_ICON);
	}
	
	public void setDoneAction(Action a) {
		doneButton.setAction(a);
		doneButton.setIcon(CLOSE_ICON);
		// Clearing the text removes the label that setAction took from the action, leaving only
		// the icon.
		doneButton.setText(null);
	}
	
	public void setCloseAction(Action a) {
		closeAction = a;
		closeButton.setAction(a);
	}
}
