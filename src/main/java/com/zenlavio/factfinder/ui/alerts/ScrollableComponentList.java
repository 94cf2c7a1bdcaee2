/*
 * Shows one row per alert, stacked vertically with separators between rows, and supplies
 * Scrollable sizes so a scroll pane can step row by row. updateContents rebuilds the rows and
 * records them, without the separators, in items. The Scrollable methods force a layout and read
 * the item bounds to compute the viewport height and the scroll increments. items is null when the
 * list is empty, and each reader checks for that first. The preferred viewport height is the rows'
 * total height, capped at windowHeight.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.ModelAlertHistory;
import com.zenlavio.factfinder.ui.admin.ManageAlertsTab;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.ms.alerts.AlertFormat;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.DateUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Scrollable;

import net.miginfocom.swing.MigLayout;

/**
 * a {@link JPanel} that can be added to a {@link JScrollPane} and dynamically
 * show a list of {@link JComponent}.
 */
class ScrollableComponentList extends JPanel implements Scrollable {
    /**
     * Holds the alert rows in display order, excluding separators. It is null when no alerts are
     * shown.
     */
    private JComponent[] items;
    /**
     * Upper bound on the preferred viewport height; a taller list scrolls.
     */
    private final int windowHeight;
    /**
     * Height used when there are no rows, or before the rows have been given bounds. It is also
     * the increment used with fewer than two rows.
     */
    private final int minimumHeight;

    /**
     * Constructor
     *
     * @param minimumHeight
     *            the minimum height to use when the list is empty
     * @param windowHeight
     *            the maximum preferred viewport height
     */
    public ScrollableComponentList(final int minimumHeight, final int windowHeight) {
        this.minimumHeight = minimumHeight;
        this.windowHeight = windowHeight;

        setLayout(new GridBagLayout());
    }

