/*
 * Pairs a number with an optional units string, builds the display text once in the constructor,
 * and orders instances by numeric value alone, so sorting compares numbers rather than text.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.util.NumberUtils;

// ////////////////////////////////////////////////////////////////////////
// numberUnitsFormatter
// ////////////////////////////////////////////////////////////////////////
public class NumberUnitsFormatter implements Comparable<NumberUnitsFormatter>
{
    // ////////////////
    // Protected Variables
    // ////////////////
    protected String formattedValue;
    /**
     * May be null; toString and compareTo both handle that case.
     */
    protected Number number;
    protected String units;

    // ////////////////////////////////////////////////////////////////////////
    // numberUnitsFormatter()
    // ////////////////////////////////////////////////////////////////////////
    public NumberUnitsFormatter(Number n, String u)
    {
        // A null number still gets the units appended: null with "ms" gives " ms" and null with
        // null gives "", while 12 with "ms" gives the NumberUtils text for 12 followed by " ms".
        this.formattedValue = n == null ? "" : NumberUtils.getFullDetailsFormat(n);
        if (u != null)
            this.formattedValue += " " + u;

        this.number = n;
        this.units = u;
    }

    // ////////////////////////////////////////////////////////////////////////
    // getNumber()
    // ////////////////////////////////////////////////////////////////////////
    public Number getNumber()
    {
        return this.number;
    }

    // ////////////////////////////////////////////////////////////////////////
    // get the units
    // ////////////////////////////////////////////////////////////////////////
    public String getUnits()
    {
        return this.units;
    }

    // ////////////////////////////////////////////////////////////////////////
    // toString()
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public String toString()
    {
        return this.formattedValue;
    }

    // ////////////////////////////////////////////////////////////////////////
    // compareTo(). Used for sorting in the backend
    // ////////////////////////////////////////////////////////////////////////
    // null numbers compare as zero
    @Override
    public int compareTo(NumberUnitsFormatter that)
    {
        // Units are ignored and null counts as 0, so null ties with 0 and sorts after negatives;
        // Double.compare puts NaN after every other value.
        double thisNumber = (this.number == null ? 0 : this.number.doubleValue());
        double thatNumber = (that.number == null ? 0 : that.number.doubleValue());
        return Double.compare(thisNumber, thatNumber);
    }
}
