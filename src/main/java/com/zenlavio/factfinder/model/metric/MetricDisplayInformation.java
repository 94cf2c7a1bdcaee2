/*
 * Defines the display metadata for each performance metric: its field name, short and long labels,
 * short and long unit labels, the ScalarType it is tagged with (Average, Max, Sum or Unknown),
 * whether its values lie on a 0 to 100 scale, and a chart color. The interface is the contract
 * that display code reads. The nested MetricType enum supplies one fixed instance per metric. Each
 * constant must supply three of the getters; the enum-level bodies of the others fall back to the
 * short name, the short units, false and null, so callers must expect null from the unit and color
 * getters.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.io.XstreamSerializable;

import java.awt.Color;

/**
 * Because the interface extends XstreamSerializable, every implementation, including each
 * MetricType constant, is also of that type.
 */
public interface MetricDisplayInformation extends XstreamSerializable {
	
	/**
	 * Shared unit labels, so that constants using the same unit return identical text. Some
	 * constants spell out the same text as a literal instead, for example "KB/sec" in the network
	 * constants.
	 */
	public static final String UNIT_BYTES = "Bytes";
	public static final String UNIT_KBPS = "KB/sec";
	public static final String UNIT_MB = "MB";
	public static final String UNIT_MS = "ms";
	/**
	 * Null stands for "no unit label", used by count-like metrics. getLongUnitsName passes this
	 * null through unless a constant overrides it, so callers formatting unit text must handle
	 * null.
	 */
	public static final String UNIT_NULL = null;
	public static final String UNIT_PERCENTAGE = "%";
	
	/**
	 * In MetricType this is the constant's own name, so renaming a constant changes the value
	 * returned here.
	 */
	public String getFieldName();
	
	public String getShortName();
	
	/**
	 * Falls back to getShortName in MetricType when a constant gives no longer label.
	 */
	public String getLongName();
	
	public String getShortUnitsName();
	
	/**
	 * Falls back to getShortUnitsName in MetricType. It can therefore be null wherever the short
	 * units are UNIT_NULL.
	 */
	public String getLongUnitsName();

	/**
	 * Every MetricType constant returns one of Average, Max, Sum or Unknown here. Unknown is used
	 * by the combined or paired metrics such as LoadCurve and CpuAndMemory.
	 */
	public ScalarType getScalarType();
	
	/**
	 * True only for the percentage metrics Cpu, CpuReady, Memory and CpuAndMemory. All four also
	 * report UNIT_PERCENTAGE.
	 */
	public boolean isZeroToHundred();
	
	/**
	 * May return null: the enum default is null, and only constants tied to a front-end, back-end,
	 * request or max series override it.
	 */
	public Color getColor();
	
	/**
	 * Each constant has its own class body. The enum body implements getFieldName, getLongName,
	 * getLongUnitsName, isZeroToHundred and getColor, but not getScalarType, getShortName or
	 * getShortUnitsName. The compiler therefore rejects any new constant that omits one of those
	 * three.
	 */
	public enum MetricType implements MetricDisplayInformation {
		/**
		 * Has no getColor override, so its color is null, unlike its Front-end, Back-end and
		 * Request siblings below. Its long units label is longer than its short "ms".
		 */
		AverageResponseTime {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "ART";
			}
			
			@Override
			public String getLongName() {
				return "Average Response Time";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			@Override
			public String getLongUnitsName() {
				return "Avg Response Time in ms";
			}
			
		},
		AverageResponseTimeFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "ART Front-end";
			}
			
