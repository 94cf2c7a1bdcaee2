package com.zenlavio.factfinder.ui.util;

import javax.swing.JLabel;

/**
 * Text-related helpers.
 */
public class TextUtils {

    /**
     * Elides the text of the given label if it is wider than the supplied width.
     * 
     * @param l         the label
     * @param maxWidth  the maximum desired width
     */
    public static void elideLabel( JLabel l, int maxWidth ) {
        boolean firstTime = true;
        // The first pass drops one character. Later passes strip the previous "..." plus one more
        // character, so "abcdef" becomes "abcde..." and then "abcd...".
        while ( l.getPreferredSize().width > maxWidth ) {
            String s = l.getText();
            if ( s.length() <= ( firstTime ? 0 : 3 ) ) {
                // nothing left to drop
                break;
            }
            if ( firstTime ) {
                l.setText( s.substring( 0, s.length() - 1 ) );
                firstTime = false;
            }
            else {
                // drop the appended "..." plus one more character
                l.setText( s.substring( 0, s.length() - 4 ) );
            }
            l.setText( l.getText() + "..." );
        }
    }

}
