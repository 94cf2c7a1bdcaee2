/*
 * Abstract base for the detail panels: it holds shared size, gap and font constants and helpers
 * that lay out labels, gaps and titled charts in a caller's container. A chart is added through
 * formatAndAddGraph or formatAndAddBigGraph, which call createGraphAndTitlePanel, which in turn
 * formats the title with formatGraphTitle and stacks title over chart in a vertical box. The showX
 * helpers pick a fixed MetricType for formatAndAddGraph, and getChangeInfo and createChangeInfo
 * build "recently added/removed" text from an element's new and faded flags. Subclasses supply
 * getTitle and fill the column fields before passing them to these helpers.
 */
package com.zenlavio.factfinder.ui.details;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The column fields start as null, so a subclass must assign a column (as ClientCloudEdgeDetails
 * does with column1) before passing it to a helper.
 */
public abstract class ABlueDetailsPanel extends JPanel
{
    // Graph sizes
    protected static final int GRAPH_WIDTH = 160;
    protected static final int GRAPH_HEIGHT = 160;
    /**
     * The big sizes are used by formatAndAddBigGraph and, as fixed MigLayout heights, by
     * ClientCloudDetails.
     */
    protected static final int GRAPH_WIDTH_BIG = 200;
    protected static final int GRAPH_HEIGHT_BIG = 200;

    // Gap sizes
    protected static final Dimension GAP = new Dimension(3, 3);
    /**
     * Each gap is added as a rigid area, so it takes up both its width and height whatever the
     * container's axis.
     */
    protected static final Dimension GAP_BIG = new Dimension(10, 10);
    
    // Chart sizes
    protected static final int CHART_LABEL_HEIGHT = 22;
    
    // Font sizes
    protected static final float FONT_SIZE = 9.0f;
    /**
     * FONT_SIZE is the point size formatGraphTitle gives chart titles.
     */
    protected static final float LARGE_FONT_SIZE = 12.0f;
    
    // Smaller graphs sizes
    protected static final int SMALL_GRAPHS_WIDTH = 115;
    protected static final int SMALL_GRAPHS_HEIGHT = 80;
    /**
     * ClientCloudDetails uses this as the fixed width of each chart cell.
     */
    protected static final int  DETAILS_WIDTH = 220;
    
    // String
    protected static final String FilteredText = "Data in charts is filtered by view";
    
    // Columns
    protected JComponent column1;
    protected JComponent column1Text;
    protected int       column1TextRows             = 0;
    protected JComponent column2;
    protected JComponent column1Graphs;
    protected int       column2TextRows             = 0;
    protected JComponent column3;
    
    public abstract String getTitle();
    
    /**
     * Sets both the text alignment inside the label and the label's alignmentX, which a BoxLayout
     * parent reads; TOP keeps the text at the top when the label is taller than its text.
     */
    protected void addRightAlignedLabel (JLabel label, JComponent panel)
    {
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setAlignmentX(RIGHT_ALIGNMENT);
        label.setVerticalAlignment(SwingConstants.TOP);
        panel.add(label);
    } 
    
    /**
     * Left-aligned counterpart of addRightAlignedLabel; the vertical alignment is left unchanged.
     */
    protected void addLeftAlignedLabel (JLabel label, JComponent panel)
    {
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(label);
    }  
    
    protected void addGap(JComponent panel)
    {
        panel.add(Box.createRigidArea(GAP));
    }
    
    protected void addBigGap(JComponent panel)
    {
        panel.add(Box.createRigidArea(GAP_BIG));
    }
    
    /**
     * Returns an empty string unless the element is new or faded. Otherwise it returns bold HTML
     * text, e.g. a new, non-faded element with type "Server" gives "<html><b>Server recently
     * added".
     */
    protected String getChangeInfo (ModelElement source, String type)
    {
        if (!source.isNew() && !source.isFaded())
        {
            return "";
        }
        else
        {
            JPanel  newIconPanel = new JPanel();
            newIconPanel.setLayout(new BoxLayout(newIconPanel, BoxLayout.LINE_AXIS));
            String  str = "<html><b>";
            
            // The combined case is tested first so that it is not caught by the single-flag
            // branches below.
            if (source.isNew() && source.isFaded())
            {
                newIconPanel.add(new JLabel(ABlueNodeRenderer.newIcon));
                newIconPanel.add(new JLabel(ABlueNodeRenderer.shutdownIcon));
                newIconPanel.add(Box.createRigidArea(new Dimension(3, 0)));
                str += type  + " recently added and removed";
            }
            else if (source.isNew())
            {
                newIconPanel.add(new JLabel(ABlueNodeRenderer.newIcon));
                newIconPanel.add(Box.createRigidArea(new Dimension(3, 0)));
                str += type + " recently added";
            }
            else if (source.isFaded())
            {
                newIconPanel.add(new JLabel(ABlueNodeRenderer.shutdownIcon));
                newIconPanel.add(Box.createRigidArea(new Dimension(3, 0)));
                str += type + " recently removed";
            }

            return str;
        }
    }

    /**
     * Each show method passes a fixed MetricType as the display information, giving a titled
     * 160x160 chart.
     */
    protected void showArtBackEnd(JComponent panel, JComponent chart)
    {
        formatAndAddGraph(panel, chart, MetricType.AverageResponseTimeBackEnd);
    }