    /**
     * Updates the list of components to display.
     *
     * @param alerts
     *            the alerts to display
     */
    public void updateContents(final Collection<ModelAlertHistory.ModelAlert> alerts) {
        // Drops all previous rows and separators, so each call fully replaces the contents.
        removeAll();

        if (alerts.isEmpty()) {
            items = null;
            add(new JLabel("<html><i>No alerts with a Pop-up Action have triggered in the last 10 minutes."));
        } else {
            items = new JComponent[alerts.size()];

            int itemIndex = 0;
            int gridy = 0;
            for (final ModelAlertHistory.ModelAlert alert : alerts) {
                // Separators take their own grid rows between items. For three alerts: item 0 at
                // gridy 0, separator at 1, item 1 at 2, separator at 3, item 2 at 4.
                if (gridy > 0) {
                    add(new JSeparator(), new GridBagConstraints(0, gridy, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(7, 0, 7, 0), 0, 0));

                    gridy++;
                }

                final JComponent item = getItem(alert);

                add(item, new GridBagConstraints(0, gridy, 1, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                // Only items go into the array, so its indexes match alert order and the increment
                // math skips separators.
                items[itemIndex++] = item;

                gridy++;
            }
        }

        // Revalidates so the scroll pane picks up the new preferred size.
        revalidate();
    }

    /**
     * Constructs and returns a {@link JComponent} for the given alert.
     *
     * @param alert
     *            the alert to describe
     * @return a {@link JComponent}
     */
    protected JComponent getItem(final ModelAlertHistory.ModelAlert alert) {
        final JPanel details = new JPanel();
        // Stacks condition, fired time, optional cleared time, context and value vertically with
        // 1-pixel gaps.
        details.setLayout(new MigLayout("flowy, gapy 1, insets 0"));

        details.add(new JLabel("<html>"
            + AlertFormat.formatConditionHtml(alert.getRule(), alert.getEvent(), false)));
        details.add(
            new JLabel(
                "<html>Fired: " + DateUtils.DATE_TIME_MEDIUM.format(new Date(alert.getFiredTime()))),
            "");

        final Date clearedTimeForDisplayPurposes = alert.getClearedTimeForDisplayPurposes();
        if (clearedTimeForDisplayPurposes != null) {
            details.add(
                new JLabel("<html>Cleared: "
                    + DateUtils.DATE_TIME_MEDIUM.format(clearedTimeForDisplayPurposes)),
                "");
        }

        // allow line breaks in the context text
        details.add(new JLabel("<html>"
            + BlueStringUtils.addOptionalHtmlBreaks(AlertFormat.formatContextHtml(alert.getEvent(), false))), "");
        details.add(new JLabel("<html><i>"
            + AlertFormat.formatValuePlain(alert.getRule(), alert.getEvent())), "");

        final JPanel row = new JPanel();
        // Columns: a fixed 50-pixel icon column, a filling details column and a fixed 55-pixel
        // column for the edit button.
        row.setLayout(new MigLayout("fill, insets 1, gap 0 0", "[50!][fill][55!]"));

        row.add(new JLabel(AlertIcons.AlertFired), "aligny top");
        row.add(details, "grow, aligny top");

        final JButton editRule = new JButton(new ManageAlertsTab.EditAlertRuleAction(
            alert.getRule(), this));
        row.add(editRule, "aligny top");
        // If the client configuration no longer has this rule, the row still shows, but editing is
        // blocked and a tooltip explains why.
        if (!ClientAlertConfiguration.hasRule(alert.getRule())) {
            editRule.setEnabled(false);
            editRule.setToolTipText(
                "<html>This alert rule has been changed or deleted.<br>All current rules are visible via Manage Alerts.");
        }

        return row;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // An empty list asks for minimumHeight.
        if (items == null || items.length == 0) {
            return new Dimension(0, minimumHeight);
        }

        // Bounds are read below, so the layout is forced first to make them current.
        tryToEnsureItemsLayout();

        int maxWidth = 0;
        int height = 0;
        // Width comes from the widest preferred item width. height is overwritten on each pass, so
        // it ends as the bottom edge of the last item.
        for (final JComponent item : items) {
            maxWidth = Math.max(maxWidth, item.getPreferredSize().width);
            height = item.getBounds().y + item.getBounds().height;
        }

        // A zero height means the items have no bounds yet, so the method falls back to
        // minimumHeight.
        if (height > 0) {
            return new Dimension(maxWidth, Math.min(height, windowHeight));
        }
        return new Dimension(maxWidth, minimumHeight);
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle rect, final int orientation, final int direction) {
        if (items == null || items.length < 2) {
            return minimumHeight;
        }

        tryToEnsureItemsLayout();

        final int y = rect.y;
        int itemIndex = 0;
        // Finds the last item whose top is at or above the top of the visible rectangle, starting
        // from 0 if none is.
        for (int m = 0; m < items.length; m++) {
            if (items[m].getBounds().y <= y) {
                itemIndex = m;
            }
        }

        // Scrolling down uses the gap to the next item. At the last item it reuses the gap between
        // the last two items.
        if (direction > 0) {
            if (itemIndex == items.length - 1) {
                itemIndex--;
            }

            // Example: items at y 0, 80 and 170 with rect.y 100 give itemIndex 1. Down returns
            // 170-80=90; up returns 80-0=80.
            return items[itemIndex + 1].getBounds().y - items[itemIndex].getBounds().y;
        } else {
            // Scrolling up uses the gap to the previous item. At the first item it uses the gap
            // between the first two items.
            if (itemIndex == 0) {
                itemIndex++;
            }

            return items[itemIndex].getBounds().y - items[itemIndex - 1].getBounds().y;
        }
    }

    private void tryToEnsureItemsLayout() {
        // try to ensure that the items have been laid out
        invalidate();
        // invalidate followed by doLayout lays out this panel's children immediately, without
        // waiting for a revalidate pass.
        doLayout();
    }// tryToEnsureItemsLayout

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Returning false lets the panel grow taller than the viewport, so the list scrolls
        // vertically.
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Returning true forces the panel to the viewport's width, so rows wrap to fit and never
        // scroll horizontally.
        return true;
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle rect, final int orientation, final int direction) {
        // One unit step equals one block step, so both jump by a whole row gap.
        return getScrollableBlockIncrement(rect, orientation, direction);
    }

    /**
     * Returns a count of the total number of items being displayed.
     *
     * @return the total number of items being displayed
     */
    public int getItemCount() {
        // An empty list reports 0; separators are never counted.
        if (items == null) {
            return 0;
        }

        return items.length;
    }
}// ScrollableComponentList
