/*
 * A Swing panel for choosing a time range as a start, a duration and an end, all backed by a
 * TimeRangeModel built from the tab's current time selection. The pin mode decides which side the
 * user edits: the pinned side shows date, hour and minute pickers, and the other side shows
 * read-only labels computed by the model. Each control listener writes into the model and calls
 * commitChanges, which re-runs refreshUI to rebuild every combo from the model and from the data
 * available on disk. While refreshUI runs, the refreshingUI flag makes the listeners ignore the
 * selection events the rebuild itself fires.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeRangeModel.PinMode;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.storage.DefaultDataAvailabilityHelper;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.util.DateUtils;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.combobox.DefaultDateModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Common ui for selecting a time range.
 */
public class TimeSelectionPanel extends ColoredPanel {
    private static final String TIMELINE_LEFT_GRAPHIC_PATH = "/com/zenlavio/factfinder/ui/resource/timeline_left.png";
    /**
     * The path starts with "/", so it resolves from the classpath root no matter which class loads
     * it. The icon sits in the second column beside the duration label.
     */
    private static final ImageIcon TIMELINE_LEFT_GRAPHIC = new ImageIcon(ABlueNodeRenderer.class.getResource(TIMELINE_LEFT_GRAPHIC_PATH));

    private static final String TIMELINE_RIGHT_GRAPHIC_PATH = "/com/zenlavio/factfinder/ui/resource/timeline_right.png";
    private static final ImageIcon TIMELINE_RIGHT_GRAPHIC = new ImageIcon(ABlueNodeRenderer.class.getResource(TIMELINE_RIGHT_GRAPHIC_PATH));
    

    protected static final Dimension ZERO_SIZE = new Dimension();
    
    protected static final Dimension PADDING_SIZE = new Dimension(42, 0);

    protected FactFinderTab tab;
    protected TimeRangeModel model;
    /**
     * Set to true while updateHoursCombo, updateMinutesCombo or initDurationsCombo rebuilds a
     * combo model, and set back to false afterwards.
     */
    private boolean fillingComboBox;
    /**
     * Guard that every listener except the rewind checkbox checks, so combo and picker events
     * fired while refreshUI pushes model values into the controls are not written back into the
     * model.
     */
    private boolean refreshingUI = false;
    /**
     * Set by the rewind checkbox listener and cleared by the next refreshUI, which uses it once to
     * move the range so it ends at the newest available time.
     */
    private boolean rewindChanged = false;
    protected DateComboBox startDateCombo = new DateComboBox();
    /**
     * Limits selectable days to those the model reports as having data (see TimeChooserDateModel).
     */
    protected DefaultDateModel startDateModel = new TimeChooserDateModel();
    protected TimeComboBox startHoursCombo = new TimeComboBox();
    protected JLabel startColonLabel = new JLabel();
    protected TimeComboBox startMinutesCombo = new TimeComboBox();
    protected JLabel startDateLabel = new JLabel();
    protected JLabel startTimeLabel = new JLabel();
    protected DateComboBox endDateCombo = new DateComboBox();
    protected DefaultDateModel endDateModel = new TimeChooserDateModel();
    protected TimeComboBox endHoursCombo = new TimeComboBox();
    protected JLabel endColonLabel = new JLabel();
    protected TimeComboBox endMinutesCombo = new TimeComboBox();
    protected JLabel endDateLabel = new JLabel();
    protected JLabel endTimeLabel = new JLabel();
    
    protected TimeComboBox durationCombo = new TimeComboBox();
    protected JButton moveDurationLeftButton = new JButton();
    protected JLabel moveDurationLeftLabel = new JLabel();
    protected JButton moveDurationRightButton = new JButton();
    protected JLabel moveDurationRightLabel = new JLabel();
    protected JRadioButton startRadioButton = new JRadioButton();
    protected JRadioButton durationRadioButton = new JRadioButton();
    protected JRadioButton endRadioButton = new JRadioButton();
    /**
     * Stays null unless the client profile and the tab both allow rewind data, so code that uses
     * it checks for null first.
     */
    protected JCheckBox useRewindCheckBox = null;
    private JLabel serverTimeLabel = new JLabel();

