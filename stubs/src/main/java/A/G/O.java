package A.G;

import A.J.M;

/**
 * Stand-in for the obfuscated commercial graph library's edge layout (A.G.O): the source and target
 * points of an edge, relative to the centres of its end nodes.
 */
public abstract class O {
	public abstract M getSourcePoint();

	public abstract M getTargetPoint();

	public abstract void setSourcePoint(M p);

	public abstract void setTargetPoint(M p);
}
