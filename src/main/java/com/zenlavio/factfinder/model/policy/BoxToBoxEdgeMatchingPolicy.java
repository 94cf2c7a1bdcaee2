/*
 * Matches box-to-box edges by the visual pair of client and server boxes taken from a sample edge
 * at construction. Equality and hashing use that same pair, and the unique text is built from the
 * two boxes' texts.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.BoxToBoxEdge;

public class BoxToBoxEdgeMatchingPolicy implements ModelElementMatchingPolicy<BoxToBoxEdge> {
    public static final long serialVersionUID = 3015917766383711465L;

    private final BoxToBoxEdge.VisualBoxPair boxPair;

    public BoxToBoxEdgeMatchingPolicy(BoxToBoxEdge ggbte)
    {
        boxPair = ggbte.getVisualBoxPair();
    }


    @Override
    public boolean matches(BoxToBoxEdge ggbte) {
        // Comparison goes through the pair's matches method rather than equals, so the pair's own
        // rule decides which edges count as the same connection.
        return boxPair.matches(ggbte.getVisualBoxPair());
    }


    @Override
    public boolean equals(Object obj) {
        return (obj instanceof BoxToBoxEdgeMatchingPolicy)
            && ((BoxToBoxEdgeMatchingPolicy)obj).boxPair.equals(boxPair);
    }

    @Override
    public int hashCode() {
        return boxPair.hashCode();
    }

// ---------------------------------------------------------------------
// implemented Persistent interface methods

    @Override
    public String getUniqueText()
    {
        // Client box text first, then a space, then the server box text.
        return "BoxToBoxEdgeMatchingPolicy="
                + boxPair.getClientBox().getText() + " "
                + boxPair.getServerBox().getText();
    }

}
