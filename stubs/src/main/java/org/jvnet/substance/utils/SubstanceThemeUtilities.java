// Stub replacing Substance 4.x's org.jvnet.substance.utils.SubstanceThemeUtilities (absent from the served
// Substance 5.3): the highlight theme of a component, from the look and feel's table grid colour (lighter when disabled).
package org.jvnet.substance.utils;

import java.awt.Color;
import java.awt.Component;
import javax.swing.UIManager;
import org.jvnet.substance.theme.SubstanceTheme;

public class SubstanceThemeUtilities {
    public static SubstanceTheme getHighlightTheme(Component component, ComponentState state) {
        Color dark = UIManager.getColor("Table.gridColor");
        if (dark == null) {
            dark = Color.GRAY;
        }
        return new SubstanceTheme(state == ComponentState.DISABLED_UNSELECTED ? dark.brighter() : dark);
    }
}
