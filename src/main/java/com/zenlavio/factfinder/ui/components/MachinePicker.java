/*
 * Lets the user tick machines in a checkbox table and returns the identity policies of the ticked
 * rows. initialize turns each MachinePickerRow into a row of the private MachinePickerTableModel.
 * It wraps that model in a FilterableTableModel, which hides machines outside the context set
 * while Show All is unticked, and then in a QuickTableFilterField whose display model drives the
 * JTable. A listener on the display model keeps the OK button and the selected/shown counters
 * current. The BlueDialog overrides lay out the components that initialize built, and
 * getSelectedMachines reads the ticks back from the unfiltered model.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.util.CollectionUtils;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Machine Selection table dialog
 * <p>
 * Usage:
 * <p>
 * Set<MachinePickerRow> myRows = ...;
 * Set<ModelElementMatchingPolicy<Machine>> selected = ...;
 * <p>
 * Window window = ...; //or null
 * MachinePicker picker = MachinePicker.createMachinePicker(window, myRows, selected);
 * (once the dialog is confirmed)
 * selected = picker.getSelectedMachines();
 * <p>
 */
public class MachinePicker extends BlueDialog {

  /**
   * These column indices are shared by COLUMN_NAMES, each row vector and getColumnClass. They must
   * stay 0..3 in this order because the vectors are filled with add(index, value).
   */
  private static final int SELECTED_COLUMN = 0;
  private static final int MACHINE_NAME_COLUMN = 1;
  private static final int IP_COLUMN = 2;
  private static final int LABEL_COLUMN = 3;

  private static final String TITLE = "Select Machines";

  /**
   * One pickable machine: its identity policy, which becomes part of the result when ticked, and a
   * preformatted string shown in the Label column.
   */
  public static class MachinePickerRow {
    public final MachineIdentityPolicy policy;
    public final String machineLabels;

    public MachinePickerRow(MachineIdentityPolicy pol, String machineLabels) {
      policy = pol;
      this.machineLabels = machineLabels;
    }

    /**
     * The name column holds this row object itself, so this text is what the renderer draws.
     * Because the class is not Comparable, the auto-created row sorter also compares this string.
     */
    @Override
    public String toString() {
      return policy.getLastKnownName();
    }
  }

  /**
   * Header texts by column index; the tick column has an empty header. Each add inserts at its
   * index, so adding the columns out of order would throw.
   */
  private static final Vector<String> COLUMN_NAMES = new Vector<String>();
  static {
    COLUMN_NAMES.add(SELECTED_COLUMN, "");
    COLUMN_NAMES.add(MACHINE_NAME_COLUMN, "Machine Name");
    COLUMN_NAMES.add(IP_COLUMN, "IP Addresses");
    COLUMN_NAMES.add(LABEL_COLUMN, "Label");
  }


  /*
   * UI Components.
   */
  private JCheckBox showAllCheckBox;
  private JTable table;
  private QuickTableFilterField filterField;
  private BlueLabel filterCounterLabel;
  private BlueLabel selectionCounterLabel;

  /*
   * Model.
   */
  private MachinePickerTableModel model;

  /**
   * If true, the table is filtered by default to the machines of the context.
   * If false, the table shows all machines.
   */
  private final boolean hasContextFilter;

  /**
   * hasContextFilter must be set before initialize, which reads it to decide whether to build the
   * filter and the Show All box.
   */
  public MachinePicker(Dialog owner, Set<MachinePickerRow> allMachines, Set<ModelElementMatchingPolicy<Machine>> someMachinesOrNull, Set<ModelElementMatchingPolicy<Machine>> selectedMachines) {
    super(owner, TITLE);
    hasContextFilter = someMachinesOrNull != null;
    initialize(allMachines, someMachinesOrNull, selectedMachines);
  }

  public MachinePicker(Frame owner, Set<MachinePickerRow> allMachines, Set<ModelElementMatchingPolicy<Machine>> someMachinesOrNull, Set<ModelElementMatchingPolicy<Machine>> selectedMachines) {
    super(owner, TITLE);
    hasContextFilter = someMachinesOrNull != null;
    initialize(allMachines, someMachinesOrNull, selectedMachines);
  }

  /**
   * Use this method to appropriately create a Machine Picker.
   */
  public static MachinePicker createMachinePicker(Window parent, Set<MachinePickerRow> allMachines, Set<ModelElementMatchingPolicy<Machine>> someMachinesOrNull, Set<ModelElementMatchingPolicy<Machine>> selectedMachines) {
    // Picks the constructor that matches the parent's type. A null parent or any other kind of
    // Window gives an ownerless dialog through a null Frame.
    MachinePicker picker = null;
    if (parent instanceof Frame)
      picker = new MachinePicker((Frame) parent, allMachines, someMachinesOrNull, selectedMachines);
    else if (parent instanceof Dialog)
      picker = new MachinePicker((Dialog) parent, allMachines, someMachinesOrNull, selectedMachines);
    else {
      picker = new MachinePicker((Frame) null, allMachines, someMachinesOrNull, selectedMachines);
    }
    return picker;
  }

