package com.zenlavio.data;

/**
 * DataDictionary contains key names used to label each piece of data
 * used within events.
 */
public interface DataDictionary {
    // The type of the enclosing event
    /** Type (String): {@value Type}
     *
     */
    String Type = "Type";

    // State and metrics enclosure tags
    /** ExtantStateStart: {@value ExtantStateStart}
     *
     */
    String ExtantStateStart = "ExtantStateStart";
    /** ExtantStateEnd: {@value ExtantStateEnd}
     *
     */
    String ExtantStateEnd = "ExtantStateEnd";
    /** MetricsStart: {@value MetricsStart}
     *
     */
    String MetricsStart = "MetricsStart";
    /** MetricsEnd: {@value MetricsEnd}
     *
     */
    String MetricsEnd = "MetricsEnd";

    /** IpInfo: {@value IpInfo} 
     * 
     */
    String IpInfo = "IpInfo";

    /** DnsName: {@value DnsName} 
     * 
     */
    String DnsName = "DnsName";

    /** GatewayIPv4: {@value GatewayIPv4} 
     * 
     */
    String GatewayIPv4 = "GatewayIPv4";
    /** GatewayIPv6: {@value GatewayIPv6} 
     * 
     */
    String GatewayIPv6 = "GatewayIPv6";

    /** LocalDNSName: {@value LocalDNSName} 
     * 
     */
    String LocalDNSName = "LocalDNSName";

    /** LocalIPv4: {@value LocalIPv4} 
     * 
     */
    String LocalIPv4 = "LocalIPv4";
    /** LocalIPv6: {@value LocalIPv6} 
     * 
     */
    String LocalIPv6 = "LocalIPv6";

    /** LocalPort: {@value LocalPort} 
     * 
     */
    String LocalPort = "LocalPort";

    /** Transport: {@value Transport} 
     * 
     */
    String Transport = "Transport";

    /** RemoteIPv4: {@value RemoteIPv4} 
     * 
     */
    String RemoteIPv4 = "RemoteIPv4";
    /** RemoteIPv6: {@value RemoteIPv6} 
     * 
     */
    String RemoteIPv6 = "RemoteIPv6";

    /** RemotePort: {@value RemotePort}
     * 
     */
    String RemotePort = "RemotePort";

    // DnsInfo
    String DnsInfo = "DnsInfo";

    /** Name: {@value Name}
     * 
     */
    String Name = "Name";

    // ZoneInfo
    String ZoneInfo = "ZoneInfo";

    // IncompleteInfo
    String IncompleteInfo = "IncompleteInfo";

    // Machine events

    // MachineConfiguration
    String MachineConfiguration = "MachineConfiguration";

    /** Netmask: {@value Netmask}
     * 
     */
    String Netmask = "Netmask";

    /** Pid: {@value Pid}
     * 
     */
    String Pid = "Pid";

    /** VirtualMachineType: {@value VirtualMachineType}
     * 
     */
    String VirtualMachineType = "VirtualMachineType";

    /** TotalCPUs: {@value TotalCPUs}
     * 
     */
    String TotalCPUs = "TotalCPUs";

    /** ClientIPv4: {@value ClientIPv4}
     * 
     */
    String ClientIPv4 = "ClientIPv4";

    /** CollectorVersion: {@value CollectorVersion}
     * 
     */
    String CollectorVersion = "CollectorVersion";

    /** CollectorRevision: {@value CollectorRevision}
     * 
     */
    String CollectorRevision = "CollectorRevision";

    /** CPUSpeed: {@value CPUSpeed}
     * 
     */
    String CPUSpeed = "CPUSpeed";

    /** CPUSpeedIsEstimate: {@value CPUSpeedIsEstimate}
     * 
     */
    String CPUSpeedIsEstimate = "CPUSpeedIsEstimate";

    /** ComputerName: {@value ComputerName}
     * 
     */
    String ComputerName = "ComputerName";

    /** MachineID: {@value MachineID}
     * 
     */
    String MachineID = "MachineID";

    /** DurableIdentity: {@value DurableIdentity}
     * 
     */
    String DurableIdentity = "DurableIdentity";

    /** MachineSID: {@value MachineSID}
     * 
     */
    String MachineSID = "MachineSID";

    /** TotalPhysicalMemory: {@value TotalPhysicalMemory}
     * 
     */
    String TotalPhysicalMemory = "TotalPhysicalMemory";

    /** OperatingSystemVersion: {@value OperatingSystemVersion}
     * 
     */
    String OperatingSystemVersion = "OperatingSystemVersion";

    /** Is64Bit: {@value Is64Bit}
     * 
     */
    String Is64Bit = "Is64Bit";

