/*
 * Shows an icon cell that opens the Transaction Explorer for one transaction. A left click passes
 * the metric's finder and the tab's model graph to the owning frame. A right click first selects
 * the table row under the pointer and then shows the dashboard context menu. The icon is loaded
 * once and shared by every instance.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.components.BlueTable;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Icon for opening the Transaction Explorer for a transaction
 */
public class ViewMapPanel extends JLabel
{
  private final static String ViewMapIconPath = "/com/zenlavio/factfinder/ui/resource/icon_view_map.png";
  /**
   * The absolute resource path is resolved through ATransactionDashboardTab's class loader.
   */
  private final static ImageIcon viewMapIcon = new ImageIcon( ATransactionDashboardTab.class.getResource( ViewMapIconPath ) );

  public ViewMapPanel( final ATransactionDashboardTab tab, final RequestRollupMetric metric )
  {
    this.setIcon( viewMapIcon );
    this.setHorizontalAlignment( SwingConstants.CENTER );
    this.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    this.setToolTipText( "Click to open Transaction Explorer" );

    this.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( final MouseEvent e )
      {
        if ( SwingUtilities.isLeftMouseButton( e ) )
        {
          final FactFinderFrame frame = tab.getOwningFrame();
          frame.showTransactionExplorer( metric.getMetricsFinder(), tab.getModelGraph() );
        }

        // This check is separate from the left-button one, not an else branch, so each button is
        // tested on every click.
        if ( SwingUtilities.isRightMouseButton( e ) )
        {
          final BlueTable table = tab.getTransactionsTable();
          // The click point is in the label's coordinates; converting it to the table's
          // coordinates lets rowAtPoint find the row the label sits in.
          final int row = table.rowAtPoint( SwingUtilities.convertPoint( ViewMapPanel.this, e.getPoint(), (java.awt.Component) table ) );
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
