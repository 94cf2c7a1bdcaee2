/*
 * Names an application with a fixed primary label, whatever root policy is passed, and an empty
 * secondary label.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;

public class LiteralAppNamer implements AppNamer {
  private final String primaryLabel;

  public LiteralAppNamer(String primaryLabel) {
    this.primaryLabel = primaryLabel;
  }

  @Override
  public String getPrimaryLabel(ApplicationRootPolicy appRootPolicy) {
    return primaryLabel;
  }

  @Override
  public String getSecondaryLabel(Application app) {
    // Empty string, not null, so callers can always use the label as text.
    return "";
  }
}
