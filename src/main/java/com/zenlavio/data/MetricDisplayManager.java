/*
 * Maps metric field names to display information and turns raw metric names into display strings.
 * A static initializer fills a name-to-MetricType table from every enum constant and registers
 * sixteen known fields with a MetricDisplayConfig. findField checks the enum table before the
 * config, but the GenericDataPointField overload of getField and getFieldOrThrow look only in the
 * config. The getField overloads never return null: an unknown name gets a MetricDisplayField
 * built on the spot and a logged warning, while getFieldOrThrow throws instead. The name helpers
 * strip the known "Java:" prefixes and replace colons with DisplayDelimiter.
 */
package com.zenlavio.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.generic.GenericDataPointField;
import com.zenlavio.ms.server.Globals;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class MetricDisplayManager 
{
	/**
	 * Used by both getMetricDisplayName overloads to replace each colon and to join the machine
	 * name.
	 */
	public static final String DisplayDelimiter = " > ";
	public static final String DisplayPrefix = " > ";
	
	/**
	 * Field-name keys for the sixteen entries registered with the config in the static
	 * initializer.
	 */
	public static final String NumLiveSessions = "NumLiveSessions";
	public static final String JDBCActiveConnections = "JDBCActiveConnections";
	public static final String JDBCIdleConnections = "JDBCIdleConnections";
	public static final String JDBCWaitTimeMS = "JDBCWaitTimeMS";
	public static final String JDBCFailedReserves = "JDBCFailedReserves";
	public static final String JDBCReserves = "JDBCReserves";
	public static final String PoolThreadsActive = "PoolThreadsActive";
	public static final String PoolThreadsIdle = "PoolThreadsIdle";
	public static final String NumPendingUserRequests = "NumPendingUserRequests";
	public static final String TotalGCTimeMS = "TotalGCTimeMS";
	public static final String GCCount = "GCCount";
	public static final String MemoryUsedBytes = "MemoryUsedBytes";
	public static final String MemoryCommittedBytes = "MemoryCommittedBytes";
	public static final String MemoryMaxBytes = "MemoryMaxBytes";
	public static final String NumThreads = "NumThreads";
	public static final String NumDeadlockedThreads = "NumDeadlockedThreads";

	public static final String GC_METRIC_NAME = "Java:Virtual Machine:Garbage Collection";
	
	private static final String UNIT_NULL = MetricDisplayInformation.UNIT_NULL; 
	
	/**
	 * Keyed by each constant's toString(), filled once and never changed afterwards.
	 */
	private static final HashMap<String, MetricType> metricTypeMap = new HashMap<String, MetricType>();
	/**
	 * Not final so debug_setConfig can swap it; the swapped-in config does not receive the sixteen
	 * entries added below.
	 */
	private static MetricDisplayConfig instance = new MetricDisplayConfig();
	
	static
	{
		// Must run before any lookup, since findField consults this table first.
		for(MetricType type : MetricType.values())
			metricTypeMap.put(type.toString(), type);
		
		instance.addItem(NumLiveSessions, "User Sessions", UNIT_NULL, ScalarType.Average);
		instance.addItem(JDBCActiveConnections, "Active Connections", UNIT_NULL, ScalarType.Average);
		instance.addItem(JDBCIdleConnections, "Idle Connections", UNIT_NULL, ScalarType.Average);
		instance.addItem(JDBCWaitTimeMS, "Wait Time", "ms", ScalarType.Sum);
		instance.addItem(JDBCFailedReserves, "Failed Reserve Requests", UNIT_NULL, ScalarType.Sum);
		instance.addItem(JDBCReserves, "Reserve Requests", UNIT_NULL, ScalarType.Sum);
		instance.addItem(PoolThreadsActive, "Active Threads", UNIT_NULL, ScalarType.Average);
		instance.addItem(PoolThreadsIdle, "Idle Threads", UNIT_NULL, ScalarType.Average);
		instance.addItem(NumPendingUserRequests, "Pending User Requests", UNIT_NULL, ScalarType.Average);
		instance.addItem(TotalGCTimeMS, "Total GC Time", "ms", ScalarType.Sum);
		instance.addItem(GCCount, "Garbage Collections", UNIT_NULL, ScalarType.Sum);
		instance.addItem(MemoryUsedBytes, "Used Memory", "MB", ScalarType.Average);
		instance.addItem(MemoryCommittedBytes, "Committed Memory", "MB", ScalarType.Average);
		instance.addItem(MemoryMaxBytes, "Max Memory", "MB", ScalarType.Average);
		instance.addItem(NumThreads, "Number of Threads", UNIT_NULL, ScalarType.Average);
		instance.addItem(NumDeadlockedThreads, "Number of Deadlocked Threads", UNIT_NULL, ScalarType.Average);
	}
	
	/**
	 * The replacement must already hold every field callers will look up, because the static
	 * registrations stayed with the old instance.
	 */
	public static void debug_setConfig(MetricDisplayConfig c)
	{
		instance = c;
	}

	public static MetricDisplayInformation findField(String fieldName)
	{
		MetricDisplayInformation ret;
		
		// An enum constant whose toString() equals fieldName wins over a config entry with the
		// same name.
		ret = metricTypeMap.get(fieldName);
		if(ret != null)
			return ret;
		
		return instance.findField(fieldName);
	}
	
	public static MetricDisplayInformation getField(String fieldName)
	{
		MetricDisplayInformation ret;
		
		ret = findField(fieldName);
		if(ret != null)
			return ret;
		
		// If we can't find it, lazily create one
		Globals.Log.warn("Faulting in MetricDisplayField for unknown field name " + fieldName);
		// The faulted-in field is not stored, so every call for the same unknown name builds a new
		// object and logs again; display name equals the raw name, unit is empty and the scalar
		// type is Unknown.
		ret = new MetricDisplayField(fieldName, fieldName, "", ScalarType.Unknown);
		return ret;
	}
	
	public static MetricDisplayField getField(GenericDataPointField genericField)
	{
		String name = genericField.getDictionaryName();
		MetricDisplayField ret;
		
		// Only the config is searched here, so a name known only to the enum table is faulted in
		// rather than found.
		ret = instance.findField(name);
		if(ret != null)
			return ret;

		// If we can't find it, lazily create one
		Globals.Log.warn("Faulting in MetricDisplayField for unknown generic field " + name);
		// Unlike the String overload, the unit comes from the generic field instead of being left
		// empty.
		ret = new MetricDisplayField(name, name, genericField.getUnits(), ScalarType.Unknown);
		return ret;
	}

	public static MetricDisplayField getFieldOrThrow(String fieldName)
	{
		MetricDisplayField ret;
		// Also bypasses the enum table, so only config entries count as present.
		ret = instance.findField(fieldName);
		if(ret == null)
		{
			throw new IllegalStateException("Missing MetricDisplayField: " + fieldName);
		}
		return ret;
	}
	
	public static boolean isAppServer(String metricName)
	{
		// StringUtils.startsWith returns false for a null name, so null is neither app server nor
		// JVM.
		return StringUtils.startsWith(metricName, "Java:Application Server:");
	}
	
	public static boolean isJvm(String metricName)
	{
		return StringUtils.startsWith(metricName, "Java:Virtual Machine:");
	}
	
	public static String getMetricDisplayType(String metricName)
	{
		if(isAppServer(metricName))
			return "App Server";
		
		if(isJvm(metricName))
			return "JVM";
		
		// Anything without one of the two Java prefixes, including null, is reported as a process
		// metric.
		return "Process";
	}
	
	/**
	 * Example: "Java:Application Server:JDBC Connection Pool:a:b:pool1" loses its prefix, shrinks
	 * to "JDBC Connection Pool:pool1" and is returned as "JDBC Connection Pool > pool1";
	 * GC_METRIC_NAME becomes "Garbage Collection"; a null name comes back null.
	 */
	public static String getMetricDisplayName(String metricName)
	{
		String ret;
		
		if(isAppServer(metricName))
		{
			ret = StringUtils.removeStart(metricName, "Java:Application Server:");
			
			// Shorten the Jdbc metrics
			if(StringUtils.startsWith(ret, "JDBC Connection Pool:"))
			{
				// Keeps only the text after the last colon, dropping every middle segment; a
				// trailing colon gives an empty pool name.
				String poolName = StringUtils.substringAfterLast(ret, ":");
				ret = "JDBC Connection Pool:" + poolName;
			}
		}
		else if(isJvm(metricName))
			ret = StringUtils.removeStart(metricName, "Java:Virtual Machine:");
		else
			ret = metricName;
		
		return StringUtils.replace(ret, ":", DisplayDelimiter);
	}

	public static String getMetricDisplayName(String metricName, String machineName)
	{
		// The machine name is concatenated as is, so a null machine name shows up as the text
		// "null".
		return machineName + DisplayDelimiter + getMetricDisplayName(metricName);
	}
}
