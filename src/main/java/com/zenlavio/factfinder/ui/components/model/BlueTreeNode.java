/*
 * Tree node ordered by its user object's compareTo, so sibling nodes sort by their payload; copy
 * makes a new node with no parent or children that holds the same user object.
 */
package com.zenlavio.factfinder.ui.components.model;

import javax.swing.tree.DefaultMutableTreeNode;

public class BlueTreeNode
    extends DefaultMutableTreeNode
    implements Comparable<BlueTreeNode>
{

    public BlueTreeNode(Comparable userObject)
    {
        super(userObject);
    }

    public BlueTreeNode()
    {
    }

    public int compareTo(BlueTreeNode o)
    {

        return ((Comparable) getUserObject()).compareTo(o.getUserObject());
    }

    public BlueTreeNode copy()
    {
        return new BlueTreeNode(((Comparable) getUserObject()));
    }

}
