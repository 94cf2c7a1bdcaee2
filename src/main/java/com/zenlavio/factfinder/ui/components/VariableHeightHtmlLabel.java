package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.text.View;

import net.miginfocom.swing.MigLayout;

/**
 * Simplified JLabel class for multi-line HTML text on one label component, used primarily for dynamically changing length strings in tooltips or other window popups.
 */
public class VariableHeightHtmlLabel extends JLabel {
    /**
     * A separate label does the measuring, so this label's own state is left unchanged.
     */
    private final JLabel  resizer = new JLabel();
    private final int     preferredWidth;
   
    public VariableHeightHtmlLabel(String text, int maxTextWidthPixels) {
        super(text);
        this.preferredWidth = maxTextWidthPixels;
        // The tooltip repeats the full label text.
        setToolTipText(text);
    }
    
    // Computes the preferred size by laying out the HTML view at the fixed preferred width
    @Override
    public Dimension getPreferredSize() {
        resizer.setText(getText());
        // The view exists only when the text is HTML. Plain text leaves it null, and the next line
        // then throws.
        View tempView = (View)resizer.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
        // The width is fixed and the height is 0, so the view wraps lines at preferredWidth and
        // reports the height it needs.
        tempView.setSize(preferredWidth, 0);
        float   width      = tempView.getPreferredSpan(View.X_AXIS);
        float   height     = tempView.getPreferredSpan(View.Y_AXIS);
        // Rounding up keeps fractional spans from clipping the text. For example, 120.3 becomes
        // 121.
        int     ceilWidth  = (int) Math.ceil(width);
        int     ceilHeight = (int) Math.ceil(height);
        
        return new Dimension(ceilWidth, ceilHeight);
    }

    @Override
    public JToolTip createToolTip() {
        return new VariableHeightToolTip(this);
    }
    
    private static class VariableHeightToolTip extends AFancyTip {
        private final VariableHeightHtmlLabel toolTipLabel;
        
        protected VariableHeightToolTip(VariableHeightHtmlLabel owner) {
            super(owner);
            // Create a new dynamic label for the tipPanel holding the owner's tooltip text
            //
            toolTipLabel = new VariableHeightHtmlLabel(owner.getToolTipText(), owner.preferredWidth);
            tipPanel.setLayout(new MigLayout("fill"));
            tipPanel.add(toolTipLabel);
        }
        
        // Ensures the preferred size is based on the dynamic label entry wrapped in the tipPanel, plus padding
        //
        @Override
        public Dimension getPreferredSize() {
            Dimension dim = toolTipLabel.getPreferredSize();
            // Adds padding of 30 px wide and 20 px high. For example, a 200x40 label gives a
            // 230x60 tooltip.
            return new Dimension((int)dim.getWidth()+30, (int)dim.getHeight()+20);
        }
    }

 
}
