/*
 * Builds a rounded label box showing a machine node's custom name. A user-defined label from the
 * model mapper is used when present, otherwise the machine's rule-based label, each with its own
 * colours. applyLabel must run before the box is used: it rebuilds the children, shortens the text
 * until it fits a maximum width, and records the full name and whether it was shortened. The
 * tooltip string gives the full name only when it was shortened. The context menu is built for the
 * node captured by the last applyLabel call.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerPopupMode;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Font;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;

/**
 * This box shows Custom Machine Labels (both user-defined and rule-based ones).
 * 
 * It contains a single label, which truncates itself to the given maximum width.
 */
public class CustomMachineLabel extends RoundedPanel implements IBlueContextMenu, IBlueToolTip
{
   private static final float CUSTOM_MACHINE_LABEL_FONT_SIZE = 13f;

   private final JLabel customName = new JLabel();

   private final JPanel namePanel = new JPanel();

   public static final int CUSTOM_NAME_HEIGHT = 15;

   /**
    * 15 plus 5, giving 20 pixels in total.
    */
   public static final int CUSTOM_NAME_HEIGHT_TOTAL = CUSTOM_NAME_HEIGHT + 5;

   private Y node;

   private String fullName;

   private boolean wasTruncated = false;

   public CustomMachineLabel()
   {
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
      setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
      setAlignmentX(0.5f);

      namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.LINE_AXIS));
      namePanel.setBackground(ZenlaVioColors.TRANSPARENT);
      namePanel.setAlignmentY(0.5f);
      namePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 3));
      setCustomBorder(1, ZenlaVioColors.COLOR_CUSTOM_NAME_BORDER);
      customName.setForeground(ZenlaVioColors.COLOR_CUSTOM_NAME_FOREGROUND);

      customName.setOpaque(false);
      customName.setFont(customName.getFont().deriveFont(Font.BOLD, CUSTOM_MACHINE_LABEL_FONT_SIZE));
      customName.setBorder(ProcessViewRenderer.LABEL_BORDER);
   }

   /**
    * Configures this custom machine label for the specified node.
    */
   public boolean applyLabel(MachineNodeRealizer nodeRealizer, int maxWidth)
   {
      node = nodeRealizer.getNode();
      Machine machine = nodeRealizer.getMachine();
      fullName = nodeRealizer.yFilesModelMapper.getCustomMachineLabel(machine);

      // Both containers are cleared because the same instance is reconfigured for each node;
      // otherwise the name panel would pile up.
      removeAll();
      namePanel.removeAll();

      // A null user label means none is defined. The rule-based label is used instead, and it may
      // itself be null or empty.
      if (fullName == null)
      {
         fullName = machine.getRulesCustomLabel();
         setBackground(ZenlaVioColors.COLOR_RULEBASED_NAME_BACKGROUND);
         customName.setForeground(ZenlaVioColors.COLOR_RULEBASED_NAME_FOREGROUND);
      }
      else
      {
         setBackground(ZenlaVioColors.COLOR_CUSTOM_NAME_BACKGROUND);
         customName.setForeground(ZenlaVioColors.COLOR_CUSTOM_NAME_FOREGROUND);
      }

      customName.setText(fullName);

      // With no text from either source, no children are added and false is returned, leaving the
      // box empty.
      if (fullName != null && fullName.length() > 0)
      {
         wasTruncated = customName.getPreferredSize().width > maxWidth;
         if (wasTruncated)
         {
            customName.setToolTipText(fullName);
            // Starts from at most 50 characters. Because of the pre-decrement, the first attempt
            // already elides to one less, and the loop stops once the text fits or the length
            // reaches 1. For example, a 30-character name tries 29, 28 and so on until its
            // preferred width is at most maxWidth.
            int truncateAt = fullName.length() > 50 ? 50 : fullName.length();
            do
            {
               customName.setText(BlueStringUtils.elide(fullName, --truncateAt));
            } while (truncateAt > 1 && customName.getPreferredSize().width > maxWidth);
         }
         else
         {
            customName.setToolTipText(null);
         }

         namePanel.add(customName);
         namePanel.add(Box.createHorizontalGlue());
         add(Box.createVerticalGlue());
         add(namePanel);
         add(Box.createVerticalGlue());
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   public JPopupMenu getContextMenu(ABlueAppMap zenlavioMap)
   {
      // The map must be an app-explorer map; any other type throws ClassCastException.
      return new AppExplorerPopupMode((AppExplorerAppMap) zenlavioMap).getCustomMachineLabelPopup(node);
   }

   @Override
   public JToolTip getToolTipComponent(JComponent c)
   {
      // Uses this panel's own tooltip factory and ignores the passed component.
      return super.createToolTip();
   }

   @Override
   public String getToolTipString(Point2D mousePoint)
   {
      return wasTruncated ? fullName : null;
   }

   public boolean wasTruncated()
   {
      return wasTruncated;
   }

   public String getLabelText()
   {
      return fullName;
   }
}
