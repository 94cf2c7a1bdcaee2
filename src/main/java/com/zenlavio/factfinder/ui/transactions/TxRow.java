/*
 * Builds the cell values for one leaf row of the transactions dashboard tree table from a single
 * request rollup metric. The constructor fills a fixed array once, and getValueAt simply indexes
 * into it. Cells hold the name converter, status and action panels, and formatted response time,
 * load and error figures. The array has one extra slot, for a remove control, only when the row
 * belongs to a user dashboard.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.ms.server.Globals;
import com.google.common.base.Objects;
import com.jidesoft.grid.DefaultExpandableRow;

import java.util.List;

import javax.swing.JLabel;

/**
 * Row of the transactions dashboard tree table, holding one value per column.
 */
public class TxRow extends DefaultExpandableRow implements TransactionTableConstants
{
  //Shared globals
  private final static JLabel REMOVE_BUTTON_PLACEHOLDER = new JLabel("");

  // Instance vars
  protected final MyTransactionsDashboardTab tab;
  protected final RequestRollupMetric metric;
  protected final int tickWidth;
  protected final boolean isUserDashboard;
  protected Object[] colValues;

  public TxRow( final TxRow parent, final MyTransactionsDashboardTab tab, final RequestRollupMetric metric, final int tickWidth, final boolean isUserDashboard )
  {
    this.tab = tab;
    this.metric = metric;
    this.tickWidth = tickWidth;
    this.isUserDashboard = isUserDashboard;

    // Indices 0 to 8 are written unconditionally below, so COLUMN_NAMES must have at least ten
    // entries or the non-user array is too short.
    colValues = new Object[getColumnCount( isUserDashboard )];

    colValues[0] = new MetricToTxNameConverter( metric );
    colValues[1] = new TransactionStatusPanel( tab, metric );

    // The average response time metric is derived once and read four times with the same
    // tickWidth, so all four numeric cells cover the same time span.
    final AverageResponseTimeMetric artMetric = metric.createArtMetric();
    colValues[2] = new NumberUnitsFormatter( artMetric.getScalar( MetricDisplayInformation.MetricType.AverageResponseTime, tickWidth ), "ms" );
    colValues[3] = new NumberUnitsFormatter( artMetric.getScalar( MetricDisplayInformation.MetricType.MaxResponseTime, tickWidth ), "ms" );
    colValues[4] = new NumberUnitsFormatter( artMetric.getScalar( MetricDisplayInformation.MetricType.Load, tickWidth ), "Tx/s" );
    colValues[5] = new IntUnitsFormatter( artMetric.getScalar( MetricDisplayInformation.MetricType.Errors, tickWidth ) );

    String protocol = metric.getProtocol().getLabel();
    // When the finder is an ARequestMetricFieldsFinder, its direction text is appended after a
    // space, giving the protocol label followed by the direction.
    if( metric.getMetricsFinder() instanceof ARequestMetricFieldsFinder )
    {
      final ARequestMetricFieldsFinder finder = (ARequestMetricFieldsFinder) metric.getMetricsFinder();
      protocol = protocol + " " + finder.getDirectionText();
    }
    colValues[6] = protocol;
    colValues[7] = new ViewTracesPanel( tab, metric );
    colValues[8] = new ViewMapPanel( tab, metric );
    // Slot 9 exists only on user dashboards; without this guard the write would overflow the
    // shorter array.
    if( isUserDashboard )
    {
      if ( parent instanceof TxGroupRow )
      {
        // Rows inside a group can't be removed individually
        colValues[9] = REMOVE_BUTTON_PLACEHOLDER;
      }
      else
      {
        colValues[9] = new RemoveTransactionPanel( tab, metric );
      }
    }
  }

  public RequestRollupMetric getMetric()
  {
    return metric;
  }

  public boolean isTxGroup()
  {
    return false;
  }

  public boolean hasChildren()
  {
    return false;
  }

  /**
   * This row type is a leaf, so it returns null rather than an empty list.
   */
  public List<?> getChildren()
  {
    return null;
  }

  /**
   * The user dashboard gets every named column; other dashboards drop the last one, the remove
   * column.
   */
  public static int getColumnCount( final boolean isUserDashboard )
  {
    return isUserDashboard ?
      TransactionDashboardTreeTableModel.COLUMN_NAMES.length :
      TransactionDashboardTreeTableModel.COLUMN_NAMES.length - 1;
  }

  /**
   * Maps the 'column' id to a value
   */
  @Override
  public Object getValueAt( final int column )
  {
    // A column past the end, such as 9 on a non-user dashboard, is logged and yields null instead
    // of throwing.
    if( column >= colValues.length )
    {
      Globals.Log.error( getClass().getSimpleName() + " - Requesting column out of range: " + column );
      return null;
    }
    else
    {
      return colValues[ column ];
    }
  }

  @Override
  public String toString()
  {
    // The name comes from column 0, so it prints the name converter's own toString.
    return com.google.common.base.MoreObjects.toStringHelper( this )
                  .add( "parent", super.getParent() )
                  .add( "name", getValueAt( 0 ) )
                  .toString();
  }

}
