/*
 * Turns metric emit data into comma-separated lines appended to a local file. The constructor
 * fixes the set and order of context-name columns. emit then builds the quoted context prefix once
 * for each emitData. It writes one line per field that has a downsample, and each line ends with
 * the field's name, scaled value and timestamp.
 */
package com.zenlavio.export;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.server.Globals;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CsvEmitter {

	public static final String Delimeter = ",";
	public static final String TimestampFormat = "yyyy-MM-dd HH:mm:ss Z"; 

	public static final String NoCompressionOption = "uncompressed";
	public static final String SuppressColumnsOption = "suppressColumns";

	/**
	 * SimpleDateFormat keeps mutable state, and this one instance is shared by every call to emit.
	 */
	private final SimpleDateFormat timestampFormatter = new SimpleDateFormat(TimestampFormat);
	private final ArrayList<String> contextNameColumns = new ArrayList<String>();
	/**
	 * Maps a ContextName's own CSV column index to its position in contextNameColumns. For
	 * example, raw indexes 3, 7 and 9 become 0, 1 and 2.
	 */
	private final HashMap<Integer, Integer> rawToShiftedIndexMap = new HashMap<Integer, Integer>();
	
	private final PrintWriter out = new PrintWriter(new FileOutputStream("C:/temp/basic-out.txt"));
	
	public CsvEmitter() throws FileNotFoundException {
		for ( ContextName cn : ContextName.CsvColumns ) {
			String name = cn.getCsvColumnName();
			int rawIndex = cn.getCsvColumnIndex();
			int shiftedIndex = contextNameColumns.size();
			rawToShiftedIndexMap.put(rawIndex, shiftedIndex);
			contextNameColumns.add(name);
		}
	}
	
	public void emit(MetricEmitData emitData) {
		// The category is always quoted, unlike the Type, Ip and Port context columns.
		String categoryCsvColumn = stripAndWrap(emitData.metricCategory);

		StringBuilder columnValueBuilder = new StringBuilder();
		String[] nameTuple = getNameTuple(emitData.nameTuples);
		for ( String name : nameTuple ) {
			columnValueBuilder.append(name);
			columnValueBuilder.append(Delimeter);
		}
		
		includeColumnContent(columnValueBuilder, MeasurementCategory, categoryCsvColumn);
		// The context prefix ends with a delimiter, so each field's columns can be appended
		// directly after it.
		String contextColumnValues = columnValueBuilder.toString();

		String timestampColumnValue = timestampFormatter.format(new Date(emitData.emitTime));
		
		for ( int i = 0; i < emitData.fields.length; ++i ) {
			Downsample downsample = emitData.getDownsample(i);
			// A field without a downsample produces no line at all.
			if ( downsample == null )
				continue;

			RawDataPointField field = emitData.fields[i];
			double rawValueAsDouble = getRawValue(field, downsample.getTotalAsdouble(), downsample.getMaxAsdouble(), downsample.getDataPresence().cardinality());
			String valueConvertedToString = String.format("%.2f", rawValueAsDouble);
            
			StringBuilder sb = new StringBuilder();
			sb.append(contextColumnValues);
			
			includeColumnContent(sb, MeasurementName, field.getCsvName());
			includeColumnContent(sb, Value, valueConvertedToString);
			includeColumnContent(sb, Timestamp, timestampColumnValue);
			
			// Every column is appended with a trailing delimiter, so the last one is removed here
			// to finish the line.
			String csvLine = removeLastDelimeter(sb);
			out.println(csvLine);
		}
		
		// Flushing once after all lines means a call's lines reach the file together.
		out.flush();
	}
	
	private static double getRawValue(RawDataPointField metricDefinition, double totalAsdouble, double maxAsdouble, int presenceCount) {
		double sampleValue;
		// Only Max, Average, Sum and Unknown are handled. Any other scalar type throws
		// IllegalStateException. With a total of 30 and a presence count of 4, Average gives 7.5,
		// which emit formats as "7.50". A presence count of zero makes the double division give
		// NaN or infinity instead of throwing.
		switch ( metricDefinition.getCsvScalarType() ) {
			case Max:
				sampleValue = maxAsdouble;
				break;
				
			case Average:
				sampleValue = totalAsdouble / presenceCount;
				break;
				
			case Sum:
				sampleValue = totalAsdouble;
				break;
				
			case Unknown:
				Globals.Log.error("Using Average for unknown ScalarizationType: " + metricDefinition.getCsvScalarType() + " for " + metricDefinition);
				sampleValue = totalAsdouble / presenceCount;
				break;
				
			default:
				throw new IllegalStateException("Unknown ScalarizationType: " + metricDefinition.getCsvScalarType());
		}
		
		// Fixed-point fields store scaled integers, so the chosen value is divided by the scaling
		// factor after the scalar type is applied.
		if ( metricDefinition.numType() == RawDataPointField.NumType.FIXED_POINT )
			sampleValue = sampleValue / IEventNode.FixedPointScalingFactor;
		
		return sampleValue;
	}
	
	private boolean includeColumn(String column) {
        // Returns true for every column, so every header and value is written.
        return true;
	}

	private void includeColumnHeader(StringBuilder sb, String column) {
		if ( includeColumn(column) ) {
			sb.append(column);
			sb.append(Delimeter);
		}
	}

	private void includeColumnContent(StringBuilder sb, String column, String content) {
		if ( includeColumn(column) ) {
			sb.append(content);
			sb.append(Delimeter);
		}
	}
	
	public static final String MeasurementCategory = "MeasurementCategory";

	public static final String MeasurementName = "MeasurementName";
	
	public static final String Value = "Value";

	public static final String Timestamp = "Timestamp";

	public String[] getNameTuple(Map<ContextName, String> nameTuple) {
		String[] rv = new String[contextNameColumns.size()];
		// Columns that have no entry in the map default to an empty string, which is later quoted
		// as "".
		Arrays.fill(rv, "");
		
		for ( Map.Entry<ContextName, String> entry : nameTuple.entrySet() ) {
			int index = getShiftedColumnIndex(entry.getKey());
			// Map keys that are not CSV columns are skipped.
			if ( index == -1 )
				continue;
			
			String value = entry.getValue();
			if (value == null)
				throw new NullPointerException("Unexpected null value for key=" + entry.getKey());
			
			rv[index] = value;
		}
		
		for ( int i = 0; i < rv.length; ++i ) {
			// When one of these names is not a CSV column, its index is -1 and never equals i, so
			// no column is exempted for it.
			if ( i == getShiftedColumnIndex(ContextName.Type) ||
				 i == getShiftedColumnIndex(ContextName.Ip) || 
				 i == getShiftedColumnIndex(ContextName.Port) )
				// Keep these raw, without quotes.
				continue;
				
			rv[i] = stripAndWrap(rv[i]);
		}		
		
		return rv;
	}

	public static String stripAndWrap(String s) {
		return "\"" + strip(s) + "\"";
	}
	
	private static String strip(String s) {
		// Replaces with spaces each character that could break the quoting or the line. For
		// example, a,"b" becomes a space space b space.
		return s.replace('\\', ' ').replace(',', ' ').replace('"', ' ').replace('\'', ' ')
				.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
	}

	private String removeLastDelimeter(StringBuilder sb) {
		return StringUtils.removeEnd(sb.toString(), Delimeter);
	}
	
	private int getShiftedColumnIndex(ContextName cn) {
		Integer rv = rawToShiftedIndexMap.get(cn.getCsvColumnIndex());
		if ( rv == null )
			return -1;
		else
			return rv;
	}
}
