/*
 * Defines a one-step tutorial for a trace explorer: a single step anchored on the component tagged
 * "tabHeader" that explains what the explorer, its map and its trace list show.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.help.Tutorial;

public class TraceExplorerTutorial extends Tutorial
{
    public TraceExplorerTutorial( TraceExplorer traceExplorer )
    {
        super( traceExplorer );
        
        // The step text is HTML, with <br> tags separating the paragraphs.
        addStep("tabHeader", 1, 0.5f, 0.1f , false,
        		"Trace Explorer" ,
        		"A Trace Explorer shows a specific transaction and the downstream set of transactions caused by that transaction.<br><br>" +
        		"The map displays only the machines, processes, and links related to this one transaction.<br><br>" +
        		"Below the map is the list of traces that allows you to understand the set of transactions that executed downstream from a " +
        		"selected transaction, providing a filtered, hop-by-hop view of a transaction execution in a single view..");
        
        
    }
}
