/*
 * Builds a three-column details panel for a shared IP machine. Column 1 stacks an average response
 * time chart and a load chart, both taken from the machine's response-time-to-clients metric.
 * Column 2 lists up to seven active bound ports with a process count for each. Column 3 is a
 * four-cell grid of per-port response-time charts. The constructor snapshots the active bound
 * ports into one array, so the port list and the port charts use the same ports in the same order.
 */
package com.zenlavio.factfinder.ui.details;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadFrontEnd;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SharedIpDetails extends ABlueDetailsPanel {
    private static final int SMALL_GRAPH_WIDTH = 100;
    private static final int SMALL_GRAPH_HEIGHT = 100;

    private final SharedIpMachine sharedIp;

    public SharedIpDetails(final YFilesModelMapper mapper, SharedIpMachine sharedIp) {
        this.sharedIp = sharedIp;

        // column1, column2 and column3 are inherited fields that are assigned here and then filled
        // in below.
        column1 = new JPanel();
        column1.setLayout(new BoxLayout(column1, BoxLayout.Y_AXIS));
        column1.setAlignmentX(CENTER_ALIGNMENT);

        column2 = new JPanel();
        // flowy stacks the port labels vertically in a single column fixed at 200 pixels.
        column2.setLayout(new MigLayout("flowy", "[200!]"));
        column2.setAlignmentX(LEFT_ALIGNMENT);

        column3 = new JPanel();
        // Four grid rows match the four slots that addPortCharts always fills.
        column3.setLayout(new GridLayout(4, 1));
        column3.setAlignmentX(CENTER_ALIGNMENT);

        // The single row aligns all three columns to the top.
        setLayout(new MigLayout("", "", "[top]"));
        add(column1);
        add(column2);
        add(column3);

        column1.add(Box.createVerticalGlue());
        column1.add(createChart(AverageResponseTimeFrontEnd));
        column1.add(createChart(LoadFrontEnd));

        // A zero-length array argument makes toArray return a new array sized to the collection.
        BoundPort[] boundPorts = sharedIp.getAllActiveBoundPorts().toArray(new BoundPort[0]);
        addPorts(boundPorts);
        addPortCharts(boundPorts);
    }

    /**
     * Both column 1 charts read the same metric and differ only by the displayed type, whose short
     * name becomes the series name; each panel is forced to 200 by 200.
     */
    private JPanel createChart(MetricDisplayInformation type) {
        IMetric metric = sharedIp.getAverageResponseTimeToClientsMetric();
        JComponent chart = LineChartBuilder.start().
                data(metric, type, type.getShortName()).
                magnify().chart();
        JLabel label = getTitleLabel(type);
        JPanel panel = createGraphAndTitlePanel(chart, label);
        BlueSwingUtilities.setAllSizes(panel, new Dimension(200, 200));
        return panel;
    }

    /**
     * Lists at most seven ports, with a count of the processes reached through the port's
     * effective process. Example: outgoing links whose bound ports accept 2 and 3 processes give
     * "- 5 Processes"; with ten ports, seven are listed followed by "(+3 More)".
     */
    private void addPorts(BoundPort[] bound) {
        // The "Ports" header appears only when at least one port exists.
        if (bound.length > 0) {
            column2.add(new JLabel("<html>Ports"));
        }
        for (int i=0; i<7 && i<bound.length; i++) {
            BoundPort port = bound[i];
            int processCount = 0;
            for (CompositeLink link : port.getEffectiveProcess().getOutCompositeLinks()) {
                processCount += link.getBoundPort().getAcceptingProcesses().size();
            }
            String portName = port.getIpPort().getPortAndTransportString();
            portName += " - " + processCount + " Processes";
            JLabel l = new JLabel("<html><b>" + portName + "</b>");
            column2.add(l);
        }
        if (bound.length > 7) {
            JLabel l = new JLabel("<html><b>(+" + (bound.length-7) + " More)</html>");
            column2.add(l);
        }
    }

    /**
     * Always adds exactly four components: the first four ports get a titled chart, and any
     * remaining slots get an empty panel so the grid keeps its shape.
     */
    private void addPortCharts(BoundPort[] bound) {
        for (int i=0; i<4; i++) {
            if (i >= bound.length) {
                column3.add(new JPanel());
            } else {
                BoundPort port = bound[i];
                String title = MetricDisplayInformation.MetricType.AverageResponseTime.getShortName();
                String portNumbers = "<html><b>" + title + " - Port " + port.getIpPort().getPortAndTransportString();

                IMetric metric = port.getEffectiveProcess().getAverageResponseTimeToClientsMetric();
                JComponent chart = LineChartBuilder.start().
                        data(metric, AverageResponseTimeFrontEnd).magnify().chart();
                chart = createGraphAndTitlePanel(chart, new JLabel(portNumbers));
                chart.setAlignmentX(CENTER_ALIGNMENT);
                BlueSwingUtilities.setAllSizes(chart, new Dimension(SMALL_GRAPH_WIDTH, SMALL_GRAPH_HEIGHT));
                column3.add(chart);
            }
        }
    }

    /**
     * Example: a shared IP named "gw" with three members gives "Shared IP - (multiple) to gw (3
     * Machines)".
     */
    @Override
    public String getTitle() {
        return "Shared IP - (multiple) to " + sharedIp.getName() +
                " (" + sharedIp.getMemberCount() + " Machines)";
    }
}
