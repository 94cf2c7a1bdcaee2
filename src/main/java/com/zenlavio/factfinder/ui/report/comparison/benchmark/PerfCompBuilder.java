/*
 * Builds PDF cells that set a "before" and an "after" value of the same metric side by side, with
 * the percent change between them below. For one process group name, addProcessGroupStats looks up
 * the group on both machines of a MachinePair, fills an IRow with eight ICell comparisons and
 * writes that row to the table only if at least one cell's change reaches changeThreshold. Each
 * ICell works out its percent change once, in getPercentChange, and reuses it both to decide
 * whether to show the row and to render the change cell. The threshold is also used to draw a red
 * border around large changes.
 */
package com.zenlavio.factfinder.ui.report.comparison.benchmark;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.PerformanceReportBuilder;
import com.zenlavio.factfinder.ui.report.comparison.ComparisonReport;
import com.zenlavio.factfinder.ui.report.comparison.MachinePair;
import com.zenlavio.util.NumberUtils;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;

public class PerfCompBuilder extends PerformanceReportBuilder
{
    /**
     * Percent change, compared as an absolute value, that a cell must reach to show its row;
     * addChangeCell draws a red border only when the change is strictly greater than this.
     */
    private final int changeThreshold;

    public PerfCompBuilder(int changeThreshold)
    {
        this.changeThreshold = changeThreshold;
    }

    /**
     * A group missing on either machine, or marked as a ZenlaVio product on either side, adds
     * nothing. The row always gets eight cells in this order: response time and load to clients,
     * response time and load from servers, read wait, network, CPU and memory.
     */
    protected void addProcessGroupStats(ComparisonReport report, PdfPTable table, MachinePair pair, String processGroupGivenNameBigger, String header)
    {
        ProcessGroup processGroupBefore = getProcessGroupByGivenName(pair.getBefore(), processGroupGivenNameBigger);
        ProcessGroup processGroupAfter = getProcessGroupByGivenName(pair.getAfter(), processGroupGivenNameBigger);

        if(processGroupBefore == null || processGroupAfter == null)
        {
            return;
        }
        if(processGroupBefore.isZenlaVioProduct() || processGroupAfter.isZenlaVioProduct())
        {
            return;
        }

        // Cells are collected first and written only after includeRow, so a group whose changes
        // all stay below the threshold leaves no trace in the table, not even its header.
        IRow row = new IRow();

        IMetric averageResponseTimeToClientsMetric = processGroupBefore.getAverageResponseTimeToClientsMetric();
        IMetric averageResponseTimeToClientsMetricAfter = processGroupAfter.getAverageResponseTimeToClientsMetric();
        addSimpleComparisonCell(row, averageResponseTimeToClientsMetric, averageResponseTimeToClientsMetricAfter, MetricDisplayInformation.MetricType.AverageResponseTime);
        addSimpleComparisonCell(row, averageResponseTimeToClientsMetric, averageResponseTimeToClientsMetricAfter, MetricDisplayInformation.MetricType.Load);

        IMetric averageResponseTimeFromServersMetric = processGroupBefore.getAverageResponseTimeFromServersMetric();
        IMetric averageResponseTimeFromServersMetricAfter = processGroupAfter.getAverageResponseTimeFromServersMetric();
        IMetric readWaitMetric = processGroupBefore. getReadWaitMetric();
        IMetric readWaitMetricAfter = processGroupAfter.getReadWaitMetric();

        addSimpleComparisonCell(row, averageResponseTimeFromServersMetric, averageResponseTimeFromServersMetricAfter, MetricDisplayInformation.MetricType.AverageResponseTime);
        addSimpleComparisonCell(row, averageResponseTimeFromServersMetric, averageResponseTimeFromServersMetricAfter, MetricDisplayInformation.MetricType.Load);
        addSimpleComparisonCell(row, readWaitMetric, readWaitMetricAfter, MetricDisplayInformation.MetricType.FailedConnections);

        IMetric networkRollupMetric = processGroupBefore.getNetworkRollupMetric();
        IMetric networkRollupMetricAfter = processGroupAfter.getNetworkRollupMetric();
        addSimpleComparisonCell(row, networkRollupMetric, networkRollupMetricAfter, MetricDisplayInformation.MetricType.NetworkIo);

        IMetric processResourceMetric = processGroupBefore.getProcessResourceRollupMetric();
        IMetric processResourceMetricAfter = processGroupAfter.getProcessResourceRollupMetric();
        addSimpleComparisonCell(row, processResourceMetric, processResourceMetricAfter, MetricDisplayInformation.MetricType.Cpu);

        // Memory gets a real comparison only if either machine is definitely Windows. Otherwise it
        // still gets a cell, built from null metrics, so the row keeps eight columns.
        if(processGroupBefore.getMachine().isDefinitelyWindows() || (processGroupAfter.getMachine().isDefinitelyWindows()))
        {
            addSimpleComparisonCell(row, processResourceMetric, processResourceMetricAfter, MetricDisplayInformation.MetricType.Memory);

        }
        else
        {
            addSimpleComparisonCell(row, null, null, MetricDisplayInformation.MetricType.Memory);
        }

        if(row.includeRow() == true)
        {
            // The header is written as its own indented phrase right before the row's cells.
            addIndentedPhrase(table, new Phrase(header),30f);
            row.addToTable(table);
        }
    }