    /** LastRebootTime: {@value LastRebootTime}
     * 
     */
    String LastRebootTime = "LastRebootTime";

    // ProcessInfo
    String ProcessInfo = "ProcessInfo";
    /**
     * ServiceInfo and ProcessExited sit with the process keys but carry no Javadoc. Only the
     * string value leaves Java, so a constant can be renamed freely. Editing the string changes
     * what producers and readers of events see.
     */
    String ServiceInfo = "ServiceInfo";
    /**
     * ProcessExited and ProcessesExited differ by one letter. Both are interned constants, so
     * identity comparisons keep them apart. A careless edit that made their strings equal would
     * merge them.
     */
    String ProcessExited = "ProcessExited";

    /** ProcessName: {@value ProcessName}
     * 
     */
    String ProcessName = "ProcessName";

    /** ProcessDescription: {@value ProcessDescription}
     * 
     */
    String ProcessDescription = "ProcessDescription";

    /** ProcessStartTime: {@value ProcessStartTime}
     * 
     */
    String ProcessStartTime = "ProcessStartTime";

    /** ProcessProductName: {@value ProcessProductName}
     * 
     */
    String ProcessProductName = "ProcessProductName";

    /** ProcessInternalName: {@value ProcessInternalName}
     * 
     */
    String ProcessInternalName = "ProcessInternalName";

    /** ProcessCompanyName: {@value ProcessCompanyName}
     * 
     */
    String ProcessCompanyName = "ProcessCompanyName";

    /** ProcessCommandLine: {@value ProcessCommandLine}
     * 
     */
    String ProcessCommandLine = "ProcessCommandLine";

    /** ProcessPath: {@value ProcessPath}
     * 
     */
    String ProcessPath = "ProcessPath";

    /** ProcessZoneName: {@value ProcessZoneName}
     * 
     */
    String ProcessZoneName = "ProcessZoneName";

    /** ProcessWorkingDirectory: {@value ProcessWorkingDirectory}
     * 
     */
    String ProcessWorkingDirectory = "ProcessWorkingDirectory";

    /** ServiceName: {@value ServiceName}
     * 
     */
    String ServiceName = "ServiceName";

    /** ServiceDisplayName: {@value ServiceDisplayName}
     * 
     */
    String ServiceDisplayName = "ServiceDisplayName";

    /** FirstPid: {@value FirstPid}
     * 
     */
    String FirstPid = "FirstPid";

    /** IsFrontEnd: {@value IsFrontEnd}
     * 
     */
    String IsFrontEnd = "IsFrontEnd";

    /** IsProcessPool: {@value IsProcessPool}
     * 
     */
    String IsProcessPool = "IsProcessPool";

    /** ProcessFileVersion: {@value ProcessFileVersion}
     * 
     */
    String ProcessFileVersion = "ProcessFileVersion";

    /** ProcessProductVersion: {@value ProcessProductVersion}
     * 
     */
    String ProcessProductVersion = "ProcessProductVersion";

    /** ProcessPersistentKey: {@value ProcessPersistentKey}
     * 
     */
    String ProcessPersistentKey = "ProcessPersistentKey";

    /** ProcessShortName: {@value ProcessShortName}
     * 
     */
    String ProcessShortName = "ShortProcessName";

    /** UserName: {@value UserName}
     * 
     */
    String UserName = "UserName";

    /** UserDomain: {@value UserDomain}
     * 
     */
    String UserDomain = "UserDomain";

    /** PidAlias: {@value PidAlias}
     * 
     */
    String PidAlias = "PidAlias";

    // Port binding events

    /** PortBound: {@value PortBound}
     * 
     */
    String PortBound = "PortBound";
    /**
     * ExtantPortBound and PortUnbound complete the port-binding group begun by PortBound. The
     * string values, not the constant names, identify them in event data.
     */
    String ExtantPortBound = "ExtantPortBound";
    /**
     * PortUnbound pairs with PortBound. Keep the two strings distinct, because equal strings share
     * one interned instance.
     */
    String PortUnbound = "PortUnbound";

    /** Port: {@value Port}
     * 
     */
    String Port = "Port";

    /** RealPidDot: {@value RealPidDot}
     * 
     */
    String RealPidDot = "RealPid.";

    // ProcessResourceMetric
    String ProcessResourceMetric = "ProcessResourceMetric";

