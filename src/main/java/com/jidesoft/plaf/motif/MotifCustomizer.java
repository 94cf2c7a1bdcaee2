/*
 * Adds one Motif UI default so the tristate check box draws with an icon built around whatever the
 * table holds as the standard check box icon.
 */
package com.jidesoft.plaf.motif;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.swing.TristateCheckBoxIcon;

import javax.swing.UIDefaults;

/**
 * Customize the defaults for Motif.
 */
public class MotifCustomizer implements LookAndFeelFactory.UIDefaultsCustomizer {

    public void customize(UIDefaults defaults) {
        Object[] uiDefaults = {
                // tristate checkbox icon
                "TristateCheckBox.icon", new TristateCheckBoxIcon(new UIDefaults.LazyValue() {
                    // Runs only when the icon asks for it, so it returns the CheckBox.icon entry
                    // present at that time.
                    public Object createValue(UIDefaults table) {
                        return table.getIcon("CheckBox.icon");
                    }
                })
        };

        LookAndFeelFactory.overwriteDefaults(defaults, uiDefaults);
    }
}
