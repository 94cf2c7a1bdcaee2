/*
 * Displays the environment summary form: a heading row with a contextual help button, followed by
 * labelled fields. The fields start empty and are filled later through setFieldValue using the
 * public label constants. Its test values contain only the heading.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class MsEnvironmentSummaryPanel extends FormPanel implements Testable
{
  public static final String HEADING = "Environment Summary";
  public static final String COLLECTORS_LABEL = "Total Collectors";
  public static final String ACTIVE_COLLECTORS_LABEL = "Active Collectors";
  public static final String TOTAL_MACHINES_LABEL = "Machines";
  public static final String APPLICATIONS_LABEL = "Discovered Apps";
  public static final String TX_COUNT_LABEL = "Transactions";
  public static final String TOTAL_GROUPS_LABEL = "Process Groups";
  public static final String PROCESSES_LABEL = "Processes";
  public static final String LINKS_LABEL = "Links";
  public static final String ALERTS_LABEL = "Active Alerts";
  
  public MsEnvironmentSummaryPanel()
  {
    // Heading and Top Border
    JPanel headingPanel = new ColoredPanel(Color.WHITE);
    // The implicit FormPanel constructor has already set the white background and MigLayout before
    // these rows are added.
    headingPanel.setLayout(new MigLayout("ins 0"));
    headingPanel.setBorder(new MatteBorder(0, 0, 1, 0, ZenlaVioColors.GRAY));
    {
      JLabel headingJLabel = new JLabel(HEADING);
      headingJLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
      headingJLabel.setForeground(ZenlaVioColors.DARK_BLUE);
      headingPanel.add(headingJLabel, "align left");
      
      ContextualHelpButton contextualHelpButton = new ContextualHelpButton("MSHealthDashboard", true);
      headingPanel.add(contextualHelpButton, "pushx, align right");
    }
    // The heading spans three columns to match the rows that carry a suffix label.
    add(headingPanel, "spanx 3, wrap, gapbottom 12, growx");
    
    // Active Collectors uses extraLarge, so its value gets the semibold heading font.
    addField(ACTIVE_COLLECTORS_LABEL, "", false, false, true);
    addSeparator();
    // Machines and Transactions are the only fields given suffix labels, so only they accept
    // suffix text.
    addField(TOTAL_MACHINES_LABEL, "", true);
    addField(APPLICATIONS_LABEL, "");
    addField(TX_COUNT_LABEL, "", true);
    addField(PROCESSES_LABEL, "");
    addField(LINKS_LABEL, "");
    addSeparator();
    addField(ALERTS_LABEL, "");
  }
  
  @Override
  public String getTestValues()
  {
    // Only the heading is reported, followed by a newline; field values are not included.
    return HEADING + "\n";
  }
  
  @Override
  public Serializable getTestValuesAsSerializable()
  {
    return getTestValues();
  }
}
