/*
 * Builds the compact rollover panel for a shared IP map node: a white top grid with response-time
 * and load charts, their captions and a port list, above a bordered strip with the node's text and
 * member count. Both charts read the node's response-time-to-clients metric, and the ports come
 * from the node's machine.
 */
package com.zenlavio.factfinder.ui.details;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadFrontEnd;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.nav.PortAndLabel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.map.render.SharedIpNodeRealizer;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.IpPort;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SharedIpRollover extends JPanel {
    public static final int MAX_PORT_NAMES = 6;

    public SharedIpRollover(SharedIpNodeRealizer node) {
        SharedIpMachine ipMachine = (SharedIpMachine)node.getModelElement();

        this.setLayout(new MigLayout("flowy, ins 0, gap 0"));

        // In flowy mode components fill each fixed 150-pixel column downward: chart, caption,
        // chart, caption, and then wrap moves on to the second column, where the port list goes.
        JPanel top = new JPanel(new MigLayout("flowy", "[150!][150!]", "[align bottom]0[]10[align bottom]0[]"));
        JPanel bottom = new JPanel(new MigLayout());
        top.setBackground(Color.WHITE);
        top.setOpaque(true);
        bottom.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ZenlaVioColors.DARK_GRAY_40));

        add(top);
        add(bottom, "growx, growy");

        JPanel chart1 = LineChartBuilder.start().
                data(node.getAverageResponseTimeToClientsMetric(), AverageResponseTimeFrontEnd).chart();
        // The response-time chart sits in the bottom-aligned first row, with its caption in the
        // next row at 0 gap.
        top.add(chart1, "h 100!, w 144!, aligny bottom");
        JLabel avgLabel = new JLabel(Labeler.formatHtml(AverageResponseTimeFrontEnd));
        avgLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        top.add(avgLabel);
        JPanel chart2 = LineChartBuilder.start().
                data(node.getAverageResponseTimeToClientsMetric(), LoadFrontEnd).chart();
        top.add(chart2, "h 100!, w 144!");
        JLabel loadLabel = new JLabel(Labeler.formatHtml(LoadFrontEnd));
        loadLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        top.add(loadLabel, "wrap");

        // Copied into a list for index access.
        List<BoundPort> ports = new ArrayList<BoundPort>(node.getMachine().getAllActiveBoundPorts());
        String portText = "<html>Ports";
        // i is kept outside the loop so that afterwards it holds how many ports were listed.
        // Example: eight ports list five and then add "(+3 more)".
        int i = 0;
        for (i=0; i<ports.size() && i<5; i++) {
            IpPort ipPort = ports.get(i).getIpPort();
            PortAndLabel anchor = new PortAndLabel(ipPort.getPort(), ipPort.getTransport());
            // Each port is shown through PortAndLabel's string form, built from its port number
            // and transport.
            portText += "<br/><b>" + anchor + "</b>";
        }
        if (i < ports.size()) {
            portText += "<br/><b>(+" + (ports.size() - i) + " more)";
        }
        top.add(new JLabel(portText), "span, aligny top");

        // The node's text is shown in bold, with the machine count on a second line.
        String nameText = "<html><b>" + node.getText();
        nameText += "<br/>Shared IP Address - " + ipMachine.getMemberCount() + " machines";
        bottom.add(new JLabel(nameText));
    }
}
