/*
 * Shows a white, gray-bordered panel that holds either a heap line chart or a message saying heap
 * data is not available, but never both at once. The constructor builds both children once: the
 * chart from a config with a legend and a titled border, and the message from a label plus an HTML
 * help link. It then starts in the no-data state. Callers feed data through the chart returned by
 * getProcessHeapChart and call setHeapDataAvailable to switch which child is shown.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.charts2.BlueChart;
import com.zenlavio.factfinder.ui.charts2.BlueChartConfig;
import com.zenlavio.factfinder.ui.charts2.BlueChartPanel2;
import com.zenlavio.factfinder.ui.charts2.LineChartBuilder2;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BrowserUtils;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ProcessHeapChartPanel extends ColoredPanel {
    
    private BlueChartConfig chartParameters;
    private BlueChart processHeapChart;
    private BlueChartPanel2 chartPanel;
    private JPanel noHeapDataAvailableMessagePanel;
    
    public ProcessHeapChartPanel() {
        super(Color.WHITE);
        setLayout(new BorderLayout());
        setBorder(new LineBorder(ZenlaVioColors.LIGHT_GRAY_D0));
        
        BlueChartConfig chartParameters = new BlueChartConfig();
        // Heap values are not percentages, so the chart is not set to a zero-to-hundred range.
        chartParameters.isZeroToHundred = false;
        chartParameters.includeLegend = true;
        chartParameters.borderColor = ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
        chartParameters.title = "Heap";
        processHeapChart = LineChartBuilder2.createChart(chartParameters);
        
        // The chart panel is built once here and reused each time setHeapDataAvailable swaps it
        // back in.
        chartPanel = new BlueChartPanel2(processHeapChart);
        chartPanel.setMinimumDrawHeight(100);
        chartPanel.setMinimumDrawWidth(100);
        
        noHeapDataAvailableMessagePanel = new ColoredPanel(Color.WHITE);
        noHeapDataAvailableMessagePanel.setLayout(new BorderLayout(0, 15));
        noHeapDataAvailableMessagePanel.setBorder(new EmptyBorder(15, 20, 15, 20));
        
        JLabel label = new JLabel("<html>Process heap data is not available.");
        label.setFont(BlueFonts.HEADING_FONT);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        noHeapDataAvailableMessagePanel.add(label, BorderLayout.NORTH);

        JEditorPane pane = new JEditorPane("text/html", "<html><font color='#808080'>" +
            "(If this message remains for more than a few minutes, refer to the <font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='help:MSHealthDashboard'>" +
            "Management Server Health Dashboard</a></font> help page for information on configuring the Process Heap Chart.)</font>");
        // A JEditorPane fires hyperlink events only while it is not editable, so this is needed
        // for the help link to react to clicks.
        pane.setEditable(false);
        pane.setBackground(ZenlaVioColors.TRANSPARENT);
        pane.setOpaque(false);
        pane.setFont(BlueFonts.BODYTEXT_FONT);
        // Clicks on the help link, including its non-http help: address, are handed to the
        // listener BrowserUtils attaches.
        BrowserUtils.addExtendedLinkListener(pane);
        noHeapDataAvailableMessagePanel.add(pane, BorderLayout.CENTER);
        
        // The message shows first and stays until a caller reports that data is available.
        setHeapDataAvailable(false);
    }
    
    public BlueChart getProcessHeapChart() {
        return processHeapChart;
    }
    
    public void setHeapDataAvailable(boolean dataAvailable) {
        // Clears the one child first, so the two children never show together. Adding without a
        // constraint puts the new child in BorderLayout's center. Revalidate and repaint are
        // needed because the child can change after the panel is already on screen.
        removeAll();
        if (dataAvailable) {
            add(chartPanel);
        } else {
            add(noHeapDataAvailableMessagePanel);
        }
        revalidate();
        repaint();
    }
}
