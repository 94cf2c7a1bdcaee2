/*
 * Selection that wraps one non-null model element and decides what else counts as selected
 * alongside it. Another model element matches only by equality, while an attraction or trace entry
 * matches when its source or element equals the wrapped one or is associated with it for table
 * display.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.trace.TraceViewerEntry;
import com.zenlavio.ms.alerts.metric.MetricSource;

public class ModelElementSelectedItem extends SelectedItem {
  private final ModelElement modelElement;

  public ModelElementSelectedItem(ModelElement modelElement) {
    this.modelElement = modelElement;
    // The field is assigned first, but throwing here still stops a null element from ever being
    // wrapped.
    if (modelElement == null) {
      throw new NullPointerException("modelElement");
    }
  }

  public boolean isSelected(YFilesModelMapper yFilesModelMapper, Object otherObj) {
    if (otherObj instanceof ModelElement) {
      return modelElement.equals(otherObj);
    } else if (otherObj instanceof Attraction) {
      MetricSource source = ((Attraction) otherObj).getSource();
      // Equality is tried first, and association for table display is checked only when they
      // differ.
      return source.equals(modelElement) || source.isAssociatedForTable(modelElement);
    } else if (otherObj instanceof TraceViewerEntry) {
      ModelElement elem = ((TraceViewerEntry) otherObj).getModelElement();
      return elem.equals(modelElement) || elem.isAssociatedForTable(modelElement);
    }
    return false;
  }

  public ModelElement getModelElement() {
    return modelElement;
  }
}
