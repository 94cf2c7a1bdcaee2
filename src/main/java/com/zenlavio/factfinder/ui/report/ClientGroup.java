/*
 * One row of the client summary: a name and how many clients it covers. Summary rows print a
 * wildcard on the open side of the name.
 */
package com.zenlavio.factfinder.ui.report;

public class ClientGroup implements Comparable
{
    protected String  name;
    protected int     count;
    protected boolean isReverse;
    protected boolean isSummary;
    
    public ClientGroup( String name, int count, boolean isReverse, boolean isSummary )
    {
        this.name = name;
        this.count = count;
        this.isReverse = isReverse;
        this.isSummary = isSummary;
    }
    
    public String getName()
    {
        if (isSummary)
        {
            // Reverse names grow to the left, so "example.com" prints as "*.example.com"; IP names
            // grow to the right, so "10.0" prints as "10.0.*".
            if (isReverse)
                return "*." + name;
            else
                return name + ".*";
        }
        else
            return name;
    }
    
    @Override
    public String toString()
    {
        return getName() + ": " + count;
    }
    
    public int getSize()
    {
        return count;
    }

    /*
     * This makes it sort in descending order
     */
    @Override
    public int compareTo( Object o )
    {
        return ((ClientGroup)o).count - count;
    }
}
