/*
 * Builds a page listing client machines grouped by name. DNS names go into a tree keyed by their
 * parts from last to first, and IP names into a tree keyed from first to last.
 * summarizeClientLists keeps expanding the largest collapsed branch until the estimated row count
 * nears the limit. It then walks the trees into ClientGroup rows sorted by descending count and
 * folds the remainder into "[others]". addTableForClients runs this once for each name kind and
 * lays the two lists side by side in a four-column table.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ClientSummaryBuilder extends ReportBuilder
{
    /**
     * Caps both the rows per column and the entries summarizeClientLists returns; the last entry
     * is kept for "[others]".
     */
    private static final int      MAX_LIST_SIZE = 75;
    /**
     * Slack on the expansion limit: expansion continues while the estimated rows stay below 75 - 1
     * + 2 + 3 = 79.
     */
    private static final int      EXTRA_LINES = 3;
    
    
    public static void addClientSummaryPage( SingleReport report ) throws DocumentException, IOException
    {
        Set<Machine> clients;
        clients = report.getYFilesModelMapper().getClientCloud().getClientMachines();
        
        String cloudName = "List of All Client Machines";
        if( clients.isEmpty() )
            addTableForNoClients( report, cloudName );
        else
            addTableForClients( report, clients, cloudName );
    }
    
    private static void addTableForNoClients( SingleReport report, String clientCloudName )
    throws DocumentException
    {
        report.getDoc().newPage();

        PdfPTable table = new PdfPTable( 1 );
        table.setWidthPercentage( 100 );
        table.getDefaultCell().setBorder( Rectangle.NO_BORDER );

        addSectionHeader( table, clientCloudName );
        addSimpleText( table, "No Clients" );

        report.getDoc().add(table);
    }

    private static void addTableForClients( SingleReport report, 
        Set<Machine> clients, String clientCloudName )
    throws DocumentException
    {
        Vector<String> dnsNames = new Vector<String>();
        Vector<String> ipNames = new Vector<String>();
        
        for (Machine m : clients)
        {
            String name = m.getName();
            // A name that is neither DNS nor IP appears in neither column.
            if (m.nameIsDNS())
            {
                dnsNames.add(name);
            }
            else if (m.nameIsIP())
            {
                ipNames.add(name);
            }
        }
        
        report.getDoc().newPage();

        PdfPTable table = new PdfPTable( 4 );
        table.setWidthPercentage( 100 );
        table.getDefaultCell().setBorder( Rectangle.NO_BORDER );

        addSectionHeader( table, clientCloudName );

        addLabelHeaderText( table, "DNS Grouping");
        addLabelHeaderText( table, "Clients in Group" );
        addLabelHeaderText( table, "IP Grouping");
        addLabelHeaderText( table, "Clients in Group" );
        
        // The first two rows are marked as header rows, which iText repeats at the top of each
        // page the table spills onto.
        table.setHeaderRows(2);
        
        // Each list is summarized on its own, with the other argument null, so DNS and IP groups
        // never share a tree.
        Vector<ClientGroup> dnsClientGroups = summarizeClientLists(dnsNames, null, MAX_LIST_SIZE);        
        Vector<ClientGroup> ipClientGroups = summarizeClientLists(null, ipNames, MAX_LIST_SIZE);
        
        // Always writes 75 rows. The shorter list is padded with empty cells so every row holds
        // four cells and the two lists stay aligned.
        for (int i = 0; i < MAX_LIST_SIZE; i++)
        {
            if (dnsClientGroups.size() > i) {
                addSimpleText( table, dnsClientGroups.elementAt(i).getName() );
                addSimpleText( table, String.valueOf(dnsClientGroups.elementAt(i).getSize()) );
            }
            else {
                addSimpleText( table, "" );
                addSimpleText( table, "" );
            }
            
            if (ipClientGroups.size() > i) {
                addSimpleText( table, ipClientGroups.elementAt(i).getName() );
                addSimpleText( table, String.valueOf(ipClientGroups.elementAt(i).getSize()) );
            }
            else {
                addSimpleText( table, "" );
                addSimpleText( table, "" );
            }
        }
        
        report.getDoc().add(table);
    }
    
    /**
     * One name part in a prefix tree. numChildren counts every name inserted through the node,
     * including one ending here, so a root's count is its total. isFullName marks that a name ends
     * at this node. isExpanded decides whether the children are listed one by one or collapsed.
     */
    private static class TreeNode {
        public String namePart;
        public boolean isFullName;
        public boolean isExpanded;
        public TreeMap<String,TreeNode> children = new TreeMap<String,TreeNode>();
        
        public TreeNode( String namePart )
        {
            this.namePart = namePart;
        }

        public int numChildren = 0;
        public void insertReverse( String reverseDn )
        {
            // Parts are queued from last to first, so "a.example.com" is stored as com, example,
            // a, and hosts in one domain share a branch.
            Queue<String> dnQueue = new LinkedList<String>();
            String [] parts = reverseDn.split( "\\." );
            for (int i = parts.length - 1; i >= 0; --i)
                dnQueue.add( parts[i] );
            insert( dnQueue );
        }
        
        public void insert( String ipAddress )
        {
            Queue<String> ipQueue = new LinkedList<String>();
            String [] parts = ipAddress.split( "\\." );
            for (String part : parts)
                ipQueue.add( part );
            insert( ipQueue );
        }
        
        public void insert( Queue<String> namePartQueue )
        {
            // Counted before descending, so every node on the path, the root included, gains one
            // per inserted name; a duplicate name raises the counts again.
            ++numChildren;
            if (namePartQueue.isEmpty())
            {
                isFullName = true;
            }
            else
            {
                String firstPart = namePartQueue.remove();
                if (!children.containsKey( firstPart ))
                    children.put( firstPart, new TreeNode( firstPart ) );
                children.get( firstPart ).insert( namePartQueue );
            }
        }
        public void traverse(String prefix, boolean isReverse, PriorityQueue<ClientGroup> sortedList)
        {
            // The separator joins the parent's name on the proper side. For DNS, parent "com"
            // becomes ".com" and node "example" is named "example.com". For IP, parent "10"
            // becomes "10." and node "0" is named "10.0".
            if (! prefix.isEmpty())
                prefix = (isReverse) ? ("." + prefix) : (prefix + ".");
                
            if (isFullName)
                sortedList.add(new ClientGroup((isReverse?namePart+prefix:prefix+namePart),1,isReverse,false));
            
            int unexpandedNodes = 0;
            TreeNode tn = null;
            // Expanded children are walked recursively. Collapsed children only add their name
            // counts, and the last one seen is kept for the single-name case below.
            for (TreeNode n : children.values())
                if (n.isExpanded)
                    n.traverse(isReverse?namePart+prefix:prefix+namePart,isReverse,sortedList);
                else 
                { 
                    unexpandedNodes += n.numChildren;
                    tn = n;
                }
            
            // Two or more names under collapsed children become one summary row named after this
            // node. A lone name gets no wildcard; it is followed down to its own full-name row.
            if (unexpandedNodes > 1)
            {
                sortedList.add(new ClientGroup((isReverse?namePart+prefix:prefix+namePart), unexpandedNodes, isReverse, true));
            }
            else if (unexpandedNodes == 1) 
                tn.traverse((isReverse?namePart+prefix:prefix+namePart),isReverse,sortedList);
        }
        
        /**
         * Estimates the rows traverse would emit: one for a name ending here, plus the rows of
         * each expanded child. All collapsed children together add one, since they yield either
         * one summary row or one single name.
         */
        public int traversalLength()
        {
            int length = isFullName ? 1 : 0;
            int unexpandedNodes = 0;
            
            for (TreeNode n : children.values())
                if (n.isExpanded)
                    length += n.traversalLength();
                else
                    ++unexpandedNodes;
            
            if (unexpandedNodes > 0)
                length += 1;
            
            return length;
        }
        
        public TreeNode biggestUnexpandedChild()
        {
            // Returns the collapsed node with the most names below this one. Ties keep the first
            // child in key order, and null means nothing is left to expand.
            if (!isExpanded) return this;
            
            TreeNode maxUnexpandedChild = null; 
            for (TreeNode v : children.values())
            {
                TreeNode v2 = v.biggestUnexpandedChild();
                if (maxUnexpandedChild == null || (v2 != null && maxUnexpandedChild.numChildren < v2.numChildren))
                {
                   maxUnexpandedChild = v2; 
                }
            }
            
            return maxUnexpandedChild;
        }
        
        public void expand() {
            isExpanded = true;
            // Opening a node with a single child adds no rows, so the chain is opened down to the
            // first branch or leaf in one step.
            if (children.keySet().size() == 1)
            {
                children.values().iterator().next().expand();
            }
        }
        
        public String toString() { return namePart + " (" + numChildren + ")"; }
    }
        
    public static Vector<ClientGroup> summarizeClientLists( Vector<String> reverseDnList, Vector<String> ipList, int maxSize )
    {
        // Create the trees
        
        TreeNode ipRoot = new TreeNode("");
        TreeNode dnRoot = new TreeNode("");
        // Roots start expanded so their children are the first candidates; each root's own name is
        // empty.
        dnRoot.isExpanded = true;
        ipRoot.isExpanded = true;
        
        if (reverseDnList != null)
            for (String s : reverseDnList)
                dnRoot.insertReverse(s);            
        if (ipList != null)
            for (String s : ipList)
                ipRoot.insert(s);
        
        TreeNode maxIpChild = ipRoot.biggestUnexpandedChild();
        TreeNode maxDnChild = dnRoot.biggestUnexpandedChild();
        
        // Each pass opens the larger candidate of the two trees, choosing IP only when it holds
        // strictly more names. The loop stops when both trees are fully open or the estimate
        // reaches 79.
        while (dnRoot.traversalLength() + ipRoot.traversalLength() < maxSize - 1 + 2 + EXTRA_LINES && (maxIpChild != null || maxDnChild != null))
        {
            if (maxIpChild != null && (maxDnChild == null || maxDnChild.numChildren < maxIpChild.numChildren))
            {
                maxIpChild.expand();
                maxIpChild = ipRoot.biggestUnexpandedChild();
            }
            else
            {
                maxDnChild.expand();
                maxDnChild = dnRoot.biggestUnexpandedChild();
            }
        }

        Vector<ClientGroup> v = new Vector<ClientGroup>();

        // Ordered by ClientGroup.compareTo, so polling yields the largest counts first.
        PriorityQueue<ClientGroup> pq = new PriorityQueue<ClientGroup>();
        ipRoot.traverse("",false,pq);
        dnRoot.traverse("",true,pq);
        
        int otherCount = 0;
        int currentSize = 0;
        // Once 74 groups are kept, and for any group with an empty name (a summary directly under
        // a root), counts go into otherCount. With 80 named groups, for example, the 6 smallest
        // merge into one "[others]" row.
        for (ClientGroup t = pq.poll(); t != null; t = pq.poll())
            if ((currentSize >= maxSize - 1) || t.name.length() == 0)
                otherCount += t.count;
            else
            {
                v.add(t); ++currentSize;
            }
        
        if (otherCount > 0)
            v.add( new ClientGroup("[others]", otherCount, false, false) );
        
        return v;
    }

}
