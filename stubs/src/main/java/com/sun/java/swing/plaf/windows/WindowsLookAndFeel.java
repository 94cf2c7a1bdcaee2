// Stand-in for the JDK's Windows look and feel class, which only Windows builds of the JDK hold.
// jide-oss's BasicStyledLabelUI names it in an instanceof check when it paints a mnemonic; without
// the class, painting a StyledLabel fails on other systems. Nothing installs this look and feel here.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

public abstract class WindowsLookAndFeel extends BasicLookAndFeel {
    /** Windows hides mnemonics until Alt is pressed; no other look and feel does. */
    public static boolean isMnemonicHidden() {
        return false;
    }
}
