package com.zenlavio.factfinder.ui.transactions;

/**
 * Indexes and names are paired by position. The transfer handler copies columns 0 through
 * PROTOCOL_COLUMN, so reordering these changes which columns get copied.
 */
public interface TransactionTableConstants {
	// symbolic column indexes, so we don't have to remember the specific index numbers.
	int NAME_COLUMN = 0;
	int STATUS_COLUMN = 1;
	int ART_COLUMN = 2;  // average response times
	int MAX_RT_COLUMN = 3;
	int LOAD_COLUMN = 4;
	int ERROR_COUNT_COLUMN = 5;  
	int PROTOCOL_COLUMN = 6;
	int VIEW_TRACES_COLUMN = 7;
	int EXPLORE_COLUMN = 8;
	int REMOVE_COLUMN = 9;
	
	// symbolic column names
	String TRANSACTION = "Transaction";  
	String STATUS = "Status";  
	String ART_MS = "ART";  // average response times
	String MAX_RT_MS = "Max RT";
	String LOAD = "Load";
	String NUM_ERRORS = "Errors";
	String PROTOCOL = "Protocol";
	String VIEW_TRACES = "Traces";
	String EXPLORE = "Explore";
	String REMOVE = "Remove";

}