    /**
     * Holds the cells of one row in insertion order until the caller decides whether the row is
     * worth writing.
     */
    public static class IRow
    {
        private final ArrayList<ICell> list;

        public IRow()
        {
            list = new ArrayList<ICell>();
        }

        public void addCell(ICell cell)
        {
            list.add(cell);
        }

        /**
         * Returns true as soon as any single cell qualifies. An empty row returns false.
         */
        public boolean includeRow()
        {
            for(ICell cell : list)
            {
                if(cell.include())
                {
                    return true;
                }
            }
            return false;
        }

        public void addToTable(PdfPTable table)
        {
            for(ICell cell : list)
            {
                cell.addToTable(table);
            }
        }
    }

    /**
     * Inner, non-static class, because include reads the outer changeThreshold and addToTable
     * calls the outer createComparisonCell.
     */
    public class ICell
    {
        public final Number before;
        public final Number after;
        public final boolean isHeader;
        public final INumberFormatter formatter;
        public final Long percentChange;

        public ICell(Number before, Number after, boolean isHeader, INumberFormatter formatter)
        {
            this.before = before;
            this.after = after;
            this.isHeader=isHeader;
            this.formatter = formatter;
            // Computed once here and reused by both include and addToTable, so the row test and
            // the printed change always agree.
            this.percentChange = PerfCompBuilder.getPercentChange(this.before,this.after);
        }

        public boolean include()
        {
            // With a threshold of 10, a change of -10 qualifies and -9 does not. A null change,
            // meaning a missing value on either side, never qualifies.
            return this.percentChange != null && Math.abs(this.percentChange.intValue()) >= changeThreshold;
        }

        public void addToTable(PdfPTable table)
        {
            table.addCell(createComparisonCell(this.before, this.after, this.percentChange, this.isHeader, this.formatter));
        }
    }


    /**
     * Returns the first group whose given name matches. A null name, or no match, gives null.
     */
    private ProcessGroup getProcessGroupByGivenName(Machine machine, String givenName)
    {
        for (ProcessGroup pg : machine.getGroups())
        {
            if(givenName != null && givenName.equals(pg.getGivenName()))
            {
               return pg;
            }
        }
        return null;
    }

    private void addSimpleComparisonCell(IRow row, IMetric textOnlyBefore, IMetric textOnlyAfter, MetricDisplayInformation metricType)
    {
        row.addCell(new ICell(getReportValue(textOnlyBefore, metricType),getReportValue(textOnlyAfter, metricType),  false,  getFormatter(metricType)));
    }

    /**
     * Works like an ICell but writes straight to the table, without any threshold test, and uses
     * the header border style.
     */
    protected void addHeaderComparisonCell(PdfPTable table, IMetric textOnlyBefore, IMetric textOnlyAfter, MetricDisplayInformation metricType)
    {
        Number before = getReportValue(textOnlyBefore, metricType);
        Number after = getReportValue(textOnlyAfter, metricType);
        Long percent  = getPercentChange(before, after);

        table.addCell(createComparisonCell(before, after, percent, true, getFormatter(metricType)));
    }

    /**
     * Passes no formatter, so both values are printed with DefaultNumberFormatter.
     */
    protected void addHeaderComparisonCell(PdfPTable table, Number before, Number after)
    {
        table.addCell(createComparisonCell(before, after,  getPercentChange(before, after), true, null));
    }

