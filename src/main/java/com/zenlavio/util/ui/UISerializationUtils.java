package com.zenlavio.util.ui;

import javax.swing.JTabbedPane;

public class UISerializationUtils {
  
  /** Get the title of the current selected tab in a tabbed pane, which can be used to restore the selected item later*/
  public static String getSelectedTabTitle(JTabbedPane tabPane) {
    int selectedIndex = tabPane.getSelectedIndex();
    // -1 means no tab is selected, and null is returned then.
    return (selectedIndex == -1) ? null : tabPane.getTitleAt(selectedIndex);
  }
  
  /** Set the selected pane on a tab pane, by the title of the tab to select. This can be used to restore the state of a tab pane*/
  public static void setSelectedTabByTitle(JTabbedPane tabPane, String userSelectedTabTitle) {
    // A null pane or title does nothing. The first tab with an equal title is selected, and with
    // no match the selection is left unchanged.
    if (tabPane != null && userSelectedTabTitle != null) {
      for (int i = 0; i < tabPane.getTabCount(); i++) {
        if (userSelectedTabTitle.equals(tabPane.getTitleAt(i))) {
          tabPane.setSelectedIndex(i);
          break;
        }
      }
    }
  }
  
}
