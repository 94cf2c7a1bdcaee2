/*
 * Keeps the UI's remembered layout and view settings (divider positions, selections, sort columns
 * and directions, per-dashboard options, trace column sets) in one ConfigurationData object and
 * persists it to config/UIConfiguration.xml under the installed path. A caller loads the data with
 * deserializeFromConsoleFile, which falls back to defaults on any failure, and wraps it in a
 * UIConfiguration. Setters change the shared data and call saveData, some only when the value
 * actually differs; saveData just raises a dirty flag. When saving is enabled, a periodic task
 * checks that flag every five seconds, takes a deep copy through invokeNowOrWait and serializes
 * the copy. Transaction dashboards are addressed by index into a list that grows on demand.
 */
package com.zenlavio.factfinder;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.PeriodicTask;
import com.zenlavio.util.WebStartUtils;
import com.zenlavio.util.io.XstreamSerializable;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public final class UIConfiguration
{
    /**
     * Resolved once, when the class loads, against the installed directory; the periodic writer
     * and deserializeFromConsoleFile both use this same path.
     */
    static private final File ConfigurationFile = new File(DirUtils.translateToInstalledPath("config/UIConfiguration.xml"));

    /**
     * Shared, mutable state: setters write it directly, getters read it, and the periodic task
     * copies it. It is never replaced, so anyone holding the object from getConfigurationData sees
     * every later change.
     */
    private final ConfigurationData data;

    /**
     * Fixed at construction. With DO_NOT_SAVE_FILE no writer task is started and saveData never
     * raises the dirty flag, so changes live only in memory.
     */
    private final SAVE_OR_NOT saveConfigFile;

    /**
     * Raised by saveData after a change and cleared by the writer just before it snapshots data. A
     * change made after the snapshot raises it again, so that change goes out on the next
     * five-second tick.
     */
    private boolean dirty;

    /**
     *  A simple class containing various configuration info that is saved to/from file.
     */
    static public class ConfigurationData implements XstreamSerializable
    {
        static public final long serialVersionUID = 3234464938767044830L;

        private Integer navigationDividerLocation;
        private Integer navigationSelectionIndex;

        //Application Center configuration

        private ApplicationPolicy appListSelection;
        private Integer appListSortIndex;
        private MachineIdentityPolicy machineListSelection;
        private Integer machineListSortIndex;
        private Integer appCenterAlertsDividerLocation;

        /**
         * Field initializers like this one run only for newly constructed instances. The copy
         * constructor and equals carry the value forward, and isAllDefaults compares against it.
         */
        private boolean mapFitInWindow = true;
        private boolean appExFitInWindow = false;
        private boolean mapTallMachineBoxes = false;

        /**
         * Holds one matching policy per machine whose back-end links are hidden. It can be null
         * after deserialization if the stored form lacks it, so code reaches it through
         * getMachinesWithHiddenBackEndLinks.
         */
        private Set<MachineMatchingPolicy> machinesWithHiddenBackEndLinks = new HashSet<>();

        //Appication Center Applications tab config
        private Integer appListDividerLocation;
        private Integer appListSortingColumnIndex;
        private boolean appListSortingDirection; // (true == ascending)

        private Integer machineListSortingColumnIndex;
        private boolean machineListSortingDirection; // (true == ascending)

        private Integer appDashboardDividerLocation;
        private Integer appDashboardSortingColumnIndex;
        private boolean appDashboardSortingDirection;

        private boolean appDashboardLargeText = true;

        private Integer defaultTab;

        private Integer timeRangePinMode;

        //Transaction Center Transactions Tab Configuration
        private List<TxDashboardData> txDashboards = new ArrayList<>();

        public String traceViewerState;
        public Integer traceViewerSortingColumnIndex;
        public boolean traceViewerSortingDirection; // (true == ascending)
        /**
         * May be null after deserialization; getTraceViewerColumns creates it on demand.
         */
        private Set<String> traceViewerColumns = new HashSet<>();

        public String traceExplorerState;
        public Integer traceExplorerSortingColumnIndex;
        public boolean traceExplorerSortingDirection; // (true == ascending)
        private Set<String> traceExplorerColumns = new HashSet<>();

        /**
         * Null in a fresh instance. readResolve and the copy constructor replace null with the
         * default dashboard ids, and the writer only writes copies, so a written file never holds
         * null here.
         */
        private UUID appDashboardSelection;
        private UUID txDashboardSelection;

        //Transient data
        private transient boolean hideUpdatesDialog;
        /**
         * These transient fields, like the one above, are left out of serialization, of the copy
         * constructor and of equals, so they start from their defaults each time the data is
         * loaded.
         */
        private transient Integer homeTopTenSelectedTabIndex;
        private transient Integer homeZoomLevel;
        private transient Integer appListSelectedTabIndex;
        private transient Integer alertsDividerLocation;
        private transient boolean dontShowBlackBoxWarning;
        private transient String lastExportDirectory;
        private transient String lastImportDirectory;
        private transient String lastReportDirectory;
        private transient List<String> recentFiles = new ArrayList<>();
        private transient Integer frameState;
        private transient Point windowLocation;
        private transient Dimension windowSize;
        private transient Set<ApplicationPolicy> watchedApps;
        private transient Set<ARequestMetricFieldsFinder> watchedTransactions;
        private transient HashMap<MachineMatchingPolicy, String> customMachineLabels;

         /**
          * Builds the writer's snapshot. Collections get new containers and each dashboard entry
          * goes through TxDashboardData's copy constructor, so later edits to other don't show in
          * the copy, while policy objects and strings are shared. Transient fields are not copied.
          */
         public ConfigurationData(ConfigurationData other)
        {
            this.navigationDividerLocation = other.navigationDividerLocation;
            this.navigationSelectionIndex = other.navigationSelectionIndex;
            this.appListSelection = other.appListSelection;
            this.appListSortIndex = other.appListSortIndex;
            this.machineListSelection = other.machineListSelection;
            this.machineListSortIndex = other.machineListSortIndex;
            this.appCenterAlertsDividerLocation = other.appCenterAlertsDividerLocation;
            this.mapFitInWindow = other.mapFitInWindow;
            this.appExFitInWindow = other.appExFitInWindow;
            this.mapTallMachineBoxes = other.mapTallMachineBoxes;
            // Keeps null as null rather than creating a set; getMachinesWithHiddenBackEndLinks
            // fills it in later if needed.
            this.machinesWithHiddenBackEndLinks = other.machinesWithHiddenBackEndLinks == null
                                        ? null : new HashSet<>(other.machinesWithHiddenBackEndLinks);
            this.appListDividerLocation = other.appListDividerLocation;
            this.appListSortingColumnIndex = other.appListSortingColumnIndex;
            this.appListSortingDirection = other.appListSortingDirection;
            this.machineListSortingColumnIndex = other.machineListSortingColumnIndex;
            this.machineListSortingDirection = other.machineListSortingDirection;
            this.appDashboardDividerLocation = other.appDashboardDividerLocation;
            this.appDashboardSortingColumnIndex = other.appDashboardSortingColumnIndex;
            this.appDashboardSortingDirection = other.appDashboardSortingDirection;
            this.appDashboardLargeText = other.appDashboardLargeText;
            this.defaultTab = other.defaultTab;
            this.timeRangePinMode = other.timeRangePinMode;
            // Appends onto the list created by this instance's field initializer, and
            // getTxDashboards would also cover a null list. Each entry is copied, so the
            // snapshot's dashboards are independent of the live ones.
            if(other.txDashboards != null)
                for(TxDashboardData data : other.txDashboards)
                    getTxDashboards().add(new TxDashboardData(data));
            this.traceViewerState = other.traceViewerState;
            this.traceViewerSortingColumnIndex = other.traceViewerSortingColumnIndex;
            this.traceViewerSortingDirection = other.traceViewerSortingDirection;
            // traceViewerColumns here is the empty set from the field initializer, so addAll gives
            // this copy its own set rather than sharing other's.
            if(other.traceViewerColumns != null)
                traceViewerColumns.addAll(other.traceViewerColumns);
            this.traceExplorerState = other.traceExplorerState;
            this.traceExplorerSortingColumnIndex = other.traceExplorerSortingColumnIndex;
            this.traceExplorerSortingDirection = other.traceExplorerSortingDirection;
            if(other.traceExplorerColumns != null)
                traceExplorerColumns.addAll(other.traceExplorerColumns);
            // Example: a live selection of null is written as
            // DashboardsConfiguration.MyAppDashboardId, while the live data keeps null until the
            // next load.
            this.appDashboardSelection = ObjectUtils.defaultIfNull(other.appDashboardSelection, DashboardsConfiguration.MyAppDashboardId);
            this.txDashboardSelection = ObjectUtils.defaultIfNull(other.txDashboardSelection, DashboardsConfiguration.MyTxDashboardId);
        }

        /**
         * Starts from the field initializers alone. deserializeFromConsoleFile returns such an
         * instance when the file can't be read, and isAllDefaults compares against one.
         */
        public ConfigurationData()
        {
        }

        /**
         * Hook run by the serialization framework after reading an instance. It fills in the two
         * dashboard selections when the stored form had none and returns this same object.
         */
        private Object readResolve() throws ObjectStreamException
        {
            if(appDashboardSelection == null)
                appDashboardSelection = DashboardsConfiguration.MyAppDashboardId;
            if(txDashboardSelection == null)
                txDashboardSelection = DashboardsConfiguration.MyTxDashboardId;
            return this;
        }

        /**
         * Compares every persisted field with a freshly constructed instance through equals;
         * transient fields play no part.
         */
        public boolean isAllDefaults()
        {
            return this.equals(new ConfigurationData());
        }

        /**
         * Creates the set on first use when deserialization left it null. It returns the live set,
         * so changes made through it bypass saveData.
         */
        public Set<MachineMatchingPolicy> getMachinesWithHiddenBackEndLinks()
        {
            if(machinesWithHiddenBackEndLinks == null)
                machinesWithHiddenBackEndLinks = new HashSet<>();
            return machinesWithHiddenBackEndLinks;
        }

        /**
         * Removes only the first policy that matches the machine. The loop breaks before removing
         * so the set isn't changed while it is being iterated. If two stored policies match, one
         * call leaves the other in place and areBackEndLinksHidden still reports the links hidden.
         */
        public void showBackEndLinks(Machine machine)
        {
            MachineMatchingPolicy policyToRemove = null;
            for(MachineMatchingPolicy policy : getMachinesWithHiddenBackEndLinks())
                if(policy.matches(machine))
                {
                    policyToRemove = policy;
                    break;
                }
            if(policyToRemove != null)
                getMachinesWithHiddenBackEndLinks().remove(policyToRemove);
        }

        /**
         * Pads the dashboard list with fresh entries (largeText true) until index is valid, so
         * every index-based accessor can call get afterwards. Example: with two entries and index
         * 4, three entries are appended, giving indices 0 to 4. A negative index adds nothing, and
         * the caller's get then throws. Padding does not call saveData.
         */
        public void checkTxDashboardIndex(final int index)
        {
            while(index >= getTxDashboards().size())
                getTxDashboards().add(new TxDashboardData());
        }

        /**
         * Lazily creates the list when deserialization left it null; checkTxDashboardIndex relies
         * on this before callers touch txDashboards directly.
         */
        public List<TxDashboardData> getTxDashboards()
        {
            if(txDashboards == null)
                txDashboards = new ArrayList<>();
            return txDashboards;
        }

        /**
         * Hashes only appListSelection. Since equals also requires that field to match, equal
         * instances share a hash, though many different configurations collide.
         */
        @Override
        public int hashCode()
        {
            return ObjectUtils.hashCode(this.appListSelection);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Compares every persisted field and no transient one. ObjectUtils.equals tolerates
            // nulls, but a null collection and an empty one count as different.
            if(!(obj instanceof ConfigurationData))
                return false;
            ConfigurationData param = (ConfigurationData) obj;
            return ObjectUtils.equals(navigationDividerLocation, param.navigationDividerLocation)
                        && ObjectUtils.equals(navigationSelectionIndex, param.navigationSelectionIndex)
                        && ObjectUtils.equals(appListSelection, param.appListSelection)
                        && ObjectUtils.equals(appListSortIndex, param.appListSortIndex)
                        && ObjectUtils.equals(machineListSelection, param.machineListSelection)
                        && ObjectUtils.equals(machineListSortIndex, param.machineListSortIndex)
                        && ObjectUtils.equals(appCenterAlertsDividerLocation, param.appCenterAlertsDividerLocation)
                        && mapFitInWindow == param.mapFitInWindow
                        && appExFitInWindow == param.appExFitInWindow
                        && mapTallMachineBoxes == param.mapTallMachineBoxes
                        && ObjectUtils.equals(machinesWithHiddenBackEndLinks, param.machinesWithHiddenBackEndLinks)
                        && ObjectUtils.equals(appListDividerLocation, param.appListDividerLocation)
                        && ObjectUtils.equals(appListSortingColumnIndex, param.appListSortingColumnIndex)
                        && appListSortingDirection == param.appListSortingDirection
                        && ObjectUtils.equals(machineListSortingColumnIndex, param.machineListSortingColumnIndex)
                        && machineListSortingDirection == param.machineListSortingDirection
                        && ObjectUtils.equals(appDashboardDividerLocation, param.appDashboardDividerLocation)
                        && ObjectUtils.equals(appDashboardSortingColumnIndex, param.appDashboardSortingColumnIndex)
                        && appDashboardSortingDirection == param.appDashboardSortingDirection
                        && appDashboardLargeText == param.appDashboardLargeText
                        && ObjectUtils.equals(defaultTab, param.defaultTab)
                        && ObjectUtils.equals(timeRangePinMode, param.timeRangePinMode)
                        && ObjectUtils.equals(txDashboards, param.txDashboards)
                        && ObjectUtils.equals(traceViewerState, param.traceViewerState)
                        && ObjectUtils.equals(traceViewerSortingColumnIndex, param.traceViewerSortingColumnIndex)
                        && ObjectUtils.equals(traceViewerSortingDirection, param.traceViewerSortingDirection)
                        && ObjectUtils.equals(traceViewerColumns, param.traceViewerColumns)
                        && ObjectUtils.equals(traceExplorerState, param.traceExplorerState)
                        && ObjectUtils.equals(traceExplorerSortingColumnIndex, param.traceExplorerSortingColumnIndex)
                        && ObjectUtils.equals(traceExplorerSortingDirection, param.traceExplorerSortingDirection)
                        && ObjectUtils.equals(traceExplorerColumns, param.traceExplorerColumns)
                        && ObjectUtils.equals(appDashboardSelection, param.appDashboardSelection)
                        && ObjectUtils.equals(txDashboardSelection, param.txDashboardSelection);
        }

        /**
         * Lazily creates the set when deserialization left it null and returns the live set; the
         * outer class wraps it read-only for callers.
         */
        public Set<String> getTraceViewerColumns()
        {
            if(traceViewerColumns == null)
                traceViewerColumns = new HashSet<>();
            return traceViewerColumns;
        }

        /**
         * Same lazy creation as getTraceViewerColumns, for the trace explorer's column set.
         */
        public Set<String> getTraceExplorerColumns()
        {
            if(traceExplorerColumns == null)
                traceExplorerColumns = new HashSet<>();
            return traceExplorerColumns;
        }
    }

    /**
     * Used as a parameter to the UIConfiguration constructor. If this is {@link SAVE_FILE}
     * then the UIConfiguration will save it's data to file, otherwise not.
     *
     */
    static public enum SAVE_OR_NOT
    {
        SAVE_FILE,
        DO_NOT_SAVE_FILE
    }

    /**
     * Settings for one transaction dashboard, held in ConfigurationData's list and addressed by
     * position. Entries are created by checkTxDashboardIndex and copied for each snapshot.
     */
    static private class TxDashboardData implements XstreamSerializable
    {
        static public final long serialVersionUID = -8372193676827932797L;

        private Integer sortingColumnIndex;
        private boolean sortingDirection; // (true == ascending)
        private FullDetailsTableViewState tableViewState;
        private Integer topNTypeIndex;
        private Integer topNSizeIndex;
        public Integer timeWidthIndex;
        public Integer refreshFrequencyIndex;
        public Set<String> protocolFilter;
        /**
         * Boxed, so a stored form without it reads back as null, which isTxDashboardLargeText
         * treats as false; new entries start as true.
         */
        private Boolean largeText;

        public TxDashboardData(TxDashboardData other)
        {
            this.sortingColumnIndex = other.sortingColumnIndex;
            this.sortingDirection = other.sortingDirection;
            // The table view state goes through its own copy constructor and the protocol filter
            // into a new set, so the snapshot doesn't share these containers with the live entry;
            // nulls stay null.
            this.tableViewState = other.tableViewState == null ? null : new FullDetailsTableViewState(other.tableViewState);
            this.topNTypeIndex = other.topNTypeIndex;
            this.topNSizeIndex = other.topNSizeIndex;
            this.timeWidthIndex = other.timeWidthIndex;
            this.refreshFrequencyIndex = other.refreshFrequencyIndex;
            this.protocolFilter = other.protocolFilter == null ? null : new HashSet<>(other.protocolFilter);
            this.largeText = other.largeText;
        }

        public TxDashboardData()
        {
            // New entries, including ones padded in by checkTxDashboardIndex, start with large
            // text on.
            this.largeText = true;
        }

        @Override
        public int hashCode()
        {
            // XORs three of the fields that equals compares, so equal entries hash alike. Example:
            // tableViewState null, topNSizeIndex 3 and refreshFrequencyIndex 3 give 0 ^ 3 ^ 3 = 0.
            return ObjectUtils.hashCode(this.tableViewState)
                        ^ ObjectUtils.hashCode(this.topNSizeIndex)
                        ^ ObjectUtils.hashCode(this.refreshFrequencyIndex);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Compares all fields including largeText, so an entry with null largeText differs
            // from one with false even though isTxDashboardLargeText reports both as false.
            if(!(obj instanceof TxDashboardData))
                return false;
            TxDashboardData param = (TxDashboardData) obj;
            return ObjectUtils.equals(sortingColumnIndex, param.sortingColumnIndex)
                        && sortingDirection == param.sortingDirection
                        && ObjectUtils.equals(tableViewState, param.tableViewState)
                        && ObjectUtils.equals(topNTypeIndex, param.topNTypeIndex)
                        && ObjectUtils.equals(topNSizeIndex, param.topNSizeIndex)
                        && ObjectUtils.equals(timeWidthIndex, param.timeWidthIndex)
                        && ObjectUtils.equals(refreshFrequencyIndex, param.refreshFrequencyIndex)
                        && ObjectUtils.equals(protocolFilter, param.protocolFilter)
                        && ObjectUtils.equals(largeText, param.largeText);
        }
    }


    /**
     * Create an instance of this class with a populated ConfigurationData and let it take care of itself. It
     * also starts a periodic task to store its data to disk.
     */
    public UIConfiguration(ConfigurationData data, SAVE_OR_NOT saveOrNot)
    {
        // The data is held, not copied, so the caller's object becomes the live state.
        saveConfigFile = saveOrNot;

        this.data = data;

        //Start a task that persists the data when it has changed.
        if(saveOrNot == SAVE_OR_NOT.SAVE_FILE)
        new PeriodicTask("UIConfig checker", new LoggingRunnable()
        {
            @Override
            public void doRun() throws Exception
            {
                // Carries the snapshot out of the runnable. It stays empty when nothing changed,
                // which the write step below treats as nothing to do.
                final ObjectHolder<ConfigurationData> toWrite = new ObjectHolder<>();
                // The write below reads toWrite right after this call, so it relies on
                // invokeNowOrWait having finished the runnable by then. saveData raises the flag
                // only on the thread checkSwingThread demands, so flag and data stay on one thread
                // as long as invokeNowOrWait runs the runnable there.
                BlueSwingUtilities.invokeNowOrWait(new LoggingRunnable()
                {
                    @Override
                    public void doRun() throws Exception
                    {
                        if(dirty)
                        {
                            // Clearing before copying means a setter that runs after this point
                            // raises the flag again and is picked up on the next tick rather than
                            // lost.
                            dirty = false;
                            // The deep copy lets serialization run outside the runnable while the
                            // live data keeps changing.
                            toWrite.set(new ConfigurationData(data));
                        }
                    }
                });
                try
                {
                    ConfigurationData dataToWrite = toWrite.get();
                    if(dataToWrite != null)
                    {
                        // Runs outside the runnable given to invokeNowOrWait, so the file I/O
                        // happens on the timer thread.
                        IOUtils.serializeToFile(dataToWrite, ConfigurationFile);
                        Globals.Log.debug("Saved UIConfiguration");
                    }
                }
                catch(IOException e)
                {
                    // The flag was cleared before the write, so a failed write isn't retried until
                    // another setter raises it again.
                    Globals.Log.error("Unable to save UI Configuration. " + e);
                }
            }
        }, 5000L, 5000L);  //check every five seconds to see if we need to write the file
    }

    /**
     * Create a ConfigurationData object by deserializing the configuration file
     */
    static public ConfigurationData deserializeFromConsoleFile()
    {
        try
        {
            // Any exception, including a ClassCastException when the stored object is of another
            // type, falls to the catch below.
            return (ConfigurationData) IOUtils.deserializeFromFile(ConfigurationFile);
        }
        catch(Exception e)
        {
            // The warning is skipped under Web Start. In every failure case a fresh default
            // instance is returned, so callers never get null.
            if(!WebStartUtils.isWebstart())
                Globals.Log.warn("Unable to load UI Configuration. " + e);
            return new ConfigurationData();
        }
    }

    //////////////////////////////////////////
    /// Configuration Setter Methods Below ///
    //////////////////////////////////////////

    /** The saveData method should get called by all of these methods so that
     * the periodic task will save the contents of ConfigurationData to disk.
     */
    public void saveData()
    {
        // Enforces the thread on which the dirty flag and data may be changed; every setter that
        // calls saveData inherits this check.
        BlueSwingUtilities.checkSwingThread();

        // With DO_NOT_SAVE_FILE the change stays in memory only, since no writer task exists to
        // clear the flag.
        if(saveConfigFile == SAVE_OR_NOT.SAVE_FILE)
            dirty = true;
    }

    public void setNavigationDividerLocation(final Integer value)
    {
        // Unconditional setters like this one raise the dirty flag even when the value is
        // unchanged, which leads to a rewrite of the file on the next tick.
        data.navigationDividerLocation = value;
        saveData();
    }

    public Integer getNavigationSelectionIndex()
    {
        return data.navigationSelectionIndex;
    }

    public void setNavigationSelectionIndex(final Integer value)
    {
        data.navigationSelectionIndex = value;
        saveData();
    }

    public ApplicationPolicy getAppListSelection()
    {
        return data.appListSelection;
    }

    public void setAppListSelection(ApplicationPolicy appPolicy)
    {
        data.appListSelection = appPolicy;
        saveData();
    }

    public Integer getAppListSortIndex()
    {
        return data.appListSortIndex;
    }

    public void setAppListSortIndex(Integer value)
    {
        data.appListSortIndex = value;
        saveData();
    }

    public MachineIdentityPolicy getMachineListSelection()
    {
        return data.machineListSelection;
    }

    public void setMachineListSelectionIndex(MachineIdentityPolicy machinePolicy)
    {
        data.machineListSelection = machinePolicy;
        saveData();
    }

    public Integer getMachineListSortIndex()
    {
        return data.machineListSortIndex;
    }

    public void setMachineListSortIndex(Integer value)
    {
        data.machineListSortIndex = value;
        saveData();
    }

    public Integer getAppCenterAlertsDividerLocation()
    {
        return data.appCenterAlertsDividerLocation;
    }

    public void setAppCenterAlertsDividerLocation(final Integer value)
    {
        data.appCenterAlertsDividerLocation = value;
        saveData();
    }

    public boolean getMapFitInWindow()
    {
        return data.mapFitInWindow;
    }

    public void setMapFitInWindow(boolean value)
    {
        data.mapFitInWindow = value;
        saveData();
    }

    public boolean getAppExFitInWindow()
    {
        return data.appExFitInWindow;
    }

    public void setAppExFitInWindow(boolean value)
    {
        data.appExFitInWindow = value;
        saveData();
    }

    public boolean getMapTallMachineBoxes()
    {
        return data.mapTallMachineBoxes;
    }

    public void setMapTallMachineBoxes(boolean value)
    {
        data.mapTallMachineBoxes = value;
        saveData();
    }

    public Integer getNavigationDividerLocation()
    {
        return data.navigationDividerLocation;
    }

    /**
     * Returns the live object, not a copy; fields changed through it don't raise the dirty flag.
     */
    public ConfigurationData getConfigurationData()
    {
        return data;
    }

    /**
     * Adds a policy built from the machine only when no stored policy matches it, so repeated
     * calls neither pile up duplicates nor mark the data dirty.
     */
    public void hideBackEndLinks(Machine machine)
    {
        if(!areBackEndLinksHidden(machine))
        {
            data.getMachinesWithHiddenBackEndLinks()
                    .add(machine.createMachineMatchingPolicy());
            saveData();
        }
    }

    /**
     * Linear scan of the stored policies, returning true on the first match.
     */
    private boolean areBackEndLinksHidden(Machine machine)
    {
        for(MachineMatchingPolicy policy : data.getMachinesWithHiddenBackEndLinks())
            if(policy.matches(machine))
                return true;
        return false;
    }

    /**
     * Calls saveData even when no policy matched and nothing was removed.
     */
    public void showBackEndLinks(Machine machine)
    {
        data.showBackEndLinks(machine);
        saveData();
    }

    /**
     * Live set from the data; adding or removing through it skips saveData.
     */
    public Set<MachineMatchingPolicy> getMachinesWithHiddenBackEndLinks()
    {
        return data.getMachinesWithHiddenBackEndLinks();
    }

    public Integer getAppListDividerLocation()
    {
        return data.appListDividerLocation;
    }

    public void setAppListDividerLocation(final Integer value)
    {
        // Change-checked setters like this one raise the flag only when the value differs, nulls
        // included: setting null over null does nothing.
        if(!ObjectUtils.equals(data.appListDividerLocation, value))
        {
            data.appListDividerLocation = value;
            saveData();
        }
    }

    public Integer getAppDashboardDividerLocation()
    {
        return data.appDashboardDividerLocation;
    }

    public void setAppDashboardDividerLocation(final Integer value)
    {
        if(!ObjectUtils.equals(data.appDashboardDividerLocation, value))
        {
            data.appDashboardDividerLocation = value;
            saveData();
        }
    }

    public void setAppDashboardLargeText(boolean value)
    {
        if(data.appDashboardLargeText != value)
        {
            data.appDashboardLargeText = value;
            saveData();
        }
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getAppDashboardLargeText()
    {
        return data.appDashboardLargeText;
    }

    public boolean getAppListSortingColumnDirection()
    {
        return data.appListSortingDirection;
    }

    public void setAppListSortingDirection(boolean ascending)
    {
        if(data.appListSortingDirection != ascending)
        {
            data.appListSortingDirection = ascending;
            saveData();
        }
    }

    public Integer getAppListSortingColumnIndex()
    {
        return data.appListSortingColumnIndex;
    }

    public void setAppListSortingColumnIndex(Integer value)
    {
        if(!ObjectUtils.equals(data.appListSortingColumnIndex, value))
        {
            data.appListSortingColumnIndex = value;
            saveData();
        }
    }

    public Integer getMachineListSortingColumnIndex()
    {
        return data.machineListSortingColumnIndex;
    }

    public void setMachineListSortingColumnIndex(Integer value)
    {
        if(!ObjectUtils.equals(data.machineListSortingColumnIndex, value))
        {
            data.machineListSortingColumnIndex = value;
            saveData();
        }
    }

    public boolean getMachineListSortingDirection()
    {
        return data.machineListSortingDirection;
    }

    public void setMachineListSortingColumnDirection(boolean ascending)
    {
        if(data.machineListSortingDirection != ascending)
        {
            data.machineListSortingDirection = ascending;
            saveData();
        }
    }

    public Integer getAppDashboardSortingColumnIndex()
    {
        return data.appDashboardSortingColumnIndex;
    }

    public void setAppDashboardSortingColumnIndex(Integer value)
    {
        if(!ObjectUtils.equals(data.appDashboardSortingColumnIndex, value))
        {
            data.appDashboardSortingColumnIndex = value;
            saveData();
        }
    }

    public boolean getAppDashboardSortingDirection()
    {
        return data.appDashboardSortingDirection;
    }

    public void setAppDashboardSortingDirection(boolean ascending)
    {
        if(data.appDashboardSortingDirection != ascending)
        {
            data.appDashboardSortingDirection = ascending;
            saveData();
        }
    }

    /**
     * Even a getter pads the list through checkTxDashboardIndex, and that growth isn't flagged
     * dirty. Example: on an empty list, index 1 adds two entries and returns null, the unset
     * sorting column of the new entry.
     */
    public Integer getTxDashboardSortingColumnIndex(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).sortingColumnIndex;
    }

    public void setTxDashboardSortingColumnIndex(Integer value, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        if(!ObjectUtils.equals(data.txDashboards.get(dashboard).sortingColumnIndex, value))
        {
            data.txDashboards.get(dashboard).sortingColumnIndex = value;
            saveData();
        }
    }

    public boolean getTxDashboardSortingDirection(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).sortingDirection;
    }

    public void setTxDashboardSortingDirection(boolean ascending, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        if(data.txDashboards.get(dashboard).sortingDirection != ascending)
        {
            data.txDashboards.get(dashboard).sortingDirection = ascending;
            saveData();
        }
    }

    public Integer getTraceViewerSortingColumnIndex()
    {
        return data.traceViewerSortingColumnIndex;
    }

    /**
     * Unlike the app-list and machine-list sort setters, the trace setters raise the flag without
     * comparing first.
     */
    public void setTraceViewerSortingColumnIndex(Integer value)
    {
        data.traceViewerSortingColumnIndex = value;
        saveData();
    }

    public boolean getTraceViewerSortingDirection()
    {
        return data.traceViewerSortingDirection;
    }

    public void setTraceViewerSortingDirection(boolean ascending)
    {
        data.traceViewerSortingDirection = ascending;
        saveData();
    }

    public Integer getTraceExplorerSortingColumnIndex()
    {
        return data.traceExplorerSortingColumnIndex;
    }

    public void setTraceExplorerSortingColumnIndex(Integer value)
    {
        data.traceExplorerSortingColumnIndex = value;
        saveData();
    }

    public boolean getTraceExplorerSortingDirection()
    {
        return data.traceExplorerSortingDirection;
    }

    public void setTraceExplorerSortingDirection(boolean ascending)
    {
        data.traceExplorerSortingDirection = ascending;
        saveData();
    }

    public Integer getTimeRangePinMode()
    {
        return data.timeRangePinMode;
    }

    public void setTimeRangePinMode(Integer value)
    {
        if(!ObjectUtils.equals(this.data.timeRangePinMode, value))
        {
            this.data.timeRangePinMode = value;
            saveData();
        }
    }

    public Integer getDefaultTab()
    {
        return data.defaultTab;
    }

    public void setDefaultTab(Integer value)
    {
        if(!ObjectUtils.equals(this.data.defaultTab, value))
        {
            this.data.defaultTab = value;
            saveData();
        }
    }

    /**
     * Stores the caller's object itself; the writer's snapshot copies it through
     * FullDetailsTableViewState's copy constructor.
     */
    public void setTxDashboardTableViewState(FullDetailsTableViewState viewState, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        data.txDashboards.get(dashboard).tableViewState = viewState; 
        saveData();
    }

    public FullDetailsTableViewState getTxDashboardTableViewState(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).tableViewState;
    }

    /**
     * The int is boxed into the Integer field, so once set from here it can't go back to null.
     */
    public void setTxDashboardTopNTypeIndex(int value, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        data.txDashboards.get(dashboard).topNTypeIndex = value;
        saveData();
    }

    public Integer getTxDashboardTopNTypeIndex(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).topNTypeIndex;
    }

    public void setTxDashboardTopNSizeIndex(int value, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        data.txDashboards.get(dashboard).topNSizeIndex = value;
        saveData();
    }

    public Integer getTxDashboardTopNSizeIndex(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).topNSizeIndex;
    }

    public void setTxDashboardTimeWidthIndex(int value, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        data.txDashboards.get(dashboard).timeWidthIndex = value;
        saveData();
    }

    public void setTxDashboardProtocolFilter(Set<String> protocolFilter, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        // Keeps the caller's set itself, so later changes the caller makes to that set reach the
        // data without raising the flag.
        data.txDashboards.get(dashboard).protocolFilter = protocolFilter;
        saveData();
    }

    public Integer getTxDashboardRefreshFrequencyIndex(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).refreshFrequencyIndex;
    }

    public void setTxDashboardRefreshFrequencyIndex(int value, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        data.txDashboards.get(dashboard).refreshFrequencyIndex = value;
        saveData();
    }

    public Integer getTxDashboardTimeWidthIndex(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        return data.txDashboards.get(dashboard).timeWidthIndex;
    }

    public Set<String> getTxDashboardProtocolFilter(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        // Returns a read-only view, or an empty set when no filter was ever set, so callers never
        // see null and can't change the filter in place.
        return data.txDashboards.get(dashboard).protocolFilter == null
                    ? Collections.<String>emptySet()
                    : Collections.unmodifiableSet(data.txDashboards.get(dashboard).protocolFilter);
    }

    public boolean isTxDashboardLargeText(final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        Boolean result = data.txDashboards.get(dashboard).largeText;
        // A null largeText, possible for an entry read from a stored form without it, reads as
        // false; entries created here start as true.
        return result == null ? false : result;
    }

    public void setTxDashboardLargeText(boolean value, final int dashboard)
    {
        data.checkTxDashboardIndex(dashboard);
        data.txDashboards.get(dashboard).largeText = value;
        saveData();
    }

    public void setTraceViewerState(String traceViewerState)
    {
        data.traceViewerState = traceViewerState;
        saveData();
    }
    public String getTraceViewerState()
    {
        return data.traceViewerState;
    }
    public Set<String> getTraceViewerColumns()
    {
        // Read-only view of the live set, so column changes go through the add and remove methods
        // below, which raise the flag.
        return Collections.unmodifiableSet(data.getTraceViewerColumns());
    }
    public void removeTraceViewerColumn(String column)
    {
        // Raises the flag even when the column wasn't present and the set didn't change.
        data.getTraceViewerColumns().remove(column);
        saveData();
    }
    public void addTraceViewerColumn(String column)
    {
        // Adding a column that is already present leaves the set unchanged but still raises the
        // flag.
        data.getTraceViewerColumns().add(column);
        saveData();
    }

    public void setTraceExplorerState(String traceExplorerState)
    {
        data.traceExplorerState = traceExplorerState;
        saveData();
    }
    public String getTraceExplorerState()
    {
        return data.traceExplorerState;
    }
    public Set<String> getTraceExplorerColumns()
    {
        return Collections.unmodifiableSet(data.getTraceExplorerColumns());
    }
    public void removeTraceExplorerColumn(String column)
    {
        data.getTraceExplorerColumns().remove(column);
        saveData();
    }
    public void addTraceExplorerColumn(String column)
    {
        data.getTraceExplorerColumns().add(column);
        saveData();
    }

    public UUID getSelectedTxDashboard()
    {
        return data.txDashboardSelection;
    }

    public void setSelectedTxDashboard(UUID selectedUUID)
    {
        // Null is accepted; the next snapshot writes the default transaction dashboard id instead,
        // and readResolve does the same on load.
        data.txDashboardSelection = selectedUUID;
        saveData();
    }

    public UUID getSelectedAppDashboard()
    {
        return data.appDashboardSelection;
    }

    public void setSelectedAppDashboard(UUID selectedUUID)
    {
        // Same null handling as setSelectedTxDashboard, with the default application dashboard id.
        data.appDashboardSelection = selectedUUID;
        saveData();
    }
}
