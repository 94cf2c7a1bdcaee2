/*
 * Builds a dialog that lets the user pick a historical time range for a FactFinder tab or switch
 * it back to live data. The constructor records the tab and makes updateButton the root pane's
 * default button. createContentPanel then assembles a white panel with a heading, a
 * current-server-time line, a TimeSelectionPanel and a bottom bar of Show Live, Show Range and
 * Cancel buttons. Show Live and Cancel always dispose the dialog. Show Range does so only once a
 * time is selected, after passing that time and a rewind flag to the tab and storing the pin mode
 * in the tab's UI configuration.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DateUtils;
import com.jidesoft.dialog.ButtonPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class TimeSelectionDialog extends BlueDialog {

    private static final String PLAY_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/play_blue_12x16.png";
    /**
     * The paths begin with '/', so getResource looks them up from the classpath root;
     * ABlueNodeRenderer's class serves only to reach a resource loader.
     */
    private static ImageIcon PLAY_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PLAY_ICON_PATH));

    private static final String PLAY_DISABLED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/play_blue_disabled_12x16.png";
    private static ImageIcon PLAY_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PLAY_DISABLED_ICON_PATH));

    private FactFinderTab tab;
    /**
     * Created as a field rather than in createContentPanel so the constructor can register it as
     * the default button; its label and action are attached later, in createContentPanel.
     */
    private JButton updateButton = new JButton();


    public TimeSelectionDialog(FactFinderTab tab) {
        super(tab.getOwningFrame(), "Change Time Range", false);
        this.tab = tab;
        // Pressing Enter in the dialog triggers updateButton, which is Show Range.
        getRootPane().setDefaultButton(updateButton);
    }

    @Override
    public JComponent createContentPanel() {
        // Disposing on close makes the window's close box end the dialog the same way the buttons'
        // dispose calls do.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel contentPanel = new ColoredPanel(Color.WHITE);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createLineBorder(ZenlaVioColors.GRAY));


        JPanel headerPanel = new ColoredPanel(Color.WHITE);
        // MigLayout insets are top, left, bottom, right; flowy stacks the title and the time line
        // vertically with zero gaps.
        headerPanel.setLayout(new MigLayout("ins 15 20 20 10, gap 0 0, flowy"));

        JLabel titleLabel = new JLabel("Change Time Range");
        titleLabel.setForeground(ZenlaVioColors.DARK_BLUE);
        titleLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT3);
        headerPanel.add(titleLabel);

        // Snapshot frames get no time line. Otherwise the right edge of the live model's time
        // selection, a millisecond value turned into a Date, is reported as the current server
        // time.
        if (!tab.getOwningFrame().isSnapshot()) {
            JLabel currentTimeLabel = new JLabel();
            currentTimeLabel.setForeground(ZenlaVioColors.DARK_WARM_GRAY);
            currentTimeLabel.setFont(BlueFonts.THIN_HEADING_FONT);
            TimeSelection timeSelection = ConsoleMain.getConsoleLiveModel().getTimeSelection();
            Date date = new Date(timeSelection.getRightTime());
            currentTimeLabel.setText("<html>Current Management Server time is " + DateUtils.TIME_DATE_SHORT_TZ.format(date));
            headerPanel.add(currentTimeLabel);
        }

        contentPanel.add(headerPanel, BorderLayout.NORTH);

        // Final so the Show Range action below can read the user's selection from it at click
        // time.
        final TimeSelectionPanel timeSelectionPanel = new TimeSelectionPanel(tab, true);
        timeSelectionPanel.setBorder(BorderFactory.createEmptyBorder(15, 30, 30, 35));



        contentPanel.add(timeSelectionPanel, BorderLayout.CENTER);

        JPanel southPanel = new ColoredPanel(ZenlaVioColors.LIGHT_GRAY_F4);
        southPanel.setBorder(new MatteBorder(1, 0, 0, 0, ZenlaVioColors.LIGHT_GRAY_C8));
        southPanel.setLayout(new MigLayout("ins 10 10 10 10, flowx, gapx 15"));


        // Switches the tab to live data and closes the dialog; the button is disabled whenever the
        // tab reports that live data is not allowed.
        JButton button = new JButton(new AbstractAction("Show Live") {
            @Override
            public void actionPerformed(ActionEvent e) {
                tab.setLive();
                dispose();
            }
        });
        button.setIcon(PLAY_ICON);
        button.setDisabledIcon(PLAY_DISABLED_ICON);
        button.setToolTipText("Show live data");
        button.setEnabled(tab.allowShowLiveButton());
        // pushx gives this cell the spare width, which pushes Show Range and Cancel to the right.
        southPanel.add(button, "pushx");

        updateButton.setAction(new AbstractAction("Show Range") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HistoricalTime selectedTime = timeSelectionPanel.getSelectedTime();
                // With a null selection nothing is applied, nothing is logged and the dialog stays
                // open.
                if (selectedTime != null) {
                    boolean rewind = false;
                    // The finally block disposes the dialog even if logging, setTime or storing
                    // the pin mode throws, and the exception still propagates afterwards.
                    try {
                        rewind = timeSelectionPanel.isRewindData();
                        Globals.Log.info("Setting time range: " + Duration.calculateDuration(selectedTime).toString() + " " +
                                selectedTime.getDurationRelation() + " " + DateUtils.TIME_DATE_MEDIUM.format(selectedTime.getTargetTime()) +
                                " (rewind = " + rewind);
                        tab.setTime(selectedTime, rewind);
                        // Stored as the pin mode's integer value, after the new time has been
                        // applied to the tab.
                        tab.getUIConfiguration().setTimeRangePinMode(timeSelectionPanel.getPinMode().getIntValue());

                    } finally {
                        dispose();
                    }
                }
            }
        });
        southPanel.add(updateButton);

        AbstractAction cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        southPanel.add(new JButton(cancelAction));


        contentPanel.add(southPanel, BorderLayout.SOUTH);


        return contentPanel;
    }

    /**
     * Returns null; the heading is built inside createContentPanel instead.
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Returns null; the three action buttons live in the content panel's south bar instead.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        return null;
    }
}
