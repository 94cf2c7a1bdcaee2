/*
 * Defines a checkbox table of clients. ClientTableModel names the columns and ClientValueObject
 * holds one row, while init sizes the visible columns and installs one renderer per column. Column
 * numbers are shared constants: the model reports five columns, so only indexes 1 to 4 (client,
 * user, IP address, started) are shown, and column 0 takes its name from the base model. The value
 * object still supports search and sorting on further columns, and rows are identified by id
 * alone.
 */
package com.zenlavio.factfinder.ui.admin.processes;

import com.zenlavio.factfinder.ui.admin.AdminProperties;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.components.model.ColumnComparable;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectRenderer;
import com.zenlavio.factfinder.ui.util.BlueSearchable;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;

public class ClientTable extends CheckBoxTable implements AdminProperties {

    /**
     * These column indexes are shared by the model, search and sort; indexes between them, such as
     * 9 or 12 to 19, are not used by any code here.
     */
    public static final int CLIENT_COL = 1;
    public static final int USER_COL = 2;
    public static final int IP_ADDR_COL = 3;
    public static final int STARTED_COL = 4;
    public static final int STATS_COL = 5;
    public static final int CPU_COL = 6;
    public static final int JVM_HEAP_COL = 7;
    public static final int NUM_PROC_COL = 8;
    public static final int FF_NUM_WINDOWS = 10;
    public static final int FF_NUM_TABS = 11;
    public static final int DB_LOADER_LAST_EXPORT_COL = 20;
    public static final int DB_LOADER_METRICS_EXPORTED_COL = 21;
    public static final int DB_LOADER_EXPORT_INTERVAL_COL = 22;

    @Override
    public void init() {
        super.init();

        // Widths are applied by header name, so these strings must match getColumnName exactly;
        // the three numbers are passed to BlueTableUtils as that column's width settings.
        BlueTableUtils.setColumnWidths(this, "Client", 100, 140, 300);
        BlueTableUtils.setColumnWidths(this, "User", 140, 200, 400);
        BlueTableUtils.setColumnWidths(this, "IP Address", 100, 140, 300);
        BlueTableUtils.setColumnWidths(this, "Started", 120, 150, 300);
        
        // JTable.getColumn looks columns up by identifier and throws IllegalArgumentException if
        // none matches, so renaming a header in getColumnName without changing it here breaks
        // init.
        getColumn("Client").setCellRenderer(new ClientNameRenderer());
        getColumn("User").setCellRenderer(new UserRenderer());
        getColumn("IP Address").setCellRenderer(new IpAddrRenderer());
        getColumn("Started").setCellRenderer(new StartedRenderer());
    }
    
    public static class ClientTableModel extends CheckBoxTableModel<ClientValueObject> {
        public ClientTableModel(CheckBoxTable table, ValueObjectListModel valueObjectListModel) {
            super(table, valueObjectListModel);
        }

        @Override
        public String getColumnName(int col) { 
            switch (col) {
                case CLIENT_COL: return "Client"; 
                case USER_COL: return "User"; 
                case IP_ADDR_COL: return "IP Address"; 
                case STARTED_COL: return "Started"; 
                // Column 0 and any other index fall through to the base model's naming.
                default: return super.getColumnName(col);
            }
        }

        @Override
        public int getColumnCount() { 
            return 5;
        }
    }

    public static class ClientValueObject implements BlueSearchable, ColumnComparable {

        /**
         * This is the row's identity: it is final and is the only field used by equals and
         * hashCode, so it must be non-null.
         */
        public final String id;
        public String client;
        public String user;
        public String ipAddr;
        public String started;
        public String stats;
        public String cpu;
        public String jvmHeap;
        public int numProcesses;
        /**
         * lastExport, metricsExported and exportInterval are not used by any search or compare
         * case below.
         */
        public String lastExport;
        public String metricsExported;
        public String exportInterval;

