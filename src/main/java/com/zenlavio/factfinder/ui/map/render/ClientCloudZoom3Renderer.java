/*
 * Renders a client cloud node at a detailed zoom level as a rounded box. The box holds a bold
 * client-count title above a sparkline of the cloud's client metric, or a blank white panel when
 * the chart is switched off in configuration. The constructor builds the component tree once. Each
 * call of doGetNodeCellRendererComponent refills the inner white panel for the given node and
 * returns the same renderer instance, so sparkLine always holds the chart of the last node
 * rendered. Fixed size and anchor getters describe the node to the map, and the tooltip methods
 * build a sparkline tooltip from the chart in sparkLine.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.details.ClientCloudDetails;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.BluePopup;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Annotation;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class ClientCloudZoom3Renderer extends ABlueNodeRenderer implements IBlueToolTip
{
   private static final String ShowChartInMapKey = "zenlavio.factfinder.ui.clientcloud.showchartinmap";

   /**
    * Read once when the class loads, defaulting to true, so every check in this class sees the
    * same value for the life of the process.
    */
   private static final boolean ShowChartInMap = Globals.getConfigBoolean(ShowChartInMapKey, true);

   static
   {
      if (!ShowChartInMap)
         Globals.Log.info("Will not show Client Cloud chart in ClientCloudZoom3Renderer.");
   }

   /**
    * Wraps a chart so that a single click on a client cloud element opens its details popup on the
    * map; clicks on other element types do nothing.
    */
   private static class ClickableClientsChart extends AClickableChart
   {
      public ClickableClientsChart(BlueChartPanel chart)
      {
         super(chart);
      }

      @Override
      public void singleClickAction(ModelElement element, ABlueAppMap map)
      {
         if (element instanceof ClientCloud)
            BluePopup.show(map, new ClientCloudDetails((ClientCloud) element), null);
      }
   }

   private static final int NODE_WIDTH = 110;

   private static final int NODE_HEIGHT = 130;

   private static final int SPARKLINE_WIDTH = 90;

   private static final int SPARKLINE_HEIGHT = 70;

   /**
    * Shared by both anchor getters and by paintEdgeAnchors, so the drawn anchor and the reported
    * anchor position stay in step.
    */
   private static final int ANCHOR_DISTANCE_FROM_BOTTOM = 48;

   /**
    * Inner white panel, reused for every node; its children are replaced on each render call.
    */
   private JPanel chartPanelWhite;

   private JLabel chartTitle;

   private JComponent sparkLine;

   public ClientCloudZoom3Renderer()
   {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      // this is the background area that actually gets colored
      setBackground(ZenlaVioColors.TRANSPARENT);
      setOpaque(false);
      // this is the rounded box
      RoundedPanel cloudPanelControlled = new RoundedPanel();
      if (useTextures)
      {
         cloudPanelControlled.setTexture(RoundedPanel.getMetal());
      }
      else
      {
         cloudPanelControlled.setBackground(ZenlaVioColors.COLOR_MACHINE_BACKGROUND);
      }
      cloudPanelControlled.setLayout(new BorderLayout());
      cloudPanelControlled.setCustomBorder(1, ZenlaVioColors.COLOR_MACHINE_BORDER);
      // Both dimensions use NODE_WIDTH, so the rounded box is 110 by 110, and the vertical glue
      // added around it centres it within the 130-pixel node height.
      cloudPanelControlled.setAllSizes(new Dimension(NODE_WIDTH, NODE_WIDTH));

      chartPanelWhite = new RoundedPanel();
      chartPanelWhite.setBackground(Color.WHITE);
      chartPanelWhite.setLayout(new BoxLayout(chartPanelWhite, BoxLayout.Y_AXIS));
      chartTitle = new JLabel("Clients");
      chartTitle.setFont(this.getFont().deriveFont(Font.BOLD, (float) 11));
      chartPanelWhite.setAlignmentX(0.0f);
      chartPanelWhite.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

      // Rigid areas on all four sides leave a 5-pixel margin between the rounded border and the
      // white chart panel placed in the centre.
      cloudPanelControlled.add(Box.createRigidArea(new Dimension(0, 5)), BorderLayout.NORTH);
      cloudPanelControlled.add(Box.createRigidArea(new Dimension(5, 0)), BorderLayout.EAST);
      cloudPanelControlled.add(Box.createRigidArea(new Dimension(5, 0)), BorderLayout.WEST);
      cloudPanelControlled.add(Box.createRigidArea(new Dimension(0, 5)), BorderLayout.SOUTH);

      cloudPanelControlled.add(chartPanelWhite);

      add(Box.createVerticalGlue());
      add(cloudPanelControlled);
      add(Box.createVerticalGlue());
   }

   @Override
   public JComponent doGetNodeCellRendererComponent(ABlueNodeRealizer nodeRealizer, boolean arg1)
   {
      // The cloud is taken from the realizer's model mapper, not from the realizer's own model
      // element.
      ClientCloud clientCloud = nodeRealizer.getYFilesModelMapper().getClientCloud();

      // Build the number of clients string
      int clientNumber = clientCloud.getClientMachines().size();
      // For example, 1 machine gives "1 Client", while 0 or 3 machines give "0 Clients" or "3
      // Clients".
      String clientString = clientNumber + " Client";
      if (clientNumber != 1)
         clientString += "s";
      chartTitle.setText(clientString);

      if (ShowChartInMap)
      {
         // A new chart and a new clickable wrapper are created on every call from the cloud's
         // current metric.
         BlueChartPanel chartPanel = LineChartBuilder.start()
                                                     .data(clientCloud.getClientCloudMetric(), MetricDisplayInformation.MetricType.ClientCloudClients)
                                                     .noSortingNumber()
                                                     .spark();
         sparkLine = new ClickableClientsChart(chartPanel);
      }
      else
      {
         JPanel panel = new JPanel();
         panel.setBackground(Color.WHITE);
         sparkLine = panel;
      }

      sparkLine.setAlignmentX(0.0f);
      BlueSwingUtilities.setAllSizes(sparkLine, new Dimension(SPARKLINE_WIDTH, SPARKLINE_HEIGHT));
      // The panel is cleared first because it is shared across nodes; without this, each call
      // would append another title and chart.
      chartPanelWhite.removeAll();
      chartPanelWhite.add(chartTitle);
      chartPanelWhite.add(sparkLine);
      chartPanelWhite.add(Box.createRigidArea(new Dimension(0, 5)));
      return this;
   }

   @Override
   public Insets getInsets()
   {
      return new Insets(0, 0, 0, 0);
   }

   @Override
   public double getNodeWidth()
   {
      // Reports 115, which is NODE_WIDTH plus 5, while the box itself is sized to 110.
      return NODE_WIDTH + 5;
   }

   @Override
   public double getNodeHeight(ABlueNodeRealizer arg0)
   {
      return NODE_HEIGHT;
   }

   @Override
   protected double getAnchorFromBottom()
   {
      return ANCHOR_DISTANCE_FROM_BOTTOM;
   }

   @Override
   public double getAnchorFromBottom(ABlueNodeRealizer arg0)
   {
      return ANCHOR_DISTANCE_FROM_BOTTOM;
   }

   @Override
   protected void paintEdgeAnchors(Graphics g)
   {
      // The anchor clip's top-left corner sits 11 pixels in from the right edge and 58 pixels (10
      // + 48) above the bottom. For a 115 by 130 component that is x 104, y 72.
      double x = getWidth() - 10.0 - 1.0;
      double y = getHeight() - 10.0 - getAnchorFromBottom();
      // Define size of drawing area.
      Graphics2D imageGraphics = (Graphics2D) g.create((int) x, (int) y, 12, 12);
      Annotation.drawEdgeAnchor(imageGraphics);
      imageGraphics.dispose();
   }

   @Override
   protected void prePaint(Graphics g)
   {
      // do nothing
   }

   @Override
   public String getToolTipString(Point2D arg0)
   {
      // When charts are shown, returns a non-null string (this instance's identity hash);
      // otherwise returns null.
      if (ShowChartInMap)
         return Integer.toString(System.identityHashCode(this));
      else
         return null;
   }

   @Override
   public JToolTip getToolTipComponent(JComponent arg0)
   {
      // Returns null when charts are off, or before any render has stored a chart: sparkLine is
      // then null and the instanceof check fails.
      if (ShowChartInMap && sparkLine instanceof ClickableClientsChart)
      {
         ClickableClientsChart clickableClientsChart = (ClickableClientsChart) sparkLine;

         return new SparklineToolTip(clickableClientsChart.getChart(), MetricDisplayInformation.MetricType.ClientCloudClients,
               "");
      }
      else
      {
         return null;
      }
   }
}
