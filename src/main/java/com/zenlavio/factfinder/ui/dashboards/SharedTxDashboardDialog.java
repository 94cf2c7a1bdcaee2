package com.zenlavio.factfinder.ui.dashboards;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.ui.alerts.RequestPatternEditorPanel;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.transactions.TxDialogUtils;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.util.NumberUtils;
import com.google.common.base.Preconditions;

import gnu.trove.set.hash.TLongHashSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog for creating configurations to add to the shared dashboards
 */
public class SharedTxDashboardDialog extends ASharedDashboardDialog<ATxMetricFieldsFinder>
{
    // The filter panel; null when the element is a tx group.
    private final RequestPatternEditorPanel requestPatternPanel;

    // The dimensions of this dialog.
    public static final Dimension NormalDialogDimension = new Dimension(495, 275);
    public static final Dimension TxGroupDialogDimension = SharedAppDashboardDialog.DialogDimension;

    /**
     * @param finder
     *            - the metric finder to add to a dashboard - it might be just a tx type or a tx grouping
     */
    public SharedTxDashboardDialog(Component owner, ATxMetricFieldsFinder finder)
    {
        // The title is picked from the finder kind before any field is set. requestPatternPanel is
        // assigned only after super returns, so while the super constructor runs, isTxGroup()
        // reports true for every finder.
        super(owner, finder, finder instanceof ARequestMetricFieldsFinder ? "Add Transaction to Shared Tx Dashboard"
                : "Add Tx Group to Shared Tx Dashboard");

        Dimension size;
        if (finder instanceof ARequestMetricFieldsFinder)
        {
            requestPatternPanel = new RequestPatternEditorPanel((ARequestMetricFieldsFinder) finder, null, true);
            size = NormalDialogDimension;
        }
        else
        {
            // This check runs only with assertions enabled. Without them, any finder that is not
            // an ARequestMetricFieldsFinder takes the tx group path.
            assert finder instanceof TxGroupMetricFieldsFinder : "finder should be a TxGroupMetricFieldsFinder";
            requestPatternPanel = null;
            size = TxGroupDialogDimension; // no need to show a filter
        }

        setMinimumSize(size);
        setPreferredSize(size);

        // setup the widgets
        initAddButtonAction(addButton.getAction());
    }

    //
    // Initialization helper methods
    //

    @Override
    public JComponent createContentPanel()
    {
        JPanel contentPane = new JPanel(new MigLayout("insets dialog, gapx 6, gapy 10"));

        contentPane.add(createStaticTextLabel("Add"), "alignx right, aligny top, pad -5 0 0 0");
        contentPane.add(getElementComponent(), "growx, wrap");
        contentPane.add(createStaticTextLabel("to"), "alignx right");
        contentPane.add(dashboardSelector, "w 100:600:");

        return contentPane;
    }

    @Override
    protected Set<Dashboard<ATxMetricFieldsFinder>> getAllDashboards()
    {
        return ClientDashboardsConfiguration.getCurrentCopy().getAllTxDashboards();
    }

    @Override
    protected JComponent getElementComponent()
    {
        // A tx group has no pattern to edit, so it shows only its name in bold. Otherwise the
        // editable pattern panel is shown.
        if (isTxGroup())
            return new BlueLabel(elementToAdd.getName_TypeAndPattern()).bold();
        else
            return requestPatternPanel;
    }

    /**
     * Sets up the 'add' button action to display the proper string according to the kind of finder
     */
    protected void initAddButtonAction(Action addButtonAction)
    {
        // For "Test & Save", index 7 is the 'S' of "Save". Without that index, Swing would
        // underline the first 's', at index 2 in "Test".
        addButtonAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        if (isTxGroup())
        {
            addButtonAction.putValue(Action.NAME, "Save");
        }
        else
        {
            addButtonAction.putValue(Action.NAME, "Test & Save");
            addButtonAction.putValue(javax.swing.Action.DISPLAYED_MNEMONIC_INDEX_KEY, 7);
        }
    }

    private boolean isTxGroup()
    {
        // The kind of element is fixed in the constructor: the panel is null only for a tx group.
        return requestPatternPanel == null;
    }

    //
    // Behavior methods
    //

    /**
     * Check the finder created by the dialog to indicate to the user how many transactions match the pattern and in how many locations
     */
    @Override
    @SuppressWarnings("boxing")
    protected boolean shouldSetResultAffirmativeAndCloseDialog()
    {
        // a tx group doesn't need checking if it's valid or not - it's always valid
        if (isTxGroup())
        {
            return true;
        }

        assert selectedDashboard != null;

        ModelGraph model = ConsoleMain.getConsoleLiveModel();

        // getSelectedFinder builds a new finder from the panel's current policy, so the counts
        // reflect unsaved edits.
        Collection<? extends IRequestMetric> metrics = getSelectedFinder().findMetrics(model);

        TLongHashSet requestIds = new TLongHashSet();

        // Counts distinct transaction types (unique request ids) and the number of matching metrics.
        for (IRequestMetric metric : metrics)
        {
            // The set removes duplicate request ids. For example, 5 matching metrics over 2
            // request ids reads "2 unique transaction patterns measured in 5 locations". No
            // matches gives 0 and 0, and Save is still offered.
            requestIds.add(metric.getRequestId());
        }
        int distinctTxTypes = requestIds.size();
        int numInstancesAndPersistent = metrics.size();

        JLabel infoLabel = new JLabel("<html>This configuration matches "
            + NumberUtils.pluralize(distinctTxTypes, "unique transaction pattern", "s") + " measured in "
            + NumberUtils.pluralize(numInstancesAndPersistent, "location", "s") + ".<br><br>"
            + "Click <em>Save</em> to add this to <b>" + selectedDashboard.getName() + "</b> or <em>Cancel</em> to continue editing.");

        String saveString = "Save";
        String cancelString = "Cancel";
        String[] opString = { saveString, cancelString };
        // Save is option 0, so it maps to YES_OPTION. Cancel, or closing the box (CLOSED_OPTION),
        // returns false and the dialog stays open for editing.
        int result = JOptionPane.showOptionDialog(this, infoLabel, "Validate Configuration", JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE, null, opString, opString[0]);

        return (result == JOptionPane.YES_OPTION);
    }

    //
    // Access methods
    //

    public ATxMetricFieldsFinder getSelectedFinder()
    {
        if (isTxGroup())
        {
            return elementToAdd;
        }
        // Reached only for a request finder, so both the panel and the cast must hold.
        Preconditions.checkNotNull(requestPatternPanel);
        Preconditions.checkState(elementToAdd instanceof ARequestMetricFieldsFinder,
            "elementToAdd must be of type ARequestMetricFieldsFinder");
        return TxDialogUtils.getNewFinder((ARequestMetricFieldsFinder) elementToAdd, requestPatternPanel.getRequestPatternPolicy());
    }
}