    /** MetricTimesliceStart: {@value MetricTimesliceStart}
     * 
     */
    String MetricTimesliceStart = "Start";
    /** MetricTimesliceStop: {@value MetricTimesliceStop}
     * 
     */
    String MetricTimesliceStop = "Stop";
    /** ProcessesLive: {@value ProcessesLive}
     * 
     */
    String ProcessesLive = "ProcessesLive";
    /** ProcessesExited: {@value ProcessesExited}
     * 
     */
    String ProcessesExited = "ProcessesExited";
    /**
     * Link counters in the ProcessResourceMetric group, beside ProcessesLive and ProcessesExited.
     * Each value is a separate interned literal, so each is defined once in an emitter's key
     * table.
     */
    String LinksLive = "LinksLive";
    String LinksEstablished = "LinksEstablished";
    String LinksTerminated = "LinksTerminated";

    // PropertyMap
    String PropertyMap = "PropertyMap";
    /** ZoneId: {@value ZoneId}
     * 
     */
    String ZoneId = "ZoneID";
    /** ZoneName: {@value ZoneName}
     * 
     */
    String ZoneName = "ZoneName";
    /** Key: {@value Source}
     * 
     */
    String Source = "Source";

    /** Key: {@value PropertyKey}
     * 
     */
    String PropertyKey = "PropertyKey";

    /** Value: {@value PropertyValue}
     * 
     */
    String PropertyValue = "PropertyValue";

    /**
     * IsTruncated is listed with the PropertyMap keys. Its value is a literal like every other
     * field, so it also works with identity-keyed lookups.
     */
    String IsTruncated = "IsTruncated";

    //machine metrics

    /** TotalIPs: {@value TotalIPs}
     * 
     */

    String TotalIPs = "TotalIPs";

    // ReadWaitMetric
    String ReadWaitMetric = "ReadWaitMetric";

    /** ProtocolName: {@value ProtocolName}
     * 
     */
    String ProtocolName = "ProtocolName";

    /** Host: {@value Host}
     * 
     */
    String Host = "Host";

    /** NumPendingReads: {@value NumPendingReads}
     * 
     */
    String NumPendingReads = "NumPendingReads";

    /** NumStalledReads: {@value NumStalledReads}
     * 
     */
    String NumStalledReads = "NumStalledReads";

    /** ConnectsFailed: {@value ConnectsFailed}
     * 
     */
    String ConnectsFailed = "ConnectsFailed";

    // Tracking info for ServerRequestLog
    /** RequestPattern: {@value RequestPattern}
     * 
     */
    String RequestPattern = "RequestPattern";
    /** SavedURL: {@value SavedURL}
     * 
     */
    String SavedURL = "SavedURL";

    // ServerResponseMetric and ServerLinkState
    String ServerResponseMetric = "ServerResponseMetric";
    /**
     * ServerLinkState shares this section with ServerResponseMetric. The comment above covers both
     * names.
     */
    String ServerLinkState = "ServerLinkState";

    /** NumCompletedResponses: {@value NumCompletedResponses}
     * 
     */
    String NumCompletedResponses = "NumCompletedResponses";

    /** AggregateCpuPercentage: {@value AggregateCpuPercentage}
     * 
     */
    String AggregateCpuPercentage = "AggregateCpuPercentage";
    /** AggregateMemoryPercentage: {@value AggregateMemoryPercentage}
     * 
     */
    String AggregateMemoryPercentage = "AggregateMemoryPercentage";

    /** PagesInput: {@value PagesInput}
     * 
     */
    String PagesInput = "PagesInput";

    /** PagesOutput: {@value PagesOutput}
     * 
     */
    String PagesOutput = "PagesOutput";

    /** BytesSent: {@value BytesSent}
     * 
     */
    String BytesSent = "BytesSent";

    /** BytesReceived: {@value BytesReceived}
     * 
     */
    String BytesReceived = "BytesReceived";

    // MachineInfo

    // MachineResourceMetric
    String MachineResourceMetric = "MachineResourceMetric";

    /** TotalNetworkBytesSent: {@value TotalNetworkBytesSent}
     * 
     */
    String TotalNetworkBytesSent = "TotalNetworkBytesSent";

    /** TotalNetworkBytesReceived: {@value TotalNetworkBytesReceived}
     * 
     */
    String TotalNetworkBytesReceived = "TotalNetworkBytesReceived";

    // MachineStorageMetric keys

    /** Disk: {@value Disk}
     * 
     */
    String Disk = "Disk";

    /** QueueLength: {@value QueueLength}
     * 
     */
    String QueueLength = "QueueLength";

    /** BytesRead: {@value BytesRead}
     * 
     */
    String BytesRead = "BytesRead";

    /** BytesWritten: {@value BytesWritten}
     * 
     */
    String BytesWritten = "BytesWritten";

    /** NumCompletedReads: {@value NumCompletedReads}
     * 
     */
    String NumCompletedReads = "NumCompletedReads";

