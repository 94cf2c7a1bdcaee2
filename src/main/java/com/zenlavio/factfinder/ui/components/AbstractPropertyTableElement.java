package com.zenlavio.factfinder.ui.components;

import java.util.Comparator;

/**
 * This is the base class for elements in properties table.
 */
public class AbstractPropertyTableElement implements Comparable<AbstractPropertyTableElement>
{
    private String key;
    private int category;
    private int index;

    /**
     * key must not be null, because compareTo falls back to key.compareTo when category and index
     * tie.
     */
    public AbstractPropertyTableElement(String key, int category, int index)
    {
        this.key = key;
        this.category = category;
        this.index = index;
    }

    /**
     * Get the key.
     *
     * @return the key.
     */
    public Object getKey()
    {
        return key;
    }

    /**
     * Gets the property category.
     *
     * @return category
     */
    public int getCategory()
    {
        return category;
    }

    /**
     * Gets index, used to indicate the display order for the properties within a category.
     *
     * @return index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Method to compare elements in properties table. The elements are compared first using the category, then using the index,
     * and last using the key.
     *
     * @param other The element to compare to.
     * @return int.
     */
    public int compareTo(AbstractPropertyTableElement other)
    {
        // Elements order by category, then index, then key, e.g. (1, 5, "b") sorts before (2, 0,
        // "a"). Explicit comparisons avoid the int overflow that subtracting could cause. Elements
        // equal in all three compare as 0, so a sorted set keeps only one of them.
        if (this.category > other.category)
            return 1;
        else if (this.category < other.category)
            return -1;
        else if (this.index > other.index)
            return 1;
        else if (this.index < other.index)
            return -1;
        else
            return this.key.compareTo(other.key);
    }

    /**
     * Comparator class which mainly exists to provide a compare() that does not require a Comparable object.
     */
    public static class PropertyComparator implements Comparator<AbstractPropertyTableElement>
    {
        @Override
        public int compare(AbstractPropertyTableElement a, AbstractPropertyTableElement b)
        {
            return a.compareTo(b);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Every PropertyComparator orders alike, so any two instances count as equal.
            return obj instanceof PropertyComparator;
        }
    }
}
