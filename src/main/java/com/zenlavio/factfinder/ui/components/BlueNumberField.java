package com.zenlavio.factfinder.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/** Text field that only accepts integer input. */
public class BlueNumberField extends JTextField {

	/**
	 * create a numeric text field with the starting value
	 * 
	 * @param start
	 *            the starting value for the number text field, can be null,
	 *            then starts with empty value
	 */
	public BlueNumberField(Integer start) {
		// A null start leaves the field empty.
		super(start == null ? null : Integer.toString(start));
	}

	protected Document createDefaultModel() {
		return new BlueNumberTextDocument();
	}

	private static class BlueNumberTextDocument extends PlainDocument {

		public void insertString(int offs, String str, AttributeSet a)
				throws BadLocationException {

			if (str == null) {
				return;
			}

			// The insert is checked against the whole resulting text, so a lone "-", blanks, or
			// values past int range such as 2147483648 are rejected silently.
			String oldString = getText(0, getLength());
			String newString = oldString.substring(0, offs) + str
					+ oldString.substring(offs);

			try {
				Integer.parseInt(newString); // won't insert invalid
												// strings
				super.insertString(offs, str, a);
			} catch (NumberFormatException e) {
			}

		}
	}
}