    /** NumCompletedWrites: {@value NumCompletedWrites}
     * 
     */
    String NumCompletedWrites = "NumCompletedWrites";

    /** TotalReadWaitTime: {@value TotalReadWaitTime}
     * 
     */
    String TotalReadWaitTime = "TotalReadWaitTime";

    /** TotalWriteWaitTime: {@value TotalWriteWaitTime}
     * 
     */
    String TotalWriteWaitTime = "TotalWriteWaitTime";

    /** DiskModel: {@value DiskModel}
     * 
     */
    String DiskModel = "DiskModel";

    /** StorageInfo. */
    String StorageInfo = "StorageInfo";
    /**
     * MachineStorageMetric follows StorageInfo. The key constants above it (Disk, QueueLength and
     * the rest) are listed as MachineStorageMetric keys.
     */
    String MachineStorageMetric = "MachineStorageMetric";

    /** PhysicalDisk: {@value PhysicalDisk}
     * 
     */
    String PhysicalDisk = "PhysicalDisk";

    /** FileSystem: {@value FileSystem}
     * 
     */

    String FileSystem = "FileSystem";

    /** MountPoint: {@value  MountPoint}
     * 
     */
    String MountPoint = "MountPoint";

    /** BusAddress: {@value BusAddress}
     * 
     */
    String BusAddress = "BusAddress";

    /** SizeInMiB: {@value SizeInMiB}
     * 
     */
    String SizeInMiB = "SizeInMiB";

    /** Message: {@value Message}
     * 
     */
    String Message = "Message";

    // RequestLog

    /** RequestID: {@value RequestID}
     * 
     */
    String RequestID = "RequestID";

    /** TotalBytes: {@value TotalBytes}
     * 
     */
    String TotalBytes = "TotalBytes";

    /** MaxResponseTime: {@value MaxResponseTime}
     * 
     */
    String MaxResponseTime = "MaxResponseTime";

    /** LogVersion: {@value LogVersion}
     * 
     */
    String LogVersion = "LogVersion";

    // Log
    /** Timestamp: {@value Timestamp}
     * 
     */
    String Timestamp = "Timestamp";

    // ITraceEvent
    /** RequestLog: {@value RequestLog}
     * 
     */
    String RequestLog = "RequestLog";

    /** TraceEventId: {@value TraceEventId}
     * 
     */
    String TraceEventId = "TraceEventId";

    /** RequestLogData: {@value RequestLogData}
     * 
     */
    String RequestLogData = "RequestLogData";

    /** BytesRequest: {@value BytesRequest}
     * 
     */
    String BytesRequest = "BytesRequest";

    /** BytesResponse: {@value BytesResponse}
     * 
     */
    String BytesResponse = "BytesResponse";

    /** TotalBytesRequest: {@value TotalBytesRequest}
     * 
     */
    String TotalBytesRequest = "TotalBytesRequest";

    /** TotalBytesResponse: {@value TotalBytesResponse}
     * 
     */
    String TotalBytesResponse = "TotalBytesResponse";

    /** ResultCode: {@value ResultCode}
     * 
     */
    String ResultCode = "ResultCode";

    /** NumErrors: {@value NumErrors}
     * 
     */
    String NumErrors = "NumErrors";

    /** ResponseTime: {@value ResponseTime}
     * 
     */
    String ResponseTime = "ResponseTime";

    /** TotalResponseTime: {@value TotalResponseTime}
     * 
     */
    String TotalResponseTime = "TotalResponseTime";

    /** TotalRequests: {@value TotalRequests}
     * 
     */
    String TotalRequests = "TotalRequests";

    // MetricAlertRule

    /** MetricAlertRule: {@value MetricAlertRule}
     * 
     */
    String MetricAlertRule = "MetricAlertRule";

    /** RuleType: {@value RuleType}
     * 
     */
    String RuleType = "RuleType";

    /** RuleName: {@value RuleName}
     * 
     */
    String RuleName = "RuleName";

    /** RuleAppName: {@value RuleAppName}
     * 
     */
    String RuleAppName = "RuleAppName";

    /** Metric: {@value Metric}
     * 
     */
    String Metric = "Metric";

    /** Operator: {@value Operator}
     * 
     */
    String Operator = "Operator";

    /** SourceType: {@value SourceType}
     * 
     */
    String SourceType = "SourceType";

    /** SourceName: {@value SourceName}
     * 
     */
    String SourceName = "SourceName";

    /** SourceAlertId: {@value SourceAlertId}
     * 
     */
    String SourceAlertId = "SourceAlertId";

    /** Span: {@value Span}
     * 
     */
    String Span = "Span";

    /** TargetIdentifyingInformation: {@value TargetIdentifyingInformation}
     * 
     */
    String TargetIdentifyingInformation = "TargetIdentifyingInformation";

