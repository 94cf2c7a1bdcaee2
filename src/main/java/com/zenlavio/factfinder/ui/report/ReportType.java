/*
 * Lists the report kinds. Each constant overrides the abstract methods to give its display title,
 * its cover-page text, whether it is a comparison report and its keyboard mnemonic.
 */
package com.zenlavio.factfinder.ui.report;

import java.awt.event.KeyEvent;

public enum ReportType {
  TriageConclusion {
    @Override
    public String getTitle() {
      return "Triage";
    }

    @Override
    public String getCoverPageDescription() {
      // Only the triage report has cover-page text; the other constants return null, so callers
      // must handle a missing description.
      return "The FactFinder Triage Report is a performance summary for selected machines in your " +
        "application where FactFinder has identified potential problem areas that may be the cause of application latency.";
    }

    @Override
    public boolean isComparison() {
      return false;
    }

    @Override
    public int getKeyMnemonic() {
      // Each mnemonic is a KeyEvent virtual-key code for the first letter of the title: T, C, P
      // and I.
      return KeyEvent.VK_T;
    }
  },

  BenchmarkComparison {
    @Override
    public String getTitle() {
      return "Comparison";
    }

    @Override
    public String getCoverPageDescription() {
      return null;
    }

    @Override
    public boolean isComparison() {
      // The only constant that reports itself as a comparison.
      return true;
    }

    @Override
    public int getKeyMnemonic() {
      return KeyEvent.VK_C;
    }
  },

  Performance {
    @Override
    public String getTitle() {
      return "Performance";
    }

    @Override
    public String getCoverPageDescription() {
      return null;
    }

    @Override
    public boolean isComparison() {
      return false;
    }

    @Override
    public int getKeyMnemonic() {
      return KeyEvent.VK_P;
    }
  },

  Inventory {
    @Override
    public String getTitle() {
      return "Inventory";
    }

    @Override
    public String getCoverPageDescription() {
      return null;
    }

    @Override
    public boolean isComparison() {
      return false;
    }

    @Override
    public int getKeyMnemonic() {
      return KeyEvent.VK_I;
    }
  };


  public abstract String getTitle();

  public abstract String getCoverPageDescription();

  public abstract boolean isComparison();

  public abstract int getKeyMnemonic();

}
