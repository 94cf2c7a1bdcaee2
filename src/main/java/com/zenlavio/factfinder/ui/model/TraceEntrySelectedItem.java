/*
 * Selection that wraps one trace viewer entry. Another entry matches only by equality, and a model
 * element matches when the wrapped entry's element is associated with it for map display.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.trace.TraceViewerEntry;

public class TraceEntrySelectedItem extends SelectedItem {
  private final TraceViewerEntry traceViewerEntry;

  public TraceEntrySelectedItem(TraceViewerEntry traceViewerEntry) {
    this.traceViewerEntry = traceViewerEntry;
  }

  public boolean isSelected(YFilesModelMapper yFilesModelMapper, Object otherObj) {
    if (otherObj instanceof TraceViewerEntry) {
      return otherObj.equals(traceViewerEntry);
    } else {
      ModelElement elem = traceViewerEntry.getModelElement();
      // An entry with no model element matches only itself.
      if (otherObj instanceof ModelElement && elem != null) {
        return elem.isAssociatedForMap((ModelElement) otherObj);
      } else {
        return false;
      }
    }
  }
}
