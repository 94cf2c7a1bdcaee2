/*
 * Builds and shows the product's non-modal About dialog. The constructor is private, so
 * displayAboutDialog is the only way to open it: it creates the dialog, whose initUI stacks a
 * header row of images, a tabbed pane and two version labels top to bottom, and then it fixes the
 * size and shows the dialog. The four tabs are built independently: an HTML summary with clickable
 * links, a launch-options view parsed from the JVM arguments, the RTF license read from the
 * classpath, and a third-party license text read from a location that depends on how the console
 * was launched. The about, license and third-party builders catch their own failures, so a broken
 * resource leaves a partial or error text in its tab rather than stopping the dialog from opening.
 */
package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fulldetails.process.JavaCommandLineParser;
import com.zenlavio.factfinder.ui.fulldetails.process.JavaConfigPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.OSUtils;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.WebStartUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.rtf.RTFEditorKit;

import net.miginfocom.swing.MigLayout;

/**
 * About dialog with tabs for product information, launch options, the license
 * agreement and third-party copyrights and licenses.
 */
public class AboutDialog extends JDialog {
    private static final String THIRD_PARTY_LICENSE_FILE = "Licenses.txt";
    private static final String VersionNumberPath = "/com/zenlavio/factfinder/ui/resource/version_number.png";
    /**
     * Loaded once when the class initialises and shared by every dialog. The path is absolute, so
     * resolving it through another class's getResource finds the same classpath entry.
     */
    public  static final ImageIcon VersionNumberImage = new ImageIcon(ConsoleMain.class.getResource(VersionNumberPath));
    public static final String FactFinderImagePath = "/com/zenlavio/factfinder/ui/resource/factfinder_heading.png";
    public static final String ZenlaVioLogoImagePath = "/com/zenlavio/factfinder/ui/resource/logo_160x40.png";

    private AboutDialog(Frame frame)
    {
        // The final false makes the dialog non-modal, so the owner frame stays usable while it is
        // open.
        super(frame, "About ZenlaVio FactFinder", false);
        initUI();
    }