    /** Threshold: {@value Threshold}
     * 
     */
    String Threshold = "Threshold";

    /** Unit: {@value Unit}
     * 
     */
    String Unit = "Unit";

    /** Value: {@value Value}
     * 
     */
    String Value = "Value";

    /** TimeThreshold: {@value TimeThreshold}
     * 
     */
    String TimeThreshold = "TimeThreshold";

    /** MetricFriendlyName: {@value MetricFriendlyName}
     * 
     */
    String MetricFriendlyName = "MetricFriendlyName";

    // AlertEvents

    /** FiredTime: {@value FiredTime}
     * 
     */
    String FiredTime = "FiredTime";

    /** ClearedTime: {@value ClearedTime}
     * 
     */
    String ClearedTime = "ClearedTime";

    /** CollectorAlert: {@value CollectorAlert}
     * 
     */
    String CollectorAlert = "CollectorAlert";

    // AgentStatisticsEvent sub types
    /** CollectorDriverStatistics: {@value CollectorDriverStatistics}
     * 
     */
    String CollectorDriverStatistics = "CollectorDriverStatistics";
    /** CollectorServiceStatistics: {@value CollectorServiceStatistics}
     * 
     */
    String CollectorServiceStatistics = "CollectorServiceStatistics";

    /** LocalIPv4dotZero: {@value LocalIPv4dotZero}
     * 
     */
    String LocalIPv4dotZero = "LocalIPv4.0";

    /** LocalIPv6dotZero: {@value LocalIPv6dotZero}
     * 
     */
    String LocalIPv6dotZero = "LocalIPv6.0";

    /** LocalDnsNameDotZero: {@value LocalDNSNameDotZero}
     * 
     */
    String LocalDNSNameDotZero = "LocalDNSName.0";

    /** CollectorServerPort: {@value CollectorServerPort}
     * 
     */
    String CollectorServerPort = "CollectorServerPort";

    /** PrimaryGuestIPv4: {@value PrimaryGuestIPv4}
     * 
     */
    String PrimaryGuestIPv4 = "PrimaryGuestIPv4";

    /** VirtualMachine: {@value VirtualMachine}
     * 
     */
    String VirtualMachine = "VirtualMachine";

    /** MachineRebootedSinceCollectorInstalled: {@value MachineRebootedSinceCollectorInstalled}
     * 
     */
    String MachineRebootedSinceCollectorInstalled = "MachineRebootedSinceCollectorInstalled";

    // Events
    /** AgentConnected: {@value AgentConnected}
     * 
     */
    String AgentConnected = "AgentConnected";
    /** AgentDisconnected: {@value AgentDisconnected}
     * 
     */
    String AgentDisconnected = "AgentDisconnected";
    /** AgentLicensed: {@value AgentLicensed}
     * 
     */
    String AgentLicensed = "AgentLicensed";
    /** AgentUnlicensed: {@value AgentUnlicensed}
     * 
     */
    String AgentUnlicensed = "AgentUnlicensed";
    // Event alerts
    /** AlertThresholdExceeded: {@value AlertThresholdExceeded}
     * 
     */
    String AlertThresholdExceeded = "AlertThresholdExceeded";
    /** AlertThresholdClear: {@value AlertThresholdClear}
     * 
     */
    String AlertThresholdClear = "AlertThresholdClear";
    /** AlertThresholdAllClear: {@value AlertThresholdAllClear}
     * 
     */
    String AlertThresholdAllClear = "AlertThresholdAllClear";
    /** TraceSessionStarted: {@value TraceSessionStarted}
     * 
     */
    String TraceSessionStarted = "TraceSessionStarted";
    /** TraceSessionStopped: {@value TraceSessionStopped}
     * 
     */
    String TraceSessionStopped = "TraceSessionStopped";
    /** TraceSessionId: {@value TraceSessionId}
     * 
     */
    String TraceSessionId = "TraceSessionId";

    /**
     * The AutoTrace constants below carry no Javadoc. Each is a plain literal and so an interned
     * compile-time constant. Any equal literal elsewhere is the same instance, which is what the
     * identity-based emitter and parser rely on.
     */
    String AutoTraceConfigChanged = "AutoTraceConfigChanged";

    /**
     * Six log names: server and client, each in a plain, time and error form. Adding a form means
     * adding a new distinct string, never reusing one.
     */
    String AutoTraceServerLog = "AutoTraceServerLog";
    String AutoTraceClientLog = "AutoTraceClientLog";
    String AutoTraceServerTimeLog = "AutoTraceServerTimeLog";
    String AutoTraceServerErrorLog = "AutoTraceServerErrorLog";
    String AutoTraceClientTimeLog = "AutoTraceClientTimeLog";
    String AutoTraceClientErrorLog = "AutoTraceClientErrorLog";

