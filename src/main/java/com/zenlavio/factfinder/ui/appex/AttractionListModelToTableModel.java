/*
 * Turns a BlueListModel of attractions into a Swing table model, with one row per list element at
 * the same index. There are six fixed columns, followed by one column per context name. Insert,
 * remove and change events from the list are passed on as table row events over the same index
 * range. Alert attractions fill every column from their alert rule and alert event.
 * Collector-disconnected attractions fill only type, condition and source. Any other attraction
 * yields null in every cell.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.ui.map.attraction.AgentDisconnectedAttraction;
import com.zenlavio.factfinder.ui.map.attraction.AlertAttraction;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.ms.alerts.AlertFormat;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.ui.BlueListModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public class AttractionListModelToTableModel extends AbstractTableModel
{
    /**
     * Count of fixed columns ahead of the context columns; context column c reads ContextNames[c -
     * 6].
     */
    public static final int NumInitialColumns = 6;

    /**
     * Order of the context columns. The 25 listed names, plus AlertId when the debug flag is set,
     * give 31 or 32 columns in all.
     */
    private static final ContextName[] ContextNames;
    static
    {
        List<ContextName> contextNames = 
            new ArrayList<ContextName>(Arrays.asList(
                ContextName.AppName,
                ContextName.ClientContainer,
                ContextName.ClientMachine,
                ContextName.ClientMachineIPv4s,
                ContextName.ClientProcess,
                ContextName.ClientProcessGroup,
                ContextName.Container,
                ContextName.Disk,
                ContextName.HostSystem,
                ContextName.Ip,
                ContextName.Machine,
                ContextName.MachineIPv4s,
                ContextName.MeasurementCategory,
                ContextName.Port,
                ContextName.Process,
                ContextName.ProcessGroup,
                ContextName.Protocol,
                ContextName.RequestPattern,
                ContextName.RequestPatternMatchingType,
                ContextName.ServerContainer,
                ContextName.ServerMachine,
                ContextName.ServerMachineIPv4s,
                ContextName.ServerProcess,
                ContextName.ServerProcessGroup,
                ContextName.Transport));
    
        // Read once when the class loads; with the setting absent, the default false leaves the
        // AlertId column out.
        if (Globals.getConfigBoolean("zenlavio.factfinder.debug.alertid", false))
            contextNames.add(ContextName.AlertId);
        
        ContextNames = contextNames.toArray(new ContextName[0]);
    }
    
    /**
     * This block must stay below the ContextNames block, because static initializers run in text
     * order and this one reads ContextNames.
     */
    private static final List<String> ColumnNames;
    static
    {
        List<String> result = new ArrayList<String>();
        
        // These six names must keep this order to match the index constants and the case labels in
        // getValueAt.
        result.add("Fired Time"); // FIRED_TIME
        result.add("Cleared Time"); // CLEARED_TIME
        result.add("Type"); // TYPE
        result.add("Condition"); // CONDITION
        result.add("Value"); // VALUE
        result.add("Source"); // SOURCE
        
        for (ContextName cn: ContextNames)
            result.add(cn.toString());
        
        ColumnNames = BlueCollections.unmodifiableList(result);
    }
    
    private final BlueListModel<Attraction> listModel;

    /**
     * Column positions that getColumnClass and getValueAt depend on; they must agree with the
     * header order above.
     */
    public static final int FiredTimeColumnIndex = 0;
    public static final int ClearedTimeColumnIndex = 1;
    public static final int ValueColumnIndex = 4;
    
    /**
     * Row indices equal list indices, so each list event's range is forwarded unchanged.
     */
    private class ListListener implements ListDataListener
    {
        public void intervalAdded(ListDataEvent e)
        {
            fireTableRowsInserted(e.getIndex0(), e.getIndex1());
        }

        public void intervalRemoved(ListDataEvent e)
        {
            fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
        }

        public void contentsChanged(ListDataEvent e)
        {
            fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
        }
    }

    public AttractionListModelToTableModel(BlueListModel<Attraction> listModel)
    {
        this.listModel = listModel;
        this.listModel.addListDataListener(new ListListener());
    }
    
    public Attraction getAttraction(int row)
    {
        return listModel.getElementAt(row);
    }
    
    public BlueListModel<Attraction> getListModel()
    {
        return listModel;
    }
    
    /**
     * The declared class lets the table pick date and numeric renderers and comparators for the
     * two time columns and the value column; every other column is reported as String.
     */
    public Class<?> getColumnClass(int columnIndex)
    {
        if (columnIndex == FiredTimeColumnIndex ||
                columnIndex == ClearedTimeColumnIndex)
            return Date.class;
        
        if (columnIndex == ValueColumnIndex)
            return Double.class;
        
        return String.class; 
    }

    public int getRowCount()
    {
        return listModel.size();
    }

    public int getColumnCount()
    {
        return ColumnNames.size();
    }

    public String getColumnName(int index)
    {
        return ColumnNames.get(index);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Attraction a = getAttraction(rowIndex);

        // Each alert column is drawn either from the rule or from the event's string data.
        if (a instanceof AlertAttraction)
        {
            AlertAttraction alertAttraction = (AlertAttraction)a;
            MetricAlertRule alertRule = alertAttraction.getAlertRule();
            IEventNode en = alertAttraction.getAlertEvent();
            
            switch (columnIndex)
            {
            case FiredTimeColumnIndex:
                // The fired time is held in milliseconds and is wrapped as a Date to match
                // getColumnClass.
                return new Date(a.getFiredTime());
            case ClearedTimeColumnIndex:
                return alertAttraction.getClearedTimeForDisplayPurposes();
            case 2:
                return alertRule.getRuleType();
            case 3:
                return AlertFormat.formatConditionPlain(alertRule);
            case ValueColumnIndex:
                // The event's "Value" string must parse as a double, or Double.parseDouble throws
                // instead of returning a cell value.
                return Double.parseDouble(en.getStringData("Value"));
            case 5:
                return AlertFormat.formatContextPlain(en);
            }
           
            // Columns 6 and up fall through to here; for example, column 6 gives ContextNames[0],
            // AppName, looked up in the event by its alert source name.
            return en.getStringData(ContextNames[columnIndex - NumInitialColumns].getAlertSourceName());
        }
        else if (a instanceof AgentDisconnectedAttraction)
        {
            // A disconnected collector has no times, rule or value, so those cells are null and
            // the type and condition are fixed text; context columns fall through to the null
            // below.
            switch (columnIndex)
            {
            case FiredTimeColumnIndex:
                return null;
            case ClearedTimeColumnIndex:
                return null;
            case 2:
                return "Machine";
            case 3:
                return "Collector Disconnected";
            case ValueColumnIndex:
                return null;
            case 5:
                return a.getSource().getName();
            }
        }
        
        return null;
    }
    
}