    private void initUI()
    {
        // flowy stacks the header panel, the tabs and the version panel top to bottom inside a
        // 20-pixel inset. fill lets the tabbed pane's push constraint take the spare space.
        getContentPane().setLayout(new MigLayout("ins 20, flowy, fill"));

        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("ins 0, fill"));
        ImageIcon icon = new ImageIcon(AboutDialog.class.getResource(FactFinderImagePath));
        panel.add(new JLabel(icon), "gapbottom 1");
        // pushx on the version image absorbs the extra width, which keeps the heading at the left
        // and leaves the docked logo at the far right.
        panel.add(new JLabel(VersionNumberImage), "bottom, gapbottom 9, pushx");
        ImageIcon icon2 = new ImageIcon(AboutDialog.class.getResource(ZenlaVioLogoImagePath));
        JLabel label = new JLabel(icon2);
        label.setVerticalAlignment(JLabel.BOTTOM);
        // Clicking the logo opens an ImportantFrame placed relative to this dialog; each click
        // creates a new frame.
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                new ImportantFrame().packAndShow(AboutDialog.this);
            }
        });
        panel.add(label, "dock east");

        getContentPane().add(panel, "gapbottom 12, growx");

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("ZenlaVio FactFinder", buildAboutBox());
        tabbedPane.addTab("Launch Options", buildLaunchConfigBox());
        // Only the license tab is wrapped here because the about and third-party builders already
        // put their text inside their own scroll panes.
        tabbedPane.addTab("License Agreement", new JScrollPane(buildLicenseTab()));
        tabbedPane.addTab("Copyrights and Licenses", buildSoftwareTab());

        getContentPane().add(tabbedPane, "push");

        // VersionUtils string and server version string
        JPanel versionPanel = new JPanel(new BorderLayout());
        versionPanel.add(new JLabel("Console: " + VersionUtils.getSummaryString()), BorderLayout.NORTH);
        versionPanel.add(new JLabel("Management Server: " + ConsoleMain.getServerVersionString()), BorderLayout.SOUTH);
        getContentPane().add(versionPanel);
    }

    private JComponent buildLaunchConfigBox()
    {
        // The TreeSet sorts the VM arguments and drops duplicates before they are parsed, so the
        // panel lists them in string order whatever order the JVM received them in.
        return new JavaConfigPanel(JavaCommandLineParser.parse(new TreeSet<String>(Globals.JavaVMArguments)));
    }

    private JComponent buildAboutBox()
    {
        String about = "ZenlaVio FactFinder<br/>" +
                       "© 2008-2014 ZenlaVio Software, Inc.";
        about += "<br/><br/>ZenlaVio™ and FactFinder™ are trademarks of ZenlaVio Software, Inc.";
        about += "<br/>Other brand and product names are trademarks or registered trademarks of their respective holders.";
        about += "<br/>This product is covered by U.S. Patent No. 8312138, 8502710, 8516509, 8589537, 8645532, 8799765.";
        about += "<br/><br/>For support, email support@vendor.example<br/>";

        // Everything from here on depends on host, server, WebStart and install lookups. If any of
        // them throws, the empty catch swallows the exception and the page keeps only the text
        // built up to that point; for example, a failing getLocalHost leaves just the fixed lines
        // above.
        try {
            about += "<br/><br/>The address of this Console appears to be " + InetAddress.getLocalHost();
            about += "<br/>It is connected to the Management Server at " + ConsoleMain.getMsHostPort();
            if (WebStartUtils.isWebstart()) {
                about += "<br/>This Console was delivered via WebStart from <font color='" + ZenlaVioColors.LINK_BLUE_HEX
                         + "'><a href='" + WebStartUtils.getCodebase() + "'>"
                         + WebStartUtils.getCodebase() + "</a></font>";
            }

            // The href is the marker installdir rather than a real address. The hyperlink listener
            // recognises it by its description and opens the folder instead of a browser.
            about += "<br/>Local directory: <font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='installdir'>"
                     + DirUtils.getInstallPath() + "</a></font>";
            about += "<br/>JVM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " " + System.getProperty("java.vm.version");
        } catch (Exception ex) {        }

        JEditorPane aboutText = new JEditorPane("text/html", about);
        aboutText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        aboutText.setEditable(false);
        aboutText.setBackground(Color.white);
        aboutText.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        if (Desktop.isDesktopSupported()) {
                            // The marker is matched by its description text before any URL is
                            // used; any other link that has a URL goes to the default browser.
                            // Nothing happens when Desktop is unsupported, and failures from open
                            // or browse are ignored.
                            if ("installdir".equals(hle.getDescription())) {
                                Desktop.getDesktop().open(new File(DirUtils.getInstallPath()));
                            } else if (hle.getURL() != null) {
                                Desktop.getDesktop().browse(hle.getURL().toURI());
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        });

        JPanel aboutPanel = new JPanel();
        aboutPanel.setLayout(new BorderLayout());
        aboutPanel.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
        aboutPanel.add(new JScrollPane(aboutText,
                               JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                               JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

        return aboutPanel;
    }

    /**
     * Public and static, so it can be used outside this dialog. It reads the RTF license from the
     * classpath root into a read-only text pane. On any exception it returns a read-only text area
     * naming that exception, so the caller always gets a component.
     */
    public static JComponent buildLicenseTab()
    {
        try {
            JTextPane textPane = new JTextPane();
            RTFEditorKit kit = new RTFEditorKit();
            textPane.setEditorKit(kit);
            InputStream in = AboutDialog.class.getResourceAsStream("/license.rtf");
            kit.read(in, textPane.getDocument(), 0);
            Closer.close(in);

            textPane.setEditable(false);
            // Moves the caret to the document start, so a surrounding scroll pane opens at the top
            // of the license.
            textPane.moveCaretPosition(0);

            return textPane;
        } catch (Exception e) {
            JTextArea area = new JTextArea("Could not load the license file: " + e);
            area.setEditable(false);
            return area;
        }
    }

    private JComponent buildSoftwareTab()
    {
        JPanel panel = new JPanel(new MigLayout("fill"));

        JTextArea textArea = new JTextArea(20, 80);
        textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        textArea.setEditable(false);
        textArea.setBackground(Color.WHITE);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        BufferedReader reader = null;
        try {
            // Under WebStart the file comes from the classpath. Otherwise Windows reads
            // Licenses.txt relative to the working directory, and other systems read it from a
            // fixed package documentation directory.
            if (WebStartUtils.isWebstart()) {
                reader = new BufferedReader(new InputStreamReader(AboutDialog.class.getResourceAsStream("/" + THIRD_PARTY_LICENSE_FILE)));
            }
            else {
                String licenseFile;
                if(OSUtils.isWindows()) {
                    licenseFile = THIRD_PARTY_LICENSE_FILE;
                } else {
                    licenseFile = "/usr/share/doc/zenlavio-console/" + THIRD_PARTY_LICENSE_FILE;
                }
                reader = new BufferedReader(new FileReader(licenseFile));
            }

            if (reader != null) {
                String line = null;
                // Copies the file line by line and adds back the newline that readLine strips, so
                // the original line breaks survive.
                while ((line = reader.readLine()) != null) {
                    textArea.append(line);
                    textArea.append("\n");
                }

                reader.close();
            }
        } catch (Exception ex) {
            // On failure the message is appended after any lines already read, so a read that
            // fails midway shows partial text followed by the error.
            ex.printStackTrace();
            textArea.append("Could not read " + THIRD_PARTY_LICENSE_FILE);
        }

        // Appending leaves the caret at the end; resetting it to 0 makes the scroll pane open at
        // the top.
        textArea.setCaretPosition(0);

        JScrollPane sp = new JScrollPane(textArea);
        // Word wrapping is on, so lines always fit the width and a horizontal scroll bar is never
        // needed.
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(sp, "grow");

        return panel;
    }

    /**
     * Displays the about dialog
     */
    public static void displayAboutDialog(Frame owner)
    {
        AboutDialog dlg = new AboutDialog(owner);
        dlg.pack();

        // The fixed 640 by 480 size replaces the packed size. pack still runs first, so the
        // components are laid out before the dialog is shown.
        dlg.setSize(640, 480);
        // With a null owner the dialog keeps its default location.
        if (owner != null) {
            dlg.setLocationRelativeTo(owner);
        }

        dlg.setVisible(true);
    }
}
