package A.I;

import A.A.Y;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Stand-in for the obfuscated commercial graph library's cell renderer painter (A.I.T): paints a node
 * with the Swing component its {@link nA} renderer gives, laid over the node's box. ¥ is the mode
 * that passes the realizer itself to the renderer.
 */
public class T implements FA._K {
	public static final byte ¥ = 1;

	private final nA renderer;
	private final byte userDataMode;

	public T(nA renderer, byte userDataMode) {
		this.renderer = renderer;
		this.userDataMode = userDataMode;
	}

	/** The renderer. */
	public nA O() {
		return renderer;
	}

	public void paint(FA realizer, Graphics2D g) {
		Y node = realizer.getNode();
		QA graph = node != null && node.graph instanceof QA ? (QA) node.graph : null;
		S view = null;
		if (graph != null) {
			view = graph.paintingView != null ? graph.paintingView
				: graph.Č() instanceof S ? (S) graph.Č() : null;
		}
		if (view == null) {
			return;
		}
		Object userData = userDataMode == ¥ ? realizer : null;
		JComponent c = renderer.getNodeCellRendererComponent(view, realizer, userData, realizer.isSelected());
		if (c != null) {
			view.paintCell(g, c, realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight());
		}
	}
}
