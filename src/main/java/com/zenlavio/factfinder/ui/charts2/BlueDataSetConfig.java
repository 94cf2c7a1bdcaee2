/*
 * Styles one series for the renderer; entries with hasData false are skipped when the renderer
 * numbers its series.
 */
package com.zenlavio.factfinder.ui.charts2;

import java.awt.BasicStroke;
import java.awt.Color;

public class BlueDataSetConfig {
    public boolean hasData = true;
    public Color color;
    public BasicStroke stroke;

    public BlueDataSetConfig color(Color c)
    {
        this.color = c;
        return this;
    }
}
