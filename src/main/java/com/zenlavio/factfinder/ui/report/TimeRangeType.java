/*
 * Names the time range a report covers: Single returns an empty name, while Before and After
 * return their own names.
 */
package com.zenlavio.factfinder.ui.report;

public enum TimeRangeType {
  Single {
    public String getName() {
      return "";
    }
  },
  Before {
    public String getName() {
      return "Before";
    }
  },
  After {
    public String getName() {
      return "After";
    }
  };

  public abstract String getName();
}
