// Stub replacing JIDE's commercial com.jidesoft.grid.CellSpan: a block of cells drawn as one, from its master cell.
package com.jidesoft.grid;

public class CellSpan implements Cloneable {
    private int _row;
    private int _column;
    private int _rowSpan;
    private int _columnSpan;

    public CellSpan(int row, int column, int rowSpan, int columnSpan) {
        _row = row;
        _column = column;
        _rowSpan = rowSpan;
        _columnSpan = columnSpan;
    }

    public int getRow() {
        return _row;
    }

    public int getColumn() {
        return _column;
    }

    public int getRowSpan() {
        return _rowSpan;
    }

    public int getColumnSpan() {
        return _columnSpan;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
