/*
 * Builds a stacked bar plot of averaged response-time read-wait values for a machine's outgoing
 * non-collector composite links. Links with a positive summed value are ranked by that sum. Each
 * of the top maxItems becomes a series keyed by the string form of its identity hash code, and any
 * remainder merges into one rollup series keyed "-1" that is added first. Colors come from a fixed
 * palette by series position, with a separate cap color for the rollup. The legend helpers map
 * between legend items and links by parsing a label back into that hash.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.RangeType;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;

/**
 * Builds a stacked bar chart using TimeTableXYDataset and StackedXYBarRenderer
 * 
 */
public class StackedBarChartBuilder {

   /**
    * The metric type used both to rank links by sum and to fetch their averaged series.
    */
   private static final MetricDisplayInformation.MetricType FIELD = MetricDisplayInformation.MetricType.ResponseTime;

   /**
    * A CompositeLink paired with its metric sum over the timespan; sorts in
    * descending order of the sum. The CompositeLink for a given series can be
    * found from the CompositeLink's identityHashCode, which is the series key
    * as a string.
    * 
    */
   private static class ComparableLink implements Comparable<ComparableLink> {

      private final CompositeLink compositeLink;
      private final double sum;

      public ComparableLink(CompositeLink compositeLink, double sum) {
         this.compositeLink = compositeLink;
         this.sum = sum;
      }

      public CompositeLink getCompositeLink() {
         return compositeLink;
      }

      @Override
      public int compareTo(ComparableLink other) {
         // The arguments are swapped to sort in descending order. For this.sum 7 and other.sum 3,
         // Double.compare(3, 7) is negative, so 7 sorts first.
         return Double.compare(other.sum, sum);
      }

   }

   private static final Color CAP_COLOR = ZenlaVioColors.LIGHT_GRAY_C0;
   /**
    * Fourteen colors, which caps maxItems at 14. With a rollup the individual series still index
    * from 0 after the cap color, so 14 individual series fit in that case too.
    */
   private static final Color[] COLOR_PALETTE = {
         ZenlaVioColors.DARK_BLUE, ZenlaVioColors.LIGHT_BLUE,
         ZenlaVioColors.DARK_RED_ORANGE,
         ZenlaVioColors.LIGHT_RED_ORANGE, ZenlaVioColors.DARK_TURQUOISE,
         ZenlaVioColors.LIGHT_TURQUOISE, ZenlaVioColors.DARK_GOLD,
         ZenlaVioColors.LIGHT_GOLD, ZenlaVioColors.DARK_GREEN,
         ZenlaVioColors.LIGHT_GREEN, ZenlaVioColors.DARK_ORANGE,
         ZenlaVioColors.LIGHT_ORANGE, ZenlaVioColors.DARK_VIOLET,
         ZenlaVioColors.LIGHT_VIOLET };

   /**
    * Returns null when no link has a positive sum or when every series comes out empty. With
    * maxItems 2 and sums 9, 5 and 2, the link summing to 2 goes into the rollup, which is added
    * first as series 0, and the 9 and 5 links become series 1 and 2.
    */
   public static XYPlot buildPlot(Machine machine, int maxItems) {

      // Checked up front because createPlot indexes COLOR_PALETTE by series position.
      if (maxItems > COLOR_PALETTE.length) {
         throw new RuntimeException("Must be at least " + maxItems + " colors in the palette.");
      }

      List<ComparableLink> links = new ArrayList<ComparableLink>();

      for (CompositeLink c : machine.getOutCompositeLinks()) {
         if (c.isCollectorLink()) {
            continue;
         }
         // A missing sum counts as zero, so links without data are left out along with links that
         // sum to zero.
         double sum = NumberUtils.getZeroIfNullDouble(c.getReadWaitMetric().getSum(FIELD));
         if (sum > 0.0) {
            links.add(new ComparableLink(c, sum));
         }
      }
      if (links.isEmpty()) {
         return null;
      }

      Collections.sort(links);

      TimeSelection timeSelection = machine.getModelGraph().getTimeSelection();

      TimeTableXYDataset timeTableXYDataset = new TimeTableXYDataset();
      boolean showRollup = links.size() > maxItems;
      if (showRollup) {
         // A subList view of the sorted list, which the rollup finder reads whenever it is asked
         // for components, so the sorted list must not be structurally changed afterwards. The
         // HashSet drops duplicate metrics.
         final List<ComparableLink> rollups = links.subList(maxItems, links.size());
         addSeries(
               timeTableXYDataset,
               timeSelection,
               "-1",
               new RollupMetric(
                     new RollupMetricFinder() {
                        public static final long serialVersionUID = -3897928126210339360L;

                        @Override
                        public Collection<IMetric> getRollupComponents() {
                           Set<IMetric> metrics = new HashSet<IMetric>();
                           for (ComparableLink link : rollups) {
                              metrics.add(link.compositeLink.getReadWaitMetric());
                           }
                           return metrics;
                        }
                     },
                     machine).getAverageSeries(FIELD));

         // Reassigning the variable leaves the backing list intact, so the rollup view stays
         // valid.
         links = links.subList(0, maxItems);
      }

      for (ComparableLink compositeLinkInfo : links) {
         CompositeLink compositeLink = compositeLinkInfo.getCompositeLink();

         addSeries(
               timeTableXYDataset,
               timeSelection,
               String.valueOf(System.identityHashCode(compositeLink)),
               compositeLink.getReadWaitMetric().getAverageSeries(FIELD));
      }

      // The count can still be zero here when every averaged series is empty, because addSeries
      // then adds nothing.
      if (timeTableXYDataset.getSeriesCount() == 0) {
         return null;
      } else {
         return createPlot(timeTableXYDataset, showRollup);
      }
   }