    /**
     * AutoTraceData is distinct from RequestLogData and TraceEventId. Equal strings would collapse
     * into one key code in EventBufferEmitter.
     */
    String AutoTraceData = "AutoTraceData";

    /**
     * Time threshold, time limit and error limit for AutoTrace, distinct from the plain
     * TimeThreshold key above.
     */
    String AutoTraceTimeThreshold = "AutoTraceTimeThreshold";
    String AutoTraceTimeLimit = "AutoTraceTimeLimit";
    String AutoTraceErrorLimit = "AutoTraceErrorLimit";

    /** Affinity: {@value Affinity}
     * 
     */
    String Affinity = "Affinity";

    /** DatacenterName: {@value DatacenterName}
     * 
     */
    String DatacenterName = "DatacenterName";

    /** DatastoreName: {@value DatastoreName}
     * 
     */
    String DatastoreName = "DatastoreName";

    /** GuestHostName: {@value GuestHostName}
     * 
     */
    String GuestHostName = "GuestHostName";

    /** NetworkName: {@value NetworkName}
     * 
     */
    String NetworkName = "NetworkName";

    /** ResourcePoolName: {@value ResourcePoolName}
     * 
     */
    String ResourcePoolName = "ResourcePoolName";

    /** NumCPUCores: {@value NumCPUCores}
     * 
     */
    String NumCPUCores = "NumCPUCores";

    /** MHz: {@value MHz}
     * 
     */
    String MHz = "MHz";

    /** CpuLimit: {@value CpuLimit}
     * 
     */
    String CpuLimit = "CpuLimit";

    /** CpuReservation: {@value CpuReservation}
     * 
     */
    String CpuReservation = "CpuReservation";

    /** MemSize: {@value MemSize}
     * 
     */
    String MemSize = "MemSize";

    /** MemLimit: {@value MemLimit}
     * 
     */
    String MemLimit = "MemLimit";

    /** MemReservation: {@value MemReservation}
     * 
     */
    String MemReservation = "MemReservation";

    /** ExtantDataCenter: {@value ExtantDataCenter}
     * 
     */
    String ExtantDataCenter = "ExtantDataCenter";

    /** ExtantHostSystem: {@value ExtantHostSystem}
     * 
     */
    String ExtantHostSystem = "ExtantHostSystem";

    /** ExtantVirtualMachine: {@value ExtantVirtualMachine}
     * 
     */
    String ExtantVirtualMachine = "ExtantVirtualMachine";

    /** VmResourceMetric: {@value VmResourceMetric}
     * 
     */
    String VmResourceMetric = "VmResourceMetric";

    /** HostSystemResourceMetric: {@value HostSystemResourceMetric}
     * 
     */
    String HostSystemResourceMetric = "HostSystemResourceMetric";

    /** FactFinderInformation: {@value FactFinderInformation}
     * 
     */
    String FactFinderInformation = "FactFinderInformation";

    /**
     * Generic host and VM info and metric names, beside the VMWare-specific ones. Each string must
     * stay unique to get its own key code.
     */
    String ExtantVMWareInstallation = "ExtantVMWareInstallation";
    String GenericHostSystemInfo = "GenericHostSystemInfo";
    String GenericHostSystemResourceMetric = "GenericHostSystemResourceMetric";
    String GenericVMInfo = "GenericVMInfo";
    String GenericVMResourceMetric = "GenericVMResourceMetric";

    // Resource metric keys: CpuReadyTimeInPercent, VMMemCtlUsedInKB,
    //   TotalNetworkKBpsSent, TotalNetworkKBpsReceived
    String CpuReadyTimeInPercent = "CpuReadyTimeInPercent";

    /**
     * The unit is part of the name and the string, so a change of unit means a new key, not a new
     * value under the old one.
     */
    String VMMemCtlUsedInKB = "VMMemCtlUsedInKB";

    /**
     * KBps is in the key string itself. TotalNetworkBytesSent above is a separate key with its own
     * code.
     */
    String TotalNetworkKBpsSent = "TotalNetworkKBpsSent";

    /**
     * Receive counterpart of TotalNetworkKBpsSent. Keep the two strings different.
     */
    String TotalNetworkKBpsReceived = "TotalNetworkKBpsReceived";

    // Snapshot command results
    /** Command: {@value Command}
     * 
     */
    String Command = "Command";

    /** EventFilter: {@value EventFilter}
     * 
     */
    String EventFilter = "EventFilter";

