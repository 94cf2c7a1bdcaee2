/*
 * Shows a tab's historical time range as a start date and time, a timeline graphic with the
 * duration, an end date and time, and arrow buttons that move the range earlier or later by half
 * its duration. refreshUI(FactFinderTab) reads the tab's time selection and available storage into
 * the shared ViewModel, then the protected overload copies that model onto the labels and buttons.
 * The arrow actions build a new HistoricalTime around a shifted target and hand it to the tab,
 * using the tab and currDuration that refreshUI(FactFinderTab) stores, so that call must come
 * before any click. HeaderPanel is a separate title strip with edit and live buttons whose actions
 * are bound by initActions.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.DefaultDataAvailabilityHelper;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.util.DateUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class HistoricalTimeControlsPanel extends ColoredPanel {

  private static final String TIME_RANGE_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/time_range_76x21.png";
  /**
   * Each icon path is absolute, so it resolves from the classpath root whichever class performs
   * the lookup; a missing resource yields a null URL, which makes the ImageIcon constructor throw
   * during class initialization.
   */
  private static ImageIcon TIME_RANGE_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(TIME_RANGE_ICON_PATH));
  private static final String TIME_RANGE_DISABLED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/time_range_disabled_76x21.png";
  private static ImageIcon TIME_RANGE_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(TIME_RANGE_DISABLED_ICON_PATH));

  private static final String EDIT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/change_70x21.png";
  private static ImageIcon EDIT_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(EDIT_ICON_PATH));
  private static final String EDIT_DISABLED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/change_disabled_70x21.png";
  private static ImageIcon EDIT_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(EDIT_DISABLED_ICON_PATH));

  private static final String PLAY_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/play_blue_21x21.png";
  private static ImageIcon PLAY_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PLAY_ICON_PATH));

  private static final String TIMELINE_GRAPHIC_PATH = "/com/zenlavio/factfinder/ui/resource/timeline.png";
  protected static final ImageIcon TIMELINE_GRAPHIC = new ImageIcon(ABlueNodeRenderer.class.getResource(TIMELINE_GRAPHIC_PATH));

  private static final String REWIND_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/rewind_7x7.png";
  private static ImageIcon REWIND_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(REWIND_ICON_PATH));

  private static final String MOVE_LEFT_PATH = "/com/zenlavio/factfinder/ui/resource/move_left_21x21.png";
  protected static final ImageIcon MOVE_LEFT_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(MOVE_LEFT_PATH));
  private static final String MOVE_LEFT_DISABLED_PATH = "/com/zenlavio/factfinder/ui/resource/move_left_disabled_21x21.png";
  protected static final ImageIcon MOVE_LEFT_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(MOVE_LEFT_DISABLED_PATH));

  private static final String MOVE_RIGHT_PATH = "/com/zenlavio/factfinder/ui/resource/move_right_21x21.png";
  protected static final ImageIcon MOVE_RIGHT_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(MOVE_RIGHT_PATH));
  private static final String MOVE_RIGHT_DISABLED_PATH = "/com/zenlavio/factfinder/ui/resource/move_right_disabled_21x21.png";
  protected static final ImageIcon MOVE_RIGHT_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(MOVE_RIGHT_DISABLED_PATH));


  /**
   * The deemphasized color is used for dates and step labels, and the emphasized color for the
   * duration under the timeline.
   */
  protected final static Color DEEMPHASIZED_COLOR = ZenlaVioColors.GRAY;
  protected final static Color EMPHASIZED_COLOR = ZenlaVioColors.DARK_GRAY_40;




  /**
   * Holds the display text and flags for one refresh. It is filled by refreshUI(FactFinderTab) or
   * createTestModel and read only by refreshUI(FactFinderTab, ViewModel).
   */
  public static class ViewModel {
    String startDate;
    String startTime;
    String duration;
    String prevNextValue;
    String endDate;
    String endTime;
    boolean enablePrevButton;
    boolean enableNextButton;
    boolean useRewindData;

    /**
     * Fixed sample for main: a ten-minute range with a 5m step, matching the half-duration step
     * that refreshUI computes.
     */
    public static ViewModel createTestModel() {
      ViewModel model = new ViewModel();
      model.startDate = "2/1/2013";
      model.startTime = "2:00 PM";
      model.duration = "10m";
      model.endDate = "2/1/2013";
      model.endTime = "2:10 PM";
      model.enablePrevButton = true;
      model.enableNextButton = true;
      model.prevNextValue = "5m";
      model.useRewindData = false;
      return model;
    }
  }

  /**
   * The same instance is overwritten on every refresh; shiftTime also reads its useRewindData.
   */
  private ViewModel viewModel = new ViewModel();

  /**
   * With doubleHeight, dates sit above times and step labels sit under the arrows; otherwise each
   * date and time share one row.
   */
  private boolean doubleHeight;
  private boolean opaque;
  protected IconButton prevButton = new IconButton();
  protected JLabel prevLabel = new JLabel();
  protected JLabel startDateLabel = new JLabel();
  protected JLabel startTimeLabel = new JLabel();
  protected JLabel durationLabel = new JLabel();
  protected JLabel endDateLabel = new JLabel();
  protected JLabel endTimeLabel = new JLabel();
  protected IconButton nextButton = new IconButton();
  protected JLabel nextLabel = new JLabel();
  protected JLabel rewindLabel = new JLabel();


  public HistoricalTimeControlsPanel() {
    this(true, true);
  }


  public HistoricalTimeControlsPanel(boolean doubleHeight, boolean opaque) {
    // A non-opaque panel passes a null background to ColoredPanel.
    super(opaque ? ZenlaVioColors.HISTORICAL_BG_COLOR : null);
    this.opaque = opaque;
    this.doubleHeight = doubleHeight;
    // The leading push gap takes the spare width, so the five columns (prev, start, timeline, end,
    // next) sit against the right edge.
    setLayout(new MigLayout("ins 0, fill, gapy 0, gapx 8", // layout constraints
    // column constraints
        "push[][][][][]"));

    // Moves the range earlier by half of currDuration, which is set only by
    // refreshUI(FactFinderTab).
    prevButton.setAction(new SwingRmiAction("shiftTimeLeft") {
      @Override
      public void actionPerformed(ActionEvent ae) {
        shiftTime(true, currDuration.getMS() / 2);
      }
    });
    // Clears any text that setting the action may have copied onto the button, so only the icon
    // shows.
    prevButton.setText(null);
    prevButton.setIcon(MOVE_LEFT_ICON);
    prevButton.setDisabledIcon(MOVE_LEFT_DISABLED_ICON);
    prevButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 1, 2));
    prevButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // "split 2, flowy" stacks the button and the next component vertically in one cell.
    add(prevButton, "align center center, split 2, flowy");

    if (doubleHeight) {
      prevLabel.setForeground(DEEMPHASIZED_COLOR);
      add(prevLabel, "alignx center, gapy 1, h 12!");
    }
    else {
      // In single-height mode this zero-size filler takes the second slot of the split; without it
      // the start date label would fall into the arrow's cell.
      add(createZeroSizeComponent(), "gapy 0");
    }

    startDateLabel.setForeground(DEEMPHASIZED_COLOR);
    // flowy is added only in double-height mode, so the date lands above the time instead of
    // beside it.
    add(startDateLabel, "right, split 2" + ((doubleHeight) ? ", flowy" : ""));

    startTimeLabel.setForeground(Color.BLACK);
    add(startTimeLabel, (doubleHeight) ? "right, gapy 1" : "");

    // Stacks the rewind marker, the timeline image and the duration; the negative top pads pull
    // the image and duration up to close the gaps between them.
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new MigLayout("ins 0, fillx, flowy, gap 0 0"));

    rewindLabel.setIcon(REWIND_ICON);
    rewindLabel.setToolTipText("Rewind data was used to create this view");
    panel.add(rewindLabel, "align center top");

    panel.add(new JLabel(TIMELINE_GRAPHIC), "align center top, pad -4 0 0 0");

    durationLabel.setForeground(EMPHASIZED_COLOR);
    panel.add(durationLabel, "align center top, h 10!, pad -10 0 0 0");

    add(panel, "align center center, pad 2 0 0 0");

    endTimeLabel.setForeground(Color.BLACK);
    endDateLabel.setForeground(DEEMPHASIZED_COLOR);

    // Single height shows time before date on one row; double height stacks date above time,
    // mirroring the start side.
    if (!doubleHeight) {
      add(endTimeLabel, "split 2, left");
      add(endDateLabel);
    }
    else {
      add(endDateLabel, "left, split 2, flowy");
      add(endTimeLabel, (doubleHeight) ? "gapy 1" : "");
    }

    // Moves the range later by half of currDuration.
    nextButton.setAction(new SwingRmiAction("shiftTimeRight") {
      @Override
      public void actionPerformed(ActionEvent ae) {
        shiftTime(false, currDuration.getMS() / 2);
      }
    });
    nextButton.setText(null);
    nextButton.setIcon(MOVE_RIGHT_ICON);
    nextButton.setDisabledIcon(MOVE_RIGHT_DISABLED_ICON);
    nextButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 1, 2));
    nextButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    add(nextButton, "align center center, split 2, flowy");

    if (doubleHeight) {
      nextLabel.setForeground(DEEMPHASIZED_COLOR);
      add(nextLabel, "alignx center, gapy 1, h 12!");
    }
    else {
      add(createZeroSizeComponent(), "gapy 0");
    }
  }

  /**
   * Both stay null until refreshUI(FactFinderTab) runs; the arrow actions and the time helpers
   * read them.
   */
  private FactFinderTab tab;
  private Duration currDuration;

  /**
   * Example: a range from 2:00 to 2:10 PM gives duration 10m and step 5m. Prev is enabled when
   * rightTime minus the duration, here 2:00, is strictly after the earliest available data; with
   * earliest data at 2:00 it stays disabled. Next is enabled when leftTime plus the duration, here
   * 2:10, is strictly before the latest available data.
   */
  public void refreshUI(FactFinderTab tab) {
    assert tab != null;
    this.tab = tab;

    // The blackbox flag selects rewind data; it picks which storage files are enumerated for the
    // availability checks and is later passed on by shiftTime.
    viewModel.useRewindData = tab.getModelGraph().getModelCreationParameters().blackbox;

    StorageDirTools.StorageFileInfo[] storageFiles = tab.getOwningFrame().enumerateAvailableData(viewModel.useRewindData);

    TimeSelection ts = tab.getTimeSelection();
    currDuration = Duration.calculateDuration(ts);

    DateFormat df = DateUtils.DATE_MEDIUM;
    DateFormat tf = DateUtils.TIME_SHORT;
    viewModel.startDate = df.format(ts.getLeftTime());
    viewModel.startTime = tf.format(ts.getLeftTime());
    viewModel.duration = currDuration.getAbbreviation();
    viewModel.prevNextValue = DateUtils.millisToNearestUnit((currDuration.getMS() / 2));
    viewModel.endDate = df.format(ts.getRightTime());
    viewModel.endTime = tf.format(ts.getRightTime());
    // Buttons default to disabled, so a null minimum or maximum availability leaves them off.
    viewModel.enablePrevButton = false;
    GregorianCalendar minAvailable = DefaultDataAvailabilityHelper.getMinAvailableTime(storageFiles);
    if (minAvailable != null) {
      viewModel.enablePrevButton = ts.getRightTime() - currDuration.getMS() > minAvailable.getTimeInMillis();
    }
    viewModel.enableNextButton = false;
    GregorianCalendar maxAvailable = DefaultDataAvailabilityHelper.getMaxAvailableTime(storageFiles);
    if (maxAvailable != null) {
      viewModel.enableNextButton = ts.getLeftTime() + currDuration.getMS() < maxAvailable.getTimeInMillis();
    }
    viewModel.prevNextValue = DateUtils.millisToNearestUnit((currDuration.getMS() / 2));

    refreshUI(tab, viewModel);
  }

  /**
   * Copies the model onto the components without reading tab, which lets main pass null. The step
   * labels are set even in single-height mode, where they are never added to the panel.
   */
  protected void refreshUI(FactFinderTab tab, final ViewModel vm) {
    startDateLabel.setText(vm.startDate);
    startTimeLabel.setText(vm.startTime);
    durationLabel.setText(vm.duration);
    endDateLabel.setText(vm.endDate);
    endTimeLabel.setText(vm.endTime);
    prevButton.setEnabled(vm.enablePrevButton);
    prevButton.setToolTipText("Move time range " + vm.prevNextValue + " earlier");
    prevLabel.setText(vm.prevNextValue);
    nextButton.setEnabled(vm.enableNextButton);
    nextButton.setToolTipText("Move time range " + vm.prevNextValue + " later");
    nextLabel.setText(vm.prevNextValue);
    rewindLabel.setVisible(vm.useRewindData);
  }


  /**
   * These helpers read the model graph's time selection at call time, not the selection captured
   * at the last refresh.
   */
  private long getTargetTime() {
    TimeSelection ts = tab.getModelGraph().getTimeSelection();
    return ts.getTargetTime();
  }


  private long getDuration() {
    TimeSelection ts = tab.getModelGraph().getTimeSelection();
    return ts.getTimeWidth();
  }


  private DurationRelation getDurationRelation() {
    TimeSelection ts = tab.getModelGraph().getTimeSelection();
    return ts.getDurationRelation();
  }


  /**
   * Keeps the target time and duration relation and replaces only the width; it passes false as
   * setTime's second argument, whereas shiftTime passes the rewind flag.
   */
  private void changeTimeWidth(long newDuration) {
    HistoricalTime newts = new HistoricalTime(getTargetTime(), newDuration, getDurationRelation());
    Globals.Log.info("Setting time range: " + Duration.calculateDuration(newts).toString() + " " + newts.getDurationRelation() + " " + DateUtils.TIME_DATE_MEDIUM.format(newts.getTargetTime()));
    tab.setTime(newts, false);
  }


  /**
   * Moves only the target time and keeps width and relation. Example: target 2:10 PM, offset 5
   * minutes, left gives 2:05 PM. Passing useRewindData keeps the new range on the same data source
   * as the current view.
   */
  private void shiftTime(boolean left, long offset) {
    HistoricalTime newts = new HistoricalTime(getTargetTime() + ((left) ? -1 : 1) * offset, getDuration(), getDurationRelation());

    Globals.Log.info("Setting time range: " + Duration.calculateDuration(newts).toString() + " " + newts.getDurationRelation() + " " + DateUtils.TIME_DATE_MEDIUM.format(newts.getTargetTime()));
    tab.setTime(newts, viewModel.useRewindData);
  }


  /**
   * The overridden getInsets fixes a 5-pixel top inset whatever border is set, and opacity lets
   * the label paint its background.
   */
  protected JLabel createTimeLabel(String label) {
    JLabel r = new JLabel() {
      @Override
      public Insets getInsets() {
        return new Insets(5, 0, 0, 0);
      }
    };
    r.setText(label);
    r.setOpaque(true);
    return r;
  }


  /**
   * Sized to 0x0 on all size hints through setAllSizes, so it fills a layout slot without taking
   * visible space.
   */
  private JComponent createZeroSizeComponent() {
    JPanel r = new JPanel();
    BlueSwingUtilities.setAllSizes(r, new Dimension(0, 0));
    return r;
  }


  /**
   * A JButton that paints no content area and starts with a small empty border; the panel's arrows
   * later replace that border with their own.
   */
  private static class IconButton extends JButton {

    public IconButton() {
      super();
      init();
    }


    public IconButton(SwingRmiAction action, Icon icon) {
      this(action, icon, null);
    }


    public IconButton(SwingRmiAction action, Icon icon, Icon disabledIcon) {
      super(action);
      setIcon(icon);
      setDisabledIcon(disabledIcon);
      init();
    }


    public IconButton(String text, Icon icon) {
      this(text, icon, null);
    }


    public IconButton(String text, Icon icon, Icon disabledIcon) {
      super(text);
      setIcon(icon);
      setDisabledIcon(disabledIcon);
      init();
    }


    /**
     * Called last in every constructor, after any icons are set.
     */
    protected void init() {
      setContentAreaFilled(false);
      setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 1));
    }
  }


  /**
   * Title strip with the view label and edit and live buttons. horizontalTextPosition picks the
   * arrangement: RIGHT puts the buttons before the label, CENTER puts the label above the buttons,
   * LEFT puts the label before the buttons; any other value adds nothing.
   */
  public static class HeaderPanel extends ColoredPanel {

    private boolean firstRefresh = true;

    private int horizontalTextPosition;
    private BlueLabel stateLabel = new BlueLabel();
    private IconButton liveButton;
    private JButton editButton;


    public HeaderPanel() {
      this(SwingConstants.CENTER);
    }


    public HeaderPanel(int horizontalTextPosition) {
      this(horizontalTextPosition, true);
    }


    public HeaderPanel(boolean opaque) {
      this(SwingConstants.CENTER, opaque);
    }


    public HeaderPanel(int horizontalTextPosition, boolean opaque) {
      super(opaque ? ZenlaVioColors.HISTORICAL_BG_COLOR : null);
      this.horizontalTextPosition = horizontalTextPosition;

      // hidemode 2 gives an invisible component zero size and zero gaps, so hiding the live button
      // collapses its space.
      setLayout(new MigLayout("ins 0, gap 6 2, align center center, hidemode 2")); // layout constraints

      stateLabel.setText("History View");
      stateLabel.setFont(BlueFonts.BOLD_HEADING_FONT);
      stateLabel.color(ZenlaVioColors.HISTORICAL_COLOR);

      editButton = new IconButton();
      liveButton = new IconButton();

      if (this.horizontalTextPosition == SwingConstants.RIGHT) {
        add(editButton);
        add(liveButton, "gapright 5");
        add(stateLabel, "align left center, h 18!, pad -4 0 0 0");
      }
      else if (this.horizontalTextPosition == SwingConstants.CENTER) {
        add(stateLabel, "align center top, h 18!, wrap");
        add(editButton, "alignx center, split 2");
        add(liveButton);
      }
      else if (this.horizontalTextPosition == SwingConstants.LEFT) {
        add(stateLabel, "align right center, h 18!, pad -4 0 0 0");
        add(editButton, "gapleft 5");
        add(liveButton);
      }
    }


    /**
     * Chooses "Snapshot View" or "History View" from the owning frame, and shows the live button
     * only when the tab allows it.
     */
    public void refreshUI(FactFinderTab tab) {
      String tag = (tab.getOwningFrame().isSnapshot()) ? "Snapshot" : "History";
      stateLabel.setText(tag + " View");

      liveButton.setVisible(tab.allowShowLiveButton());
    }


    /**
     * The buttons have no action until this runs. Text is cleared after setAction so the icons
     * stand alone; the live action switches the tab back to live data.
     */
    public void initActions(final FactFinderTab tab) {
      editButton.setAction(ShowTimeSelectionDialogAction.buildButtonAction(tab));
      editButton.setText(null);
      editButton.setIcon(EDIT_ICON);
      editButton.setDisabledIcon(EDIT_DISABLED_ICON);
      editButton.setToolTipText("Change historical time range");
      editButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      liveButton.setAction(new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent ae) {
          tab.setLive();
        }
      });
      liveButton.setText(null);
      liveButton.setIcon(PLAY_ICON);
      liveButton.setToolTipText("Show live data");
      liveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }


    public JButton getLiveButton() {
      return liveButton;
    }


    public JButton getEditButton() {
      return editButton;
    }

  }


  /**
   * Shows the panel with the test model; tab and currDuration are never set here, so the arrow
   * actions depend on refreshUI(FactFinderTab) being called elsewhere.
   */
  public static void main(String[] args) {
    HistoricalTimeControlsPanel view = new HistoricalTimeControlsPanel();
    BlueFrame.showInFrame(view, new Dimension(350, 80));
    view.refreshUI(null, ViewModel.createTestModel());
  }
}
