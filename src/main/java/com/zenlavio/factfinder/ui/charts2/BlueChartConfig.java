package com.zenlavio.factfinder.ui.charts2;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Mutable display options read by BlueChart and BlueChartPanel2. Changes take effect only when
 * their updateChartConfig runs.
 */
public class BlueChartConfig {
    public String title;
    public String subtitle;
    public boolean includeLegend = false;
    public boolean isCpuMemChart = false;
    public boolean isSparkline = false;
    public boolean isZeroToHundred = true;
    public boolean showOptionalData = false;

    public Color bgColor = ZenlaVioColors.CHART_BG_COLOR;
    public boolean isBorderVisible = false;
    public Color borderColor = ZenlaVioColors.CHART_BORDER_COLOR;
    
    /**
     * The title for the chart details panel when displayed in a Popup (set to null to not show).
     */
    public String chartDetailsPanelTitle = null;
    public boolean magnify = false;
    public Dimension magnifyPopupDimension = null;
}
