/*
 * Lets the user view, and in some cases edit, a finder's request pattern and choose exact,
 * wildcard or regex matching. Every text edit and every mode-button click runs
 * updateRequestPatternLabel. That method builds a policy from the current text and mode, compiles
 * it to check the syntax, and shows an attention overlay with an error tooltip when the check
 * fails. It then notifies the listener and repacks the window. Mode switching and text editing are
 * enabled only when the finder's policy reports isExact. Callers read the result through
 * getRequestPatternPolicy and can call showPopupIfInvalid before saving to flash the error as a
 * tooltip.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy.RequestPatternMatchingType;
import com.zenlavio.factfinder.ui.components.ValidatingNumberField;
import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueStringUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayTextArea;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * The editor for configuring a regular expression
 */
public class RequestPatternEditorPanel extends RoundedPanel {
    /** listener that will be updated when the editor is modified */
    public static interface RequestPatternUpdateListener {
        /**
         * Notifies the listener that the request pattern has been updated.
         */
        void editorUpdated();
    }

    /**
     * The icon sits over the bottom of the text area. Its tooltip holds the current error text,
     * and showPopupIfInvalid uses its visibility as the invalid flag.
     */
    private final JLabel textAreaAttentionIcon = new JLabel(ValidatingNumberField.InvalidFieldIcon);
    private final OverlayTextArea textArea = new OverlayTextArea();
    private final DefaultOverlayable overlayableTextArea = new DefaultOverlayable(textArea, textAreaAttentionIcon, SwingConstants.BOTTOM);

    /**
     * The three mode buttons share one ButtonGroup, and the constructor always selects one of
     * them. The selected button decides which policy getRequestPatternPolicy returns.
     */
    private final JRadioButton exactMatchButton = new JRadioButton("Exact Match: The original Transaction is matched exactly.");
    private final JRadioButton globButton = new JRadioButton("Wildcard: '*' matches zero or more chars, '?' matches one char, and '\\' escapes.");
    private final JRadioButton regexButton = new JRadioButton("RegEx: Case insensitive regular expression match against the entire Transaction.");

    /**
     * The finder gives the starting policy and is consulted again on each update, because its
     * isExact result decides whether the text can be edited.
     */
    private final ARequestMetricFieldsFinder finder;
    /**
     * The listener may be null; updateRequestPatternLabel checks for null before notifying it.
     */
    private final RequestPatternUpdateListener listener;

    /**
     * Constructor
     *
     * @param finder
     *            the finder for the alert
     * @param listener
     *            a listener that will be updated when the editor is modified
     */
    public RequestPatternEditorPanel(final ARequestMetricFieldsFinder finder, final RequestPatternUpdateListener listener) {
        // Delegates with compact set to false, so the panel keeps MigLayout's default outer
        // insets.
        this(finder, listener, false);
    }

