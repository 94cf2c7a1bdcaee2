// Stub replacing Synthetica's de.javasoft.plaf.synthetica.SyntheticaLookAndFeel (commercial, not served): only the
// call the console makes, setting the default font of the installed look and feel.
package de.javasoft.plaf.synthetica;

import java.awt.Font;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class SyntheticaLookAndFeel {
    /** Makes a plain font of the given family and size the default of every font key in the UI defaults. */
    public static void setFont(String name, int size) {
        FontUIResource font = new FontUIResource(name, Font.PLAIN, size);
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        for (Object key : defaults.keySet().toArray()) {
            if (defaults.get(key) instanceof Font) {
                UIManager.put(key, font);
            }
        }
    }
}
