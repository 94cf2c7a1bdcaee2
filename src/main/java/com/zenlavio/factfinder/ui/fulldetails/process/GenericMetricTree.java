/*
 * Shows every metric in the store as a filterable tree on the left of a split pane, grouped by the
 * ":"-separated parts of its name, with a table for the selected node on the right. The tree is
 * built by process and getChild, wrapped in a sortable model that is sorted once, and then
 * filtered by a QuickTreeFilterField whose display model feeds the JTree. Selecting a node that
 * carries a MetricUserObject replaces the right pane with a fresh table of that node's metrics,
 * one lazy chart per display field. collapseLeaves can merge sibling leaves that share a
 * descriptor into their parent.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricDescriptor;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.SortableTreeModel;
import com.jidesoft.tree.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;

public class GenericMetricTree extends JSplitPane {
    /**
     * Width cap in pixels for chart columns; the preferred width of 10000 is clamped to it.
     */
    private static final int ColumnWidth = 130;

    /**
     * Drops all three node icons and draws leaves in the tree's normal font and inner nodes in
     * bold.
     */
    private static class GenericMetricTreeCellRenderer extends DefaultTreeCellRenderer {
        private Font basicFont;
        private Font boldFont;

        public GenericMetricTreeCellRenderer() {
            setLeafIcon(null);
            setOpenIcon(null);
            setClosedIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The fonts are captured on the first call, after super has applied the tree's font,
            // and reused on every later call.
            if (basicFont == null) {
                basicFont = getFont();
                boldFont = getFont().deriveFont(Font.BOLD);
            }
            if (leaf) {
                setFont(basicFont);
            } else {
                setFont(boldFont);
            }
            return this;
        }
    }

    /**
     * Node payload made of a display name and a list of metrics. The one-metric constructor takes
     * the rightmost name part. The name-only constructor starts with an empty list, which
     * collapseLeaves fills.
     */
    private static class MetricUserObject {
        private final ArrayList<GenericMetric> list = new ArrayList<>(1);
        private final String name;

        public MetricUserObject(GenericMetric metric) {
            this(metric.getRightmostName());
            list.add(metric);
        }

        public MetricUserObject(String name) {
            this.name = name;
        }

        public boolean canAdd(MetricUserObject o) {
            // An empty list accepts anything; otherwise the descriptors of both first metrics must
            // be equal. The argument must hold at least one metric, or its getDescriptor throws.
            return list.isEmpty() || getDescriptor().equals(o.getDescriptor());
        }

        public void addItem(MetricUserObject o) {
            list.addAll(o.getMetrics());
        }

        public GenericMetricDescriptor getDescriptor() {
            // Precondition: the list is non-empty, otherwise get(0) throws
            // IndexOutOfBoundsException.
            return list.get(0).getDescriptor();
        }

        public List<GenericMetric> getMetrics() {
            return list;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A lighter name cell than the table's version: a bare bold label, with no tooltip because
     * createToolTip returns null.
     */
    private static class GenericMetricNameCell implements FullDetailsTable.FullDetailsNameCell {
        private final GenericMetric genericMetric;

        public GenericMetricNameCell(GenericMetric genericMetric) {
            this.genericMetric = genericMetric;
        }

        @Override
        public MetricSource getMetricSource() {
            return genericMetric;
        }

        @Override
        public ProcessPool getMachineOrProcess() {
            return genericMetric.getOwner();
        }

        @Override
        public String toString() {
            return genericMetric.getRightmostName().toLowerCase();
        }

        @Override
        public int getIdentifier() {
            return 0;
        }

        @Override
        public JComponent renderCell() {
            return new JLabel12Bold(genericMetric.getRightmostName());
        }

        @Override
        public JToolTip createToolTip(JComponent c) {
            return null;
        }

        @Override
        public Collection<String> getSearchStrings() {
            return genericMetric.getSearchStrings();
        }

        @Override
        public boolean isZenlaVio() {
            return false;
        }
    }

    /**
     * The right side of the split; it is emptied and refilled on every selection change.
     */
    private final JPanel rightPane = new JPanel(new BorderLayout());
    private final FullDetails fullDetails;
    private final JTree tree;

    public GenericMetricTree(FullDetails fullDetails, GenericMetricStore metricStore) {
        this.fullDetails = fullDetails;
        DefaultMutableTreeNode root = createTreeModel(metricStore);
        // Sorted once here; the filter field wraps the already sorted model.
        SortableTreeModel sortableTreeModel = new SortableTreeModel(new DefaultTreeModel(root));
        sortableTreeModel.sort();
        final QuickTreeFilterField treeFilterField = new QuickTreeFilterField(sortableTreeModel);
        treeFilterField.setHintText("Type here to filter the tree");
        // Parents whose children are all filtered out are hidden too.
        treeFilterField.setHideEmptyParentNode(true);
        tree = new JTree(treeFilterField.getDisplayTreeModel());
        tree.setCellRenderer(new GenericMetricTreeCellRenderer());
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Cleared first, so selecting a grouping node, whose payload is a plain String,
                // leaves the right pane empty.
                rightPane.removeAll();
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                Object userObject = node.getUserObject();
                if (userObject instanceof MetricUserObject) {
                    MetricUserObject mui = (MetricUserObject) userObject;
                    rightPane.add(createTable(mui), BorderLayout.CENTER);
                }
                // Revalidates the whole split pane so the newly added table is laid out and shown.
                BlueSwingUtilities.reallyReallyRevalidate(GenericMetricTree.this);
            }
        });
        // With the root hidden, the first name parts appear as the top level.
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeFilterField.setTree(tree);
        // Every node starts expanded.
        TreeUtils.expandAll(tree, true);
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(treeFilterField, BorderLayout.NORTH);
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        setLeftComponent(treePanel);
        setRightComponent(rightPane);
    }

    /**
     * Builds a new model on each selection: a "Name" column, then the descriptor's short field
     * names, then one row per metric. Unlike GenericMetricTable, charts are labelled with the
     * rightmost name only. Precondition: mui holds at least one metric, since getDescriptor reads
     * the first one.
     */
    private JComponent createTable(MetricUserObject mui) {
        List<MetricDisplayField> fields = mui.getDescriptor().getMetricDisplayFields();
        DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0)
                    return GenericMetricNameCell.class;
                return LazyLoadChart.class;
            }
        };
        tableModel.addColumn("Name");
        for (MetricDisplayField field : fields) {
            tableModel.addColumn(field.getShortName());
        }
        for (GenericMetric gmi : mui.getMetrics()) {
            Vector<Object> row = new Vector<>();
            row.add(new GenericMetricNameCell(gmi));
            for (MetricDisplayField field : fields) {
                row.add(new LazyLoadChart(gmi.getMetric(), field, gmi.getRightmostName()));
            }
            tableModel.addRow(row);
        }
        FullDetailsTable table = new FullDetailsTable(fullDetails);
        table.setModel(tableModel);
        table.sortColumn(0, true, true);
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 1; i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setMaxWidth(ColumnWidth);
            columnModel.getColumn(i).setPreferredWidth(10 * 1000);
        }
        return new JScrollPane(table);
    }

    /**
     * Visits the children in order, gathering leaves into a new payload named after the parent and
     * recursing into non-leaf children. The first leaf whose descriptor differs ends the call and
     * leaves the parent as it is, although subtrees visited earlier stay collapsed. If at least
     * one leaf was gathered, all children are removed, non-leaf ones included, and the parent
     * takes the merged payload. For example, a "Pool" parent with leaves "A" and "B" that share a
     * descriptor becomes one leaf holding both metrics.
     */
    private void collapseLeaves(DefaultMutableTreeNode parent) {
        MetricUserObject pmui = new MetricUserObject(parent.toString());
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (child.getChildCount() == 0) {
                MetricUserObject mui = (MetricUserObject) child.getUserObject();
                if (pmui.canAdd(mui))
                    pmui.addItem(mui);
                else
                    return;
            } else {
                collapseLeaves(child);
            }
        }
        if (!pmui.getMetrics().isEmpty()) {
            parent.removeAllChildren();
            parent.setUserObject(pmui);
        }
    }

    /**
     * Builds the whole tree, then returns the top-level child whose name equals context, or null.
     * Only the first level is compared.
     */
    private static DefaultMutableTreeNode createTreeModel(GenericMetricStore metricStore, String context) {
        DefaultMutableTreeNode root = createTreeModel(metricStore);
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
            if (context.equals(child.toString())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The root has no payload; each metric is inserted under its full name.
     */
    private static DefaultMutableTreeNode createTreeModel(GenericMetricStore metricStore) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (GenericMetric gmi : metricStore.getAllMetrics()) {
            process(root, gmi, gmi.getMetricName());
        }
        return root;
    }

    // Builds one tree level per ":"-separated part of the metric name; the last part holds the metric.
    private static void process(DefaultMutableTreeNode root, GenericMetric gmi, String name) {
        // "Java:Application Server:JDBC" splits into "Java" and "Application Server:JDBC", and
        // recursion continues until nothing is left after the split. A name without ":" lands
        // directly under the parent. If two metrics have the same full name, the second replaces
        // the first's payload.
        String before = StringUtils.substringBefore(name, ":");
        String after = StringUtils.substringAfter(name, ":");
        DefaultMutableTreeNode child = getChild(root, before);
        if (after.isEmpty()) {
            child.setUserObject(new MetricUserObject(gmi));
        } else {
            process(child, gmi, after);
        }
    }

    /**
     * Linear search by toString, so equal name parts share one node; when no child matches, a new
     * one with a String payload is appended.
     */
    private static DefaultMutableTreeNode getChild(DefaultMutableTreeNode parent, String what) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (what.equals(child.toString())) {
                return child;
            }
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(what);
        parent.add(node);
        return node;
    }
}
