/*
 * Draws a client stub node as a translucent cloud image showing the number of its client machines,
 * and takes the node size from that cloud. doGetNodeCellRendererComponent stores the realizer and
 * count in fields and replaces the panel's children with the single CloudBox. The tooltip methods
 * therefore read from whichever node was rendered last, and edge anchors are not painted.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.model.ClientStubNode;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.geom.Point2D;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;

public class ClientStubNodeRenderer extends ABlueNodeRenderer implements IBlueToolTip
{
   private final JLabel clientCountLabel;

   private final CloudBox cloudBox;

   private ClientStubNodeRealizer nodeRealizer;

   private int clientCount;

   public ClientStubNodeRenderer()
   {
      cloudBox = new CloudBox();
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBackground(ZenlaVioColors.TRANSPARENT);
      setOpaque(false);

      clientCountLabel = new JLabel("<html>(xxx)");
      clientCountLabel.setAlignmentX(1.0f);
      clientCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
   }

   @Override
   public JComponent doGetNodeCellRendererComponent(ABlueNodeRealizer realizer, boolean arg1)
   {
      // The cast requires a ClientStubNodeRealizer; any other realizer type throws
      // ClassCastException.
      nodeRealizer = (ClientStubNodeRealizer) realizer;

      // Clearing first keeps exactly one child, the shared cloudBox, no matter how often this is
      // called.
      removeAll();

      clientCount = ((ClientStubNode) nodeRealizer.getModelNode()).getClientMachines().size();
      cloudBox.setText(Integer.toString(clientCount));

      add(cloudBox);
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
      // Width and height follow the cloud box's fixed preferred size of 44 by 25, so every stub
      // node has the same size.
      return cloudBox.getPreferredSize().getWidth();
   }

   @Override
   public double getNodeHeight(ABlueNodeRealizer arg0)
   {
      return cloudBox.getPreferredSize().getHeight();
   }

   @Override
   protected double getAnchorFromBottom()
   {
      return 9;
   }

   @Override
   public double getAnchorFromBottom(ABlueNodeRealizer arg0)
   {
      return getAnchorFromBottom();
   }

   @Override
   protected void paintEdgeAnchors(Graphics g)
   {
      // Anchors are not displayed for client stub node.
   }

   @Override
   public String getToolTipText()
   {
      return clientCount + " hidden clients";
   }

   @Override
   public JToolTip getToolTipComponent(JComponent component)
   {
      return new JToolTip();
   }

   @Override
   public String getToolTipString(Point2D arg0)
   {
      // Works only after a render call, since nodeRealizer is set only in
      // doGetNodeCellRendererComponent. Counts are read fresh from that node; for example, 1
      // connection from 3 machines gives "Clients: 1 connection from 3 machines".
      int connectionCount = ((ClientStubNode) nodeRealizer.getModelNode()).getConnectionCount();
      int clientCount = ((ClientStubNode) nodeRealizer.getModelNode()).getClientMachines().size();

      return "Clients: " + connectionCount + " connection" + (connectionCount == 1 ? "" : "s") + " from " + clientCount
            + " machine" + (clientCount == 1 ? "" : "s");
   }
}