   /**
    * Adds one null-valued item spanning the whole time selection under series "-1" without firing
    * a change event, so the plot gets a domain covering the selection.
    */
   public static XYPlot buildEmptyPlot(Machine machine) {

      TimeTableXYDataset timeTableXYDataset = new TimeTableXYDataset();
      TimeSelection timeSelection = machine.getModelGraph().getTimeSelection();
      timeTableXYDataset.add(new SimpleTimePeriod(timeSelection.getLeftTime(), timeSelection.getRightTime()), null,
            "-1", false);

      return createPlot(timeTableXYDataset, false);
   }

   private static XYPlot createPlot(TimeTableXYDataset dataset, final boolean showRollup) {

      StackedXYBarRenderer renderer = new StackedXYBarRenderer() {

         @Override
         public Paint getSeriesPaint(int series) {
            // When a rollup is shown, series 0 is the rollup and gets the cap color. Every other
            // series takes the palette color at its position among the individual series.
            if (showRollup) {
               return series == 0 ? CAP_COLOR : COLOR_PALETTE[series - 1];
            }
            return COLOR_PALETTE[series];
         }
      };
      // Flat bars with outlines and no shadows.
      renderer.setBarPainter(new StandardXYBarPainter());
      renderer.setDrawBarOutline(true);
      renderer.setShadowVisible(false);

      NumberAxis yAxis = new NumberAxis(null);
      yAxis.setAutoRangeIncludesZero(true);
      // The auto range includes zero, stays nonnegative and spans at least 10 units.
      yAxis.setAutoRangeMinimumSize(10.0);
      yAxis.setRangeType(RangeType.POSITIVE);

      XYPlot plot = new XYPlot(dataset, new DateAxis(null), yAxis, renderer);

      // Zero domain margins let the first and last bars reach the plot edges.
      plot.getDomainAxis().setLowerMargin(0.0);
      plot.getDomainAxis().setUpperMargin(0.0);

      return plot;
   }

   private static void addSeries(TimeTableXYDataset timeTableXYDataset,
         TimeSelection timeSelection, String seriesName, List<Number> data) {

      for (int i = 0; i < data.size(); i++) {
         // Value i becomes a bar ending at its sample time and reaching back one downsample width.
         // With a width of 60000 ms and time t, the bar covers t-60000 to t. Null values are
         // stored as NaN.
         long start = AMetricData.getTimeValue(timeSelection, i);
         SimpleTimePeriod timePeriod = new SimpleTimePeriod(start - timeSelection.getDownsampleWidthMs(), start);

         Number value = data.get(i);
         timeTableXYDataset.add(timePeriod, value == null ? Double.NaN : value.doubleValue(), seriesName);
      }
   }

   public static LegendItem getLegendItem(LegendItemCollection legendItems, CompositeLink compositeLink) {

      // Returns null for either null argument or when no item matches; the first matching item
      // wins.
      if (legendItems == null || compositeLink == null) {
         return null;
      }

      for (int i = 0; i < legendItems.getItemCount(); i++) {
         LegendItem item = legendItems.get(i);
         if (isMatch(item, compositeLink)) {
            return item;
         }
      }

      return null;
   }

   public static CompositeLink getLink(Collection<CompositeLink> compositeLinks, LegendItem legendItem) {
      for (CompositeLink c : compositeLinks) {
         if (isMatch(legendItem, c)) {
            return c;
         }
      }
      return null;
   }

   private static boolean isMatch(LegendItem legendItem, CompositeLink compositeLink) {
      // Compares the label, parsed as an int, with the link's identity hash code; this relies on
      // the legend labels being the series keys set in buildPlot.
      return Integer.parseInt(legendItem.getLabel()) == System.identityHashCode(compositeLink);
   }

}
