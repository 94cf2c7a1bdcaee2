/*
 * Shows an icon cell that launches the trace view for one transaction. If the model graph has no
 * trace data for the metric's finder, the constructor returns early, leaving a blank label with no
 * icon, tooltip or listener. A left click builds a new ViewTracesAction and runs it directly. A
 * right click selects the table row under the pointer and opens the dashboard context menu.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Icon for navigating to the Trace Viewer
 */
public class ViewTracesPanel extends JLabel
{
  private final static String TraceIconPath = "/com/zenlavio/factfinder/ui/resource/icon_view_traces.png";
  private final static ImageIcon traceIcon = new ImageIcon( ATransactionDashboardTab.class.getResource( TraceIconPath ) );

  public ViewTracesPanel( final ATransactionDashboardTab tab, final RequestRollupMetric metric )
  {
    // The trace check is made once, here; a label built without data never gains the icon later.
    if ( !TraceViewerUtils.hasTraceData( tab.getModelGraph(), metric.getMetricsFinder() ) )
    {
      return;
    }

    this.setIcon( traceIcon );
    this.setHorizontalAlignment( SwingConstants.CENTER );
    this.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    this.setToolTipText( "Click to view traces for this transaction" );
    this.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( final MouseEvent e )
      {
        if( SwingUtilities.isLeftMouseButton( e ) )
        {
          // A fresh action is built on every click, and actionPerformed is called directly with a
          // null event, which the action does not read.
          final ViewTracesAction action = new ViewTracesAction( tab, metric.getMetricsFinder() );
          action.actionPerformed( null );
        }

        if( SwingUtilities.isRightMouseButton( e ) )
        {
          final BlueTable table = tab.getTransactionsTable();
          // The point is converted from label to table coordinates so that the row containing this
          // label is selected before the menu opens.
          final int row = table.rowAtPoint( SwingUtilities.convertPoint( ViewTracesPanel.this, e.getPoint(), (java.awt.Component) table ) );
          table.setRowSelectionInterval( row, row );

          final JPopupMenu menu = new TransactionDashboardContextMenu( tab, metric, null );
          menu.show( e.getComponent(), e.getX(), e.getY() );
        }
      }
    } );
  }

  // Icon-only cell; no text representation
  @Override
  public String toString()
  {
    return "";
  }
}
