package com.zenlavio.util;

import java.util.HashSet;

 /**
  * This is a utility class that implements a condition such as a condition identified by an enum.
  * At any point a condition can either be asserted or unasserted and the ConditionSet keeps track
  * of every asserted condition. setCondition() reports whether the value changed, which provides
  * a simple way to keep track of when a condition begins and ends.
  */
public class ConditionSet<T> {
    /**
     * Conditions are matched by equals and hashCode.
     */
    private final HashSet<T> set = new HashSet<T>();

    /** Check if a condition is set */
    public boolean isSet(T condition) {
        return set.contains(condition);
    }

    /** Sets or clears a condition to a boolean value. Returns true if the value changed. */
    public boolean setCondition(T condition, boolean value) {
        // Returns true only on a transition. Setting an already-set condition, or clearing an
        // unset one, returns false.
        boolean oldValue = set.contains(condition);
        if (oldValue == false && value == true) {
          set.add(condition);
        } else if (oldValue == true && value == false) {
          set.remove(condition);
        }
        return oldValue != value;
    }

    /** Clear all set conditions */
    public void clear() {
        set.clear();
    }

    /** Return a set representing all set conditions */
    public HashSet<T> getSetCopy() {
        // Returns a copy, so changes by the caller do not affect the tracked conditions.
        return new HashSet<T>(set);
    }

    @Override
    public String toString() {
        return set.toString();
    }

    /** Returns the number of conditions that are set. */
    public int size() {
        return set.size();
    }
}
