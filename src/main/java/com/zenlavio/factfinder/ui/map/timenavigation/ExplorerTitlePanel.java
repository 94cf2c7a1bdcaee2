/*
 * Shows an explorer's heading, with an optional subheading, in a white panel whose content is
 * discarded and rebuilt on every setHeading call.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.ScrollablePanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.BlueStringUtils;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ExplorerTitlePanel extends ColoredPanel
{
    protected static final Color SUBHEADING_COLOR = ZenlaVioColors.GRAY;

    public ExplorerTitlePanel()
    {
        this(null, null);
    }

    public ExplorerTitlePanel(String heading, String subheading)
    {
        super(Color.WHITE);
        setLayout(new MigLayout("ins 0, fill"));

        // With a null heading nothing is added, leaving the panel empty until setHeading is
        // called.
        if (heading != null) {
            setHeading(heading, subheading);
        }
    }

    /**
     * Two variations of the Heading panel:
     * <ol>
     * <li>Heading and subheading - stacked heading and subheading labels
     * <li>Heading with no subheading - single HTML label in a scroll pane
     * </ol>
     */
    public void setHeading(String heading, String subheading)
    {
        // Clearing first keeps repeated calls from stacking headings; the revalidate and repaint
        // at the end are needed because children change after the panel may already be shown.
        removeAll(); // remove existing component

        BlueLabel bl = new BlueLabel();
        bl.setFont(BlueFonts.SEMIBOLD_HEADING_FONT);

        if (subheading == null) {
            String text = "<html>" + heading;
            bl.setText(text);

            // Scrollable panel contains the heading label
            ScrollablePanel hsp = new ScrollablePanel();
            hsp.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            hsp.setLayout(new BorderLayout());
            hsp.add(bl);

            JScrollPane scrollPane = new JScrollPane(hsp);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane
                    .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            add(scrollPane, "pushx, grow");

            // The tooltip is the same HTML text with line breaks added at a width of 50, so a long
            // heading is shown in shorter lines on hover.
            bl.setToolTipText(BlueStringUtils.addLineBreaksToHtmlString(text, 50));
        } else {
            ColoredPanel titlesPanel = new ColoredPanel(Color.WHITE);
            titlesPanel
                    .setLayout(new MigLayout("ins 2 5 2 5, fill, flowy, gapy 0", "",
                            "[][]push"));

            bl.setText(heading);
            // w 10:100: sets a 10-pixel minimum and 100-pixel preferred width, so long text lets
            // the label shrink instead of forcing the header wider.
            titlesPanel.add(bl, "w 10:100:, pushx, growx");

            BlueLabel bl2 = new BlueLabel().color(SUBHEADING_COLOR);
            bl2.setText(subheading);
            bl2.setFont(BlueFonts.SEMIBOLD_BODYTEXT_FONT);
            titlesPanel.add(bl2, "w 10:100:, pushx, growx");
            add(titlesPanel, "pushx, grow");

            // Both labels share one tooltip; heading Orders and subheading Production give Orders
            // Production, two spaces apart.
            String toolTip = heading + "  " + subheading;
            bl.setToolTipText(toolTip);
            bl2.setToolTipText(toolTip);
        }
        revalidate();
        repaint();
    }
}
