/*
 * Base panel that ranks the items from getItemsToComputeTopN by the picker's value and keeps the
 * topN largest. Subclasses supply the items, rendering, tooltips and mouse handling. When there is
 * a live subscription and the model graph is live, setUpRefreshingAsNecessary ties recomputation
 * to dirty-model events, and in every case it schedules one first update on the Swing event
 * thread. Each update rebuilds topItems and then calls updateTopNGraphs, so the subclass redraws
 * from that list. An item counts as dead if it is an Application with no roots or a removed
 * ModelElement, and a dead or data-less ranked item triggers a rebuild.
 */
package com.zenlavio.factfinder.ui.topten;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueTimer;

import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class TopNPanel<T> extends JPanel {

    /** Refresh period of the component, in milliseconds. */
    public static final long RefreshPeriod = 15000;

    /** Number of ticks between full recomputes of the top lists. */
    public static final long RecomputeTopTensEveryNTicks = 4;

    /**
     * Cancelled and cleared in removeNotify when the panel leaves its container hierarchy.
     */
    protected BlueTimer timer;
    protected final YFilesModelMapper yfmm;
    protected final TopNDataPicker<T> picker;
    protected final int topN;

    /**
     * The current ranking, highest value first. Every recompute replaces the whole list rather
     * than editing it in place.
     */
    protected ArrayList<T> topItems = new ArrayList<T>();
    private BlueEventListener updateListener;

    public TopNPanel(YFilesModelMapper yfmm, TopNDataPicker<T> picker, int topN) {
        this.yfmm = yfmm;
        this.picker = picker;
        this.topN = topN;
    }

    protected abstract MouseListener createTopNMouseAdapter(T item);

    protected abstract String createToolTipTitle(T item);

    protected abstract String createOneLineName(T item);

    protected abstract Iterable<T> getItemsToComputeTopN();

    protected abstract void initUI();

    /**
     * Without a live subscription or a live graph, the panel fills once but does not follow later
     * model changes.
     */
    protected void setUpRefreshingAsNecessary() {
        ConsoleUiClientModelSubscription subscription = ConsoleMain.getLiveSubscription();
        if (subscription != null && yfmm.getModelGraph().isLive()) {
            updateListener = new BlueEventListener() {
                @Override
                public void eventHappened(Object event) {
                    updateTopN();
                }
            };
            subscription.addDirtyModelGraphListener(updateListener);
        }
        // The first fill runs later on the event thread; updateTopN returns early if the panel is
        // still not showing by then.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateTopN();
            }
        });
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void updateTopN() {
        // Hidden panels skip the work, so a dirty-model event that arrives while the panel is
        // hidden leaves topItems stale until the next event.
        if (!isShowing()) {
            // not being shown
            return;
        }
        topItems = computeTopN();
        updateTopNGraphs();
    }

    protected abstract void updateTopNGraphs();

    /**
     * Recomputes at most once, on the first dead or data-less item. Unlike updateTopN it does not
     * call updateTopNGraphs.
     */
    protected void updateTopNOnlyIfNecessary() {
        for (T t : topItems) {
            // A dead item forces a recompute.
            if (isDead(t)) {
                topItems = computeTopN();
                return;
            }
            IMetric metric = picker.getMetric(t);
            if (!metric.hasData()) {
                // An item without data forces a recompute.
                topItems = computeTopN();
                return;
            }
        }
    }

    protected JComponent createTypeLabel() {
        // An empty panel replaces the heading when nothing is ranked.
        if (topItems.isEmpty()) {
            return new JPanel();
        }
        MetricDisplayInformation.MetricType metricType = getMetricType();
        return new JLabel(Labeler.formatTopN(metricType));
    }

    public void computeTopNNow() {
        topItems = computeTopN();
    }

    /**
     * Makes a single pass. sublist holds the best values seen so far, sorted descending, and list
     * maps each kept item to its value.
     */
    private ArrayList<T> computeTopN() {
        final HashMap<T, Number> list = new HashMap<T, Number>();

        ArrayList<Number> sublist = new ArrayList<Number>(topN);
        Comparator<Number> comparator = new Comparator<Number>() {
            public int compare(Number o1, Number o2) {
                // Descending order by double value; equal values compare as 0.
                return o1.doubleValue() > o2.doubleValue() ? -1 : (o1.doubleValue() < o2.doubleValue() ? 1 : 0);
            }
        };

        for (T t : getItemsToComputeTopN()) {
            Number hotness = picker.getData(t);
            // Items without a value are not ranked at all.
            if (hotness == null) {
                continue;
            }
            // An item gets in while fewer than topN are held, or when it is strictly above the
            // smallest held value. Example with topN 3 and held values 9, 7, 5: a value of 5 is
            // skipped, while 6 gives 9, 7, 6, 5 and then 5 is dropped.
            boolean inSublist = sublist.size() < topN || sublist.get(topN - 1).doubleValue() < hotness.doubleValue();
            if (inSublist) {
                list.put(t, hotness);
                sublist.add(hotness);
                Collections.sort(sublist, comparator);
                if (sublist.size() > topN) {
                    // Removes one item whose value equals the dropped one; when several items tie,
                    // HashMap iteration order decides which one goes.
                    Number bottom = sublist.remove(topN);
                    for (Map.Entry<T, Number> ent : list.entrySet()) {
                        if (ent.getValue().doubleValue() == bottom.doubleValue()) {
                            list.remove(ent.getKey());
                            break;
                        }
                    }
                }
            }
        }
        // Sorted by stored value, highest first. From here on the local name hides the topN field.
        ArrayList<T> topN = new ArrayList<T>(list.keySet());
        Collections.sort(topN, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return comparator.compare(list.get(o1), list.get(o2));
            }
        });

        return topN;
    }

    /**
     * Refreshes the top items if any of them has completely faded out.
     */
    private void cleanAfterFadeTick() {
        for (T t : topItems) {
            // A dead item forces a refresh.
            if (isDead(t)) {
                // Unlike updateTopNOnlyIfNecessary, this path also redraws, through updateTopN.
                updateTopN();
                return;
            }
        }
    }

    private boolean isDead(T t) {
        // Application is tested before ModelElement, and any other item type throws.
        if (t instanceof Application) {
            return ((Application)t).getAppContents().getRoots().isEmpty() ? true : false;
        }
        if (t instanceof ModelElement) {
            return ((ModelElement)t).isRemoved();
        }
        throw new IllegalStateException("Unsupported type " + t.getClass().getName());
    }

    protected MetricDisplayInformation.MetricType getMetricType() {
        return picker.getMetricType();
    }

}
