/*
 * Shows a client cloud's activity as two line charts, unique clients and connection activity, both
 * built from the cloud's single metric source with a different MetricType. The charts sit one
 * above the other in a white panel, which sits above a details panel holding a static note. Each
 * chart is wrapped with its title by createGraphAndTitlePanel and placed in a MigLayout cell of
 * fixed size.
 */
package com.zenlavio.factfinder.ui.details;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ClientCloudDetails extends ABlueDetailsPanel
{ 
    private final  ClientCloud clientCloud;
    
    public ClientCloudDetails (ClientCloud clientCloud)
    {
        // flowy with zero insets and gap stacks the chart panel directly above the details panel.
        this.setLayout(new MigLayout("flowy, ins 0, gap 0"));

        JPanel  clientsPanel = new JPanel(new  MigLayout("flowy"));
        JPanel  detailsPanel = new JPanel(new  MigLayout());

        // The field must be set before showConnectedMachines and showConnections run, because both
        // read it.
        this.clientCloud = clientCloud;

        
        clientsPanel.setBackground(Color.WHITE);
        clientsPanel.setOpaque(true);
        // A 1px top-only matte border draws a separator line between the charts and the details
        // text.
        detailsPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ZenlaVioColors.DARK_GRAY_40));

        add(clientsPanel, "growx, growy");
        add(detailsPanel, "growx, growy");

        showConnectedMachines(clientsPanel);
        showConnections(clientsPanel);
        
        detailsPanel.add(new JLabel("Connection details about client machines."));
    }

    private void showConnectedMachines(JPanel clientsPanel)
    {
        // magnify and the series name are passed here but not in ClientCloudEdgeDetails.
        final JPanel  chart = LineChartBuilder.start().data(clientCloud.getClientCloudMetric(),
                MetricDisplayInformation.MetricType.ClientCloudClients, "Unique Clients").magnify()
                .chart();
        final JLabel title = new JLabel ("<html><b>Connected Clients<br/>(Unique Clients/15sec)</b>");
        
    	final JPanel clientChartPanel = createGraphAndTitlePanel(chart, title);
    	// The "!" suffix fixes the cell size, so each chart cell is exactly 220 wide and 200 high
    	// ("w 220!, h 200!").
    	clientsPanel.add(clientChartPanel, "w "+DETAILS_WIDTH+"!, h "+GRAPH_HEIGHT_BIG+"!");
    }
    
    private void showConnections(JPanel clientsPanel)
    {
        final JPanel  chart = LineChartBuilder.start().data(clientCloud.getClientCloudMetric(),
                MetricDisplayInformation.MetricType.NumConnections, "Connection Activity").magnify()
                .chart();
        final JLabel title = new JLabel ("<html><b>Connection Activity<br/>(Total Connections/15sec)</b>");
        
    	final JPanel connectionChartPanel = createGraphAndTitlePanel(chart, title);
    	clientsPanel.add(connectionChartPanel, "w "+DETAILS_WIDTH+"!, h "+GRAPH_HEIGHT_BIG+"!");
    }

    /**
     * getTitle returns a constant string.
     */
    @Override
    public String getTitle()
    {
        return "Clients Information";
    }
    
}
