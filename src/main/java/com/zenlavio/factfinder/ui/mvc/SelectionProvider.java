package com.zenlavio.factfinder.ui.mvc;

import java.util.Set;

/**
 * For providing a view with selections. (usually a table or combo box).
 */
public interface SelectionProvider<T> {
  /**
   * return the set of selected user objects.
   */
  public Set<T> getSelection();
}
