/*
 * Collects fixed English display strings, mostly column labels, as interface constants that
 * classes can use by qualified name or by implementing the interface.
 */
package com.zenlavio.factfinder.ui.admin;

public interface AdminProperties {
    /**
     * The singular and plural forms are separate constants, one for a single address and one for
     * several.
     */
    public static final String IP_ADDR_COL_LABEL = "IP Address";
    public static final String IP_ADDRS_COL_LABEL = "IP Addresses";
    public static final String USER_COL_LABEL = "User";
    public static final String CPU_COL_LABEL = "CPU";
    /**
     * The text shown is Memory, while the constant's name refers to the JVM heap.
     */
    public static final String JVM_HEAP_COL_LABEL = "Memory";
    public static final String PROGRESS_COL_LABEL = "Progress";
    public static final String DNS_NAME_COL_LABEL = "DNS Name";
    public static final String OS_COL_LABEL = "Operating System";
    public static final String COLLECTOR_VERS_COL_LABEL = "Collector Version";
    public static final String COLLECTOR_VERS_RANGE_COL_LABEL = "Collector Version Range";
    public static final String STATUS_COL_LABEL = "Status";
    public static final String TX_PLUGINS_COL_LABEL = "Tx Plugins";
    public static final String DATA_VOLUME_COL_LABEL = "Data Volume";
    public static final String CLIENT_COL_LABEL = "Client";
    public static final String PROCESS_COL_LABEL = "Process";
    public static final String STARTED_COL_LABEL = "Started";
    public static final String STATS_COL_LABEL = "Stats";
    public static final String NUM_PROC_COL_LABEL = "Process Count";
    public static final String INFO_COL_LABEL = "Info";
    public static final String CMDLINE_COL_LABEL = "Command Line";
    /**
     * The three DB_LOADER constants are the labels for export details.
     */
    public static final String DB_LOADER_LAST_EXPORT_COL_LABEL = "Last Export";
    public static final String DB_LOADER_METRICS_EXPORTED_COL_LABEL = "Metrics Exported";
    public static final String DB_LOADER_EXPORT_INTERVAL_COL_LABEL = "Export Interval";
    /**
     * The only constant here whose name has no COL_LABEL suffix.
     */
    public static final String DASHBOARD_NAME_LABEL = "Name";
}