  /**
   * Use this method to appropriately create a Machine Picker without a context.
   */
  public static MachinePicker createMachinePicker(Window parent, Set<MachinePickerRow> allMachines, Set<ModelElementMatchingPolicy<Machine>> selectedMachines) {
    return createMachinePicker(parent, allMachines, null, selectedMachines);
  }

  /**
   * selectedMachines must not be null because every row tests membership in it. someMachinesOrNull
   * is captured by the context filter and is null only when hasContextFilter is false.
   */
  private void initialize(Set<MachinePickerRow> allMachines, final Set<ModelElementMatchingPolicy<Machine>> someMachinesOrNull, final Set<ModelElementMatchingPolicy<Machine>> selectedMachines) {

    Vector<Vector<Object>> modelData = new Vector<Vector<Object>>();
    for (MachinePickerRow mach : allMachines) {
      Vector<Object> entry = new Vector<Object>();
      // A row starts ticked only if its policy is in selectedMachines, so the dialog reopens with
      // the earlier choice.
      entry.add(SELECTED_COLUMN, Boolean.valueOf(selectedMachines.contains(mach.policy)));
      entry.add(MACHINE_NAME_COLUMN, mach);
      // The TreeSet sorts the IPs and drops duplicates before they are joined into one
      // comma-separated cell string.
      entry.add(IP_COLUMN, CollectionUtils.toSimpleCommaSeparatedList(new TreeSet<com.zenlavio.util.IPv4>(mach.policy.getIPs())));
      entry.add(LABEL_COLUMN, mach.machineLabels);

      modelData.add(entry);
    }

    model = new MachinePickerTableModel(modelData);

    filterCounterLabel = new BlueLabel().noToolTip().fontSize(10f);
    selectionCounterLabel = new BlueLabel().noToolTip().fontSize(10f);

    // This middle layer holds the context filter, underneath the quick text filter.
    FilterableTableModel filterableTableModel = new FilterableTableModel(model);
    if (hasContextFilter) {
      showAllCheckBox = new JCheckBox("Show All");

      // Column 1 is the name column holding the MachinePickerRow. A row is hidden when its policy
      // is not in the context set, and a null cell is kept.
      filterableTableModel.addFilter(1, new AbstractTableFilter() {
        public boolean isValueFiltered(Object value) {
          if (value == null)
            return false;

          MachinePickerRow mpr = (MachinePickerRow) value;
          return !someMachinesOrNull.contains(mpr.policy);
        }
      });
      // Filtering starts on, so the table opens with only context machines. The listener below
      // switches it off while Show All is ticked.
      filterableTableModel.setFiltersApplied(true);

      showAllCheckBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          filterableTableModel.setFiltersApplied(!showAllCheckBox.isSelected());
        }
      });
    } else {
      showAllCheckBox = null;
    }

    // All selection is switched off, so ticking the checkbox column is the only way to interact
    // with rows.
    table = new JTable();
    table.setFillsViewportHeight(true);
    table.setAutoCreateRowSorter(true);
    table.setCellSelectionEnabled(false);
    table.setColumnSelectionAllowed(false);
    table.setRowSelectionAllowed(false);

    // The quick text search looks only at the three text columns, never at the Boolean tick
    // column.
    final int[] columnWhitelist = new int[] { MACHINE_NAME_COLUMN, IP_COLUMN, LABEL_COLUMN };
    filterField = new QuickTableFilterField(filterableTableModel, columnWhitelist);

    final IFilterableTableModel displayTableModel = filterField.getDisplayTableModel();
    table.setModel(displayTableModel);
    // Fires for ticks and for filter changes, since both pass through the display model. The
    // selected count comes from the full model, so hidden ticked rows still count: with 10
    // machines, 3 in context and 2 ticked, the labels read "(2 of 10 selected)" and "(3 of 10
    // shown)". The OK button is found by the name "OK".
    table.getModel().addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        getButtonPanel().getButtonByName("OK").setEnabled(hasMachinesSelected());
        updateRowCountLabels(getSelectedMachines().size(), displayTableModel.getRowCount(), model.getRowCount());
      }
    });
    // Fills both labels once before any change event, which is why the labels are created earlier
    // in this method.
    updateRowCountLabels(getSelectedMachines().size(), displayTableModel.getRowCount(), model.getRowCount());

    // The sort key is set after setModel because, with auto-created sorting, a new model brings a
    // new sorter that would drop earlier keys.
    table.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(MACHINE_NAME_COLUMN, SortOrder.ASCENDING)));

    TableColumnModel tcm = table.getColumnModel();
    // The tick column cannot be resized. The text columns start at preferred widths of 200, 150
    // and 150, each with a 50-pixel minimum.
    configureColumn(tcm.getColumn(SELECTED_COLUMN), 50, 50, false);
    configureColumn(tcm.getColumn(MACHINE_NAME_COLUMN), 50, 200, true);
    configureColumn(tcm.getColumn(IP_COLUMN), 50, 150, true);
    configureColumn(tcm.getColumn(LABEL_COLUMN), 50, 150, true);

    // Show each cell's text as its tool tip.
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // One renderer component is reused for every cell, so the tip is cleared for null or empty
        // values instead of keeping the previous cell's text.
        if (value != null && !value.toString().isEmpty())
          setToolTipText(value.toString());
        else
          setToolTipText(null);
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }
    };
    // The renderer is registered only for the name and text column classes, so the Boolean column
    // keeps the table's checkbox renderer.
    table.setDefaultRenderer(MachinePickerRow.class, renderer);
    table.setDefaultRenderer(String.class, renderer);
  }

  /**
   * Both counters use the unfiltered row count as their total.
   */
  private void updateRowCountLabels(int selectedSize, int displaySize, int modelSize) {
    updateRowCountLabel(selectionCounterLabel, selectedSize, modelSize, "selected");
    updateRowCountLabel(filterCounterLabel, displaySize, modelSize, "shown");
  }

  private void updateRowCountLabel(JLabel label, int count, int total, String caption) {
    label.setText("(" + count + " of " + total + " " + caption + ")");
  }

  private void configureColumn(TableColumn tc, int minWidth, int preferredWidth, boolean canResize) {
    tc.setResizable(canResize);
    tc.setMinWidth(minWidth);
    tc.setPreferredWidth(preferredWidth);
  }

  /**
   * Walks the underlying model rather than the display model, so rows hidden by either filter
   * still count. The result is a new HashSet, which is empty when nothing is ticked.
   */
  public Set<ModelElementMatchingPolicy<Machine>> getSelectedMachines() {
    Set<ModelElementMatchingPolicy<Machine>> ret = new HashSet<ModelElementMatchingPolicy<Machine>>();
    for (int rowIdx = 0; rowIdx < model.getRowCount(); ++rowIdx) {
      if ((Boolean) model.getValueAt(rowIdx, SELECTED_COLUMN)) {
        MachinePickerRow rowValue = (MachinePickerRow) model.getValueAt(rowIdx, MACHINE_NAME_COLUMN);
        ret.add(rowValue.policy);
      }
    }
    return ret;
  }

  /**
   * Does the same walk as getSelectedMachines but stops at the first tick; the result sets whether
   * OK is enabled.
   */
  public boolean hasMachinesSelected() {
    for (int rowIdx = 0; rowIdx < model.getRowCount(); ++rowIdx) {
      if ((Boolean) model.getValueAt(rowIdx, SELECTED_COLUMN)) {
        return true;
      }
    }
    return false;
  }

  /*
   * BlueDialog overrides
   */

  @Override
  public JComponent createBannerPanel() {
    // Only the context mode gets an explanatory banner; without a context no banner component is
    // returned.
    if (hasContextFilter) {
      JPanel buttonPanel = new JPanel(new MigLayout(""));
      buttonPanel.add(new JLabel("<html>This dialog contains active Collectors that match the currently selected Context Options.<br>Select 'Show All' to choose among all active Collectors."));
      return buttonPanel;
    } else {
      return null;
    }
  }

  @Override
  public JComponent createContentPanel() {
    // The first row has three columns: the filter field, the shown counter, and Show All
    // right-aligned in the growing last column. Without a context, the counter ends that row
    // instead. The table spans all columns and grows, with the selection counter below it.
    JPanel content = new JPanel(new MigLayout("gap 10, ins 5, fill", "[left]10[][right, grow]", "[][grow][top]"));
    content.add(filterField, "");
    if (hasContextFilter) {
      content.add(filterCounterLabel, "");
      content.add(showAllCheckBox, "wrap");
    } else {
      content.add(filterCounterLabel, "wrap");
    }
    content.add(new JScrollPane(table), "wrap, spanx, grow");
    content.add(selectionCounterLabel, "spanx");
    return content;
  }

  @Override
  public ButtonPanel createButtonPanel() {
    ButtonPanel panel = createOKCancelButtonPanel();
    return panel;
  }

  /*
   * Table model backing the JTable and the FilterableTableModel for
   * the filterable display of the MachinePickerRows. Only the selection
   * column is editable.
   */
  private class MachinePickerTableModel extends DefaultTableModel {
    public MachinePickerTableModel(Vector<Vector<Object>> data) {
      super(data, COLUMN_NAMES);
    }

    /**
     * Boolean makes the JTable draw and edit column 0 as checkboxes. The distinct MachinePickerRow
     * class lets the tooltip renderer target the name column.
     */
    @Override
    public Class<?> getColumnClass(int column) {
      Class<?> ret;
      switch (column) {
        case SELECTED_COLUMN:
          ret = Boolean.class;
          break;

        case MACHINE_NAME_COLUMN:
          ret = MachinePickerRow.class;
          break;

        default:
          ret = String.class;
          break;
      }
      return ret;
    }

    /**
     * Only the tick can be edited, so names, IPs and labels stay as initialize built them.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
      return (column == SELECTED_COLUMN);
    }
  }
}
