// Stub replacing JIDE's commercial com.jidesoft.editor.ListDataCodeEditorIntelliHints: completion of the word at the
// caret of a CodeEditor from a list of words (jide-oss's ListDataIntelliHints, working on the current word).
package com.jidesoft.editor;

import com.jidesoft.hints.ListDataIntelliHints;
import java.util.List;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class ListDataCodeEditorIntelliHints<T> extends ListDataIntelliHints<T> {
    public ListDataCodeEditorIntelliHints(CodeEditor editor, List<T> completionList) {
        super(editor.getTextArea(), completionList);
    }

    /** Start of the word the caret is in or after. */
    private int wordStart() {
        JTextComponent c = getTextComponent();
        int pos = c.getCaretPosition();
        try {
            String text = c.getText(0, pos);
            int start = pos;
            while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
                start--;
            }
            return start;
        } catch (BadLocationException e) {
            return pos;
        }
    }

    @Override
    protected Object getContext() {
        JTextComponent c = getTextComponent();
        int start = wordStart();
        try {
            return c.getText(start, c.getCaretPosition() - start);
        } catch (BadLocationException e) {
            return "";
        }
    }

    @Override
    public boolean updateHints(Object context) {
        return context != null && !context.toString().isEmpty() && super.updateHints(context);
    }

    @Override
    public void acceptHint(Object hint) {
        JTextComponent c = getTextComponent();
        int start = wordStart();
        try {
            c.getDocument().remove(start, c.getCaretPosition() - start);
            c.getDocument().insertString(start, String.valueOf(hint), null);
        } catch (BadLocationException e) {
            // the text changed meanwhile; nothing to replace
        }
    }
}
