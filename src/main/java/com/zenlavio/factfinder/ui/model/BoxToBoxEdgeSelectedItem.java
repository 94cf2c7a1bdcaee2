/*
 * Selection test for one box-to-box edge, held as a matching policy built from that edge. Edges
 * are matched through the policy directly; composite links, attraction sources and trace entries'
 * model elements are selected when they are links carried by an edge that the policy matches.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.policy.BoxToBoxEdgeMatchingPolicy;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.trace.TraceViewerEntry;

import java.util.Collection;

public class BoxToBoxEdgeSelectedItem extends SelectedItem {

	private final BoxToBoxEdgeMatchingPolicy policy;

	public BoxToBoxEdgeSelectedItem(BoxToBoxEdge edge) {
		this.policy = new BoxToBoxEdgeMatchingPolicy(edge);
	}

	@Override
	public boolean isSelected(YFilesModelMapper yFilesModelMapper, Object object) {
		// Match if this is a BoxToBoxEdge and is the same as this edge
		if (object instanceof BoxToBoxEdge) {
			BoxToBoxEdge boxToBoxEdge = (BoxToBoxEdge)object;
			return policy.matches(boxToBoxEdge);
		}
		else if (object instanceof CompositeLink) {
			return isBoxToBoxEdgeMatch(yFilesModelMapper, object);
		}
		else if (object instanceof Attraction) {
			// The attraction's source can only match when it is itself a CompositeLink, since
			// isBoxToBoxEdgeMatch rejects anything else.
			return isBoxToBoxEdgeMatch(yFilesModelMapper, ((Attraction)object).getSource());
		}
		else if (object instanceof TraceViewerEntry) {
			TraceViewerEntry handleIpEntry = (TraceViewerEntry)object;
			return isBoxToBoxEdgeMatch(yFilesModelMapper, handleIpEntry.getModelElement());
		}

		return false;
	}

	private boolean isBoxToBoxEdgeMatch(YFilesModelMapper yFilesModelMapper,
			Object object) {

		if (object instanceof CompositeLink) {
			// Scans every box-to-box edge the mapper knows, keeps those the policy matches, and
			// succeeds when any of them carries this link.
			for (BoxToBoxEdge boxToBoxEdge : yFilesModelMapper.getAllBoxToBoxEdges()) {
				if (policy.matches(boxToBoxEdge)) {
					// Match if this CompositeLink is represented by the BoxToBoxEdge
					Collection<CompositeLink> boxToBoxEdgeLinks = boxToBoxEdge.getCompositeLinks();
					if (boxToBoxEdgeLinks.contains(object)) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
