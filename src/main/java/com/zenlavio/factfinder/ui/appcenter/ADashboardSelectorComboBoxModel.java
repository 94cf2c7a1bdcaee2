/*
 * Keeps a Swing combo-box list of dashboards whose index 0 holds the subclass's own dashboard,
 * built by createMyDashboardAdapter. The remove and insert overrides refuse index 0 and any
 * element carrying getMyDashboardUUID, and removeAllElements puts the adapter straight back.
 * refreshModel rebuilds the list from getAllDashboards and restores the old selection by id; it
 * runs from the constructor and on every ClientDashboardsConfiguration event.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.util.BlueEventListener;

import java.util.Set;
import java.util.UUID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.ObjectUtils;

public abstract class ADashboardSelectorComboBoxModel<T> extends DefaultComboBoxModel
{
    /**
     * Any dashboard configuration change rebuilds the list with warn set.
     */
    private final BlueEventListener updateListener = new BlueEventListener() {
        @Override
        public void eventHappened(Object evt)
        {
            refreshModel(true);
        }
    };

    protected abstract Dashboard<T> createMyDashboardAdapter();

    protected abstract UUID getMyDashboardUUID();

    protected abstract String getMyDashboardDisplayName();

    protected abstract Set<Dashboard<T>> getAllDashboards();

    public ADashboardSelectorComboBoxModel()
    {
        super();
        // The abstract getters run from here and refreshModel before any subclass constructor
        // body.
        ClientDashboardsConfiguration.addListener(updateListener);

        refreshModel(false);
    }

    @Override
    public void setSelectedItem(Object object)
    {
        // A null selection falls back to the element with getMyDashboardUUID, or stays null if
        // none has it.
        super.setSelectedItem(ObjectUtils.defaultIfNull(object, getElementById(getMyDashboardUUID())));
    }

    public Dashboard<T> getElementById(UUID id)
    {
        // Returns the first element with a matching id, or null; ObjectUtils.equals treats two
        // nulls as equal.
        for (int i = 0; i < getSize(); i++)
        {
            @SuppressWarnings("unchecked")
            Dashboard<T> tDashboard = (Dashboard<T>) getElementAt(i);
            if (ObjectUtils.equals(id, tDashboard.getId()))
            {
                return tDashboard;
            }
        }
        return null;
    }

    @Override
    public void removeElementAt(int index)
    {
        if (index == 0)
        {
            throw new IllegalArgumentException("Index 0 is reserved for '" + getMyDashboardDisplayName() + "', and cannot be removed");
        }
        super.removeElementAt(index);
    }

    @Override
    public void removeElement(Object o)
    {
        // Blocks by id rather than position, so the reserved id is protected wherever it sits.
        if (o instanceof Dashboard
            && ((Dashboard<?>) o).getId().equals(getMyDashboardUUID()))
        {
            throw new IllegalArgumentException("'" + getMyDashboardDisplayName() + "' cannot be removed");
        }
        super.removeElement(o);
    }

    @Override
    public void removeAllElements()
    {
        super.removeAllElements();
        // Calls super directly because this class's insertElementAt rejects index 0.
        super.insertElementAt(createMyDashboardAdapter(), 0);
    }

    @Override
    public void insertElementAt(Object o, int index)
    {
        if (index == 0)
        {
            throw new IllegalArgumentException("Index 0 is reserved for '" + getMyDashboardDisplayName() + "'");
        }
        @SuppressWarnings("unchecked")
        T t = (T) o;
        super.insertElementAt(t, index);
    }

    protected void refreshModel(boolean warn)
    {
        UUID oldChoiceID;
        // The old id is read before removeAllElements, which clears the base model's selection.
        if (getSelectedItem() == null)
        {
            oldChoiceID = getMyDashboardUUID();
        }
        else
        {
            oldChoiceID = ((Dashboard<?>) getSelectedItem()).getId();
        }
        removeAllElements();
        for (Dashboard<T> dashboard : getAllDashboards())
        {
            addElement(dashboard);
        }
        Dashboard<T> oldChoice = getElementById(oldChoiceID);
        // Example: dashboard X was selected and getAllDashboards no longer returns it, so
        // oldChoice is null; with warn the dialog shows, then setSelectedItem(null) falls back to
        // the own dashboard.
        if (oldChoice == null && warn)
        {
            JOptionPane.showMessageDialog(null, "The selected dashboard has been deleted.", "Dashboard Deleted", JOptionPane.INFORMATION_MESSAGE);
        }
        setSelectedItem(oldChoice);
    }
}
