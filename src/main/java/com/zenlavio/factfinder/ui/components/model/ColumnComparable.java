package com.zenlavio.factfinder.ui.components.model;

/**
 * Represents a class that can provide comparison between instances of the same type
 * as itself by comparing column values in sequence.
 * <p>
 * This class is used by {@link ColumnComparableSortableTableModel} to enable sorting
 * of columns by typed values if the {@link java.util.List} of rows passed to the
 * table model is of this type.
 */
public interface ColumnComparable<T> {

    /**
     * Compares this object with another object of the same type, returning a negative int
     * if this object is less than the other, zero if they are equal, or a positive int
     * if this object is greater.
     * <p>
     * The implementing class should compare values in the same order as they appear in
     * {@link TableModel#getColumnCount()}.
     *
     * @param other The other instance of this type.
     * @param column The 0-based column to compare.
     * @return A negative number if this object is less than the other for the given
     * column index, zero if they are equal, or a positive number if this object greater than
     * the other.
     */
    public int compareTo(T other,
                         int column);

}
