/*
 * Selection test for one attraction: an object counts as selected if it equals that attraction or
 * is a model element the attraction's source associates with on the map.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;

public class AttractionSelectedItem extends SelectedItem {

	private final Attraction attraction;

	public AttractionSelectedItem(Attraction attraction) {
		this.attraction = attraction;
	}

	@Override
	public boolean isSelected(YFilesModelMapper yFilesModelMapper, Object object) {
		if (object instanceof Attraction) {
			return attraction.equals(object);
		}
		else if (object instanceof ModelElement) {
			ModelElement element = (ModelElement)object;
			// Any other kind of object is never selected.
			return attraction.getSource().isAssociatedForMap(element);
		}

		return false;
	}
}
