package com.zenlavio.factfinder.ui.util;

import com.jidesoft.grid.TableModelWrapper;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Functions useful when working with tables.
 */
public class BlueTableUtils
{
  /**
   * Overload that leaves the maximum width unchanged by passing -1.
   */
  public static void setColumnWidths( JTable table, String colName, int minWidth, int prefWidth )
  {
    setColumnWidths( table, colName, minWidth, prefWidth, -1 );
  }
  
  /**
   * Sets the min, preferred, and max width for the specified column.  If any of the values are -1,
   * the column property will remain unchanged.
   * 
   * @param table
   * @param colName
   * @param minWidth
   * @param prefWidth
   * @param maxWidth
   */
  public static void setColumnWidths( JTable table, String colName, int minWidth, int prefWidth, 
                                      int maxWidth )
  {
    // Any failure is swallowed and leaves the table untouched. JTable.getColumn throws when no
    // column has the given identifier, so an unknown name does nothing.
    try
    {
      TableColumn col = table.getColumn( colName );
      
      // Only -1 means "leave unchanged". Other negative values are passed on to the column as they
      // are.
      if( minWidth != -1 )
        col.setMinWidth( minWidth );
      
      if( prefWidth != -1 )
        col.setPreferredWidth( prefWidth );
      
      if( maxWidth != -1 )
        col.setMaxWidth( maxWidth );
    }
    catch( Exception ignore )
    { }
  }
  

  /**
   * Gets the text describing the number of rows in a table.
   * 
   * @param model  The table model to analyze.
   * @return Example string: "(100 of 500 entries)" or "(100 entries)".
   */
  public static String getRowCountText( TableModel model )
  {
    // The total is counted on the innermost unwrapped model. The visible count comes from the
    // model passed in.
    TableModel actualModel = TableModelWrapperUtils.getActualTableModel( model );
    return BlueTableUtils.getRowCountText( model, actualModel.getRowCount() );
  }
  
  
  /**
   * Gets the text describing the number of rows in a table.
   * 
   * @param tableModel      The table model to analyze.
   * @param totalRowCount   The total number of rows.
   * @return Example string: "(100 of 500 entries)" or "(100 entries)".
   */
  public static String getRowCountText( TableModel tableModel, int totalRowCount )
  {
    // need the row count after filtering
    int  filteredRowCount = 0;
    
    // For a wrapper, the count comes from the wrapper itself, after its filtering. A null
    // wrapped model gives 0.
    if( tableModel instanceof TableModelWrapper )
    {
      TableModelWrapper wrapper = (TableModelWrapper)tableModel;
      TableModel        model   = wrapper.getActualModel();
      
      if( model != null )
        filteredRowCount = wrapper.getRowCount();
    }
    else
    {
      filteredRowCount = tableModel.getRowCount();
    }
    
    return BlueTableUtils.getRowCountText( filteredRowCount, totalRowCount );
  }
  
  
  /**
   * Gets the text describing the number of rows in a table.
   * 
   * @param filteredRowCount
   * @param totalRowCount
   */
  public static String getRowCountText( int filteredRowCount, int totalRowCount )
  {
    // For example, 100 and 500 give "(100 of 500 entries)". Equal counts give "(1 entry)" or "(0
    // entries)". MessageFormat groups digits by locale, so in English 1500 prints as "1,500".
    if( filteredRowCount != totalRowCount )
    {
      return MessageFormat.format( "({0} of {1} entries)", filteredRowCount, totalRowCount );
    }
    else
    {
      // The singular form is used only when the count is exactly one.
      String entries = totalRowCount == 1? "y" : "ies";
      return MessageFormat.format( "({0} entr{1})", totalRowCount, entries );
    }
  }
}
