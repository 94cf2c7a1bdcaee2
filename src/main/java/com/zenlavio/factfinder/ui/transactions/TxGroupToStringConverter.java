/*
 * Converts autocomplete items to strings for transaction groups. A TxGroup gives its toString, a
 * null item gives the whole text of the attached document, and any other item gives null.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.ms.txgroups.TxGroup;

import javax.swing.text.Document;

import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;

@SuppressWarnings("serial")
public class TxGroupToStringConverter extends ObjectToStringConverter {
	
	private Document doc;

	public void setDocument(Document doc) {
		this.doc = doc;
	}

	@Override
	public String getPreferredStringForItem(Object item) {
		if (item == null) {
			try {
				// With no document set, or if reading its text throws, a null item yields null;
				// the exception is discarded.
				if (doc == null) return null;
				return doc.getText(0, doc.getLength());
			} catch(Exception e) {}
			return null;
		}
		if (item instanceof TxGroup) {
			return ((TxGroup)item).toString();
		}
		return null;
	}







}
