/*
 * Non-modal dialog that lists available product updates, taken from a map of product field name to
 * version text. The banner holds an HTML note with a hyperlink that opens in the system browser.
 * The content is a two-column grid of display names and versions, and the button row holds one OK
 * button. Rows follow the order of MSVersionInfo.ProductVersionFields and appear only for fields
 * that have a value in the map.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.support.data.MSVersionInfo;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.util.BlueCollections;
import com.jidesoft.dialog.ButtonPanel;

import java.awt.Desktop;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;

public class AvailableUpdatesDialog extends BlueDialog
{
    private final Map<String, String> updates;
    private JButton btnOK;

    public AvailableUpdatesDialog(FactFinderFrame parent, Map<String, String> updates)
    {
        super(parent, "FactFinder Updates", false);
        this.updates = BlueCollections.unmodifiableMap(updates);
        // Built here because createContentPanel and createButtonPanel both use this same button.
        btnOK = createOKButton();

        setResizable(false);
        setMaximumSize(new Dimension(400, 300));
        setMinimumSize(new Dimension(400, 200));
    }

    @Override
    public JComponent createBannerPanel()
    {
        String link = "http://support.vendor.example/";

        JEditorPane pane = new JEditorPane("text/html", "<html>Please visit <font color='"+ZenlaVioColors.LINK_BLUE_HEX+"'><a href='"+link+"'>"+link+"</a></font> to download the latest versions.");
        pane.setEditable(false);

        pane.setMaximumSize(new Dimension(400, 125));
        pane.setMinimumSize(new Dimension(400, 50));

        pane.setOpaque(false);
        pane.setBackground(ZenlaVioColors.TRANSPARENT);
        pane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    try
                    {
                        // Only activated links are followed, and only where the desktop API is
                        // supported and the link parsed to a URL. Any failure to open the link is
                        // dropped, so the click simply does nothing.
                        if (Desktop.isDesktopSupported() && e.getURL() != null)
                            Desktop.getDesktop().browse(e.getURL().toURI());
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
                }
            }
        });

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(pane, "dock center, pad 10 10 10 10");

        return panel;
    }

    @Override
    public JComponent createContentPanel()
    {
        JPanel panel = new JPanel(new MigLayout("fill, wrap 2, ins dialog, gap 10! 5!", "[sg, right][sg]"));
        // Map keys that are not listed fields are never shown, and listed fields with no entry get
        // no row.
        for (String name : MSVersionInfo.ProductVersionFields)
        {
            String value = updates.get(name);
            if (value != null)
            {
                panel.add(new BlueLabel(getDisplayName(name)).bold().noToolTip());
                panel.add(new BlueLabel(value).noToolTip(), "");
            }
        }
        setInitFocusedComponent(btnOK);
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel()
    {
        ButtonPanel panel = new ButtonPanel(SwingConstants.RIGHT);
        panel.addButton(btnOK);
        return panel;
    }

    public static String getDisplayName(String name)
    {
        // A listed field other than FactFinder gets " Collector" appended, so a field named X
        // shows as "X Collector". Names that are not listed give null.
        if ("FactFinder".equals(name))
            return "Console, Management Server, DBLoader";
        else if (ArrayUtils.contains(MSVersionInfo.ProductVersionFields, name))
            return name + " Collector";
        else
            return null;
    }
}
