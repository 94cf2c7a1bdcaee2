// Stub replacing Substance 4.x's org.jvnet.substance.theme.SubstanceTheme (absent from the served Substance 5.3): a
// theme giving its border theme and colour scheme; here one built from a single dark colour.
package org.jvnet.substance.theme;

import java.awt.Color;

public class SubstanceTheme {
    /** The colours of a theme. */
    public static class ColorScheme {
        private final Color _dark;

        public ColorScheme(Color dark) {
            _dark = dark;
        }

        public Color getDarkColor() {
            return _dark;
        }
    }

    private final ColorScheme _scheme;

    public SubstanceTheme(Color dark) {
        _scheme = new ColorScheme(dark);
    }

    public SubstanceTheme getBorderTheme() {
        return this;
    }

    public ColorScheme getColorScheme() {
        return _scheme;
    }
}