    /** EventFilterWhat: {@value EventFilterWhat}
     * 
     */
    String EventFilterWhat = "EventFilterWhat";

    /** EventFilterAllOf: {@value EventFilterAllOf}
     * 
     */
    String EventFilterAllOf = "EventFilterAllOf";

    /** GetBlackBoxIndex: {@value GetBlackBoxIndex}
     * 
     */
    String GetBlackBoxIndex = "GetBlackBoxIndex";

    /** GetBlackBoxFile: {@value GetBlackBoxFile}
     * 
     */
    String GetBlackBoxFile = "GetBlackBoxFile";

    /** GetPDData: {@value GetPDData}
     * 
     */
    String GetPDData = "GetPDData";

    /** GenerateNewCollectorIdentity: {@value GenerateNewCollectorIdentity}
     * 
     */
    String GenerateNewCollectorIdentity = "GenerateNewCollectorIdentity";

    /** DurableIdentityChanged: {@value DurableIdentityChanged}
     * 
     */
    String DurableIdentityChanged = "DurableIdentityChanged";

    /** Client command */
    String Ping = "Ping";

    /**
     * PingReply answers the Ping client command above. TimestampOffset is carried next to it.
     */
    String PingReply = "PingReply";
    /**
     * TimestampOffset is a key like any other here. No unit is stated in this file.
     */
    String TimestampOffset = "TimestampOffset";

    /** UnknownCommand: {@value UnknownCommand}
     * 
     */
    String UnknownCommand = "UnknownCommand";

    /** Key: {@value ZenlaVioProtocolVersion}
     * 
     */
    String ZenlaVioProtocolVersion = "ZenlaVioProtocolVersion";

    /** Key: {@value AgentsIdeaOfItsIdentity}
     * 
     */
    String AgentsIdeaOfItsIdentity = "AgentsIdeaOfItsIdentity";

    /** Key: {@value RemoteAddress}
     * 
     */
    String RemoteAddress = "RemoteAddress";

    /** Key: {@value SetEventFilters}
     * 
     */
    String SetEventFilters = "SetEventFilters";

    /** Key: {@value Action}
     * 
     */
    String Action = "Action";

    /** Key: {@value EventType}
     * 
     */
    String EventType = "EventType";

    /** Key: {@value All}
     * 
     */
    String All = "All";

    /** Key: {@value Structural}
     * 
     */
    String Structural = "Structural";

    /** Key: {@value CommandID}
     * 
     */
    String CommandID = "CommandID";

    /** Key: {@value SetEventSubscriptions}
     * 
     */
    String SetEventSubscriptions = "SetEventSubscriptions";

    /** Key: {@value LicensedData}
     * 
     */
    String LicensedData = "LicensedData";

    /** Key: {@value RequestMetricData}
     * 
     */
    String RequestMetricData = "RequestMetricData";

    /** Key: {@value ShardPatternsData}
     * 
     */
    String ShardPatternsData = "ShardPatternsData";

    /** BlackBoxIndex. */
    String BlackBoxIndex = "BlackBoxIndex";

    /** BlackBoxFileContent. */
    String BlackBoxFileContent = "BlackBoxFileContent";

    /** ClientRequestMetric. */
    String ClientRequestMetric = "ClientRequestMetric";

    /** ServerRequestMetric. */
    String ServerRequestMetric = "ServerRequestMetric";

    /** ClientRequestLog. */
    String ClientRequestLog = "ClientRequestLog";

    /** ServerRequestLog. */
    String ServerRequestLog = "ServerRequestLog";

    /** DefineRequestIdKey. */
    String DefineRequestIdKey = "DefineRequestIdKey";

    /** ShardPatterns. */
    String ShardPatterns = "ShardPatterns";

    /** StitchingCounts. */
    String StitchingCounts = "StitchingCounts";

    /** StitchingIDs. */
    String StitchingIDs = "StitchingIDs";

    /** ThinkTime. */
    String ThinkTime = "ThinkTime";

    /** BlackBox Blob File */
    String BlackBoxFile = "File";

    /** BlackBox Time Now Blob File */
    String BlackBoxNow = "Now";

    /** BlackBox Start Time for requesting a specific file */
    String BlackBoxStartTime = "Start";

    // The BfsJoin keys are built on BfsJoinPrefix
    String BfsJoinPrefix = "Join.";
    /**
     * These keys are built from BfsJoinPrefix. Both parts are constants, so the compiler folds the
     * result into one interned literal and identity lookups still match. If the prefix ever became
     * a non-constant expression, the result would be a new instance that IdentityHashMap and ==
     * would treat as a different key.
     */
    String BfsJoinUACA = BfsJoinPrefix + "UserAgentConnectionAccept.hash32";
    /**
     * Same folding rule as BfsJoinUACA: the full value is the prefix followed by the suffix
     * literal.
     */
    String BfsJoinURIHash12 = BfsJoinPrefix + "URI.hash12";

