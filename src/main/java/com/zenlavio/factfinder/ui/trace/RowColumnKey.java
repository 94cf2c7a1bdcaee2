/*
 * Combines a non-negative row and column into a value-based key, so two keys built from the same
 * indices find the same entry in a hash map.
 */
package com.zenlavio.factfinder.ui.trace;

/**
 * Used to map row/column keys to data values stored in arrays/maps.
 **/
public class RowColumnKey {
    private int row;
    private int col;

    public RowColumnKey(int row, int col){
        assert(row >= 0 && col >= 0);
        this.row = row;
        this.col = col;
    }

    @Override
    public int hashCode() {
        // For example, row 2 and column 7 hash to 207.
        return row*100+col;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RowColumnKey){
            RowColumnKey compareTo = (RowColumnKey)obj;
            return this.row == compareTo.row && this.col == compareTo.col;
        } else
            return super.equals(obj);
    }

    @Override
    public String toString() {
        return "[" + row + ", " + col + "]";
    }
}
