/*
 * A row object for the SLA dashboard app table that takes one of two roles. An entry holds its
 * SlaDashboardEntry and an array of child tier objects. A tier holds an ApplicationPolicy and a
 * parent link back to its entry. Search and column comparison use only the name. Equality and
 * hashing use the name plus the parent's name, so an entry never equals a tier, and two same-named
 * tiers under differently named entries differ. The publish flags are plain public fields behind
 * the accessors.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.components.model.ColumnComparable;
import com.zenlavio.factfinder.ui.util.BlueSearchable;
import com.zenlavio.ms.dashboards.sla.SlaDashboardEntry;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Value object, used in {@link SlaDashboardAppTable}.  Represents the
 * constituent applications or tiers of a {@link SlaDashboard}.
 */
public class SlaDashboardAppValueObject 
    implements BlueSearchable, ColumnComparable<SlaDashboardAppValueObject>
{
    //
    // Member variables
    //
    public String name;
    public String subheading;
    public boolean isFading;
    public boolean configPublish;
    public boolean localPublish;
    /**
     * Tier objects built from a null tier policy also have a null appPolicy, so isTier(), which
     * checks parent, is the test that tells the two roles apart.
     */
    public ApplicationPolicy appPolicy;               //if null, this vo represents an Entry 
    public SlaDashboardEntry appPolicyHolderWithTiers;
    public SlaDashboardAppValueObject parent;
    /**
     * Starts as an empty array, so callers can loop over the tiers of any object without a null
     * check; only entries get a real array.
     */
    public SlaDashboardAppValueObject[] tierAppVoList = new SlaDashboardAppValueObject[0];
    public SlaDashboardValueObject owningDashboard;


    /*
     * If this ValueObject represents a tier, this will return the associated
     * app, or null if missing
     * 
     */
    public ApplicationPolicy getAppPolicy(){
        return appPolicy;
    }


    /*
     * If this ValueObject represents an Entry, this will return the associated
     * app and tiers
     * 
     */
    public SlaDashboardEntry getAppPolicyWithTiers() {
        return appPolicyHolderWithTiers;
    }

    public  boolean isTier(){
        // The parent link is set only on tier objects, so a non-null parent means this object is a
        // tier.
        return parent != null;
    }

    /**
     * This is static and returns true whatever row is asked about.
     */
    public static boolean isExplorable(){
        return true;
    }

    public boolean isPublished()
    {
        // "Published" is backed by configPublish, kept apart from the localPublish flag below.
        return configPublish;
    }

    public void setPublished(boolean published)
    {
        this.configPublish = published;
    }

    
    
    
    public boolean isLocalPublished()
    {
        return localPublish;
    }

    public void setLocalPublished(boolean localPublished)
    {
        this.localPublish = localPublished;
    }

    //
    // Overrides
    //

    @Override
    public Collection<String> getSearchStrings(int fieldIndex)
    {
        // Index -1 means every searchable field; here that gives the same result as the Name
        // column. Any other index returns an empty list. A null name is still added as a null
        // element.
        ArrayList<String> list = new ArrayList<>();

        switch(fieldIndex)
        {
            case -1:
                list.add(this.name);
                break;
            case SlaDashboardAppTable.NAME_COLUMN:
                list.add(this.name);
                break;
        }

        return list;
    }

    @Override
    public int compareTo(SlaDashboardAppValueObject vo, int column)
    {
        // A null argument counts as equal rather than throwing.
        if (vo == null)
            return 0;

        switch(column)
        {
        case SlaDashboardAppTable.NAME_COLUMN:
            // Null names sort before any non-null name.
            return StringUtils.compareIgnoreCase(name, vo.name);

        default:
            return 0;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SlaDashboardAppValueObject)
        {
            SlaDashboardAppValueObject other = (SlaDashboardAppValueObject)o;

            // If exactly one side has a parent, one is a tier and the other an entry, so they are
            // never equal.
            if( (this.parent != null && other.parent == null) ||
                (this.parent == null && other.parent != null) )
                return false;

            EqualsBuilder eb = new EqualsBuilder();
            eb.append(this.name, other.name);

            // Parent names are compared only when both are tiers. Entries compare by name alone,
            // so two entries named "Billing" are equal even when owningDashboard differs, because
            // owningDashboard is never compared.
            if(this.parent != null && other.parent != null)
            {
                eb.append(this.parent.name, other.parent.name);
            }

            return eb.isEquals();
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // This uses the same fields as equals, name and, for tiers, the parent's name, so equal
        // objects hash alike.
        HashCodeBuilder hcb = new HashCodeBuilder();

        hcb.append(this.name);
        if(parent != null)
        {
            hcb.append(this.parent.name);
        }

        return hcb.toHashCode();
    }

    @Override
    public String toString()
    {
        // Returns the raw name, which is null for rows built from a null entry or a null tier.
        return this.name;
    }
}