    /**
     * Lays out a nested two-column table: before and after share the first row, and the change
     * cell spans both columns beneath them. Header cells get only a right border in
     * BG_COLOR_VALUE; other cells get a right and a bottom border in light gray.
     */
    private PdfPCell createComparisonCell(Number before, Number after, Long percent, boolean isHeader, INumberFormatter formater)
    {
        PdfPTable smallTable = new PdfPTable(2);
        addBeforeOrAfterCell(smallTable, before, formater);
        addBeforeOrAfterCell(smallTable, after, formater);
        addChangeCell(smallTable, percent);

        PdfPCell cell = new PdfPCell(smallTable);
        if(isHeader == true)
        {
            cell.setBorder(PdfPCell.RIGHT);
            cell.setBorderColor(BG_COLOR_VALUE);
        }
        else
        {
            cell.setBorder(PdfPCell.RIGHT + PdfPCell.BOTTOM);
            cell.setBorderColor(ZenlaVioColors.LIGHT_GRAY_C8);
        }
        return cell;
    }



    private static void addBeforeOrAfterCell(PdfPTable table, Number value, INumberFormatter formatter)
    {
        String s;
        if(formatter == null)
        {
            s =  DefaultNumberFormatter.INSTANCE.format(value);
        }
        else
        {
            s =  formatter.format(value);

        }
        Phrase phrase = getTinyPhrase(s);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setBorder(PdfPCell.NO_BORDER);
        table.addCell(cell);
    }

    /**
     * Spans both columns of the nested table, so it sits alone under the before and after values.
     */
    private void addChangeCell(PdfPTable table, Long difference)
    {
        Phrase phrase;
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setBorder(PdfPCell.NO_BORDER);

        cell.setColspan(2);
        if(difference == null)
        {
            // A null change prints a single space instead of a percent.
            phrase = getTinyPhrase(" ");
        }
        else
        {
            String s = NumberUtils.toLongString(difference);

            // Only positive values need a prefix, because the number string of a negative value
            // already carries its minus sign.
            if(difference >0)
            {
                s = "+" + s;
            }
            phrase = getTinyPhrase(s + "%");
            // Zero is printed in gray. A change equal to the threshold gets no border: with a
            // threshold of 10, +10% is plain and +11% is boxed in red.
            if(difference == 0)
            {
                phrase.getFont().setColor(ZenlaVioColors.GRAY);
            }
            else if(Math.abs(difference) > changeThreshold)
            {
                cell.setBorder(PdfPCell.TOP + PdfPCell.LEFT + PdfPCell.BOTTOM + PdfPCell.RIGHT);
                cell.setBorderColor(ZenlaVioColors.STATUS_RED);
            }
        }
        cell.setPhrase(phrase);
        table.addCell(cell);
    }

    /**
     * Every number in a comparison cell is set in 7-point normal type.
     */
    private static Phrase getTinyPhrase(String text)
    {
        Phrase phrase = new Phrase(text);
        phrase.getFont().setSize(7f);
        phrase.getFont().setStyle(Font.NORMAL);
        return phrase;
    }

    /**
     * Returns null if either value is null. Otherwise it returns the change relative to n1 as a
     * whole percent, truncated toward zero: 3 to 4 gives 33, 4 to 3 gives -25. When n1 counts as
     * zero (below 0.1), any positive n2 gives 100 and anything else gives 0, which avoids dividing
     * by zero. For example, 0.05 to 5 gives 100.
     */
    private static Long getPercentChange(Number n1, Number n2)
    {
        if(n1 != null && n2 != null)
        {
            double v1 = getValue(n1);
            double v2 = getValue(n2);

            if(v1==0)
            {
                if(v2>0)
                {
                    return 100l;
                }
                else
                {
                    return 0l;
                }
            }
            else
            {
                double e1 = (v2 - v1)/v1*100;
                return (long) e1;
            }
        }
        return null;
    }

    // values below 0.1 are treated as zero
    private static double getValue(Number n)
    {

        double v1 = n.doubleValue();
        // Negative values fall under this test too, so they are also treated as zero.
        if(v1 < 0.1)
        {
            return 0;
        }
        else
        {
            return v1;
        }
    }
}
