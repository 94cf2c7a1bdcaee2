/*
 * Builds and shows one shared, non-resizable welcome window for the console: a fixed artwork
 * column on the left and, on the right, a MigLayout column of heading images, greeting text, large
 * link buttons with descriptive labels, an error line and a startup checkbox. The edition flags
 * from ConsoleMain decide which heading and video link appear, and whether a trial flag with a
 * purchase button or a collectors button is added. In a trial, the constructor asks the server for
 * the days left on the license, and updateDaysRemaining writes them into the purchase label once
 * both the answer and the label exist. Buttons either open a URL, reporting failure in the error
 * line, or run their own action; the checkbox saves the show-at-startup choice to the server
 * profile.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.collectors.ManageCollectorsPanel;
import com.zenlavio.factfinder.ui.components.CylinderButton;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BrowserUtils;
import com.zenlavio.ms.server.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The Welcome window, optionally displayed when the console starts up.
 * 
 */
public class WelcomeDialog extends BlueFrame {

    /**
     * The singleton instance of this dialog.
     */
    private static WelcomeDialog instance = null;

    /**
     * the icon at the top of the welcome dialog.
     */
    private static final String ffHeadingIconPath = "/com/zenlavio/factfinder/ui/resource/factfinder_heading.png";
    /**
     * Every resource path here starts with a slash, so getResource resolves it from the classpath
     * root through that class's loader rather than relative to the class's package; each icon is
     * built once at class initialization and shared by all instances.
     */
    public static final ImageIcon ffHeadingIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(ffHeadingIconPath));

    /**
     * Used in place of the standard heading image when the console runs the express edition.
     */
    private static final String ffExpressHeadingIconPath = "/com/zenlavio/factfinder/ui/resource/factfinder_express_heading.png";
    public static final ImageIcon ffExpressHeadingIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(ffExpressHeadingIconPath));

    /**
     * The little version number text displayed next to the main icon.
     */
    private static final String VersionNumberPath = "/com/zenlavio/factfinder/ui/resource/version_number.png";
    /**
     * Loaded through ConsoleMain's class rather than ABlueNodeRenderer's; with an absolute path,
     * only the class loader matters.
     */
    public static final ImageIcon VersionNumberImage = new ImageIcon(
            ConsoleMain.class.getResource(VersionNumberPath));

    /**
     * The artwork shown along the left side of the dialog.
     */
    private static final String trialArtIconPath = "/com/zenlavio/factfinder/ui/resource/welcome_art_220x460.png";
    public static final ImageIcon trialArtIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(trialArtIconPath));

    /**
     * Shown only in the express trial, on its own row below the heading.
     */
    private static final String trialFlagIconPath = "/com/zenlavio/factfinder/ui/resource/trial_flag.png";
    public static final ImageIcon trialFlagIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(trialFlagIconPath));

    private static final String gettingStartedIconPath = "/com/zenlavio/factfinder/ui/resource/getting_started_32x32.png";
    public static final ImageIcon gettingStartedIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(gettingStartedIconPath));

    private static final String tutorialsIconPath = "/com/zenlavio/factfinder/ui/resource/tutorial_icon_32x32.png";
    public static final ImageIcon tutorialsIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(tutorialsIconPath));

    private static final String supportIconPath = "/com/zenlavio/factfinder/ui/resource/support_icon_32x32.png";
    public static final ImageIcon supportIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(supportIconPath));

    /**
     * Used only by the trial's purchase button.
     */
    private static final String purchaseIconPath = "/com/zenlavio/factfinder/ui/resource/calendar_32x32.png";
    public static final ImageIcon purchaseIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(purchaseIconPath));
    
    /**
     * Used only by the collectors button, which is built outside the trial.
     */
    private static final String viewCollectorsIconPath = "/com/zenlavio/factfinder/ui/resource/view_collectors_32x32.png";
    public static final ImageIcon viewCollectorsIcon = new ImageIcon(
            ABlueNodeRenderer.class.getResource(viewCollectorsIconPath));

    /**
     * Shared by every description label, the thank-you text and the checkbox so they match.
     */
    private static final Color SUBHEADING_COLOR = ZenlaVioColors.DARK_GRAY_50;

    private ProfileConfiguration currentProfileConfig;

    /**
     * Held weakly so this long-lived singleton does not keep the caller's frame reachable; it is
     * replaced on each showDialog and read by the PDF and collectors actions, where get() yields
     * null once the frame has been collected.
     */
    private WeakReference<JFrame> owningFrame;

    /**
     * Created only in the express trial and left null otherwise, which updateDaysRemaining checks
     * before writing.
     */
    private JLabel purchaseLabel;

    private JCheckBox showAtStartupCheckbox;

    /**
     * Hidden until a button fails to open its link; printURLError fills it and makes it visible.
     */
    private JLabel urlError;

    /**
     * Null until the server's answer arrives, and it stays null outside the express trial because
     * no query is started.
     */
    private Long daysRemaining = null;

    /**
     * Create the dialog (normally obtained through getInstance()).
     */
    public WelcomeDialog() {
        super("FactFinder Welcome");
        
        // if this is the Express Edition trial,
        // save off the number of days remaining:
        
        if (ConsoleMain.isExpressEditionTrial()) {
            // The query goes through SwingRmiCall: call() makes the server request and success()
            // refreshes the label. The result can arrive before or after createContentPanel
            // creates purchaseLabel, so updateDaysRemaining is called from both places and acts
            // only once both the value and the label exist.
            new SwingRmiCall("Get Days Remaining in License") {
                @Override
                public void call() throws Exception {
                    daysRemaining = ConsoleMain.getServerConnection()
                        .getNumDaysUntilLicenseExpiration();
                }
                
                @Override
                public void success() {
                    updateDaysRemaining();
                }
            }.start();
        }

        // Built after the license query is started, which is why the query's result may come back
        // before the purchase label exists.
        getContentPane().add(createContentPanel());
    }

    /**
     * Get the singleton.
     * 
     * @return The singleton.
     */
    public static WelcomeDialog getInstance() {
        // Created on the first call and reused afterwards, so the labels, checkbox state and
        // days-remaining value persist between showings, and the edition flags are read only
        // during that first construction.
        if (instance == null) {
            instance = new WelcomeDialog();
        }
        return instance;
    }

    /**
     * Show the dialog for the given owning frame.
     */
    public void showDialog(JFrame frame) {
        // Stores the frame before packing so button actions started from this showing use it as
        // their parent.
        owningFrame = new WeakReference<JFrame>(frame);
        packAndShow(frame);
    }

    /**
     * Create the panel with all the controls.
     */
    public JComponent createContentPanel() {

        // Both edition flags are read once here; the tutorials branch below queries ConsoleMain
        // again instead of using this local.
        boolean isExpressEdition = ConsoleMain.isExpressEdition();
        
        boolean isExpressEditionTrial = ConsoleMain.isExpressEditionTrial();
        
        JPanel contentPanel = new GradientPanel(Color.WHITE, Color.WHITE);
        BorderLayout mainLayout = new BorderLayout();
        mainLayout.setHgap(25);
        mainLayout.setVgap(4);

        contentPanel.setLayout(mainLayout);
        // The window is fixed at 700 by 460 pixels, with the artwork anchored to the top of the
        // west region.
        contentPanel.setPreferredSize(new Dimension(700, 460));

        setResizable(false);

        JLabel artLabel = new JLabel(trialArtIcon);
        artLabel.setVerticalAlignment(SwingConstants.TOP);

        contentPanel.add(artLabel, BorderLayout.WEST);

        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(false);
        // MigLayout insets are 20 top, 0 left, 2 bottom and 5 right, with a 10-pixel column gap
        // and no default row gap. In the row spec, the -2 and -10 gaps pull the flag row and the
        // greeting up under the heading, 22 separates the thank-you text from the first button,
        // and 19 spaces the buttons apart.
        String origLayout = "ins 20 0 2 5, gapx 10, gapy 0";
        String layoutColumns = "[][]";
        String layoutRows = "[]-2[]-10[][]22[]19[]19[]19[][][]";
        mainPanel.setLayout(new MigLayout(origLayout, layoutColumns, layoutRows));

        // Only an alias: every component is added to the single mainPanel, two columns wide
        // (button, then description).
        JPanel headingPanel = mainPanel;
        // spanx 2 with split 2 puts the heading and the following version image in one cell across
        // both columns; the image is bottom-aligned and its wrap ends the row.
        headingPanel.add(new JLabel((isExpressEdition
                ? ffExpressHeadingIcon
                : ffHeadingIcon)),
                "spanx 2, split 2, gaptop 2");
        headingPanel.add(new JLabel(VersionNumberImage),
                "bottom, gapleft 5, gapbottom 8, gapright 0, wrap");
        
        if (isExpressEditionTrial) {
            headingPanel.add(new JLabel(trialFlagIcon),
                "wrap, spanx2, gapright 10, right");
        }
        else {
            // A 26-pixel strut keeps this row occupied when no trial flag is shown, so the
            // greeting is not pulled straight up against the heading.
            headingPanel.add(Box.createVerticalStrut(26), "wrap, spanx2, right");
        }

        JLabel welcomeLabel = new JLabel("Welcome!");
        welcomeLabel.setFont(BlueFonts.LARGE_HEADING_FONT.deriveFont(30.0f));
        welcomeLabel.setForeground(ZenlaVioColors.BLUE);
        headingPanel.add(welcomeLabel, "top, wrap, spanx 2");

        JLabel thankYouLabel = new JLabel("<html>Thank you for choosing FactFinder.");
        thankYouLabel.setFont(BlueFonts.LARGE_BODYTEXT_FONT);
        thankYouLabel.setForeground(SUBHEADING_COLOR);
        headingPanel.add(thankYouLabel, "top, wrap, spanx 2");

        JLabel gettingStartedLabel = new JLabel("<html>FactFinder Getting Started Guide.");
        // Passing a null URL means createButton adds no browser listener; the listener below opens
        // the bundled PDF instead, parented to the owning frame.
        JButton gettingStartedButton = createButton("Getting Started",
                gettingStartedIcon, gettingStartedLabel, null, true);
        gettingStartedButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                BrowserUtils.showPdf(owningFrame.get(),
                        "FactFinder Getting Started Guide.pdf",
                        "Getting Started Guide");
            }
        });
        // The fixed width of 220 with ! matches the preferred width set in createButton, so every
        // button lines up at the same size.
        headingPanel.add(gettingStartedButton, "w 220!, aligny center");
        gettingStartedLabel.setForeground(SUBHEADING_COLOR);
        gettingStartedLabel.setFont(BlueFonts.HEADING_FONT);
        // Description labels start hidden and appear only while the mouse is over their button;
        // MigLayout's default hide mode still reserves their space, so the rows do not shift on
        // hover.
        gettingStartedLabel.setVisible(false);
        headingPanel.add(gettingStartedLabel, "wrap, gapright 5");

        JLabel tutorialsLabel = new JLabel(
                "<html>How to identify transaction performance problems quickly.");
        JButton tutorialsButton;
        // Only the video link differs by edition; label and icon are the same.
        if (ConsoleMain.isExpressEdition()) {
            tutorialsButton = createButton("Online Videos", tutorialsIcon,
                tutorialsLabel, "http://vendor.example/express-videos/");            
        }
        else {
            tutorialsButton = createButton("Online Videos", tutorialsIcon,
                tutorialsLabel,
                "http://vendor.example/transaction-monitoring-resources/videos/tutorial/");
        }
        headingPanel.add(tutorialsButton, "w 220!, aligny center");
        tutorialsLabel.setForeground(SUBHEADING_COLOR);
        tutorialsLabel.setFont(BlueFonts.HEADING_FONT);
        tutorialsLabel.setVisible(false);
        headingPanel.add(tutorialsLabel, "wrap, gapright 5");

        JLabel supportLabel = new JLabel(
                "<html>Documentation and real-time support status.");
        headingPanel.add(createButton("Support", supportIcon, supportLabel,
                "http://support.vendor.example/customer-support-portal"),
                "w 220!, aligny center");
        supportLabel.setForeground(SUBHEADING_COLOR);
        supportLabel.setFont(BlueFonts.HEADING_FONT);
        supportLabel.setVisible(false);
        headingPanel.add(supportLabel, "wrap, gapright 5");

        // In the trial, the purchase label is passed with showLabelOnHover false, so it stays
        // visible and holds the days-remaining text rather than a hover hint.
        if (isExpressEditionTrial) {
            purchaseLabel = new JLabel();
            
            JButton purchaseButton = createButton("Purchase", purchaseIcon,
                purchaseLabel, Globals.getExpressPurchasePageUrlWithParameters(), false);
            
            headingPanel.add(purchaseButton, "w 220!, aligny center");
            purchaseLabel.setForeground(SUBHEADING_COLOR);
            purchaseLabel.setFont(BlueFonts.HEADING_FONT);
            purchaseLabel.setVisible(true);
            headingPanel.add(purchaseLabel, "wrap, gapright 5");
            
            // now that the label has been added to the panel, update its
            // contents:
            updateDaysRemaining();
        }
        else {
            
            // Outside the trial, the fourth button opens the collectors view instead of a purchase
            // page.
            JLabel viewCollectorsLabel = new JLabel(
                "<html>FactFinder automatically finds Collectors on your local subnet.");
            
            JButton viewCollectorsButton = createButton("View Collectors",
                    viewCollectorsIcon, viewCollectorsLabel,
                    null, true);
            
            // Opens the Manage Collectors panel in the shared AdminFrame, using the owning frame
            // as its parent.
            viewCollectorsButton.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    
                    // show the Manage Collectors panel:
                    
                    AdminFrame.getInstance().showPanel(
                        ManageCollectorsPanel.ACTION,
                        owningFrame.get());
                }
            });
            // This branch runs only outside the trial, so the button shows in the full edition and
            // is hidden in a non-trial express edition, while its description label is still
            // added.
            viewCollectorsButton.setVisible(isExpressEdition == false);
            headingPanel.add(viewCollectorsButton, "w 220!, aligny center");
            
            viewCollectorsLabel.setForeground(SUBHEADING_COLOR);
            viewCollectorsLabel.setFont(BlueFonts.HEADING_FONT);
            viewCollectorsLabel.setVisible(false);
            headingPanel.add(viewCollectorsLabel, "wrap, gapright 5");
        }

        urlError = new JLabel();
        urlError.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        urlError.setVisible(false);
        // split 2 lets the checkbox that follows share this cell; growx and pushx give the error
        // label the free width, pushing the checkbox to the right edge.
        headingPanel.add(urlError, "spanx 2, split 2, growx, pushx");

        showAtStartupCheckbox = new JCheckBox(
                new SwingRmiAction("Show this window at startup") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Disabled while the save runs, so a second click cannot start another
                        // save before this one ends.
                        showAtStartupCheckbox.setEnabled(false);
                        // The server receives both the current profile and a copy that differs
                        // only in the show-welcome flag.
                        final ProfileConfiguration oldConfig = ClientProfileConfiguration
                                .getCurrentCopy();
                        final ProfileConfiguration newConfig = new ProfileConfiguration(
                                oldConfig);
                        newConfig
                                .setShowWelcome(showAtStartupCheckbox
                                        .isSelected());

                        new SwingRmiCall("Saving show welcome setting") {

                            @Override
                            public void call() throws Exception {
                                ConsoleMain
                                        .getServerConnection()
                                        .changeProfileConfiguration(oldConfig,
                                                newConfig);
                            }

                            @Override
                            public void doFinally() {
                                // Re-enabling happens in doFinally rather than in a success
                                // handler.
                                showAtStartupCheckbox.setEnabled(true);
                            }

                        }.start();
                    }
                });
        showAtStartupCheckbox.setOpaque(false);
        showAtStartupCheckbox.setFont(BlueFonts.BODYTEXT_FONT);
        showAtStartupCheckbox.setForeground(SUBHEADING_COLOR);
        // The initial tick comes from the client profile once, when the panel is built, not on
        // each showing.
        showAtStartupCheckbox.setSelected(ClientProfileConfiguration
                .getCurrentCopy().isShowWelcome());
        headingPanel.add(showAtStartupCheckbox, "right, bottom");

        contentPanel.add(mainPanel, BorderLayout.CENTER);

        return contentPanel;
    }

    /**
     * Convenience overload for the common case, where the description label appears on hover.
     */
    protected JButton createButton(String name, ImageIcon icon,
            final JLabel label, final String linkUrl) {
        return createButton(name, icon, label, linkUrl, true);
    }

    /**
     * Builds a fixed 220 by 50 CylinderButton. It optionally toggles the given label on mouse
     * enter and exit, and opens linkUrl on click when one is given; callers passing a null URL
     * attach their own action.
     */
    protected JButton createButton(String name, ImageIcon icon,
            final JLabel label, final String linkUrl,
            boolean showLabelOnHover) {
        CylinderButton gettingStartedButton = new CylinderButton(name, icon);
        gettingStartedButton.setPreferredSize(new Dimension(220, 50));
        gettingStartedButton.setIconAreaWidth(43);
        gettingStartedButton.setIconTextGap(18);
        gettingStartedButton.setFont(BlueFonts.LARGE_SEMIBOLD_BODYTEXT_FONT);
        if (showLabelOnHover) {
            gettingStartedButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent e) {
                    label.setVisible(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    label.setVisible(false);
                }
            });
        }
        if (linkUrl != null) {
            gettingStartedButton.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // openUrlInBrowser reports failure with false; a link containing mailto:
                    // selects the email message and any other link the browser message.
                    if (!BrowserUtils.openUrlInBrowser(linkUrl)) {
                        printURLError(linkUrl.indexOf("mailto:") != -1);
                    }
                }
            });
        }
        return gettingStartedButton;
    }
    
    /**
     * Writes the trial status into the purchase label. For example, 1 gives "You have 1 day
     * remaining", 14 gives "14 days", and 0 or any negative value shows the red expired notice.
     * The Long is unboxed for the comparisons, which the null check guards.
     */
    protected void updateDaysRemaining() {
        if ((daysRemaining != null) && (purchaseLabel != null)) {
            if (daysRemaining > 0) {
                purchaseLabel.setText("<html>You have <b>" + daysRemaining + " day"
                        + ((daysRemaining > 1) ? "s" : "") + "</b>"
                        + " remaining in your trial period.");
            }
            else {
                purchaseLabel.setText("<html><font color=red>License Expired!");
            }
        }
    }

    /**
     * Picks one of two red HTML messages for the error line; once shown, nothing here hides it
     * again.
     */
    private void printURLError(boolean isEmailError) {
        if (isEmailError) {
            urlError.setText("<html><font color='red'>Email configuration error. "
                    + "Please send Email to sales@vendor.example");
        }
        else {
            urlError.setText("<html><font color='red'>Unable to launch browser.</font><br>"
                    + "Please visit http://support.vendor.example");
        }
        urlError.setVisible(true);
    }

    /**
     * Standalone launcher that opens the window over a plain 500 by 500 frame.
     */
    public static void main(String[] args) {
        // Fonts are set up before getInstance builds the panel, which reads BlueFonts fields.
        BlueFonts.init(false, false);
        JFrame frame = new JFrame();
        frame.setSize(new Dimension(500, 500));
        frame.setVisible(true);
        WelcomeDialog.getInstance().showDialog(frame);
    }

}