        public ClientValueObject(String id) {
            this.id = id;
        }

        @Override
        public Collection<String> getSearchStrings(int col) {
            ArrayList<String> ss = new ArrayList<>();
            switch (col) {
                // -1 searches across all columns
                case -1:
                    ss.add(client);
                    ss.add(user);
                    ss.add(ipAddr);
                    ss.add(started);
                    ss.add(stats);
                    ss.add(cpu);
                    ss.add(jvmHeap);
                    // The count is searched as its decimal text, so a numProcesses of 4 matches
                    // the string 4.
                    ss.add(String.valueOf(numProcesses));
                    break;

                case CLIENT_COL:
                    ss.add(client);
                    break;

                case USER_COL:
                    ss.add(user);
                    break;

                case IP_ADDR_COL:
                    ss.add(ipAddr);
                    break;

                case STARTED_COL:
                    ss.add(started);
                    break;

                case STATS_COL:
                    ss.add(stats);
                    break;

                case CPU_COL:
                    ss.add(cpu);
                    break;

                case JVM_HEAP_COL:
                    ss.add(jvmHeap);
                    break;

                case NUM_PROC_COL:
                    ss.add(String.valueOf(numProcesses));
                    break;
            }
            return ss;
        }

        @Override
        public int compareTo(Object o, int col) {
            // The assert runs only when assertions are enabled; otherwise a wrong type fails at
            // the cast with ClassCastException.
            assert o instanceof ClientValueObject;
            ClientValueObject that = (ClientValueObject)o;
            switch (col) {
                case CLIENT_COL: return this.client.compareToIgnoreCase(that.client);
                case USER_COL: return this.user.compareToIgnoreCase(that.user);
                case IP_ADDR_COL: return this.ipAddr.compareToIgnoreCase(that.ipAddr);
                case STARTED_COL: return this.started.compareToIgnoreCase(that.started);
                case STATS_COL: return this.stats.compareToIgnoreCase(that.stats);
                case CPU_COL: return this.cpu.compareToIgnoreCase(that.cpu);
                case JVM_HEAP_COL: return this.jvmHeap.compareToIgnoreCase(that.jvmHeap);
                case NUM_PROC_COL: return NumberUtils.compare(this.numProcesses, that.numProcesses);
            }
            return 0;
        }
        
        
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ClientValueObject))
                return false;
            ClientValueObject that = (ClientValueObject)o;
            return this.id.equals(that.id);
        }
        
        @Override
        public int hashCode() {
            // Matches equals by hashing the id only, so hash-based collections treat rows with the
            // same id as one entry.
            return id.hashCode();
        }
    }
    
    /**
     * Each renderer below casts the cell value to ClientValueObject and shows one field as the
     * label text. A null field leaves the label blank, and a value of another type fails at the
     * cast.
     */
    private static class ClientNameRenderer extends ValueObjectRenderer {

        @Override
        protected void updateLabel(JLabel label, Object valueObject) {
            ClientValueObject clientVO = (ClientValueObject)valueObject;
            label.setText(clientVO.client);
        }
    }
    
    private static class UserRenderer extends ValueObjectRenderer {

        @Override
        protected void updateLabel(JLabel label, Object valueObject) {
            ClientValueObject clientVO = (ClientValueObject)valueObject;
            label.setText(clientVO.user);
        }
    }
    
    private static class IpAddrRenderer extends ValueObjectRenderer {

        @Override
        protected void updateLabel(JLabel label, Object valueObject) {
            ClientValueObject clientVO = (ClientValueObject)valueObject;
            label.setText(clientVO.ipAddr);
        }
    }
    
    private static class StartedRenderer extends ValueObjectRenderer {

        @Override
        protected void updateLabel(JLabel label, Object valueObject) {
            ClientValueObject clientVO = (ClientValueObject)valueObject;
            label.setText(clientVO.started);
        }
    }
}
