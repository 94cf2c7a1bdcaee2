/*
 * Enum keys that name report configuration entries.
 */
package com.zenlavio.factfinder.ui.report;

public enum ReportConfigKey {
  MachinePairs,
  PercentChangeThreshold,
  SelectedMachines,
}
