package com.zenlavio.factfinder.ui.model;

/**
 * Base for the current selection; each subclass decides which other objects count as related to
 * it.
 */
public abstract class SelectedItem {
  /**
   * @return true if otherObj is "related" to this thingie that is selected.
   */
  public abstract boolean isSelected(YFilesModelMapper yFilesModelMapper, Object otherObj);
}