    protected void showLoadBackEnd(JComponent panel, JComponent chart)
    {
        formatAndAddGraph(panel, chart, MetricType.LoadBackEnd);
    }

    protected void showStalls(JComponent panel, JComponent chart)
    {
        formatAndAddGraph(panel, chart, MetricType.Stalls);
    }
    protected void showPendingReads(JComponent panel, JComponent chart)
    {
        formatAndAddGraph(panel, chart, MetricType.PendingReads);
    }
    
    /**
     * Protected so a subclass can change how titles are built; formatAndAddGraph gets its title
     * through this method.
     */
    protected JLabel getTitleLabel (MetricDisplayInformation mdi)
    {
        return new JLabel(Labeler.formatHtmlAllBold(mdi));
    }

    /**
     * Centers the graph panel (0.5) in the caller's BoxLayout and passes the same 160x160 size to
     * setAllSizes.
     */
    private void formatAndAddGraph (JComponent panel, JComponent chart, MetricDisplayInformation mdi)
    {
        JLabel title = getTitleLabel(mdi);
        JPanel graphPanel = createGraphAndTitlePanel(chart, title);
        graphPanel.setAlignmentX(0.5f);
        BlueSwingUtilities.setAllSizes(graphPanel, new Dimension(GRAPH_WIDTH, GRAPH_HEIGHT));
        panel.add(graphPanel);
    }
    
    /**
     * Unlike formatAndAddGraph, the caller supplies the title label, no alignmentX is set, and the
     * size is 200x200.
     */
    protected void formatAndAddBigGraph (JComponent panel, JComponent chart, JLabel title)
    {
        JPanel graphPanel = createGraphAndTitlePanel(chart, title);
        BlueSwingUtilities.setAllSizes(graphPanel, new Dimension(GRAPH_WIDTH_BIG, GRAPH_HEIGHT_BIG));
        panel.add(graphPanel);
    }

    // Set the title and add the chart to a JPanel and return the JPanel
    protected JPanel createGraphAndTitlePanel(JComponent chart, JLabel title)
    {
        // Title at top of graph.
        formatGraphTitle(title);
        // The title is changed in place before being added, so the caller's label carries the bold
        // font and white background afterwards.
        JPanel graphPanel = new JPanel();
        graphPanel.setLayout(new BoxLayout(graphPanel, BoxLayout.Y_AXIS));
        graphPanel.add(title);
        graphPanel.add(chart);
        return graphPanel;
    }

    // Formatting of title for graph.
    private void formatGraphTitle(JLabel chartLabel)
    {
        // Keeps the label's font family but makes it bold at 9pt, and forces the preferred height
        // to 22 while keeping the width the text needs; setOpaque is required for a JLabel to
        // paint the white background.
        chartLabel.setFont(chartLabel.getFont().deriveFont(Font.BOLD, FONT_SIZE));
        chartLabel.setAlignmentX(0.5f);
        chartLabel.setPreferredSize(new Dimension(chartLabel.getPreferredSize().width, CHART_LABEL_HEIGHT));
        chartLabel.setBackground(Color.WHITE);
        chartLabel.setOpaque(true);
    }
    
    /**
     * Returns null when neither flag is set, so callers must check for null before adding the
     * result.
     */
    protected JPanel createChangeInfo (boolean newElement, boolean fadedElement, String type, JComponent parent)
    {
        if (!newElement && !fadedElement)
        {
            return null;
        }
        
        JPanel newIconPanel = new JPanel();
        newIconPanel.setOpaque(false);
        newIconPanel.setBackground(ZenlaVioColors.TRANSPARENT);
        newIconPanel.setLayout(new BoxLayout(newIconPanel, BoxLayout.LINE_AXIS));
        // The panel is transparent and copies the parent's alignmentX so it lines up with the
        // parent's other children.
        newIconPanel.setAlignmentX(parent.getAlignmentX());
        
        String str = "<html><b>";
        // Not sure when this can occur (both new and faded at the same time) but coded for it
        if (newElement && fadedElement)
        {
            newIconPanel.add(new JLabel(ABlueNodeRenderer.newIcon));
            newIconPanel.add(new JLabel(ABlueNodeRenderer.shutdownIcon));
            newIconPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            str += type  + " recently added and removed";
        }
        else if (newElement)
        {
            newIconPanel.add(new JLabel(ABlueNodeRenderer.newIcon));
            newIconPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            str += type + " recently added";
        }
        else if (fadedElement)
        {
            newIconPanel.add(new JLabel(ABlueNodeRenderer.shutdownIcon));
            newIconPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            str += type + " recently removed";
        }
        
        // The label goes after the icons and the 3px spacer, e.g. new only gives [new icon][3px
        // gap][text]; it also takes the parent's foreground color.
        final JLabel bLabel = new JLabel(str);
        bLabel.setBackground(ZenlaVioColors.TRANSPARENT);
        bLabel.setForeground(parent.getForeground());
        bLabel.setOpaque(false);
        newIconPanel.add(bLabel);

        return newIconPanel;
    }
    
}
