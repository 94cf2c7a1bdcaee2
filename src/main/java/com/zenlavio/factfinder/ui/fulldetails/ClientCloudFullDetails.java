/*
 * Builds a read-only view of a client cloud with two tabs: a Summary tab with two line charts
 * drawn from the cloud's one client metric, and a Clients tab listing each client machine with its
 * recent connection count. The nested provider holds the cloud and app map and is passed to
 * FullDetailsUtils. It builds this panel on request for a given frame, and supplies the title,
 * preferred size and the time selection of the cloud's model graph. The constructor is private, so
 * panels are only made through the provider.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.util.HostnameComparator;
import com.zenlavio.util.StringAsIntComparator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Full details for clients in a cloud.
 */
public class ClientCloudFullDetails extends FullDetails {
    /**
     * Only wraps the cloud and app map in a provider; the panel itself is built later, when the
     * provider's getFullDetails is called with a frame.
     */
    public static void showFullDetails(ClientCloud cloud, AppExplorerAppMap appMap) {
        FullDetailsUtils.showFullDetails(appMap, new ClientCloudFullDetailsProvider(cloud, appMap));

    }

    /**
     * Holds just the cloud and app map, so every panel it builds reads the cloud's current metric
     * and connection map at that moment.
     */
    public static final class ClientCloudFullDetailsProvider implements FullDetailsProvider {
        private final ClientCloud cloud;
        private final AppExplorerAppMap appMap;

        private ClientCloudFullDetailsProvider(ClientCloud cloud, AppExplorerAppMap appMap) {
            this.cloud = cloud;
            this.appMap = appMap;
        }

        @Override
        public String getTitle() {
            return "Clients";
        }

        @Override
        public TimeSelection getOriginalTimeSelection() {
            // The window title and the enabling of the refresh button both depend on this time
            // selection.
            return cloud.getModelGraph().getTimeSelection();
        }

        @Override
        public FullDetails getFullDetails(FullDetailsFrame frame) {
            // Each call builds a new panel from the cloud's current data, which is how a reload
            // picks up fresh counts.
            return new ClientCloudFullDetails(cloud, frame);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(300, 400);
        }

        @Override
        public FactFinderFrame getFactFinderFrame() {
            return appMap.getFactFinderFrame();
        }

        @Override
        public AppExplorerAppMap getAppMap() {
            return appMap;
        }
    }

    /**
     * Tabs are added to the inherited tabbed pane, which fills the whole panel through the center
     * slot of the BorderLayout.
     */
    private ClientCloudFullDetails(ClientCloud cloud, FullDetailsFrame fullDetailsFrame) {
        super(fullDetailsFrame);
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);

        // ------------------------------------------
        // Summary.
        // ------------------------------------------
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // Both charts are fed from this single metric and differ only in the metric type they
            // plot.
            IMetric cloudMetric = cloud.getClientCloudMetric();
            
            panel.add(new JLabel("Connected Clients"));
            panel.add(LineChartBuilder.start().frozen().
                    data(cloudMetric, MetricDisplayInformation.MetricType.ClientCloudClients).
                    chart());

            panel.add(new JLabel("Connection Activity"));
            panel.add(LineChartBuilder.start().frozen().
                    data(cloudMetric, MetricDisplayInformation.MetricType.NumConnections).
                    chart());
            
            // The tab order here, Summary then Clients, is the order a saved view state is matched
            // against by title.
            tabbedPane.addTab("Summary", null, panel, "Summary counts of clients and connections");
        }

        // ------------------------------------------
        // Clients tab.
        // ------------------------------------------
        {
            // Build model.
            Map<Machine,Integer> machineToCountMap = cloud.getClientToRecentConnCountMap();
            // Sized from the map, so a cloud with no clients gives a table with zero rows but
            // still shows its headers.
            Object[][] data = new Object[machineToCountMap.size()][2];
            int index = 0;
            for (Map.Entry<Machine,Integer> entry : machineToCountMap.entrySet()) {
                // Rows are filled in the map's iteration order; the sorter below controls the
                // order actually shown.
                data[index][0] = entry.getKey().getName();
                // Counts are stored as text, which is why column 1 gets its own comparator rather
                // than the default string order, where "10" would sort before "9".
                data[index][1] = Integer.toString(entry.getValue());
                index++;
            }
            String[] columnNames = { "  Client", "  Last Connection Count",};
            // Overriding isCellEditable to return false for every cell makes the whole table
            // read-only.
            JTable table = new JTable(data, columnNames) {
                public boolean isCellEditable(int row, int col) {
                    return false;
                }
            };

            // Setup Sorting.
            TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
            // Re-sorts rows if the model changes after sorting, keeping the chosen order.
            sorter.setSortsOnUpdates(true);
            // Column indexes here are model indexes: 0 is the client name and 1 is the count.
            sorter.setComparator(0, new HostnameComparator());
            sorter.setComparator(1, new StringAsIntComparator());
            table.setRowSorter(sorter);

            // Create a scroller and add it.
            JScrollPane clientsScrollPane = new JScrollPane(table);
            tabbedPane.addTab("Clients", null, clientsScrollPane,
                    "List of client machines");
        }
    }
}
