/*
 * Provides shared pieces for performance report pages: a full-width statistics table with a
 * two-row, nine-column header, plus lookups and number formatters that turn machine metrics into
 * cell text. A null metric or machine gives a null value, and both formatters print null as a
 * single space, so missing data appears as a blank cell. Failed-connection counts are formatted as
 * whole numbers, and all other metrics go through a tiered decimal formatter.
 */
package com.zenlavio.factfinder.ui.report;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Cpu;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.FailedConnections;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Load;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Memory;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.NetworkIo;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;

public class PerformanceReportBuilder extends ReportBuilder {
    
    /**
     * The first column is 2.5 times as wide as each of the other eight; the widths sum to 10.5, so
     * the name column gets about 24% of the table width.
     */
    protected static final float[] RELATIVE_WIDTHS_9  = new float[] { 2.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f };

    /**
     * The outer table gets a section header, then the nested label table added as a single cell.
     */
    protected static PdfPTable createStatsTable(final String name, final String comparison) throws DocumentException {
        
        final PdfPTable table = createFullWidthTableWithSectionHeader(name);
        table.addCell(createStatsHeaderTable(comparison));
        
        // Do this while we're on the outer-level table
        table.setHeaderRows(2);
        // This padding applies only to cells added later through the default cell, not to the
        // header cell already added.
        table.getDefaultCell().setPaddingBottom(10f);
        
        return table;
    }
    
    /**
     * The group labels in the first row span 1 + 2 + 3 + 3 = 9 columns, matching
     * RELATIVE_WIDTHS_9. The second row has one label per column: the comparison text, then eight
     * metric labels.
     */
    protected static PdfPTable createStatsHeaderTable(final String comparison) throws DocumentException {
        
        final PdfPTable labelTable = createRelativeWidthsTable(RELATIVE_WIDTHS_9);
        
        // first line is group labels
        addLabelHeaderTextCentered(labelTable, "", false, 1);
        addLabelHeaderTextCentered(labelTable, "Front-end Service Levels", true, 2);
        addLabelHeaderTextCentered(labelTable, "Back-end Service Levels", true, 3);
        addLabelHeaderTextCentered(labelTable, "Average Resource Usage", true, 3);
        
        // second line is column labels
        addLabelHeaderText(labelTable, comparison);
        // Response time and load appear twice, once under the front-end group and once under the
        // back-end group.
        addLabelHeaderTextRight(labelTable, AverageResponseTime, true);
        addLabelHeaderTextRight(labelTable, Load, false);
        addLabelHeaderTextRight(labelTable, AverageResponseTime, true);
        addLabelHeaderTextRight(labelTable, Load, false); 
        addLabelHeaderTextRight(labelTable, FailedConnections, false);
        addLabelHeaderTextRight(labelTable, NetworkIo, true);
        addLabelHeaderTextRight(labelTable, Cpu, false);
        addLabelHeaderTextRight(labelTable, Memory, false);
        return labelTable;
    }
    
    public interface INumberFormatter {
        String format(Number n);
    }
    
    /**
     * Truncates the value to a long. Values of 100000 or more are shown in one-decimal scientific
     * form with a lower-case e, so 123456 becomes "1.2e5" while 99999 stays "99999".
     */
    public static class IntegerFormatter implements INumberFormatter {
        public static final IntegerFormatter INSTANCE = new IntegerFormatter();
        public String format(final Number n) {
            if (n == null) return " ";
            
            final long l = n.longValue();
            if (l >= 100_000) {
                return (new java.text.DecimalFormat("0.0E0")).format(l).toLowerCase();
            } else {
                return String.valueOf(l);
            }
        }
    }
    
    /**
     * Zero prints as "0". Values of 100000 or more use scientific form, so 250000 gives "2.5e5".
     * Values from 10000 up print as truncated integers, so 12345.67 gives "12345". Values from 0.1
     * up get one decimal, so 3.14159 gives "3.1". Anything smaller, including negative numbers,
     * prints "<0.1".
     */
    public static class DefaultNumberFormatter implements INumberFormatter {
        public static final DefaultNumberFormatter INSTANCE = new DefaultNumberFormatter();
        public String format(final Number n) {
            if (n == null) return " ";
            
            final float f = n.floatValue();
            if ( f == 0f) return "0";
            else if (f >= 100_000) 
                return (new java.text.DecimalFormat("0.0E0")).format(f).toLowerCase();
            else if (f >= 10_000) 
                return String.valueOf(n.longValue());
            else if (f >= .1) {
                // DecimalFormat uses the default locale here, so the decimal separator follows
                // that locale.
                return (new java.text.DecimalFormat("0.0")).format(f);
            } else {
                return "<0.1";
            }
        }
    }
    
    /**
     * Compares by identity against the FailedConnections constant; every other metric type uses
     * the default formatter.
     */
    protected static INumberFormatter getFormatter(final MetricDisplayInformation mt) {
        if (mt == FailedConnections) return IntegerFormatter.INSTANCE;
        else return DefaultNumberFormatter.INSTANCE;
    }
    
    protected static String getReportValueText(final IMetric metric, final MetricDisplayInformation mt) {
        final Number n = getReportValue(metric, mt);
        return getFormatter(mt).format(n);
    }
    
    protected static Number getReportValue(final IMetric metric, final MetricDisplayInformation mt) {
        return metric == null ? null : metric.getReportValue(mt);
    }
    
    /**
     * Returns the VM metric's network value, falls back to the machine resource metric when that
     * value is null, and returns null if both are null.
     */
    protected static Number getMachineNetworkIoValue(final Machine machine) {
        if (machine == null) return null;
        
        // fall back to the machine resource metric when the VM metric has no value
        Number n = PerformanceReportBuilder.getReportValue(machine.getVmMetric(), NetworkIo);
        if (n == null) n = PerformanceReportBuilder.getReportValue(machine.getMachineResourceMetric(), NetworkIo);
        
        return n;
    }
    
    
    /**
     * The MetricField supplies both the metric and the display information that are passed on,
     * instead of the Memory constant itself.
     */
    protected static Number getMachineMemoryValue(final Machine machine) {
        if (machine == null) return null;
        final MetricField mf = machine.getMetricField(Memory);
        return PerformanceReportBuilder.getReportValue(mf.metric, mf.mdi);
    }
    
    
    protected static Number getMachineCpuValue(final Machine machine) {
        if (machine == null) return null;
        final MetricField mf = machine.getMetricField(Cpu);
        return PerformanceReportBuilder.getReportValue(mf.metric, mf.mdi);
    }
    
    
    /**
     * Unlike the value lookups, this method expects a non-null machine.
     */
    protected static Phrase getMachineNamePhrase(final Machine machine) {
        return new Phrase(machine.getName());
    }

} // PerformanceReportBuilder
