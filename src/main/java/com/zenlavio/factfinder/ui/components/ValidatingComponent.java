/*
 * Wraps an input component in an overlay that shows an attention icon on its right edge while the
 * value is invalid, with the problem text as the icon's tooltip. Subclasses supply the text
 * through getLimitsText, where null means valid, and their change listeners call update and then
 * toggle the overlay. showInvalidPopup shows that tooltip for a set time, and
 * createValidatingButton builds a dialog button that refuses to close the dialog until each listed
 * field is valid.
 */
package com.zenlavio.factfinder.ui.components;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A wrapper that adds a JLabel icon to display any configuration errors pertaining to the value of the component
 * This class is extended by ValidatingTextComponent and ValidatingComboBox
 */
public abstract class ValidatingComponent extends DefaultOverlayable {
    
    // ************************************************************************************************************************************
    // Constants

    public static final Icon InvalidFieldIcon = OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png");

    // ************************************************************************************************************************************
    // Members
    
    private final JLabel   invalidIconLabel;
    /**
     * This tooltip object is kept so that showInvalidPopup can show it in a popup on demand, not
     * only on mouse hover.
     */
    private final JToolTip invalidIconToolTip;
    
    
    // ************************************************************************************************************************************
    // Public methods and implementations
    

    public ValidatingComponent(JComponent actual) {
        super(actual);
        invalidIconLabel   = new JLabel(InvalidFieldIcon);
        invalidIconToolTip = invalidIconLabel.createToolTip();
        // EAST places the icon over the right end of the wrapped component.
        addOverlayComponent(invalidIconLabel, SwingConstants.EAST);
        // The icon starts hidden; it only appears after a change listener or a caller finds an
        // invalid value.
        setOverlayVisible(false);
    }

    public abstract String getLimitsText();

    /**
     * Any non-null message, even an empty string, counts as invalid.
     */
    public boolean hasValidValue() {
        return (getLimitsText() == null);
    }

    /**
     * Enabling the overlay wrapper alone does not reach the wrapped input, so the call is passed
     * on to it.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getActualComponent().setEnabled(enabled);
    }

    public boolean requestFocusInWindow() {
        return getActualComponent().requestFocusInWindow();
    }
    
    /**
     * Refresh the invalid icon's tooltip text with the current limits text
     */
    protected void update() {
        // Validation runs again here, so the tooltip always reflects the current value; a valid
        // value leaves the tip text null.
        String limitText = getLimitsText();
        invalidIconLabel.setToolTipText(limitText);
        invalidIconToolTip.setTipText(limitText);
    }
    
    public void showInvalidPopup() {
        // Defaults the popup to 3000 milliseconds.
        showInvalidPopup(3000);
    }
    
    
    public void showInvalidPopup(int millis) {
        update();
        // The popup is placed at the screen position of the icon's bottom-right corner;
        // getLocationOnScreen throws if the icon is not showing on screen, so this needs a visible
        // component.
        final Popup tooltipContainer = PopupFactory.getSharedInstance().getPopup(invalidIconLabel, invalidIconToolTip, invalidIconLabel.getLocationOnScreen().x + invalidIconLabel.getWidth(), invalidIconLabel.getLocationOnScreen().y + invalidIconLabel.getHeight());
        tooltipContainer.show();
        Timer timer = new Timer(millis, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    tooltipContainer.hide();
                } catch (Exception ex) {
                    // Failures while hiding the popup are ignored
                }
            }
        });
        // A single-shot timer hides the popup once after the delay; the timer fires on the Swing
        // event thread.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Fields are checked in array order and only the first invalid one is flagged, focused and
     * given a popup, after which the click returns without closing the dialog.
     */
    public static JButton createValidatingButton(final String text, final ValidatingTextComponent[] components) {
        return new JButton(new AbstractAction(text) {
            public void actionPerformed(ActionEvent e) {
                for (ValidatingTextComponent component : components) {
                    if (!component.hasValidValue()) {
                        component.setOverlayVisible(true);
                        component.requestFocusInWindow();
                        component.showInvalidPopup();
                        return;
                    } 
                }
                // Only when all fields are valid does the button act; it expects to sit two levels
                // below a JOptionPane, and setting that pane's value to the button closes the
                // option dialog with this button as the choice.
                JOptionPane wrapper = (JOptionPane) ((JButton) e.getSource()).getParent().getParent();
                wrapper.setValue((JButton) e.getSource());
            }
        });
    }

}