			@Override
			public String getLongName() {
				return "Average Response Time - Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			@Override
			public String getLongUnitsName() {
				return "Avg Response Time in ms";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		AverageResponseTimeBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "ART Back-end";
			}
			
			@Override
			public String getLongName() {
				return "Average Response Time - Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			@Override
			public String getLongUnitsName() {
				return "Avg Response Time in ms";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		/**
		 * The Tx-prefixed request metrics share COLOR_REQUEST_FRONT_END. Their long units text
		 * likewise carries the Tx prefix.
		 */
		AverageResponseTimeRequest {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Tx ART"; 
			}
			
			@Override
			public String getLongName() {
				return "Transaction Average Response Time"; 
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			@Override
			public String getLongUnitsName() {
				return "Tx Avg Response Time in ms"; 
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
			}
		},
		/**
		 * A Max metric whose unit is the literal "KB" rather than a shared constant. With no long
		 * units override, getLongUnitsName also returns "KB".
		 */
		BalloonMemory {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			@Override
			public String getShortName() {
				return "Balloon Mem";
			}
			
			@Override
			public String getLongName() {
				return "Balloon Memory";
			}
			
			@Override
			public String getShortUnitsName() {
				return "KB";
			}
			
		},
		/**
		 * Supplies only the three required methods. So getLongName returns "Clients", both unit
		 * getters return null, and the color is null.
		 */
		ClientCloudClients {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Clients";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		/**
		 * Tagged Unknown, not Sum or Average. Its unit labels state a count per 15-second window,
		 * the same window as HttpErrors uses.
		 */
		NumConnections {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Unknown;
			}
			
			@Override
			public String getShortName() {
				return "Connections";
			}
			
			@Override
			public String getLongName() {
				return "Number of Connections";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Conn/15s";
			}
			
			@Override
			public String getLongUnitsName() {
				return "Connections/15s";
			}
			
		},
		/**
		 * Overrides isZeroToHundred to true, which marks its values as lying on a 0 to 100 scale.
		 * It is also one of the few constants that override the long units label.
		 */
		Cpu {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "CPU";
			}
			
			@Override
			public String getLongName() {
				return "CPU Utilization";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_PERCENTAGE;
			}
			
			@Override
			public String getLongUnitsName() {
				return "% Utilization";
			}
			
			@Override
			public boolean isZeroToHundred() {
				return true;
			}
			
		},
		/**
		 * Unlike Cpu it gives no long units label. getLongUnitsName therefore returns "%" here,
		 * while Cpu returns "% Utilization".
		 */
		CpuReady {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			@Override
			public String getShortName() {
				return "CPU Ready";
			}
			
			@Override
			public String getLongName() {
				return "CPU Ready Time";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_PERCENTAGE;
			}
			
			@Override
			public boolean isZeroToHundred() {
				return true;
			}
			
		},
		/**
		 * The failed-connection group is tagged Sum with no unit label. Only the Front-end and
		 * Back-end variants carry a color.
		 */
		FailedConnections {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Failed Connections";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		FailedConnectionsFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Failed Connections Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		FailedConnectionsBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Failed Connections Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		/**
		 * The long name spells out that this counts responses with status 400 or above. The short
		 * and long unit labels differ only in "15s" versus "15sec".
		 */
		HttpErrors {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "HTTP(S) Errors";
			}
			
			@Override
			public String getLongName() {
				return "HTTP(S) Response Status >= 400";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Count/15s";
			}
			
			@Override
			public String getLongUnitsName() {
				return "Count/15sec";
			}
			
		},
		/**
		 * The nine Links constants (Established, Live and Terminated, each plain, Front-end and
		 * Back-end) all follow one pattern: Sum, null units, and a color only on the suffixed
		 * variants.
		 */
		LinksEstablished {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Established Links";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		LinksEstablishedFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Established Links Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		LinksEstablishedBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Established Links Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		LinksLive {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Live Links";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		LinksLiveFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Live Links Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		LinksLiveBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Live Links Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		LinksTerminated {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Terminated Links";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		LinksTerminatedFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Terminated Links Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		LinksTerminatedBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Terminated Links Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		/**
		 * Gives no long name, so getLongName returns "Load", while LoadFrontEnd returns "Load -
		 * Front-end".
		 */
		Load {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Load";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Resp/s";
			}
			
			@Override
			public String getLongUnitsName() {
				return "Responses/sec";
			}
			
		},
		LoadFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Load Front-end";
			}
			
			@Override
			public String getLongName() {
				return "Load - Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Resp/s";
			}
			
			@Override
			public String getLongUnitsName() {
				return "Responses/sec";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		LoadBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Load Back-end";
			}
			
			@Override
			public String getLongName() {
				return "Load - Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Resp/s";
			}
			
			@Override
			public String getLongUnitsName() {
				return "Responses/sec";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		LoadRequest {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Tx Load";
			}
			
			@Override
			public String getLongName() {
				return "Transaction Load";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Tx/s";
			}
			
			@Override
			public String getLongUnitsName() {
				return "Transactions/s";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
			}
		},
		/**
		 * Tagged Unknown, with a unit label naming two quantities ("Load v. ART") rather than a
		 * single unit.
		 */
		LoadCurve {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Unknown;
			}
			
			@Override
			public String getShortName() {
				return "Load Curve";
			}
			
			@Override
			public String getShortUnitsName() {
				return "Load v. ART";
			}
			
		},
		/**
		 * The third percentage constant with isZeroToHundred true.
		 */
		Memory {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Memory";
			}
			
			@Override
			public String getLongName() {
				return "Memory Utilization";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_PERCENTAGE;
			}
			
			@Override
			public String getLongUnitsName() {
				return "% Utilization";
			}
			
			@Override
			public boolean isZeroToHundred() {
				return true;
			}
			
		},
		/**
		 * Spells "KB/sec" as a literal. Its text equals UNIT_KBPS, so it matches ReadRate and
		 * WriteRate.
		 */
		NetworkIo {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Network I/O";
			}
			
