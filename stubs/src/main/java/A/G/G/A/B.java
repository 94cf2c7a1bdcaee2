package A.G.G.A;

import A.G.NA;

/**
 * Stand-in for the obfuscated commercial graph library's port constraint optimizer (A.G.G.A.B):
 * called by the layouter once the layers are known and once the order within them is known.
 */
public interface B {
	void optimizeAfterLayering(NA graph, i config, U layoutData, KA context);

	void optimizeAfterSequencing(NA graph, i config, U layoutData, KA context);
}
