package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Utility methods for working with collections that are mostly analogous to those in java.util.Collections
 */
public class BlueCollections {
    public static final String WrapCollectionsKey = "zenlavio.util.unmodifiableCollections";
    /**
     * Read once at class load, so later config changes have no effect on this class. When false,
     * the methods below return their argument itself, still mutable.
     */
    private static final boolean ShouldWrap = Globals.isTestMode() || Globals.getConfigBoolean(WrapCollectionsKey, false);

    /**
     * Returns an unmodifiable set, or an empty set if the given set is null
     *
     * @param set the set you want to wrap, or null if you want to get an empty set
     *
     * @return an unmodifiable set, or an empty set if the given set is null
     */
    public static <T> Set<T> getNonNullUnmodifiableSet(Set<T> set) {
        // A null set maps to the shared EmptySet, which rejects add whatever ShouldWrap is.
        return set == null ? emptySet() : unmodifiableSet(set);
    }

    /**
     * Returns an unmodifiable set if collection wrapping has been turned on by the config
     *
     * @param s A set
     *
     * @return s, or an unmodifiable set containing the same values as s if collection wrapping is turned on
     */
    public static <T> Set<T> unmodifiableSet(Set<T> s) {
        // Wrapping gives a view, so changes made through s still show through the returned set.
        return ShouldWrap ? Collections.unmodifiableSet(s) : s;
    }

    /**
     * Returns an unmodifiable collection if collection wrapping has been turned on by the config
     *
     * @param c A collection
     *
     * @return c, or an unmodifiable collection containing the same values as c if collection wrapping is turned on
     */
    public static <T> Collection<T> unmodifiableCollection(Collection<T> c) {
        return ShouldWrap ? Collections.unmodifiableCollection(c) : c;
    }

    /**
     * Returns an unmodifiable list if collection wrapping has been turned on by the config
     *
     * @param l A list
     *
     * @return l, or an unmodifiable list containing the same values as l if collection wrapping is turned on
     */
    public static <T> List<T> unmodifiableList(List<T> l) {
        return ShouldWrap ? Collections.unmodifiableList(l) : l;
    }

    /**
     * Returns an unmodifiable map if collection wrapping has been turned on by the config
     *
     * @param m A map
     *
     * @return m, or an unmodifiable map containing the same values as m if collection wrapping is turned on
     */
    public static <K, V> Map<K, V> unmodifiableMap(Map<K, V> m) {
        return ShouldWrap ? Collections.unmodifiableMap(m) : m;
    }

    /**
     * Static factory method for the EmptySet class.
     *
     * @param <T> Parameterization type, e.g. <code>BlueCollections.<Object>emptySet()</code>.
     *
     * @return returns a singleton immutable empty set.
     */
    public static final <T> Set<T> emptySet() {
        // The unchecked cast cannot fail at use, because the shared set never yields an element.
        return (Set<T>) EMPTY_SET;
    }

    /**
     * Immutable: add is inherited from AbstractCollection and throws
     * UnsupportedOperationException.
     */
    public final static class EmptySet extends AbstractSet<Object> implements Serializable {
        private static final long serialVersionUID = 1582296315990362920L;

        @Override
        public Iterator<Object> iterator() {
            return EMPTY_ITERATOR;
        }

        @Override
        public int size() { return 0; }

        @Override
        public boolean contains(Object object) { return false; }

        /**
         * Keeps the singleton on deserialization
         *
         * @return the shared EMPTY_SET instance
         */
        private Object readResolve() {
            // Without this, each deserialization would create another EmptySet besides EMPTY_SET.
            return EMPTY_SET;
        }
    }

    /**
     * Holds no state, so the one shared instance serves every EmptySet.
     */
    public final static class EmptyIterator implements Iterator<Object> {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public static final Set EMPTY_SET = new EmptySet();
    public static final EmptyIterator EMPTY_ITERATOR = new EmptyIterator();
}
