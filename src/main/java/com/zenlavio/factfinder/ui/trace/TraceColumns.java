/*
 * Declares the string labels used for trace data columns and related fields, as constants in an
 * interface that also extends DataDictionary. Code that implements or references this interface
 * can use the names directly.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.DataDictionary;

/**
 * Javadoc warnings are suppressed because none of these constants carry doc comments.
 */
@SuppressWarnings("javadoc")
public interface TraceColumns extends DataDictionary {

	/**
	 * Interface fields are implicitly public static final, so each value is a compile-time
	 * constant inlined into the classes that use it; changing one requires recompiling them.
	 */
	String MachineColumnName = "Machine";
	String ProcessColumnName = "Process";
	String ProxyIpColumnName = "Proxied IP Addr";
	String ClientProcessColumnName = "Client Process";
	String ClientMachineColumnName = "Client Machine";
	String ServerProcessColumnName = "Server Process";
	String ServerIpPortColumnName = "Server Port";
	String ServerMachineColumnName = "Server Machine";
	String MatchTypeColumnName = "Match Type";
	String TimelineColumnName = "Timeline";
	String TxGroupColumnName = "Tx Group";
	String EventColumnName = "Transaction";
	String NormalizedUrlColumnName = "Normalized URL";

	String MatchCause = "Match Cause";
	String OriginIPv4 = "OriginIPv4";
	String EventMachineID = "Event Machine ID";
	String CmtvProcessPolicy = "CMTV Process Policy";
	String ClientProcessPolicy = "Client Process Policy";
	String EntryDepth = "Depth";
	String NetworkLatency = "Network Latency";
	String StartTimeColumnName = "Start Time";
	String responseTimeColumnName = "Response Time";
	String networkTimeColumnName = "Network Time";
	String thinkTimeColumnName = "Think Time";
	String endTimeColumnName = "End Time";
	String ProtocolColumnName = "Protocol";
	String ResultCodeColumnName = "Result Code";
	String bytesRequestColumnName = "Request Size";
	String bytesResponseColumnName = "Response Size";
	String NumCompletedResponsesColumnName = "# of completed responses";
	String NumErrorsColumnName = "# of errors";
	String SessionIdColumnName = "Session ID";

	/**
	 * These two values use a dotted prefix form, unlike the space-separated labels above.
	 */
	String JoinClientPort = "Join.ClientPort";
	String JoinSessionId = "Join.SessionID";

}
