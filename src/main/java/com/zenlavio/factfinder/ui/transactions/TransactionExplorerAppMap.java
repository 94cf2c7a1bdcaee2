/*
 * Specializes the app explorer map for transactions: construction is passed straight to the parent
 * with a null last argument, and the details panel is built as transaction health graphs from the
 * finder of the app's policy.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.TransactionHealthGraphs;

import javax.swing.JPanel;

public class TransactionExplorerAppMap extends AppExplorerAppMap {

	public TransactionExplorerAppMap(ABlueExplorer explorer, ModelGraph modelGraph, boolean runningDataRequest, boolean fetchedDataNeeded) {
		super(explorer, modelGraph, runningDataRequest, fetchedDataNeeded, null);
	}

	@Override
	protected JPanel createDetailsPanel() {
		// getAppPolicy() must return a TransactionApplicationPolicy here, or this cast throws
		// ClassCastException when the details panel is created.
		TransactionHealthGraphs panel = new TransactionHealthGraphs(this,  ((TransactionApplicationPolicy)getAppPolicy()).getFinder());
		return panel;
	}
	

}
