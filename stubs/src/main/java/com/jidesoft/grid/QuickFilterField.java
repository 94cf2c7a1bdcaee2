// Stub replacing JIDE's commercial com.jidesoft.grid.QuickFilterField: a search text field with the matching options
// (wildcards, regular expression, case, from start/end) that decides whether a value matches the typed text.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QuickFilterField extends JPanel {
    private final JTextField _textField = new JTextField(12);
    private final JButton _button = new JButton("\u00d7");
    private boolean _wildcardEnabled = true;
    private boolean _regexEnabled;
    private boolean _caseSensitive;
    private boolean _fromStart;
    private boolean _fromEnd;

    public QuickFilterField() {
        super(new BorderLayout());
        _button.setMargin(new java.awt.Insets(0, 2, 0, 2));
        _button.setFocusable(false);
        _button.addActionListener(e -> _textField.setText(""));
        add(_textField, BorderLayout.CENTER);
        add(_button, BorderLayout.EAST);
        _textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyFilter(getSearchingText());
            }

            public void removeUpdate(DocumentEvent e) {
                applyFilter(getSearchingText());
            }

            public void changedUpdate(DocumentEvent e) {
                applyFilter(getSearchingText());
            }
        });
    }

    /** Called with the new text whenever it changes. */
    public void applyFilter(String text) {
    }

    public JTextField getTextField() {
        return _textField;
    }

    /** The button clearing the text. */
    public AbstractButton getButton() {
        return _button;
    }

    public String getSearchingText() {
        return _textField.getText();
    }

    public void setSearchingText(String text) {
        _textField.setText(text == null ? "" : text);
    }

    /** Whether the value's text matches the searching text under the current options. */
    protected boolean compare(Object value, String searchingText) {
        if (searchingText == null || searchingText.isEmpty()) {
            return true;
        }
        String text = value == null ? "" : value.toString();
        int flags = _caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        String regex;
        if (_regexEnabled) {
            regex = searchingText;
        } else if (_wildcardEnabled) {
            StringBuilder sb = new StringBuilder();
            for (String part : searchingText.split("((?<=[*?])|(?=[*?]))")) {
                sb.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
            }
            regex = sb.toString();
        } else {
            regex = Pattern.quote(searchingText);
        }
        try {
            Pattern p = Pattern.compile((_fromStart ? "^" : "") + regex + (_fromEnd ? "$" : ""), flags);
            return p.matcher(text).find();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    public boolean matches(Object value, String searchingText) {
        return compare(value, searchingText);
    }

    public boolean isWildcardEnabled() {
        return _wildcardEnabled;
    }

    public void setWildcardEnabled(boolean b) {
        _wildcardEnabled = b;
        applyFilter(getSearchingText());
    }

    public boolean isRegexEnabled() {
        return _regexEnabled;
    }

    public void setRegexEnabled(boolean b) {
        _regexEnabled = b;
        applyFilter(getSearchingText());
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public void setCaseSensitive(boolean b) {
        _caseSensitive = b;
        applyFilter(getSearchingText());
    }

    public boolean isFromStart() {
        return _fromStart;
    }

    public void setFromStart(boolean b) {
        _fromStart = b;
        applyFilter(getSearchingText());
    }

    public boolean isFromEnd() {
        return _fromEnd;
    }

    public void setFromEnd(boolean b) {
        _fromEnd = b;
        applyFilter(getSearchingText());
    }
}
