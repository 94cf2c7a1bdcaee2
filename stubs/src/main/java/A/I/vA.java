package A.I;

/** Stand-in for the obfuscated commercial graph library's view of a graph (A.I.vA). */
public interface vA {
	/** Repaints the view. */
	void updateView();
}
