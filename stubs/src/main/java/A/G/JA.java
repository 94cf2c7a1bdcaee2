package A.G;

import A.G.G.o;
import A.I.QA;

/**
 * Stand-in for the obfuscated commercial graph library's buffered layouter (A.G.JA): ĕ(graph)
 * computes a layout without touching the drawing, B(graph) computes and applies it.
 */
public class JA {
	private final o layouter;

	public JA(o layouter) {
		this.layouter = layouter;
	}

	public Q ĕ(QA graph) {
		return layouter.compute(graph);
	}

	public void B(QA graph) {
		layouter.compute(graph).applyTo(graph, null, 1.0);
	}
}