    /** Blob File Content */
    String BlobFileContent = "Content";

    /** BrowserRequestMetric */
    String BrowserRequestMetric = "BrowserRequestMetric";

    /** BrowserRequestLog */
    String BrowserRequestLog = "BrowserRequestLog";

    /** PD Pattern Response */
    String PDResponse = "PDResponse";

    /** FailureCode */
    String FailureCode = "FailureCode";

    /** FailureMessage */
    String FailureMessage = "FailureMessage";

    /** UrlInfo */
    String UrlInfo = "UrlInfo";

    /** UrlMetric */
    String UrlMetric = "UrlMetric";

    /** UrlPath: {@value UrlPath}
     * 
     */
    String UrlPath = "UrlPath";

    /**
     * Browser metric keys without Javadoc. Several come as value, Total and Max sets (RenderTime,
     * NetTime, DataCenterTime, PageAcquisitionTime). Keep each set's strings distinct.
     */
    String NumNonCachedResponses = "NumNonCachedResponses";
    String NumCachedResponses = "NumCachedResponses";
    String NumResponsesWithNavStart = "NumResponsesWithNavStart";
    String RenderTime = "RenderTime";
    String TotalRenderTime = "TotalRenderTime";
    String MaxRenderTime = "MaxRenderTime";
    String NetTime = "NetTime";
    String TotalNetTime = "TotalNetTime";
    String MaxNetTime = "MaxNetTime";
    String DataCenterTime = "DataCenterTime";
    String TotalDataCenterTime = "TotalDataCenterTime";
    String MaxDataCenterTime = "MaxDataCenterTime";
    String PageAcquisitionTime = "PageAcquisitionTime";
    String TotalPageAcquisitionTime = "TotalPageAcquisitionTime";
    String MaxPageAcquisitionTime = "MaxPageAcquisitionTime";
    /**
     * Bytes and MaxBytes are separate keys from BytesSent, BytesReceived and TotalBytes.
     */
    String Bytes = "Bytes";
    String MaxBytes = "MaxBytes";
    /**
     * NumUniqueSessions and ServedFromCache close the browser metric list.
     */
    String NumUniqueSessions = "NumUniqueSessions";
    String ServedFromCache = "ServedFromCache";

    /**
     * Connection counts, listed apart from ConnectsFailed, which is a separate string and so a
     * separate key.
     */
    String NumConnectionsEstablished = "NumConnectionsEstablished";

    /**
     * FailuresToConnect and ConnectsFailed are different strings and never share a key code.
     */
    String FailuresToConnect = "FailuresToConnect";

    /**
     * OtherActivity stands alone, with no section comment.
     */
    String OtherActivity = "OtherActivity";

    // Keys for agent originated incomplete data sets
    String MetricTerminated = "MetricTerminated";
    /**
     * ExternalMetricsStart and ExternalMetricsEnd are separate strings from MetricsStart and
     * MetricsEnd, so they get their own key codes.
     */
    String ExternalMetricsStart = "ExternalMetricsStart";
    String ExternalMetricsEnd = "ExternalMetricsEnd";
    /**
     * FakeData belongs to the agent-originated incomplete data keys, per the section comment
     * above.
     */
    String FakeData = "FakeData";

    // KeyType values
    final String KeyType = "KeyType";

    //Integrations used keys
    /** Guid {@value} */
    final String Guid = "Guid";

    /** Version {@value} */
    final String Version = "Version";

    /** MetricDescriptor {@value} */
    final String MetricDescriptor = "MetricDescriptor";

    /** MetricName {@value} */
    final String MetricName = "MetricName";

    /** MetricFieldDescriptor {@value} */
    final String MetricFieldDescriptor = "MetricFieldDescriptor";

    /** MetricFieldName {@value} */
    final String MetricFieldName = "MetricFieldName";

    /** MetricFieldValueType {@value} */
    final String MetricFieldValueType = "MetricFieldValueType";

    /** MetricFieldUnit {@value} */
    final String MetricFieldUnit = "MetricFieldUnit";

    /** MetricSample {@value} */
    final String MetricSample = "MetricSample";

    /**
     * Now has the same value as BlackBoxNow, so both are one interned instance. EventBufferEmitter
     * gives them a single key code, and identity checks cannot tell them apart.
     * MetricTimesliceStart and BlackBoxStartTime are another such pair, both "Start". The final
     * modifiers here add nothing, since interface fields are always public static final.
     */
    final String Now = "Now";

}
