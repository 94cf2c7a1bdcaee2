package com.zenlavio.factfinder.ui.map;

import A.I.S;
import A.I.WA;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

/**
 * Overview component that uses the ZenlaVioColors palette for its border and fog.
 */
public class BlueOverview extends WA {

    public BlueOverview(S surrogate) {
        super(surrogate);
        putClientProperty("Overview.Inverse", Boolean.TRUE);
        putClientProperty("Overview.BorderColor", ZenlaVioColors.OVERVIEW_SELBOX_BORDER);
        putClientProperty("Overview.FogColor", ZenlaVioColors.OVERVIEW_BACKGROUND);
        // Opaque, so Swing does not paint what lies behind it.
        setOpaque(true);
    }

}