    /**
     * Constructor
     *
     * @param finder
     *            the finder for the alert
     * @param listener
     *            a listener that will be updated when the editor is modified
     * @param compact
     *            true for a compact display (without any outer margins or
     *            whitespace)
     */
    public RequestPatternEditorPanel(final ARequestMetricFieldsFinder finder, final RequestPatternUpdateListener listener, final boolean compact) {
        this.finder = finder;
        this.listener = listener;

        // With flowy, components stack vertically: the scroll pane first, then the three buttons.
        // Compact mode only removes the insets.
        setLayout(new MigLayout("fill, flowy" + (compact ? ", insets 0" : "")));

        RequestPatternMatchingPolicy requestPatternPolicy = finder.getRequestPatternPolicy();

        // The text is set before the document listener is attached, so loading the initial pattern
        // triggers no update. The area starts read-only until updateRequestPatternLabel decides
        // otherwise.
        textArea.setText(requestPatternPolicy.getRequestPatternOrRegex());
        textArea.setEditable(false);
        textArea.setLineWrap(true);

        // Any insert, removal or attribute change rechecks the pattern, so the overlay and the
        // listener follow every keystroke.
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(final DocumentEvent event) {
                updateRequestPatternLabel();
            }

            @Override
            public void insertUpdate(final DocumentEvent event) {
                updateRequestPatternLabel();
            }

            @Override
            public void changedUpdate(final DocumentEvent event) {
                updateRequestPatternLabel();
            }
        });

        final ButtonGroup group = new ButtonGroup();
        group.add(exactMatchButton);
        group.add(globButton);
        group.add(regexButton);

        // Only an exact finder policy lets the user switch modes. Otherwise the buttons are
        // disabled, and because updateRequestPatternLabel uses the same isExact test for
        // editability, the text also stays read-only.
        if (finder.getRequestPatternPolicy().isExact()) {
            final ActionListener buttonListener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    updateRequestPatternLabel();
                }
            };

            exactMatchButton.addActionListener(buttonListener);
            globButton.addActionListener(buttonListener);
            regexButton.addActionListener(buttonListener);
        } else {
            exactMatchButton.setEnabled(false);
            globButton.setEnabled(false);
            regexButton.setEnabled(false);
        }

        // Any stored type other than Exact or Glob selects the regex button.
        if (requestPatternPolicy.getMatchingType() == RequestPatternMatchingType.Exact) {
            exactMatchButton.setSelected(true);
        } else if (requestPatternPolicy.getMatchingType() == RequestPatternMatchingType.Glob) {
            globButton.setSelected(true);
        } else {
            regexButton.setSelected(true);
        }

        // Runs the check once so the overlay and editability match the initial state. This also
        // notifies the listener while the constructor is still running.
        updateRequestPatternLabel();

        // The scroll pane has a fixed 50-pixel height, line wrapping and an always-present
        // vertical bar, so long patterns scroll instead of growing the panel.
        add(new JScrollPane(overlayableTextArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "h 50!, grow");

        add(exactMatchButton, "gapx 10");
        add(globButton, "gapx 10");
        add(regexButton, "gapx 10");
    }

    /**
     * Show a popup if invalid (before attempting to save).
     *
     * @return true if the area is invalid and a popup message was shown.
     */
    public boolean showPopupIfInvalid() {
        // Returns false without any popup when the overlay is hidden, including in exact mode,
        // where no error is ever shown.
        if (textAreaAttentionIcon.isVisible()) {
            showInvalidPopup(textAreaAttentionIcon);
            return true;
        } else {
            return false;
        }
    }

    private static void showInvalidPopup(final JLabel label) {
        final String toolTipText = label.getToolTipText();
        final JToolTip tip = label.createToolTip();
        tip.setTipText(toolTipText);

        // Places the tooltip just past the label's bottom-right corner in screen coordinates.
        // getLocationOnScreen requires the label to be showing on screen.
        final Popup tooltipContainer = PopupFactory.getSharedInstance().getPopup(label, tip,
            label.getLocationOnScreen().x + label.getWidth(), label.getLocationOnScreen().y + label.getHeight());
        tooltipContainer.show();

        // The popup is hidden after 3000 ms. setRepeats(false) makes the timer fire only once.
        final Timer timer = new Timer(3000, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                try {
                    tooltipContainer.hide();
                } catch (final Exception e) {
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Updates the request pattern overlay label. This shows an error overlay
     * if there is no value or if the pattern is invalid.
     */
    public void updateRequestPatternLabel() {
        // Exact mode ignores the text entirely: the area is locked and no error is shown, whatever
        // it contains.
        if (exactMatchButton.isSelected()) {
            textArea.setEditable(false);
            overlayableTextArea.setOverlayVisible(false);
        } else {
            // For glob or regex, the text is editable only when the finder's own policy is exact.
            textArea.setEditable(finder.getRequestPatternPolicy().isExact());

            // An empty pattern is reported before any compile is attempted.
            if (BlueStringUtils.isEmpty(textArea.getText())) {
                textAreaAttentionIcon.setToolTipText("Field cannot be empty.");
                overlayableTextArea.setOverlayVisible(true);
            } else {
                try {
                    // Builds a glob or regex policy from the text, exactly as
                    // getRequestPatternPolicy does for the selected button. It compiles the policy
                    // only to detect syntax errors and discards the result.
                    getRequestPatternPolicy().compile();
                    overlayableTextArea.setOverlayVisible(false);
                } catch (final PatternSyntaxException e) {
                    // The exception message spans several lines, so only the first is kept. For
                    // the regex a(b it reads like "Unclosed group near index 3".
                    final String[] lines = e.getMessage().split("\n");
                    final String firstLine = lines.length > 0 ? lines[0] : "unknown";

                    textAreaAttentionIcon.setToolTipText("<html>Regular expression syntax error:<br>" + firstLine);
                    overlayableTextArea.setOverlayVisible(true);
                }
            }
        }

        // The listener is notified after every check, whether the pattern is valid or not.
        if (listener != null) {
            listener.editorUpdated();
        }

        // Repacks the enclosing window after each state change.
        BlueSwingUtilities.packWindowAncestor(this);
    }

    /**
     * Returns the request pattern matching policy for the current selection.
     *
     * @return the request pattern matching policy
     */
    public RequestPatternMatchingPolicy getRequestPatternPolicy() {
        // Exact mode returns the finder's existing policy and ignores the text. Glob and regex
        // build a new policy from the current text on each call.
        if (exactMatchButton.isSelected()) {
            return finder.getRequestPatternPolicy();
        } else if (globButton.isSelected()) {
            return RequestPatternMatchingPolicy.createGlob(textArea.getText());
        } else {
            return RequestPatternMatchingPolicy.createRegex(textArea.getText());
        }
    }
}// RequestPatternEditorPanel
