/*
 * Holds an application's policy and secondary label, taken when the object is built, and sorts by
 * the policy's primary label without regard to case.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.io.BlueSerializable;

/**
 * This object represents details about a single application.
 */
public class AppInfo implements Comparable<AppInfo>, BlueSerializable {
  public static final long serialVersionUID = -6832842787727259398L;

  private final ApplicationPolicy appPolicy;
  private final String secondaryLabel;

  public AppInfo(Application a) {
    this.appPolicy = a.getAppPolicy();
    this.secondaryLabel = a.getSecondaryLabel();
  }

  public ApplicationPolicy getAppPolicy() { return appPolicy; }

  public String getPrimaryLabel() { return appPolicy.getPrimaryLabel(); }

  public String getSecondaryLabel() { return secondaryLabel; }

  public int compareTo(AppInfo other) {
    // Compares case-insensitively, so "orders" and "Orders" compare as equal even though they are
    // distinct objects.
    return getPrimaryLabel().compareToIgnoreCase(other.getPrimaryLabel());
  }
}
