package com.zenlavio.factfinder.ui.util;

/**
 * Implemented by objects that can say whether trace data is attached to them.
 */
public interface CanHaveTraces
{
  /**
   * @return true if the parent object is associated with trace data
   */
  public boolean hasTraces();
}
