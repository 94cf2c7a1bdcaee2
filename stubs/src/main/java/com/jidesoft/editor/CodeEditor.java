// Stub replacing JIDE's commercial com.jidesoft.editor.CodeEditor: a plain-text editor (monospaced JTextArea in a
// scroll pane).
package com.jidesoft.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class CodeEditor extends JPanel {
    private final JTextArea _textArea = new JTextArea();
    private final JScrollPane _scrollPane = new JScrollPane(_textArea);

    public CodeEditor() {
        super(new BorderLayout());
        _textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(_scrollPane, BorderLayout.CENTER);
    }

    public JTextArea getTextArea() {
        return _textArea;
    }

    public String getText() {
        return _textArea.getText();
    }

    public void setText(String text) {
        _textArea.setText(text);
        _textArea.setCaretPosition(0);
    }

    /** A JScrollPane policy constant; other values (such as 0) mean "as needed". */
    public void setHorizontalScrollBarPolicy(int policy) {
        _scrollPane.setHorizontalScrollBarPolicy(policy >= 30 && policy <= 32 ? policy : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public void setVerticalScrollBarPolicy(int policy) {
        _scrollPane.setVerticalScrollBarPolicy(policy >= 20 && policy <= 22 ? policy : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    /** The component to add to a container. */
    public Component createOverlay() {
        return this;
    }
}
