/*
 * Captures a BlueTable's row selection, layout preference, sort order, filter-panel state, two
 * checkbox settings and the identifiers of checked rows, and writes them back onto a table later.
 * getTableState reads the live table into the fields, and setTableState applies them in a fixed
 * order, with the show-only-selected box set last. The copy constructor lets a snapshot be kept
 * while the table goes on changing. equals compares every field, and the selection array by its
 * contents.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.util.io.XstreamSerializable;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Contains all of the information needed to represent/record a specific view state.
 * The grouping, filtering, selection, etc..
 */

public class FullDetailsTableViewState implements XstreamSerializable
{
  public static final long serialVersionUID = -3796870299809772100L;
  
  public int[]     tableSelection;
  public String                tableSortOrder;
  public String                tablePreference;
  private boolean              showFactFinderSelected;
  private boolean              showOnlySelected;
  /**
   * Rows are kept by the identifier of their name cell, not by row index, so the restore step
   * finds them again even if rows have moved.
   */
  Set <Integer>                selectedRows = new HashSet<Integer>(); // identifiers of checked rows
  private BlueQTFFViewState    qtffViewState;
  
  
  public FullDetailsTableViewState(){}
  
  public FullDetailsTableViewState( FullDetailsTableViewState other )
  {
    this.tableSortOrder = other.tableSortOrder;
    this.tablePreference = other.tablePreference;
    this.tableSelection = other.tableSelection;
    this.showFactFinderSelected = other.showFactFinderSelected;
    this.showOnlySelected = other.showOnlySelected;
    // The checked identifiers and the filter-panel state get their own copies, while the selection
    // array stays the same instance as in other.
    this.selectedRows = new HashSet<Integer>(other.selectedRows);
    this.qtffViewState = other.qtffViewState == null ? null : new BlueQTFFViewState( other.qtffViewState );
  }

  
  public void getTableState( BlueTable table )
  {
    this.tableSelection = TableUtils.saveSelection( (JTable)table );
    this.tablePreference = TableUtils.getTablePreferenceByName( (JTable)table );
    this.tableSortOrder = TableUtils.getSortableTablePreference( (SortableTable)table, true );
    
    if( table.getQtff() != null )
    {
      qtffViewState = table.getQtff().getViewState();
    }
    if( table.getShowFactFinderCheckBox() != null )
    {
      showFactFinderSelected = table.getShowFactFinderCheckBox().isSelected();
    }
    if( table.getShowOnlySelectedCheckBox() != null )
    {
      showOnlySelected = table.getShowOnlySelectedCheckBox().isSelected();
    }
    
    // The unwrapped model holds every row, including rows hidden by filtering or sorting wrappers,
    // so hidden checked rows are recorded too.
    TableModel model = TableModelWrapperUtils.getActualTableModel(table.getModel());
    int nameColumn = table.getNameColumn();
    // A name column of -1 means the table has none, and then no checked rows are recorded.
    if (nameColumn != -1)
    {
    for(int i = 0;i < model.getRowCount();i++)
    {
      Object checkboxObj = model.getValueAt(i, table.getCheckboxColumn());
      // Only a non-null Boolean true counts as checked; the name cell must be a BlueJideNameCell
      // or the cast throws.
      if(checkboxObj != null && (Boolean)checkboxObj)
      {
      selectedRows.add(((BlueJideNameCell)model.getValueAt(i, nameColumn)).getIdentifier( ));
      }
    }
    }
  }
  
  public void setTableState( BlueTable table )
  {
    TableUtils.loadSelection( (JTable)table, tableSelection );
    TableUtils.setTablePreferenceByName( (JTable)table, tablePreference );
    TableUtils.setSortableTablePreference( (SortableTable)table, tableSortOrder, true );
    
    if( table.getQtff() != null )
    {
      table.getQtff().setViewState( qtffViewState );
    }
    if( table.getShowFactFinderCheckBox() != null )
    {
      table.getShowFactFinderCheckBox().setSelected( showFactFinderSelected );
    }
    int nameColumn = table.getNameColumn();
    // Each saved identifier is compared against every row of the unwrapped model, so 3 identifiers
    // over 100 rows take 300 comparisons; matching rows are set to checked and no row is unchecked
    // here.
    if (nameColumn != -1)
    {
      TableModel model = TableModelWrapperUtils.getActualTableModel(table.getModel());
      for(Integer id : selectedRows)
      {
      for(int i = 0;i < model.getRowCount();i++)
      {
       if(id.intValue() == ((BlueJideNameCell)model.getValueAt(i, nameColumn)).getIdentifier( ))
       {
        model.setValueAt(true, i, table.getCheckboxColumn());
       }
      }
    }
    }
    
    if( table.getShowOnlySelectedCheckBox() != null )
    {
      table.getShowOnlySelectedCheckBox().setSelected( showOnlySelected );
    }
  }

  /**
   * Uses only fields that equals also compares, so two equal states always get the same hash.
   */
  @Override
  public int hashCode()
  {
    // The selection array is hashed and compared by its contents.
    return ObjectUtils.hashCode(qtffViewState)^ObjectUtils.hashCode(selectedRows)^Arrays.hashCode(tableSelection);
  }
  
  @Override
  public boolean equals( Object obj )
  {
    // This also rejects null, since null is not an instance of any type.
    if( !(obj instanceof FullDetailsTableViewState) )
    {
      return false;
    }
    
    FullDetailsTableViewState other = (FullDetailsTableViewState)obj;
    
    return ObjectUtils.equals( this.tableSortOrder, other.tableSortOrder ) &&
           ObjectUtils.equals( this.tablePreference, other.tablePreference ) &&
           Arrays.equals( this.tableSelection, other.tableSelection ) &&
           this.showFactFinderSelected == other.showFactFinderSelected &&
           this.showOnlySelected == other.showOnlySelected &&
           ObjectUtils.equals( this.selectedRows, other.selectedRows ) &&
           ObjectUtils.equals( this.qtffViewState, other.qtffViewState );
  }
}
