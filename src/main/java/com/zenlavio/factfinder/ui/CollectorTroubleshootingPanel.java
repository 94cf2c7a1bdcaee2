/*
 * Builds the panel shown when the licensed collector address cannot be reached. It shows a header
 * naming that address, then, for an administrator session, a scrollable list of troubleshooting
 * rows, or otherwise a prompt to log in as an administrator, followed by a Logout button and a
 * hidden browser-error label. Rows are built from icon buttons and labels that share mouse
 * listeners: these show a hand cursor and, on click, open an admin help page by id, open a link in
 * a browser, or open the hostname frame. A failed browser launch reveals the error label created
 * at the end of the constructor, and showInDialog wraps a panel in a dialog whose only button is
 * OK.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.factfinder.ui.util.BrowserUtils;
import com.zenlavio.license.LicenseType;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.plaf.UIDefaultsLookup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

/**
 * This panel is shown when there is an issue with the express-trial collector host machines.
 */
public class CollectorTroubleshootingPanel extends GradientPanel {
  /**
   * Each icon is loaded at class initialization through ABlueNodeRenderer's getResource; a missing
   * resource gives a null URL, which the ImageIcon URL constructor cannot accept, so the class
   * would fail to initialize.
   */
  private final static String noConnectionIconPath = "/com/zenlavio/factfinder/ui/resource/no_connection_57x33.png";
  public final static ImageIcon noConnectionIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(noConnectionIconPath));

  private final static String collectorInstalledIconPath = "/com/zenlavio/factfinder/ui/resource/collector_installed_50x50.png";
  public final static ImageIcon collectorInstalledIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(
      collectorInstalledIconPath));

  private final static String collectorRunningIconPath = "/com/zenlavio/factfinder/ui/resource/collector_running_50x50.png";
  public final static ImageIcon collectorRunningIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(collectorRunningIconPath));

  private final static String firewallIconPath = "/com/zenlavio/factfinder/ui/resource/firewall_50x50.png";
  public final static ImageIcon firewallIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(firewallIconPath));

  private final static String machineIconPath = "/com/zenlavio/factfinder/ui/resource/host_50x50.png";
  public final static ImageIcon machineIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(machineIconPath));

  /**
   * Assigned by createUrlErrorField as the constructor's last step, so printURLError can only rely
   * on it once construction has finished; an override of that factory must still set this field.
   */
  protected JComponent urlError;

  private String collectorIpOrHost;

  /**
   * Supplies this panel as the dialog's content, with no banner and a button panel holding a
   * single OK button.
   */
  private static void showInDialog(JFrame parent, final CollectorTroubleshootingPanel panel) {
    final BlueDialog dialog = new BlueDialog(parent, "FactFinder Express", false) {
      @Override
      public JComponent createBannerPanel() {
        return null;
      }

      @Override
      public JComponent createContentPanel() {
        return panel;
      }

      @Override
      public com.jidesoft.dialog.ButtonPanel createButtonPanel() {
        JButton ok = createOKButton();
        com.jidesoft.dialog.ButtonPanel buttonPanel = new com.jidesoft.dialog.ButtonPanel(0);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.addButton(ok, com.jidesoft.dialog.ButtonPanel.AFFIRMATIVE_BUTTON);
        return buttonPanel;
      }
    };

    dialog.setResizable(false);
    // The cancel action takes its label from the look-and-feel "OptionPane.cancelButtonText"
    // default, so it follows the platform's localized Cancel text.
    dialog.setDefaultCancelAction(new AbstractAction(UIDefaultsLookup.getString("OptionPane.cancelButtonText")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // A result of -1 marks the dialog as cancelled before it is hidden and its resources
        // released.
        dialog.setDialogResult(-1);
        dialog.setVisible(false);
        dialog.dispose();
      }
    });

    dialog.packAndShow();
  }

  public CollectorTroubleshootingPanel(String collectorIpOrHost) {
    super(ZenlaVioColors.LIGHT_GRAY_F4, ZenlaVioColors.LIGHT_GRAY_FC);
    this.collectorIpOrHost = collectorIpOrHost;

    setBorder(BorderFactory.createLineBorder(ZenlaVioColors.LIGHT_GRAY_C8));
    // With flowy, each add stacks below the previous one in a single column, and ins 0 lets the
    // header's white background reach the panel's edges.
    setLayout(new MigLayout("ins 0, filly, flowy, gapx 12, gapy 0"));

    JPanel headerPanel = new JPanel();
    headerPanel.setBackground(Color.white);
    // The one-pixel bottom matte line separates the white header from the gradient body below it.
    headerPanel.setBorder(new MatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_D0));
    headerPanel.setLayout(new MigLayout("ins 16 20 16 20, gapy 0, gapx 6"));
    JLabel header = new JLabel("Collector not found");
    header.setForeground(ZenlaVioColors.DARK_RED_ORANGE);
    header.setFont(BlueFonts.LARGE_THIN_HEADING_FONT);
    JLabel icon = new JLabel(noConnectionIcon);
    // The icon spans two rows, so the title sits beside it on the first row and, after "wrap", the
    // explanatory text fills the second row's cell to the right of the icon.
    headerPanel.add(icon, "spany 2, gap 5 4 4 0");
    headerPanel.add(header, "wrap");
    BlueLabel headerText = new BlueLabel(
        "<html>This FactFinder Express instance is licensed for one Collector at <b>" + collectorIpOrHost + "</b>, but is unable to connect to that address.");
    headerText.color(ZenlaVioColors.DARK_GRAY_50);
    headerText.setFont(BlueFonts.HEADING_FONT);
    headerText.variableHeight(440);
    headerPanel.add(headerText);
    add(headerPanel, "gapbottom 16");

    JLabel detailText;
    // The admin check runs once here, so the panel keeps whichever layout was chosen even if the
    // session's role later changes.
    if (SwingRmiAdminAction.isConnectedAsAdmin()) {
      JLabel troubleshootingText = new JLabel("<html>Troubleshooting Suggestions");
      troubleshootingText.setFont(BlueFonts.LARGE_SEMIBOLD_BODYTEXT_FONT);
      troubleshootingText.setForeground(ZenlaVioColors.DARK_GRAY_50);
      add(troubleshootingText, "gapleft 20, gapbottom 8");

      // Each row pairs an icon button and a label with the same help id, so a click on either
      // opens the same help page, and "wrap" ends the row in the two-column grid.
      JPanel instructionsPanel = new TroubleshootingTipsPanel();
      instructionsPanel.setLayout(new MigLayout("ins 16, gapx 10, gapy 16"));
      instructionsPanel.add(createIconButton(collectorInstalledIcon, "CollectorInstallOverview"));
      instructionsPanel.add(createTextField(
          "<html>Has a collector been installed on <b>" + collectorIpOrHost + "?", "CollectorInstallOverview"), "wrap");
      instructionsPanel.add(createIconButton(collectorRunningIcon, "Collector Starting Stopping"));
      instructionsPanel.add(createTextField("<html>Is the collector running?", "Collector Starting Stopping"), "wrap");
      instructionsPanel.add(createIconButton(firewallIcon, "CollectorFireWall"));
      instructionsPanel.add(createTextField("<html>Do firewalls permit connections on <b>tcp port 7561?", "CollectorFireWall"), "wrap");
      // The hostname row appears only for the express-trial license type, and it is added without
      // "wrap" because it is the grid's last row.
      if (ConsoleMain.getServerLicense().type == LicenseType.FactFinderExpressTrial) {
        // One listener serves both the icon and the label, and passing this panel as parent makes
        // the hostname frame show Cancel and lets it close this panel's window once a collector
        // connects.
        HostnameMouseListener hstnameMouseListener = new HostnameMouseListener(this);
        JButton hostnameBtn = new JButton(machineIcon);
        hostnameBtn.setContentAreaFilled(false);
        hostnameBtn.setIconTextGap(0);
        hostnameBtn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        hostnameBtn.addMouseListener(hstnameMouseListener);
        instructionsPanel.add(hostnameBtn);
        JLabel hostname = new JLabel("<html>Change the licensed IP Address/Hostname.");
        hostname.setFont(BlueFonts.LARGE_BODYTEXT_FONT);
        hostname.setForeground(ZenlaVioColors.DARK_GRAY_50);
        hostname.addMouseListener(hstnameMouseListener);
        instructionsPanel.add(hostname);
      }

      // Without a horizontal scrollbar, and with the tips panel tracking the viewport width, the
      // HTML labels wrap to the available width and only vertical scrolling can occur.
      JScrollPane scrollPane = new JScrollPane(instructionsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setBorder(BorderFactory.createLineBorder(ZenlaVioColors.LIGHT_GRAY_D0));
      add(scrollPane, "grow, gapleft 20, gapright 20, gapbottom 20");

      // This text gets no help id, only a mail link passed as the web URL, so a click goes through
      // WebLinkListener and a failed launch reveals urlError.
      detailText = createTextField("<html>For assistance, please contact ZenlaVio support at <a " +
          "href='mailto:support@vendor.example'><font color='#3e86d7'>support@vendor.example</font></a>.",
          null, "mailto:support@vendor.example", BlueFonts.HEADING_FONT);
    } else {
      // With no help id and no URL, this label receives no mouse listeners and reacts to nothing.
      detailText = createTextField("<html>Please log in with an Administrator account and follow the troubleshooting steps.", null, null, BlueFonts.HEADING_FONT);
    }
    add(detailText, "gapleft 20, gapright 10, gapbottom 4");

    JButton btnLogout = new JButton("Logout");
    btnLogout.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Collector polling is stopped before logout, in that order.
        ConsoleMain.stopCollectorPolling();
        ConsoleMain.logout();
      }
    });
    add(btnLogout, "pushx, center, gaptop 20");

    // The error label is added last and stays invisible until a link click fails, and "push" gives
    // it the remaining space.
    add(createUrlErrorField(), "push");
  }

  protected JComponent createUrlErrorField() {
    urlError = new JLabel(
        "<html><font color='red'>Unable to launch browser.</font> Please visit http://support.vendor.example");
    urlError.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    urlError.setVisible(false);
    return urlError;
  }

  protected void printURLError() {
    urlError.setVisible(true);
  }

  /**
   * The content area and border are removed so that only the icon shows; a null help id yields a
   * button with no listener.
   */
  protected JButton createIconButton(ImageIcon icon, String helpId) {
    JButton button = new JButton(icon);
    button.setContentAreaFilled(false);
    button.setIconTextGap(0);
    button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    if (helpId != null) {
      button.addMouseListener(new HelpMouseListener(helpId));
    }
    return button;
  }

  protected JLabel createTextField(String label, String helpId) {
    return createTextField(label, helpId, null, BlueFonts.LARGE_BODYTEXT_FONT);
  }

  /**
   * The help id and the web URL each add their own listener, so if both are non-null a click
   * triggers both actions.
   */
  protected JLabel createTextField(String label, String helpId, String webUrl, Font font) {
    JLabel textfield = new JLabel(label);
    textfield.setFont(font);
    textfield.setForeground(ZenlaVioColors.DARK_GRAY_50);

    if (helpId != null) {
      textfield.addMouseListener(new HelpMouseListener(helpId));
    }

    if (webUrl != null) {
      textfield.addMouseListener(new WebLinkListener(webUrl));
    }

    return textfield;
  }

  /**
   * Scrollable tips panel: its preferred viewport size is its full preferred size, and it scrolls
   * 20 px per unit and 100 px per block in either orientation. It follows the viewport's width,
   * but not its height, so taller content scrolls vertically.
   */
  protected static class TroubleshootingTipsPanel extends JPanel implements Scrollable {
    public TroubleshootingTipsPanel() {
      setBackground(Color.WHITE);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return super.getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 100;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  /**
   * The cursor is changed on whichever component raised the event, so one adapter instance can be
   * shared by several components, as the hostname row does.
   */
  protected abstract class HandCursorMouseAdapter extends MouseAdapter {
    @Override
    public void mouseEntered(MouseEvent e) {
      e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void mouseExited(MouseEvent e) {
      e.getComponent().setCursor(Cursor.getDefaultCursor());
    }
  }

  protected class HostnameMouseListener extends HandCursorMouseAdapter {
    private Component dialogParent;

    public HostnameMouseListener(Component parent) {
      this.dialogParent = parent;
    }

    /**
     * Each click opens the shared hostname frame with the parent that was captured when this
     * listener was built.
     */
    public void mouseClicked(MouseEvent ev) {
      ExpressTrialHostnameFrame.open(dialogParent);
    }
  }

  protected class HelpMouseListener extends HandCursorMouseAdapter {
    private String helpUrl;

    public HelpMouseListener(String helpUrl) {
      this.helpUrl = helpUrl;
    }

    public void mouseClicked(MouseEvent e) {
      // Admin rights are checked again at click time; without them the click does nothing, though
      // the hand cursor still appears. The help frame is tied to this panel's window and moved to
      // the help id.
      if (SwingRmiAdminAction.isConnectedAsAdmin()) {
        ConsoleMain.showAdminHelpFrame(SwingUtilities.getWindowAncestor(CollectorTroubleshootingPanel.this)).setCurrentID(helpUrl);
      }
    }
  }

  protected class WebLinkListener extends HandCursorMouseAdapter {
    private String webUrl;

    public WebLinkListener(String webUrl) {
      this.webUrl = webUrl;
    }

    public void mouseClicked(MouseEvent ev) {
      // openUrlInBrowser reports failure by returning false; the label it reveals then stays
      // visible, since nothing hides it again.
      if (!BrowserUtils.openUrlInBrowser(webUrl)) {
        printURLError();
      }
    }
  }

  /**
   * Standalone demo: a 500x500 frame is shown first and then used as the dialog's parent, with a
   * sample host name.
   */
  public static void main(String[] args) {
    JFrame j = new JFrame();
    j.setSize(new Dimension(500, 500));
    j.setVisible(true);

    // The panel asks SwingRmiAction for the connection, which must run on the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        showInDialog(j, new CollectorTroubleshootingPanel("testhost.example"));
      }
    });
  }
}
