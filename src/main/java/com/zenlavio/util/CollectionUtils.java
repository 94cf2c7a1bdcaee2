package com.zenlavio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/** Identifies a bunch of useful additions to the Java collections library */

public class CollectionUtils {
    /** Converts an iterable into a string by listing each object in its string presentation separated by a delimeter. */
    public static String toSimpleDelimitedList(Iterable<? extends Object> list, String separator) {
        // list must not be null. StringUtils.join renders null elements as empty text.
        Iterator<?> iter = list.iterator();
        return StringUtils.join(iter, separator);
    }

    /** Converts an iterable into a string by listing each object in its string presentation separated by a delimeter, limiting the output to maxItems. */
    public static String toSimpleDelimitedList(@SuppressWarnings("rawtypes") Collection iterable, String separator, int maxItems) {
        if(iterable == null)
            return null;

        String listString;
        // Truncation starts only at two or more items beyond maxItems, so a lone leftover item is
        // printed rather than "(1 more)". For example, 5 items with maxItems 3 give "a, b, c, (2
        // more)", while 4 items print in full.
        if(iterable.size() > maxItems + 1) {
            Iterator<?> i = iterable.iterator();
            Object firstItem = i.next();
            StringBuffer buffer = new StringBuffer(256);

            // Null items print as nothing, matching join in the untruncated branch.
            if(firstItem != null)
                buffer.append(firstItem);

            // The count is compared before it is incremented, so the loop stops once maxItems
            // items, the first included, are in the buffer.
            for(int itemCount = 1; i.hasNext() && itemCount++ < maxItems;) {
                if(separator != null) {
                    buffer.append(separator);
                }

                Object nextItem = i.next();
                if(nextItem != null)
                    buffer.append(nextItem);
            }

            String shortList = buffer.toString();
            // The count is the total minus the items shown.
            listString = shortList + separator + "(" + (iterable.size() - maxItems) + " more)";
        } else {
            listString = toSimpleDelimitedList(iterable, separator);
        }

        return listString;

    }

    /**
     * Converts an iterable into a string by listing each object in its string presentation separated by
     * a comma.
     */
    public static String toSimpleCommaSeparatedList(Iterable<? extends Object> list) {
        return toSimpleDelimitedList(list, ", ");
    }

    /**
     * Converts an iterable into a string by listing each object in its string presentation separated by
     * a comma (", "), limiting the output to maxItems.
     */
    public static String toSimpleCommaSeparatedList(@SuppressWarnings("rawtypes") Collection iterable, int maxItems) {
        return toSimpleDelimitedList(iterable, ", ", maxItems);
    }

    /** Finds the index of the given Object within the List by identity (==). */
    public static <T> int indexOfByObjectIdentity(List<T> list, T thingToFind) {
        // Uses ==, not equals, and returns the first match, or -1 if there is none.
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i) == thingToFind) {
                return i;
            }
        }
        return -1;
    }

    /** Converts an iterable to an ArrayList  */
    public static <T> ArrayList<T> iterableToArray(Iterable<T> iterable) {
        ArrayList<T> arrayList = new ArrayList<T>();
        for(T item : iterable) {
            arrayList.add(item);
        }
        return arrayList;
    }

    /** Converts an iterable to a HashSet */
    public static <T> Set<T> iterableToSet(Iterable<T> iterable) {
        HashSet<T> set = new HashSet<T>();
        for(T item : iterable) {
            set.add(item);
        }
        return set;
    }


    /** Used to add or remove an item from a set depending on a boolean condition */
    static public <T> void addOrRemove(Set<T> set, T item, boolean add) {
        if(add)
            set.add(item);
        else
            set.remove(item);
    }

    /** Returns a set constructed from two collections, or either one of them if it's null. */
    public static <T> Set<T> combineAsSet(Collection<T> setA, Collection<T> setB) {
        // Always builds a new set and leaves both inputs unchanged. A null input counts as empty,
        // and duplicates collapse.
        HashSet<T> result = new HashSet<T>();
        if(setA != null)
            result.addAll(setA);
        if(setB != null)
            result.addAll(setB);
        return result;
    }

    /** Counts the number of objects in this iterable */
    public static <T> int countIterable(Iterable<T> iterable) {
        // Walks the iterator fully, so a one-shot iterable is exhausted afterward. iterable must
        // not be null.
        int count = 0;
        Iterator<T> i = iterable.iterator();
        while(i.hasNext()) {
            count++;
            i.next();
        }
        return count;
    }

    /** Does the array contain the given element (null matches a null element) */
    public static <T> boolean arrayContains(@Nullable T[] array, @Nullable T thing) {
        if (array == null) {
            return false;
        }
        // Null is handled separately because thing.equals would throw on a null thing.
        if (thing == null) {
            for (T x : array) {
                if (x == null) {
                    return true;
                }
            }
        } else {
            for (T x : array) {
                if (thing.equals(x)) {
                  return true;
                }
            }
        }
        return false;
    }
}
