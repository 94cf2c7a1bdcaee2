package com.zenlavio.factfinder.model.policy;

import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.CollectionUtils;

import java.text.MessageFormat;
import java.util.Set;
import java.util.TreeSet;

/**
 * Matches Processes whose PropertyMap values for a given key match a set of values, either any of them or all of them depending on the
 * key's grouping mode.
 */
@SuppressWarnings("ClassNameSameAsAncestorName")
public class PropertyMapSameValuesPolicy implements ApplicationRootPolicy {
    public static final long    serialVersionUID = 1321705515863885666L;

    /**
     * Transient state is rebuilt lazily after deserialization: the error flag resets, and the
     * cached name is recomputed on first use.
     */
    private transient boolean                     havePrintedError  = false;
    private transient String                      cachedNameForAppList;
    private final     String                      key;
    /**
     * The constructor leaves this null; only an older serialized form can carry a value here, and
     * readResolve converts that form to the key string.
     */
    private final     PropertyMapKey              propertyMapKey    = null;
    private final     Set<String>                 names;
    private transient String                      nameInParens;
    private transient PropertyMapKey.GroupingMode groupingMode;

    public PropertyMapSameValuesPolicy(String key, Set<String> values) {
        super();
        this.key = key;
        // The TreeSet copies and sorts the values, so lists are shown in order and equality does
        // not depend on the caller's set type.
        TreeSet<String> treeSet = new TreeSet<>();
        names = treeSet;
        treeSet.addAll(values);
    } // end ctor

    public PropertyMapKey getPropertyMapKey() {
        PropertyMapKey pmk = PropertyMapKeyManager.getInstance().getPropertyMapKey(key);
        // Logs a missing key only once per instance, but still looks it up on every call, so a key
        // defined later is picked up.
        if (!havePrintedError && null == pmk) {
            Globals.Log.error("Unable to find PropertyMapKey defined for key '" + key + "' with values: " +
                    CollectionUtils.toSimpleCommaSeparatedList(names));
            havePrintedError = true;
        } // end if
        return pmk;
    }

    /**
     * @return the key in the PropertyMap that is the basis for this Application
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean matches(Process process) {
        // A process without values for the key never matches.
        final Set<String> value = process.getPropertyMapOrSimilarValues(key);
        if (null == value) {
            return false;
        } // end if

        // check for negated key
        PropertyMapKey pmk = getPropertyMapKey();
        // Each exception is a [key, value] pair; a process holding that value under that key is
        // excluded before the values are compared.
        if (null != pmk && pmk.hasExceptions()) {
            for (String[] exception : pmk.getExceptions()) {
                final String exceptionKey = exception[0];
                final String exceptionValue = exception[1];
                final Set<String> exceptionProcessValue = process.getPropertyMapOrSimilarValues(exceptionKey);
                if (null == exceptionProcessValue) {
                    continue;
                }
                // if the process's exceptionKey has a set that contains the
                // exception value, stop and return false
                if (exceptionProcessValue.contains(exceptionValue)) {
                    return false;
                } // end if
            } // end for
        } // end if

        final PropertyMapKey.GroupingMode groupingMode = getGroupingMode();
        switch (groupingMode) {
            // Any: at least one of our values appears among the process's values, e.g. names {a,
            // b} match process values {b, c}.
            case Any:
                // check if our set contains any of the processes' values
                for (String str : names) {
                    if (value.contains(str)) {
                        return true;
                    }
                } // end for
                return false;
            // For example, {a, b} rejects both {a, b, c} and {a}.
            case All:
                // the process's values must equal our set
                return value.equals(names);
            default:
                throw new UnsupportedOperationException("Unexpected GroupingMode " + groupingMode);
        } // end switch
    } // end matches()

    @Override
    public boolean equals(Object o) {
        return ((o instanceof PropertyMapSameValuesPolicy)) &&
                ((PropertyMapSameValuesPolicy) o).key.equals(this.key) &&
                ((PropertyMapSameValuesPolicy) o).names.equals(this.names);
    } // end equals()

    @Override
    public int hashCode() {
        return key.hashCode() ^ names.hashCode();
    } // end hashCode()

    @SuppressWarnings("ReturnOfToStringBaseClassDefaultImplementation")
    @Override
    public String toString() {
        return getNameForAppList();
    } // end toString()

    @Override
    public String getNameForAppList() {
        // Computed once per instance, so a key defined after the first call does not change it.
        // The template gets {0} as the display name or raw key and {1} as the value list.
        if (null == cachedNameForAppList) {
            String name = null;
            String nameTemplate = null;
            final PropertyMapKey pmk = getPropertyMapKey();
            if (null != pmk) {
                name = pmk.getDisplayName();
                nameTemplate = pmk.getDisplayTemplate();
            }
            if (null == name) {
                name = key;
            }
            if (null == nameTemplate) {
                nameTemplate = "{0}: {1}";
            }
            cachedNameForAppList = MessageFormat.format(nameTemplate, name, CollectionUtils.toSimpleCommaSeparatedList(names));
        }
        return cachedNameForAppList;
    } // end getNameForAppList()

    @Override
    public String getNameForPropertyDisplay() {
        //noinspection StringBufferWithoutInitialCapacity
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        for (String str : names) {
            sb.append("<li>");
            sb.append(str);
            sb.append("</li>");
        } // end for
        sb.append("</ul>");
        return "<html>Processes with key " + key + " having " + getGroupingMode() + " of the values " + sb;
    }

    private PropertyMapKey.GroupingMode getGroupingMode() {
        final PropertyMapKey pmk = getPropertyMapKey();
        // An undefined key is treated as Any grouping.
        final PropertyMapKey.GroupingMode groupingMode = (null == pmk) ? PropertyMapKey.GroupingMode.Any : pmk.getGroupingMode();
        return groupingMode;
    }

    @SuppressWarnings({"ObjectEquality", "SimplifiableIfStatement"})
    private Object readResolve() {
        // Converts the older form, which held a PropertyMapKey object, into one holding only its
        // key string.
        if (null == this.propertyMapKey) {
            // this is the current format
            return this;
        }
        // This is for backward compatibility
        return new PropertyMapSameValuesPolicy(propertyMapKey.getKey(), names);
    }

    @Override
    public String getUniqueText() {
        return "PMSVP key=" + key + " values=" + CollectionUtils.toSimpleDelimitedList(names, ",");
    }

    @Override
    public boolean requestPatternMatches(ModelGraph modelGraph, long requestPattern) {
        return false;
    }

} // end class PropertyMapSameValuesPolicy
