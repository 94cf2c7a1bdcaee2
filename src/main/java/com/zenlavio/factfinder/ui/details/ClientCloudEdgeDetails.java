/*
 * Shows one client-cloud edge as two large line charts, connected clients and connection activity,
 * both fed from the edge's metric with a different MetricType. Both charts go into a single
 * vertical column1 inside a horizontal BoxLayout, separated by a 3px gap and followed by a
 * centered hint label. Each chart is sized to 200x200 through formatAndAddBigGraph.
 */
package com.zenlavio.factfinder.ui.details;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.model.ClientCloud;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClientCloudEdgeDetails extends ABlueDetailsPanel
{ 
    private final  ClientCloud.ClientCloudEdge clientCloudEdge;
    
    public ClientCloudEdgeDetails (ClientCloud.ClientCloudEdge clientCloudEdge)
    {
        this.clientCloudEdge = clientCloudEdge;
        // The horizontal layout holds only column1; column1's vertical BoxLayout does the
        // stacking.
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        column1 = new JPanel();
        column1.setLayout(new BoxLayout(column1, BoxLayout.Y_AXIS));
        column1.setAlignmentX(0.5f);
        this.add(column1);

        // The order of these calls sets the order on screen: clients chart, gap, connections
        // chart, then the hint text.
        showConnectedMachines();
        addGap(column1);
        showConnections();
        addPostlogText();
    }

    private void showConnectedMachines()
    {
        final JPanel  chart = LineChartBuilder.start().data(clientCloudEdge.getClientCloudMetric(),
                MetricDisplayInformation.MetricType.ClientCloudClients).chart();
        
        final JLabel title = new JLabel ("<html><b>Connected Clients<br/>(Unique Clients/15sec)</b>");
        
        formatAndAddBigGraph(column1, chart, title);
    }
    
    private void showConnections()
    {
        final JPanel  chart = LineChartBuilder.start().data(clientCloudEdge.getClientCloudMetric(),
                MetricDisplayInformation.MetricType.NumConnections).chart();
        
        final JLabel title = new JLabel ("<html><b>Connection Activity<br/>(Total Connections/15sec)</b>");
        
        formatAndAddBigGraph(column1, chart, title);
    }
    
    private void addPostlogText()
    {
        final JLabel  logInfo = new JLabel("Double-click for more client connections details.");
        // An alignmentX of 0.5 centers the hint within column1's vertical BoxLayout.
        logInfo.setAlignmentX(0.5f);
        column1.add(logInfo);
    }

    @Override
    public String getTitle()
    {
        return "Clients Link Information";
    }
    
}
