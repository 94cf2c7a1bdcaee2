/*
 * Builds a scrollable table of server response data for one process pool, with one row per pool IP
 * port that has non-empty server response data. Column 0 holds a name cell and the other five
 * columns hold lazily loaded charts. The table model reports a column class per column, so the
 * table can tell the name cell from the chart cells. hasData lets a caller learn whether every
 * port was skipped and the table is empty.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.NumberUtils;
import com.jidesoft.swing.JideScrollPane;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ServerResponseTablePanel extends JPanel {

    /**
     * Kept as a field so hasData can read the row count after the constructor has run.
     */
    private final FullDetailsTable table;

    public ServerResponseTablePanel(ProcessPool pp, final FullDetails fullDetails) {
        ServerResponseTableModel responseTimeTableModel = new ServerResponseTableModel();

        responseTimeTableModel.addColumn("Server Port");
        AFullDetailsTab.addTableColumn(responseTimeTableModel, MetricDisplayInformation.MetricType.AverageResponseTime);
        AFullDetailsTab.addTableColumn(responseTimeTableModel, MetricDisplayInformation.MetricType.Load);
        AFullDetailsTab.addTableColumn(responseTimeTableModel, MetricDisplayInformation.MetricType.ResponseTime);
        AFullDetailsTab.addTableColumn(responseTimeTableModel, MetricDisplayInformation.MetricType.NetworkIoFromFrontEnd);
        AFullDetailsTab.addTableColumn(responseTimeTableModel, MetricDisplayInformation.MetricType.NetworkIoToFrontEnd);

        table = new FullDetailsTable(fullDetails);

        for (ProcessPoolIpPort ppip : pp.getProcessPoolIpPorts()) {
            IMetric srm = ppip.findServerResponseMetric();
            // Ports with no server response metric, or one without data, get no row; if all are
            // skipped, hasData returns false.
            if (srm == null || !srm.hasData()) {
                continue;
            }

            final IMetric avgRT = ppip.getAverageResponseTimeToClientsMetric();
            Vector cellVect = new Vector();
            cellVect.add(new ServerResponseNameCell(ppip));
            // One series label is shared by all five charts in the row, so their legends name the
            // same pool and port.
            String seriesName = pp.getName() + ", Port " + ppip.getIpPort().toStringWithPortAndLabelUnlessWildcard();
            // Always show avg response time.
            List<DatasetBuilder> responseTimeToClientsDatasets = new ArrayList<DatasetBuilder>();
            responseTimeToClientsDatasets.add(DatasetBuilder.start().data(avgRT, MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd, seriesName).create());
            // The dashed max series is added only when the pool-wide MaxResponseTime sum on the
            // pool's own metric is above zero, not the port's, so one port with a max value adds
            // the series to every row.
            if (NumberUtils.isBiggerThanZeroAsDouble(pp.getAverageResponseTimeToClientsMetric().getSum(MetricDisplayInformation.MetricType.MaxResponseTime))) {
                responseTimeToClientsDatasets.add(DatasetBuilder.start().data(avgRT, MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd, seriesName).optional(true).dashed().create());
            }
            // Cells are added in the order of the columns added above: name, average response
            // time, load, response time, IO from front end, IO to front end; reordering either
            // list puts charts under the wrong headers.
            cellVect.add(new LazyLoadChart(responseTimeToClientsDatasets));
            cellVect.add(new LazyLoadChart(avgRT, MetricDisplayInformation.MetricType.LoadFrontEnd, seriesName));
            cellVect.add(new LazyLoadChart(avgRT, MetricDisplayInformation.MetricType.ResponseTimeFrontEnd, seriesName));
            cellVect.add(new LazyLoadChart(srm, MetricDisplayInformation.MetricType.NetworkIoFromFrontEnd, seriesName));
            cellVect.add(new LazyLoadChart(srm, MetricDisplayInformation.MetricType.NetworkIoToFrontEnd, seriesName));
            responseTimeTableModel.addRow(cellVect);
        }
        // The model is set only after all rows are added, then column 0 is sorted.
        table.setModel(responseTimeTableModel);
        table.sortColumn(0, true, true);
        this.setLayout(new BorderLayout());
        // With no horizontal scrollbar, the columns must fit the visible width.
        JideScrollPane scrollPane = new JideScrollPane(table, JideScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JideScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
    }

    public boolean hasData() {
        return table.getModel().getRowCount() > 0;
    }

    /**
     * Column 0 reports the name cell type and every other index reports the chart type, matching
     * the cell objects each row holds.
     */
    public static class ServerResponseTableModel extends DefaultTableModel {

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return ServerResponseNameCell.class;
                default:
                    return LazyLoadChart.class;
            }
        }
    }

    /**
     * Wraps one IP port so the row's first cell can render itself and expose the port as its
     * metric source and the pool as its process.
     */
    private class ServerResponseNameCell implements FullDetailsTable.FullDetailsNameCell {

        private final ProcessPoolIpPort ppip;

        public ServerResponseNameCell(ProcessPoolIpPort ppip) {
            this.ppip = ppip;
        }

        /**
         * Builds a fixed-width text key: the port padded to five digits plus a space, then the hex
         * of the 16-byte IP, then the transport. With the padding, port 80 gives "00080 " and 443
         * gives "00443 ", so a text compare puts 80 first, where "80" against "443" would not.
         */
        public String toString() {
            IpPort ipPort = ppip.getIpPort();
            String hexIp = ByteUtils.bytesToHexString(ipPort.getIp().get16Bytes());
            String portLabel = String.format("%05d ", ipPort.getPort());

            StringBuilder result = new StringBuilder();
            result.append(portLabel);
            result.append(hexIp);
            result.append(ipPort.getTransport());

            return result.toString();
        }

        /**
         * Shows the address label across both layout columns, and adds a "Non-Transactional" line
         * only when the owning pool does not treat this port as transactional.
         */
        public JComponent renderCell() {
            IpPort ipPort = ppip.getIpPort();

            JPanel myPanel = new JPanel(new MigLayout("wrap 2, gapy 0, ins 1", "5[left]"));
            JLabel12Bold nameSpan = new JLabel12Bold(ipPort.toStringWithPortAndLabelUnlessWildcard());
            myPanel.add(nameSpan, "left, gap bottom 1, span 2");
            if (!ppip.getProcessPool().isIpPortConsideredTransactional(ipPort)) {
                myPanel.add(new JLabel("Non-Transactional"));
            }

            return myPanel;
        }

        public MetricSource getMetricSource() {
            return ppip;
        }

        public ModelElement getMachineOrProcess() {
            return ppip.getProcessPool();
        }

        /**
         * The remaining members return fixed values for every row: false, 0 and null.
         */
        public boolean isZenlaVio() {
            return false;
        }

        public int getIdentifier() {
            return 0;
        }

        public JToolTip createToolTip(JComponent c) {
            return null;
        }

        public Collection<String> getSearchStrings() {
            return null;
        }
    }
}
