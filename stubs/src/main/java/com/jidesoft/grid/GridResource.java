// Stub replacing JIDE's commercial com.jidesoft.grid.GridResource: the texts of the grid stubs' menus and dialogs.
package com.jidesoft.grid;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class GridResource {
    public static class Texts extends ListResourceBundle {
        @Override
        protected Object[][] getContents() {
            return new Object[][] {
                    {"TableColumnChooser.dialogTitle", "Choose Columns"},
                    {"TableColumnChooser.resetColumns", "Reset Columns"},
                    {"TableColumnChooser.moreColumns", "More Columns..."},
                    {"AutoResize.resizeColumn", "Auto Resize Column"},
                    {"AutoResize.resizeAllColumns", "Auto Resize All Columns"},
                    {"AutoFilter.all", "(All)"},
            };
        }
    }

    private static final ResourceBundle TEXTS = new Texts();

    /**
     * The locale is ignored in this stub, so every locale gets the same English texts, whereas
     * JIDE looks up its grid bundle for the given locale.
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
        return TEXTS;
    }
}