    /**
     * Create a time selection panel.
     */
    public TimeSelectionPanel(FactFinderTab tab, boolean allowCurrent) {
        super(Color.WHITE);
        this.tab = tab;
        // Rewind needs both the profile permission and the tab's consent. The same flag adds the
        // fourth layout row and the checkbox.
        boolean hasRewindData = (ClientProfileConfiguration.getCurrentCopy().allowsRewind() && tab.allowsRewindData());
        boolean hasBlackboxData = tab.getModelGraph().getModelCreationParameters().blackbox;
        boolean hasEndNow = tab.getOwningFrame().isSnapshot();
        Integer globalPinMode = tab.getUIConfiguration().getTimeRangePinMode();
        // A stored integer pin mode from the UI configuration wins. With none stored, the end is
        // pinned.
        TimeRangeModel.PinMode pinMode = (globalPinMode != null ? PinMode.getPinMode(globalPinMode) : PinMode.PIN_END);
        model = new TimeRangeModel(tab.getTimeSelection(), hasEndNow, hasBlackboxData, pinMode);
                
        // Five columns: the start column is right-aligned and fixed at 130 px, then three middle
        // columns (left timeline graphic, duration, right timeline graphic), then the end column,
        // also fixed at 130 px, with 16 px gaps on each side of the middle.
        String col = "[right, 130!]16[][][]16[130!]";
        // Three rows of controls, plus a rewind row 25 px lower only when rewind is offered.
        String row = "[][][]" + (hasRewindData ? "25[]" : "");
        // hidemode 2 gives hidden components zero size and zero gaps. refreshUI relies on this to
        // swap combos and labels that share a cell depending on the pin mode.
        setLayout(new MigLayout("ins 0, gap 0 5, hidemode 2", col, row));
        
        // Init start time (add for 1st col)
        ButtonGroup buttonGroup = new ButtonGroup();
        // The start and end radio buttons share one group, so selecting one clears the other.
        buttonGroup.add(startRadioButton);
        startRadioButton.setText("Start");
        startRadioButton.setOpaque(false);
        Font boldFont = startRadioButton.getFont().deriveFont(Font.BOLD);
        startRadioButton.setFont(boldFont);
        startRadioButton.setForeground(ZenlaVioColors.DARKEST_BLUE);
        // Text left of the button and right alignment keep the radio dot next to the timeline
        // graphic.
        startRadioButton.setHorizontalTextPosition(SwingConstants.LEFT);
        startRadioButton.setHorizontalAlignment(SwingConstants.RIGHT);
        startRadioButton.setToolTipText("Click to specify start time (end time will be calculated)");
        add(startRadioButton);

        // Start timeline grafic - add for 2nd col
        add(new JLabel(TIMELINE_LEFT_GRAPHIC), "gapright 5");

        // Duration label = add for 3rd col
        JLabel durLabel = new JLabel("Duration");
        durLabel.setFont(boldFont);
        durLabel.setForeground(ZenlaVioColors.DARKEST_BLUE);
        add(durLabel);
        
        // End timeline grafic - add for 4th col
        add(new JLabel(TIMELINE_RIGHT_GRAPHIC), "gapleft 5");

        // Add end for 5th col
        endRadioButton.setText("End");
        endRadioButton.setOpaque(false);
        endRadioButton.setFont(boldFont);
        endRadioButton.setForeground(ZenlaVioColors.DARKEST_BLUE);
        endRadioButton.setToolTipText("Click to specify end time (start time will be calculated)");
        buttonGroup.add(endRadioButton);
        add(endRadioButton, "left, wrap");
        
        // Start Hours combo box
        startHoursCombo.setToolTipText("Hours");
        // "split 4" puts the hours combo, colon, minutes combo and start time label into the one
        // start-column cell. Only the combos or only the label is visible, depending on pin mode.
        add(startHoursCombo, "split 4, right, w 65!");
        
        // Colon that comes between hours and minutes
        startColonLabel.setText(":");
        startColonLabel.setFont(BlueFonts.BOLD_HEADING_FONT);
        // The negative padding nudges the colon up and left so it lines up between the two combos.
        add(startColonLabel, "gapright 1, pad -4 -2 0 0");

        // Start minutes combo box
        startMinutesCombo.setToolTipText("Minutes");
        add(startMinutesCombo, "w 45!");

        // Add start time
        startTimeLabel.setFont(startTimeLabel.getFont().deriveFont(Font.BOLD));
        // Shares the cell with the start combos and is shown only when the end is pinned, so the
        // computed start time appears as text.
        add(startTimeLabel,  "aligny center, right, gapright 5");

        // Add Duration combo box spanning the middle columns
        add(durationCombo, "alignx center, spanx 3");

        // Add end time
        endTimeLabel.setFont(startTimeLabel.getFont().deriveFont(Font.BOLD));
        // First of four items in the end cell, mirroring the start cell. It is visible only when
        // the start is pinned.
        add(endTimeLabel, "split 4, aligny center, gapleft 5");
        
        // End Hours combo box
        endHoursCombo.setToolTipText("Hours");
        add(endHoursCombo, "w 65!");

        // Colon that comes between hours and minutes
        endColonLabel.setText(":");
        endColonLabel.setFont(BlueFonts.BOLD_HEADING_FONT);
        add(endColonLabel, "gapright 1, pad -4 -2 0 0");

        // End Minutes combo box
        endMinutesCombo.setToolTipText("Minutes");
        add(endMinutesCombo, "w 45!, wrap");

        // Start date picker - just need the date part
        JTextField text = (JTextField) startDateCombo.getEditor().getEditorComponent();
        // Assumes the date combo's editor component is a JTextField; the cast fails otherwise.
        text.setFont(text.getFont().deriveFont(Font.BOLD));
        // Each picker gets its own availability-aware date model. refreshUI gives both the same
        // maximum date.
        startDateCombo.setDateModel(startDateModel);
        startDateCombo.setShowNoneButton(false);
        startDateCombo.setShowWeekNumbers(false);
        // The picker and the read-only start date label share one cell; refreshUI shows exactly
        // one of them.
        add(startDateCombo, "split 2, right, w 121!");

        // Start date label
        startDateLabel.setFont(startDateLabel.getFont().deriveFont(Font.BOLD));
        startDateLabel.setForeground(ZenlaVioColors.GRAY);
        add(startDateLabel, "aligny top, right, gapright 5");
        
        // End date label
        endDateLabel.setFont(endDateLabel.getFont().deriveFont(Font.BOLD));
        endDateLabel.setForeground(ZenlaVioColors.GRAY);
        // "skip 3" jumps the three middle columns so the end date label and picker land in the end
        // column.
        add(endDateLabel, "split 2, skip 3, aligny top, left, gapleft 5");

        // End date picker - just need the date part
        JTextField endT = (JTextField) endDateCombo.getEditor().getEditorComponent();
        endT.setFont(endT.getFont().deriveFont(Font.BOLD));
        endDateCombo.setDateModel(endDateModel);
        endDateCombo.setShowNoneButton(false);
        endDateCombo.setShowWeekNumbers(false);
        add(endDateCombo, "w 121!");

        // If applicable, add rewind checkbox across all columns on a new row
        if (hasRewindData) {
            // The initial state comes from the model, and the listener is added only afterwards,
            // so this setSelected fires nothing.
            useRewindCheckBox = new JCheckBox("Use Collector Rewind Data");
            useRewindCheckBox.setOpaque(false);
            useRewindCheckBox.setSelected(model.isRewindData());
            add(useRewindCheckBox, "newline, spanx 9, split 2, center, pad 0 -5 0 0");
            ContextualHelpButton helpButton = new ContextualHelpButton("UserPreferences", true);
            add(helpButton, "pad 0 -5 0 0");
        }
        // Populating the controls before listeners exist keeps the initial fill from being written
        // back into the model.
        refreshUI();
        addActionListeners();
        
        // Deferred so focus is requested after the panel is realised. It goes to whichever hours
        // combo refreshUI left enabled: start unless the end is pinned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (startHoursCombo.isEnabled()) {
                    startHoursCombo.requestFocusInWindow();                    
                } else {
                    endHoursCombo.requestFocusInWindow();
                }
            }
        });
    }

    /**
     * Adds UI listeners so that when UI changes occur, the model can be updated.
     */
    protected void addActionListeners() {
        
        startRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    // Changing the pin mode only changes which side is editable. commitChanges
                    // then refreshes so the controls swap visibility.
                    model.setPinMode(PinMode.PIN_START);
                    commitChanges();
                }
            }
        });
        
        endRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    model.setPinMode(PinMode.PIN_END);
                    commitChanges();
                }
            }
        });
        
        startHoursCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    // The type check skips events with no selection, for example while the combo's
                    // items are being replaced.
                    if (startHoursCombo.getSelectedItem() instanceof EnableableComboBoxValue) {
                        Integer value = (Integer) ((EnableableComboBoxValue) startHoursCombo.getSelectedItem()).val;
                        Calendar start = model.getStartTime();
                        // Only the hour changes, and the range is re-set from the new start with
                        // the model's current duration. For example, start 10:30 with a 1 h
                        // duration and hour 14 gives start 14:30 with a 1 h duration.
                        start.set(Calendar.HOUR_OF_DAY, value);
                        model.setTimeRange(start, model.getDuration());
                        commitChanges();
                    }
                }
            }
        });
        
        startMinutesCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    // The minutes combo lists 0 to 59 in order, so the selected index is the
                    // minute itself.
                    int minute = startMinutesCombo.getSelectedIndex();
                    Calendar start = model.getStartTime();
                    start.set(Calendar.MINUTE, minute);
                    model.setTimeRange(start, model.getDuration());
                    commitChanges();
                }
            }
        });
        
        startDateCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    Calendar start = model.getStartTime();
                    Calendar startDate = startDateCombo.getCalendar();
                    // Only year, month and day come from the picker; the hour and minute of the
                    // model's start time are kept.
                    start.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
                    start.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
                    start.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
                    model.setTimeRange(start, model.getDuration());
                    commitChanges();
                }
            }
        });

        durationCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if(!refreshingUI) {
                    DurationValue value = (DurationValue)durationCombo.getSelectedItem();
                    System.out.println("duration action performed, selected item = " + value);
                    if(value != null) {
                        // The chosen duration is applied backwards from a pinned end and forwards
                        // from the start otherwise. For example, end 12:00 pinned with 2 h chosen
                        // gives 10:00 to 12:00.
                        if(model.isEndPinned()) {
                            model.setTimeRange(((Duration) value.val).getMS(), model.getEndTime());
                        } else {
                            model.setTimeRange(model.getStartTime(), ((Duration) value.val).getMS());
                        }
                        commitChanges();
                    }
                }
            }
        });

        endHoursCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    if (endHoursCombo.getSelectedItem() instanceof EnableableComboBoxValue) {
                        Integer value = (Integer) ((EnableableComboBoxValue) endHoursCombo.getSelectedItem()).val;
                        Calendar end = model.getEndTime();
                        end.set(Calendar.HOUR_OF_DAY, value);
                        // The end-anchored overload keeps the model duration, so changing the end
                        // hour shifts the start by the same amount.
                        model.setTimeRange(model.getDuration(), end);
                        commitChanges();
                    }
                }
            }
        });

        endMinutesCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if(!refreshingUI) {
                    int minute = endMinutesCombo.getSelectedIndex();
                    Calendar end = model.getEndTime();
                    end.set(Calendar.MINUTE, minute);
                    model.setTimeRange(model.getDuration(), end);
                    commitChanges();
                }
            }
        });

        endDateCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (! refreshingUI) {
                    Calendar end = model.getEndTime();
                    Calendar endDate = endDateCombo.getCalendar();
                    end.set(Calendar.YEAR, endDate.get(Calendar.YEAR));
                    end.set(Calendar.MONTH, endDate.get(Calendar.MONTH));
                    end.set(Calendar.DAY_OF_MONTH, endDate.get(Calendar.DAY_OF_MONTH));
                    model.setTimeRange(model.getDuration(), end);
                    commitChanges();
                }
            }
        });

        if(useRewindCheckBox != null) {
            useRewindCheckBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    // Has no refreshingUI guard. Setting rewindChanged makes the following refresh
                    // re-enumerate data for the new mode and re-anchor the range at the newest
                    // available time.
                    model.setRewindData(useRewindCheckBox.isSelected());
                    rewindChanged = true;
                    commitChanges();
                }
            });
        }
    }

    /**
     * Refresh the UI based on current model data.
     */
    protected void refreshUI() {

        // Set for the whole refresh and reset in finally, so listeners work again even if a step
        // throws.
        refreshingUI = true;
        try {

            // Find the max date available
            StorageDirTools.StorageFileInfo[] availableData = tab.getOwningFrame().enumerateAvailableData(model.isRewindData());
            model.setAvailableData(availableData);
            
            GregorianCalendar maxDate = new GregorianCalendar();

            //  For live and modes without a known end time, use the current
            // Live Model's right time. Otherwise use the date set by the 
            // data collector.
            if(!model.isSnapshot() && !model.isRewindData()) {
                long rightTime = ConsoleMain.getConsoleLiveModel().getTimeSelection().getRightTime();
                maxDate.setTimeInMillis(rightTime);
            } else {
                maxDate.setTimeInMillis(DefaultDataAvailabilityHelper.getMaxAvailableTime(availableData).getTimeInMillis());
            }
            
            // The same maximum bounds both pickers. updateMinutesCombo reads it back from
            // startDateModel for both sides.
            startDateModel.setMaxDate(maxDate);
            endDateModel.setMaxDate(maxDate);

            // Check if user toggled rewind on/off.
            // If so, reset the time range to the max available time.
            if (rewindChanged) {
                rewindChanged = false;
                // Keeps the duration and moves the end to the maximum date, so toggling rewind
                // always lands on the newest data.
                model.setTimeRange(model.getDuration(), maxDate);
            }

            PinMode pinMode = model.getPinMode();
            // For a pin mode other than start or end, both flags are false and both sides stay
            // editable.
            boolean startPinned = pinMode == PinMode.PIN_START;
            boolean endPinned = pinMode == PinMode.PIN_END;
           
            // Start Date
            Calendar startTime = model.getStartTime();
            // With the end pinned, the start is derived, so its picker is hidden and disabled and
            // the formatted date and time labels show instead.
            startDateCombo.setCalendar(startTime);
            startDateCombo.setEnabled(!endPinned);
            startDateCombo.setVisible(!endPinned);
            
            startDateLabel.setText(DateUtils.DATE_MEDIUM.format(model.getStartTime().getTime()));
            startDateLabel.setVisible(endPinned);
            startTimeLabel.setText(DateUtils.TIME_SHORT.format(model.getStartTime().getTime()));
            startTimeLabel.setVisible(endPinned);
            
            // End Date
            endDateLabel.setText(DateUtils.DATE_MEDIUM.format(model.getEndTime().getTime()));
            endDateLabel.setVisible(startPinned);
            endTimeLabel.setText(DateUtils.TIME_SHORT.format(model.getEndTime().getTime()));
            endTimeLabel.setVisible(startPinned);
            Calendar endTime = model.getEndTime();
            endDateCombo.setCalendar(endTime);
            endDateCombo.setEnabled(!startPinned);
            endDateCombo.setVisible(!startPinned);

            // Hours and Minutes combo boxes
            updateHoursCombo(startHoursCombo, true);
            startHoursCombo.setEnabled(!endPinned);
            updateMinutesCombo(startMinutesCombo, true);
            startMinutesCombo.setEnabled(!endPinned);
            startHoursCombo.setVisible(!endPinned);
            startColonLabel.setVisible(!endPinned);
            startMinutesCombo.setVisible(!endPinned);
            
            // Duration combo box
            initDurationsCombo();
            durationCombo.getSelectedIndex();
            durationCombo.getItemCount();

            // Hours and Minutes combo boxes
            updateHoursCombo(endHoursCombo, false);
            endHoursCombo.setEnabled(!startPinned);
            updateMinutesCombo(endMinutesCombo, false);
            endMinutesCombo.setEnabled(!startPinned);
            endHoursCombo.setVisible(!startPinned);
            endColonLabel.setVisible(!startPinned);
            endMinutesCombo.setVisible(!startPinned);

            // Start/End radio buttons
            startRadioButton.setSelected(startPinned);
            endRadioButton.setSelected(endPinned);
            
            updateServerTimeLabel();
        } finally {
            refreshingUI = false;
        }
    }

    /**
     * Get the time selection
     * @return the selected historical time
     */
    public HistoricalTime getSelectedTime() {
        // Delegates to the model, which holds the range as edited in this panel.
        return model.getHistoricalTime();
    }

    public boolean isRewindData() {
        return model.isRewindData();
    }
    
    public PinMode getPinMode() {
        return model.getPinMode();
    }

    /**
     * Changes to the model should normally be committed when we are not in 
     * refreshingUI mode, as possibly initiated from an ActionListener.
     */
    protected void commitChanges() {
        // Every listener path ends here, so a subclass that overrides this changes what happens
        // after each edit.
        refreshUI();
    }
    
    /**
     * Convenience method for creating a JLabel for use as a section title.
     * 
     * @param title  title text
     * @return JLabel
     */
    protected JLabel createLabel(String title) {
        // Section title style: bold, opaque light-gray background, 6 px top and bottom and 7 px
        // left and right padding, right-aligned text.
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setOpaque(true);
        label.setBackground(ZenlaVioColors.LIGHT_GRAY_F4);
        label.setForeground(ZenlaVioColors.DARK_GRAY_40);
        label.setBorder(BorderFactory.createEmptyBorder(6, 7, 6, 7));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
    }

    /**
     * An inner (non-static) class so it can query the enclosing panel's model for days with data.
     */
    private class TimeChooserDateModel extends DefaultDateModel {
        TimeChooserDateModel
            () {
            super();
        }

        /**
            * Checks if a date is valid or not. This implementation checks the
            * day against the model's available days for that month.
            *
            * @param date the date to be tested.
            * @return true if the date is valid; false otherwise.
            */
        @Override
        public boolean isValidDate
            (Calendar date){
            try {
                if (date != null) {
                    // The day of month is made zero-based to index the model's per-month boolean
                    // array. For example, 5 March reads element 4 of the array for that year and
                    // month.
                    int day = date.get(Calendar.DATE) - 1;

                    boolean[] daysInMonth =
                        model.getAvailableDays(date.get(Calendar.YEAR), date.get(Calendar.MONTH));
                    // Days beyond the array's length, or an index exception from the model, fall
                    // through to the DefaultDateModel check.
                    if (daysInMonth.length > day) {
                        return (daysInMonth[day]);
                    }
                }
            }
            catch(ArrayIndexOutOfBoundsException e) {
                // Fall back to the default check.
            }
            return super.isValidDate(date);
        }
    }
    
    /**
     * A JComboBox whose own listener records the selected item whenever an event arrives outside a
     * refresh.
     */
    private class TimeComboBox extends JComboBox {
        public TimeComboBox() {
            addActionListener(new ActionListener() {
                private Object lastSelectedItem = getSelectedItem();
                public void actionPerformed(ActionEvent e) {
                    if (!refreshingUI) {
                       lastSelectedItem = getSelectedItem();
                    }
                }
            });
        }
    }

    /**
     * Builds 24 entries for hours 0 to 23, each enabled or greyed by the model's available-hours
     * array, which must hold at least 24 entries. It selects the calendar's hour and returns that
     * index, which equals the hour because every hour is added.
     */
    protected int updateHoursCombo(JComboBox comboBox, boolean isStart) {
        fillingComboBox = true;
        Calendar cal = (isStart ? model.getStartTime() : model.getEndTime());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int lastValidHour = -1;
        int hourIndex = -1;
        boolean[] validHours = model.getAvailableHours();

        Vector<HourValue> hours = new Vector<HourValue>();
        int h = 0;
        // When the loop ends, lastValidHour is 23 and hourIndex equals the calendar's hour.
        for (h=0; h < 24; h++) {
            lastValidHour = h;
            if (h == hour) {
                hourIndex = hours.size();
            }
            hours.add(new HourValue(h, validHours[h]));
        }
        // A fresh model replaces all items each time. The selection events this fires are ignored
        // because refreshUI has refreshingUI set.
        comboBox.setModel(new DefaultComboBoxModel(hours));
        if (hourIndex == -1) {
            comboBox.setSelectedIndex(hours.size() - 1);
            hourIndex = lastValidHour;
        } else {
            comboBox.setSelectedIndex(hourIndex);
        }
        fillingComboBox = false;
        return hourIndex;
    }

    /**
     * Pairs a combo value with an enabled flag. In this class the flag only changes how the item's
     * text is rendered.
     */
    protected static class EnableableComboBoxValue {

        public Object val;
        public boolean enabled;

        public EnableableComboBoxValue(Object v, boolean b) {
            val = v;
            enabled = b;
        }

        protected String decorate(String text) {
            // Enabled items render bold; disabled ones render in a grey font through Swing's HTML
            // label support.
            String decor = (enabled ? "<html><b>" : "<html><font color=\"#888888\">") + text;
            return decor;
        }
    }

    protected static class HourValue extends EnableableComboBoxValue {

        protected static SimpleDateFormat sdf;
        static {
            init();
        }

        protected static void init() {
            // Formats 19:32 with the default locale's time format. A 24-hour locale starts with
            // "1" ("19:32"), a 12-hour one with "7" ("7:32 PM"), which picks "HH" or "h a".
            Date d = new GregorianCalendar(2008, Calendar.JANUARY, 24, 19, 32).getTime();
            String s = SimpleDateFormat.getTimeInstance().format(d);
            boolean is24 = (s.charAt(0) == '1');
            sdf = new SimpleDateFormat(is24 ? "HH" : "h a");
        }

        public HourValue(int h, boolean b) {
            super(h, b);
        }
        
        public String toString() {
            // Any fixed day works because only the hour is formatted. For example, 14 renders as
            // "14" or "2 PM".
            String s = sdf.format(new GregorianCalendar(2008, Calendar.FEBRUARY, 1, (Integer)val, 0).getTime());
            return decorate(s);
        }
    }

    /**
     * Builds 60 minute entries for the calendar's date and hour. Entry m is enabled when minute
     * m−1 of that hour is no later than the pickers' maximum date. It selects and returns the
     * calendar's minute.
     */
    protected int updateMinutesCombo(JComboBox comboBox, boolean isStart) {
        fillingComboBox = true;
        Calendar cal = (isStart ? model.getStartTime() : model.getEndTime());

        int minute = cal.get(Calendar.MINUTE);

        Vector<MinuteValue> minutes = new Vector<MinuteValue>();
        int m = 0;
        for (m=0; m < 60; m++) {
            // Lenient calendar arithmetic turns minute −1 into minute 59 of the previous hour. For
            // example, with a maximum of 14:20 and hour 14, entry 21 (14:20) is enabled and entry
            // 22 (14:21) is greyed.
            Calendar min = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal
                .get(Calendar.HOUR_OF_DAY), m - 1); 
            minutes.add(new MinuteValue(m, min.getTimeInMillis() <= startDateModel.getMaxDate().getTimeInMillis()));
        }
        comboBox.setModel(new DefaultComboBoxModel(minutes));
        // Safe as an index because entries 0 to 59 are in minute order.
        comboBox.setSelectedIndex(minute);
        fillingComboBox = false;
        return minute;
    }

    protected static class MinuteValue extends EnableableComboBoxValue {

        public MinuteValue(Integer m, boolean b) {
            super(m, b);
        }
       
        public String toString() {
            // Two-digit, zero-padded, so 5 renders as "05".
            String s = String.format("%02d", (Integer)val);
            return decorate(s);
        }
    }

    /**
     * Offers only durations from ten minutes to one day inclusive, marks each valid or not for the
     * current data, and keeps or picks a selection before matching the model's duration.
     */
    protected void initDurationsCombo() {
        fillingComboBox = true;
        ArrayList<Duration> durationItems = new ArrayList<Duration>( Arrays.asList(Duration.values()));
        // Iterating from the end means each removal shifts only entries already checked.
        for (int i = durationItems.size()-1; i >= 0; i--) {
            if (durationItems.get(i).getMS() < Duration.TEN_MINUTES.getMS()) {
                durationItems.remove(i);
            } else if (durationItems.get(i).getMS() > Duration.ONE_DAY.getMS()) {
                durationItems.remove(i);
            }
        }

        // Captured before clearing so the same duration can be reselected after the rebuild.
        // removeAllItems fires events that the refreshingUI guard absorbs.
        DurationValue selectedItem = (DurationValue) durationCombo.getSelectedItem();
        durationCombo.removeAllItems();
        // Only populate the durations when some data is available
        Calendar minAvail = DefaultDataAvailabilityHelper.getMinAvailableTime(model.getNdatAvailableData());
        // With no data available, the list stays empty and nothing is selected here.
        if (minAvail != null) {
            for (Duration duration : durationItems) {
                boolean isValid = model.isDurationValid(duration);
                DurationValue durVal = new DurationValue(duration, isValid);
                durationCombo.addItem(durVal);
                if (selectedItem == null) {
                    // On the first fill, the first valid duration of at least one hour becomes the
                    // default. Assigning selectedItem stops later items from overriding it.
                    if (duration.getMS() >= Duration.ONE_HOUR.getMS() && isValid) {
                        durationCombo.setSelectedIndex(durationCombo.getItemCount() - 1);
                        selectedItem = durVal;
                    }
                } else {
                    // On later fills, the previously chosen Duration constant is reselected by
                    // identity.
                    if (selectedItem.val == duration) {
                        durationCombo.setSelectedIndex(durationCombo.getItemCount() - 1);
                    }
                }
            }
            fillingComboBox = false;            
        }
        // The model's duration, when it exactly matches an item's milliseconds, overrides the
        // selection made above.
        updateDurationsComboSelection();
    }

    protected static class DurationValue extends EnableableComboBoxValue {

        public DurationValue(Duration m, boolean b) {
            super(m, b);
        }
       
        public String toString() {
            String s = ((Duration)val).toString();
            return decorate(s);
        }
    }

    /**
     * Insure that the duration combo box selected item reflects the model duration.
     */
    protected void updateDurationsComboSelection() {
        
        // Selects the first item whose milliseconds equal the model duration. With no match, the
        // selection set by initDurationsCombo stays.
        for(int i = 0; i < durationCombo.getItemCount();i++) {
            DurationValue durVal = (DurationValue)durationCombo.getItemAt(i);
            if(((Duration) durVal.val).getMS() == model.getDuration()) {
                durationCombo.setSelectedIndex(i);
                return;
            }
        }
    }
    
    protected void updateServerTimeLabel() {
        // HTML markup lets the server time appear bold inside the sentence.
        StringBuilder text = new StringBuilder("<html>");
        text.append("Current Management Server time is <b>");
        text.append(DateUtils.TIME_DATE_SHORT_TZ.format(model.getCurrentServerTime()));
        text.append("</b>");
        
        serverTimeLabel.setText(text.toString());
    }

    /**
     * Moves the duration selection one item up the list and does nothing at the first item. The
     * index change fires the duration listener, which applies it according to the pin mode.
     */
    protected void bumpEndEarlier() {
        int idx = durationCombo.getSelectedIndex();
        idx--;
        if(idx >= 0) {
            durationCombo.setSelectedIndex(idx);
        }
    }

    /**
     * Moves the duration selection one item down the list and does nothing at the last item, again
     * through the duration listener.
     */
    protected void bumpEndLater() {
        int idx = durationCombo.getSelectedIndex();
        idx++;
        if(idx < durationCombo.getItemCount()) {
            durationCombo.setSelectedIndex(idx);
        }
    }
}
