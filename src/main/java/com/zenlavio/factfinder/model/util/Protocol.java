package com.zenlavio.factfinder.model.util;

import com.zenlavio.util.io.XstreamSerializable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Immutable type for identifying a network protocol such as HTTP or DNS. Predefined constants are provided for those protocols known to ModelGraph.
 * 
 * 
 * @see TransportConstants
 */
public class Protocol implements XstreamSerializable {

	public static final long serialVersionUID = 41870642153909865L;

	/** generic TCP or UDP traffic */
	public static final String TCP = "tcp";
	/** DNS */
	public static final String DNS = "dns";
	/** HTTP */
	public static final String HTTP_RAW = "http";
	/** HTTP where actual pages were captured */
	public static final String HTTP_PAGES = "http.pages";
	/** Apache JServ communications */
	public static final String HTTP_JSERV = "http.jserv";
	/** SQL using DRDA, assumed to be DB2 */
	public static final String SQL_DB2 = "sql.drda";
	/** SQL using Oracle */
	public static final String SQL_ORACLE = "sql.oracle";
	/** SQL using Microsoft SQL Server */
	public static final String SQL_MSSQL = "sql.mssql";
	/**
	 * SQL using a protocol we know is SQL, but that does not map to DB2, Oracle, or MS SQL.
	 */
	public static final String SQL_GENERIC = "sql.generic";
	/** SOAP */
	public static final String SOAP = "soap";
	/** CSI/TIBCO communications */
	public static final String COM_ATT_CSI = "com.att.csi";
	/** CICS/MQ communications */
	public static final String COM_BOFA_CICS = "com.bofa.cics";
	/** IMS CONNECT */
	public static final String IMS_CONNECT = "ims-connect";
	/** LDAP */
	public static final String LDAP = "ldap";
	/**
	 * SQL of a protocol whose variant we do not know. Use SQL_DB2 or SQL_ORACLE or SQL_MSSQL if you can.
	 * 
	 * @see #matchesForPolicy(Protocol)
	 */
	public static final String SQL_ANY = "sql.any";

	/**
	 * getNewName maps these names onto the current constants. equals and hashCode still treat them
	 * as distinct from those constants.
	 */
	public static final String OLD_HTTP = "HTTP";
	public static final String OLD_DNS = "DNS";
	public static final String OLD_SQL = "SQL";
	public static final String OLD_URLS = "URLs";

	private final String protocolName;

	private Protocol(String protocolName) {
		this.protocolName = protocolName;
	}

	/**
	 * Protocols are compared with equals, which goes by name alone. A null label throws
	 * NullPointerException from this map.
	 */
	private static final Map<String, Protocol> CanonicalMap = new ConcurrentHashMap<>();

	/**
	 * Return an object representing the protocol, creating one if necessary.
	 */
	public static Protocol get(String label) {
		Protocol result = CanonicalMap.get(label);
		if (result == null) {
			result = new Protocol(label);
			CanonicalMap.put(label, result);
		}
		return result;
	}

	public boolean matchesForBFS(Protocol other) {
		// Raw HTTP, JServ and "HTTP" all match each other. HTTP_PAGES matches only itself.
		return ( equals(other) || (isRawHttpish() && other.isRawHttpish()) );
	}

	public boolean isRawHttpish() {
		return (protocolName.equals(HTTP_RAW) || protocolName.equals(HTTP_JSERV) || protocolName.equals(OLD_HTTP));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Protocol))
			return false;
		Protocol other = (Protocol) o;
		// get("HTTP") is not equal to get("http"), even though getLabel gives "HTTP" for both.
		return protocolName.equals(other.protocolName);
	}

	public String getRawProtocolName() {
		return protocolName;
	}

	@Override
	public int hashCode() {
		return protocolName.hashCode();
	}

	/**
	 * Label for display to the user.
	 */
	public String getLabel() {
		if (getNewName().equals(Protocol.HTTP_PAGES))
			return "Web Pages";
		// Every sql.* name, including sql.any mapped from "SQL", displays as "SQL".
		if (getNewName().startsWith("sql."))
			return "SQL";
		if (getNewName().equals(Protocol.DNS))
			return "DNS";
		if (getNewName().equals(Protocol.HTTP_JSERV))
			return "Apache JServ";
		if (getNewName().equals(Protocol.COM_ATT_CSI))
			return "TIBCO-CSI";
		if (getNewName().equals(Protocol.COM_BOFA_CICS))
			return "MQ-CICS";
		if (getNewName().equals(Protocol.IMS_CONNECT))
			return "IMS CONNECT";
		// Other names are upper-cased, so "ldap" becomes "LDAP".
		return getNewName().toUpperCase();
	}

	// maps the old protocol names to the current ones
	private String getNewName() {
		if (protocolName.equals(OLD_URLS))
			return Protocol.HTTP_PAGES;
		if (protocolName.equals(OLD_SQL))
			return Protocol.SQL_ANY;
		if (protocolName.equals(OLD_DNS))
			return Protocol.DNS;
		if (protocolName.equals(OLD_HTTP))
			return Protocol.HTTP_RAW;
		return protocolName;
	}

	@Override
	public String toString() {
		return getRawProtocolName();
	}

	public boolean isWebPages() {
		return getNewName().equals(Protocol.HTTP_PAGES);
	}

	/**
	 * Any two SQL protocols match, as do protocols that match for BFS and protocols whose current names are equal.
	 */
	public boolean matchesForPolicy(Protocol other) {
		// "SQL" matches "sql.oracle" because it maps to sql.any. "URLs" matches "http.pages"
		// through the final name comparison.
		if (getNewName().startsWith("sql.") && other.getNewName().startsWith("sql."))
			return true;
		else if (matchesForBFS(other))
			return true;
		else
			return (getNewName().equals(other.getNewName()));
	}

	/**
	 * Returns this instance unchanged.
	 */
	public Protocol makeProtocolForPolicy() {
		return this;
	}
}