			@Override
			public String getShortUnitsName() {
				return "KB/sec";
			}
			
		},
		NetworkIoBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Network I/O - Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return "KB/sec";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		NetworkIoFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Network I/O - Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return "KB/sec";
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		/**
		 * Averaged rather than summed, as is ProcessExitedCount. Both have no unit label.
		 */
		ProcessPoolCount {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Live Process Count";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		ProcessExitedCount {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			@Override
			public String getShortName() {
				return "Exited Process Count";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		/**
		 * Tagged Unknown, like the other entries that combine two series.
		 */
		ProcessesLiveAndExitedCount {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Unknown;
			}
			
			@Override
			public String getShortName() {
				return "Live/Exited Processes";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		/**
		 * The total-response-time group is tagged Sum, while the average group above is tagged
		 * Average. Both use UNIT_MS.
		 */
		ResponseTime {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "TRT";
			}
			
			@Override
			public String getLongName() {
				return "Total Response Time";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
		},
		ResponseTimeRequest {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "Tx TRT"; 
			}
			
			@Override
			public String getLongName() {
				return "Tx Total Response Time";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
			}
		},
		ResponseTimeFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "TRT Front-end";
			}
			
			@Override
			public String getLongName() {
				return "Total Response Time - Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		ResponseTimeBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			@Override
			public String getShortName() {
				return "TRT Back-end";
			}
			
			@Override
			public String getLongName() {
				return "Total Response Time - Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		/**
		 * The displayed name is "Hung Transactions" although the constant is named Stalls.
		 * getFieldName still returns "Stalls", since it uses the constant name.
		 */
		Stalls {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			@Override
			public String getShortName() {
				return "Hung Transactions";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
		},
		StallsBackEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			@Override
			public String getShortName() {
				return "Hung Transactions Back-end";
			}
			
			@Override
			public String getLongName() {
				return "Hung Transactions - Back-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		StallsFrontEnd {
			
			@Override
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			@Override
			public String getShortName() {
				return "Hung Transactions Front-end";
			}
			
			@Override
			public String getLongName() {
				return "Hung Transactions - Front-end";
			}
			
			@Override
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		
		SentNetworkKBps {			
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}			
			public String getShortName() {
				return "Network I/O Sent";
			}			
			public String getShortUnitsName() {
				return "KB/sec";
			}		
		},
		ReceivedNetworkKBps {			
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			public String getShortName() {
				return "Network I/O Received";
			}			
			public String getShortUnitsName() {
				return "KB/sec";
			}			
		},
		/**
		 * The directional network metrics take their color from the side named: To/FromBackEnd use
		 * COLOR_BACK_END and To/FromFrontEnd use COLOR_FRONT_END.
		 */
		NetworkIoToBackEnd {			
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			public String getShortName() {
				return "Network I/O to Back-end";
			}		
			public String getShortUnitsName() {
				return "KB/sec";
			}			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		NetworkIoFromBackEnd {
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			public String getShortName() {
				return "Network I/O from Back-end";
			}					
			public String getShortUnitsName() {
				return "KB/sec";
			}			
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		NetworkIoFromFrontEnd {			
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			public String getShortName() {
				return "Network I/O from Front-end";
			}			
			public String getShortUnitsName() {
				return "KB/sec";
			}			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}		
		},
		NetworkIoToFrontEnd {
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}			
			public String getShortName() {
				return "Network I/O to Front-end";
			}
			public String getShortUnitsName() {
				return "KB/sec";
			}			
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}

		},
		/**
		 * The pending-reads group is tagged Max with no unit label, colored by the suffix as
		 * elsewhere.
		 */
		PendingReads {			
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			public String getShortName() {
				return "Pending Reads";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		PendingReadsFrontEnd {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			public String getShortName() {
				return "Pending Reads - Front-end";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		PendingReadsBackEnd {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			public String getShortName() {
				return "Pending Reads - Back-end";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		/**
		 * Averaged counts with no unit label. The long name and long units fall back to the short
		 * ones.
		 */
		PagesIn {
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			public String getShortName() {
				return "Pages In";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		PagesOut {
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			public String getShortName() {
				return "Pages Out";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		/**
		 * ErrorsFrontEnd and ErrorsBackEnd return the same short name "Errors". Their long names
		 * fall back to it too, so only getFieldName and the color set the three apart.
		 */
		Errors {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "Errors";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		ErrorsFrontEnd {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "Errors";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			public Color getColor() {
				return ZenlaVioColors.COLOR_FRONT_END;
			}
		},
		ErrorsBackEnd {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "Errors";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			public Color getColor() {
				return ZenlaVioColors.COLOR_BACK_END;
			}
		},
		/**
		 * The only Errors variant with a distinct long name and the request color.
		 */
		ErrorsRequest {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "Tx Errors";
			}
			public String getLongName() {
				return "Transaction Errors";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
			}
		},
		/**
		 * The byte totals use UNIT_BYTES and are tagged Sum. None of these overrides the long
		 * units, which therefore also read "Bytes".
		 */
		TotalBytes {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "Total Size";
			}
			public String getShortUnitsName() {
				return UNIT_BYTES;
			}
		},
		/**
		 * The short name equals the constant name. getShortName, getLongName and getFieldName all
		 * return "TotalNetworkBytes".
		 */
		TotalNetworkBytes {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "TotalNetworkBytes";
			}
			public String getShortUnitsName() {
				return UNIT_BYTES;
			}
		},
		TotalBytesRequest {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "Tx Size";
			}
			public String getShortUnitsName() {
				return UNIT_BYTES;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
			}
		},
		SentNetworkBytes {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "SentNetworkBytes";
			}

			public String getShortUnitsName() {
				return UNIT_BYTES;
			}
		},
		ReceivedNetworkBytes {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "ReceivedNetworkBytes";
			}
			public String getShortUnitsName() {
				return UNIT_BYTES;
			}
		},
		/**
		 * The base Max metric has no color. Its Front-end, Back-end and Request variants use the
		 * separate COLOR_MAX_* colors, not the plain front-end and back-end ones.
		 */
		MaxResponseTime {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			public String getShortName() {
				return "Max RT";
			}
			public String getLongName() {
				return "Max Response Time";
			}
			public String getShortUnitsName() {
				return UNIT_MS;
			}
		},
		MaxResponseTimeFrontEnd {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			public String getShortName() {
				return "Max RT Front-end";
			}
			public String getLongName() {
				return "Max Response Time - Front-end";
			}
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			public Color getColor() {
				return ZenlaVioColors.COLOR_MAX_FRONT_END;
			}
		},
		MaxResponseTimeBackEnd {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			public String getShortName() {
				return "Max RT Back-end";
			}
			
			public String getLongName() {
				return "Max Response Time - Back-end";
			}

			public String getShortUnitsName() {
				return UNIT_MS;
			}
			
			public Color getColor() {
				return ZenlaVioColors.COLOR_MAX_BACK_END;
			}
		},
		MaxResponseTimeRequest {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			public String getShortName() {
				return "Tx Max RT";
			}
			public String getLongName() {
				return "Transaction Max Response Time";
			}
			public String getShortUnitsName() {
				return UNIT_MS;
			}
			public Color getColor() {
				return ZenlaVioColors.COLOR_MAX_REQUEST;
			}			
		},
		
		/**
		 * Tagged Unknown yet marked zero-to-hundred with percentage units, which places both of
		 * its series on one 0 to 100 scale.
		 */
		CpuAndMemory {
			public ScalarType getScalarType() {
				return ScalarType.Unknown;
			}
			
			public String getShortName() {
				return "CPU/Memory";
			}
			
			public String getLongName() {
				return "CPU/Memory Utilization";
			}
			
			public String getShortUnitsName() {
				return UNIT_PERCENTAGE;
			}
			
			public String getLongUnitsName() {
				return "% Utilization";
			}
			
			public boolean isZeroToHundred() {
				return true;
			}
		},
		/**
		 * Its unit label is the plain word "Operations", not one of the shared unit constants.
		 */
		DiskQueue {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			
			public String getShortName() {
				return "Disk Queue";
			}
			
			public String getLongName() {
				return "Disk Queue Length";
			}
			
			public String getShortUnitsName() {
				return "Operations";
			}
			
		},
		
		QueueLength {
			public ScalarType getScalarType() {
				return ScalarType.Max;
			}
			public String getShortName() {
				return "Queue Length";
			}
			
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		
		/**
		 * Read and write rates are averaged and use UNIT_KBPS. The read and write counts and wait
		 * times below are summed, in UNIT_NULL and UNIT_MS respectively.
		 */
		ReadRate {
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			public String getShortName() {
				return "Read I/O";
			}
			
			public String getShortUnitsName() {
				return UNIT_KBPS;
			}
		},
		ReadCount {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			public String getShortName() {
				return "Number of Reads";
			}
			
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		ReadWaitTime {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			public String getShortName() {
				return "Total Read Wait Time";
			}
			
			public String getShortUnitsName() {
				return UNIT_MS;
			}
		},
		WriteRate {
			public ScalarType getScalarType() {
				return ScalarType.Average;
			}
			
			public String getShortName() {
				return "Write I/O";
			}
			
			public String getShortUnitsName() {
				return UNIT_KBPS;
			}
		},
		WriteCount {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			public String getShortName() {
				return "Number of Writes";
			}
			
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		WriteWaitTime {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			public String getShortName() {
				return "Total Write Wait Time";
			}
			
			public String getShortUnitsName() {
				return UNIT_MS;
			}
		},
		TotalReadWriteCount {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			public String getShortName() {
				return "Number of Reads and Writes";
			}
			
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		},
		TotalWaitTime {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			
			public String getShortName() {
				return "Total Wait Time";
			}
			
			public String getShortUnitsName() {
				return UNIT_MS;
			}
		},
		
		/**
		 * The last constant. The semicolon after it ends the constant list, so new constants must
		 * go before it.
		 */
		TotalResponseCount {
			public ScalarType getScalarType() {
				return ScalarType.Sum;
			}
			public String getShortName() {
				return "TotalResponseCount";
			}
			public String getShortUnitsName() {
				return UNIT_NULL;
			}
		};
		
		/**
		 * Enum toString returns the constant name unless a constant overrides it, and none here
		 * does. For example, Cpu yields "Cpu".
		 */
		public String getFieldName() {
			return toString();
		}
		
		/**
		 * Fallback for constants without their own long name. Load yields "Load", while
		 * AverageResponseTime keeps its override "Average Response Time".
		 */
		public String getLongName() {
			return getShortName();
		}
		
		/**
		 * Fallback for constants without their own long units. ClientCloudClients yields null and
		 * NetworkIo yields "KB/sec".
		 */
		public String getLongUnitsName() {
			return getShortUnitsName();
		} 
		
		/**
		 * Default for every constant except the four percentage metrics that override it to true.
		 */
		public boolean isZeroToHundred() {
			return false;
		}
		
		/**
		 * Default for constants without a series color, such as Cpu, Load and Errors. Callers
		 * drawing charts must handle the null.
		 */
		public Color getColor() {
			return null;
		}
		
	}

}
