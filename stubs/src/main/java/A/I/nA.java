package A.I;

import javax.swing.JComponent;

/**
 * Stand-in for the obfuscated commercial graph library's node cell renderer (A.I.nA): gives the Swing
 * component that draws a node in a view.
 */
public interface nA {
	JComponent getNodeCellRendererComponent(S view, $A realizer, Object userData, boolean selected);
}
