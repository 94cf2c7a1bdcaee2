/*
 * Shows a fixed-size trial reminder with a heading image, a thank-you line, a label giving the
 * days left in the trial (or an expired notice) and an image button that opens the purchase page
 * in the browser. The day count comes from the constructor, or, when that is null, from an
 * asynchronous SwingRmiCall to the server whose success handler stores it and refreshes the label.
 * updateDaysRemaining writes into purchaseLabel, so it needs createContentPanel to have built the
 * label first. createContentPanel calls it once itself. The dialog closes through the cancel
 * action or the single OK button.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.factfinder.ui.util.BrowserUtils;
import com.zenlavio.ms.server.Globals;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.plaf.UIDefaultsLookup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that gets displayed to the user when the time comes to request that they buy this
 * product.
 */
public class NagDialog extends BlueDialog
{
    //-----------------------------------------------------------------------------------------
    private final static String nagHeadingIconPath = "/com/zenlavio/factfinder/ui/resource/nag_heading.png";
    /**
     * The leading slash makes each resource path absolute on the classpath, so the lookup does not
     * depend on the package of the class used to call getResource; all three icons load once, when
     * the class is initialized.
     */
    public final static ImageIcon nagHeadingIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(nagHeadingIconPath));
    
    /**
     * The normal and pressed images are handed together to createButton to form the purchase
     * button.
     */
    private final static String purchaseIconPath = "/com/zenlavio/factfinder/ui/resource/purchase_button2_normal.png";
    public final static ImageIcon purchaseIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(purchaseIconPath));

    private final static String purchasePressedIconPath = "/com/zenlavio/factfinder/ui/resource/purchase_button2_pressed.png";
    public final static ImageIcon purchasePressedIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(purchasePressedIconPath));

    //-----------------------------------------------------------------------------------------
    private static final Color TRANSPARENT_BG_COLOR = ZenlaVioColors.TRANSPARENT;
    private static final Color SUBHEADING_COLOR = ZenlaVioColors.DARK_GRAY_50;
    /**
     * Null means the count is not known yet and the label stays empty until the server answers.
     */
    private Long daysRemaining;
    /**
     * Created in createContentPanel and rewritten by updateDaysRemaining.
     */
    private JLabel purchaseLabel;
    
    //-----------------------------------------------------------------------------------------
    public NagDialog(JFrame prntComp, Long daysRemaining)
    {
        super(prntComp, "ZenlaVio FactFinder Express Trial");
        this.daysRemaining = daysRemaining;
        
        // The button text comes from the JIDE UI defaults. Cancelling records -1 as the dialog
        // result, then hides and disposes the dialog.
        setDefaultCancelAction(new AbstractAction(UIDefaultsLookup.getString("OptionPane.cancelButtonText")) { //$NON-NLS-1$
            public void actionPerformed(ActionEvent e)
            {
                setDialogResult(-1);
                setVisible(false);
                dispose();
            }
        });
        
        // A non-null count passed in is shown as is, with no server call.
        if (daysRemaining == null) {
            // No value was given, so fetch the number of days remaining from the server
            // and update the label once it arrives.
            new SwingRmiCall("Get Days Remaining in License") {
                // Holds the server's answer from call() until success() copies it into the dialog.
                Long numDays;
                
                @Override
                public void call() throws Exception {
                    numDays = ConsoleMain.getServerConnection().getNumDaysUntilLicenseExpiration();
                }
                
                @Override
                public void success() {
                    // The field must be set before updateDaysRemaining, which reads only the
                    // field.
                    NagDialog.this.daysRemaining = numDays;
                    updateDaysRemaining();
                }
            } .start();
        }
    }
    
    //-----------------------------------------------------------------------------------------
    protected void updateDaysRemaining() {
        // Only call us if you've already updated the this.daysRemaining correctly.
        if (this.daysRemaining != null) {
            // Auto-unboxing is safe here because the null case was ruled out just above.
            long days = daysRemaining;
            if (days > 0) {
                // The plural ending depends on the count: 1 gives "1 day", 3 gives "3 days"; the
                // HTML prefix lets the count be shown in bold.
                purchaseLabel.setText("<html>You have <b>" + days + " day" + ((days>1) ? "s" : "") + "</b> remaining in your trial period.");
                
            } else {
                // Zero or any negative count is treated as expired.
                purchaseLabel.setText("<html><font color=red>License Expired!"); //$NON-NLS-1$
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public JComponent createBannerPanel() {return null;}
    
    //-----------------------------------------------------------------------------------------
    @Override
    public JComponent createContentPanel()
    {
        JPanel contentPanel = new JPanel();
        // The insets are 20 px, with gaps of 12 px across and 10 px down. The row constraints put
        // an extra 36 px gap before the third row, which holds the days label and the purchase
        // button.
        contentPanel.setLayout(new MigLayout("ins 20, gapx 12, gapy 10", "", "[][]36[]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        contentPanel.setBackground(Color.WHITE);
        // The fixed preferred size pairs with the non-resizable dialog, so the layout is always
        // shown at 540 by 220.
        contentPanel.setPreferredSize(new Dimension(540, 220));
        setResizable(false);
        
        contentPanel.add(new JLabel(nagHeadingIcon), "gaptop 7, wrap");
        
        JLabel explanationLabel = new JLabel("Thank you for trying ZenlaVio FactFinder!");
        explanationLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT3);
        contentPanel.add(explanationLabel, "top, wrap");
        
        purchaseLabel = new JLabel();
        purchaseLabel.setForeground(SUBHEADING_COLOR);
        purchaseLabel.setFont(BlueFonts.HEADING_FONT);
        // Fills the label straight away when a count was passed in. When the count is still null,
        // the label stays blank until the server reply arrives.
        updateDaysRemaining();
        // "split 2" puts the label and the purchase button in one cell, side by side.
        contentPanel.add(purchaseLabel, "split 2");
        contentPanel.add(createButton(purchaseIcon, purchasePressedIcon), "aligny center, gapleft 15, wrap");
        contentPanel.add(createUrlErrorField());
        return contentPanel;
    }

    //-----------------------------------------------------------------------------------------
    protected JButton createButton(ImageIcon icon, ImageIcon pressedIcon)
    {
        JButton button = new JButton();
        button.setIcon(icon);
        button.setPressedIcon(pressedIcon);
        // With no content fill and an empty border, only the icon image is drawn.
        button.setContentAreaFilled(false);
        button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A false return from openUrlInBrowser is taken as a failed launch and reported
                // through printURLError.
                if (!BrowserUtils.openUrlInBrowser(Globals.getExpressPurchasePageUrlWithParameters())) {
                    printURLError();
                }
            }
        });
        return button;
    }
    
    //-----------------------------------------------------------------------------------------
    @Override
    public ButtonPanel createButtonPanel()
    {
        // Only an OK button is offered; cancelling goes through the default cancel action set in
        // the constructor.
        JButton okButton = createOKButton();
        final ButtonPanel p = new ButtonPanel(SwingConstants.CENTER);
        p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        p.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        return p;
    }

    //-----------------------------------------------------------------------------------------
    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        frame.setSize(new Dimension(500, 500));
        frame.setVisible(true);
        
        // Passing 1 skips the server call, so the label reads "1 day" when previewed.
        NagDialog dialog = new NagDialog(frame, 1L);
        dialog.pack();
        dialog.setVisible(true);
    }
}
