/*
 * Callback fired whenever a list model's contents change, without details.
 */
package com.zenlavio.factfinder.ui.mvc;

import java.util.EventListener;

public interface ListListener extends EventListener {
  void listChanged();
}
