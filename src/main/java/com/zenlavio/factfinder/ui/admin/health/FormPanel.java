/*
 * Lays out a white form of right-aligned gray labels beside value labels and lets callers update
 * the values later by the label text used when each field was added. addField stores each value
 * label, and any suffix label, in maps keyed by that text, and setFieldValue reads those maps.
 * Updates for a label that was never added are ignored.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class FormPanel extends ColoredPanel
{
  private Map<String, JLabel> valueLabelMap = new HashMap<String, JLabel>();
  private Map<String, JLabel> suffixLabelMap = new HashMap<String, JLabel>();
  
  public FormPanel()
  {
    super(Color.WHITE);
    
    setLayout(new MigLayout("ins 0, fill, gapy 2, gapx 2"));
  }
  
  /**
   * Every overload funnels into the six-argument form, which defaults hasSuffix, spanTwo and
   * extraLarge to false and hasWrap to true.
   */
  public void addField(String label, String value)
  {
    addField(label, value, false);
  }
  
  public void addField(String label, String value, boolean hasSuffix)
  {
    addField(label, value, hasSuffix, false, false, true);
  }
  
  public void addField(String label, String value, boolean hasSuffix, boolean spanTwo, boolean extraLarge)
  {
    addField(label, value, hasSuffix, spanTwo, extraLarge, true);
  }
  
  /**
   * hasWrap only picks fonts: true gives heading fonts and false gives body-text fonts, and
   * extraLarge matters only when hasWrap is true. Whether the row wraps is decided by hasSuffix.
   */
  public void addField(String label, String value, boolean hasSuffix, boolean spanTwo, boolean extraLarge, boolean hasWrap)
  {
    JLabel jlabel = new JLabel(label);
    jlabel.setOpaque(true);
    jlabel.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 4));
    jlabel.setHorizontalAlignment(SwingConstants.RIGHT);
    jlabel.setFont(hasWrap ? BlueFonts.SEMIBOLD_HEADING_FONT : BlueFonts.SEMIBOLD_BODYTEXT_FONT);
    jlabel.setForeground(ZenlaVioColors.DARK_GRAY_40);
    jlabel.setBackground(ZenlaVioColors.LIGHT_GRAY_F4);
    add(jlabel, "growx");
    
    JLabel valueLabel = new JLabel(value);
    valueLabel.setFont(hasWrap ? (extraLarge ? BlueFonts.SEMIBOLD_HEADING_FONT : BlueFonts.HEADING_FONT) : BlueFonts.BODYTEXT_FONT);
    valueLabel.setForeground(ZenlaVioColors.BLACK);
    // A second field with the same label replaces the map entry, so later updates reach only the
    // newer value label.
    valueLabelMap.put(label, valueLabel);
    
    // Without a suffix the value ends the row. For example, hasSuffix false with spanTwo true
    // gives "right, gapleft 6, wrap, spanx 2, left".
    add(valueLabel, "right, gapleft 6" + (hasSuffix ? "" : ", wrap") + (spanTwo ? ", spanx 2, left" : ""));
    if (hasSuffix)
    {
      JLabel suffixLabel = new JLabel();
      suffixLabel.setFont(BlueFonts.BODYTEXT_FONT);
      suffixLabel.setForeground(ZenlaVioColors.DARK_GRAY_70);
      
      suffixLabelMap.put(label, suffixLabel);
      
      add(suffixLabel, "left, pushx, wrap");
    }
  }
  
  public void setFieldValue(String label, boolean aValue)
  {
    setFieldValue(label, String.valueOf(aValue), null);
  }
  
  public void setFieldValue(String label, int aValue)
  {
    setFieldValue(label, String.valueOf(aValue), null);
  }
  
  public void setFieldValue(String label, long aValue)
  {
    setFieldValue(label, String.valueOf(aValue), null);
  }
  
  public void setFieldValue(String label, String aValue, String suffixValue)
  {
    JLabel jlabel = valueLabelMap.get(label);
    if (jlabel != null)
    {
      jlabel.setText(aValue);
    }
    
    // A null or empty suffix leaves the current suffix text unchanged, so the numeric overloads
    // never touch suffixes.
    if (suffixValue != null && suffixValue.length() > 0)
    {
      JLabel suffixLabel = suffixLabelMap.get(label);
      if (suffixLabel != null)
      {
        suffixLabel.setText(suffixValue);
      }
    }
  }
  
  public void addSeparator()
  {
    add(Box.createVerticalStrut(10), "wrap");
  }

  /**
   * Returns the live map, so changes made through it affect later setFieldValue lookups.
   */
  public Map<String, JLabel> getValueLabelMap()
  {
    return valueLabelMap;
  }
}
