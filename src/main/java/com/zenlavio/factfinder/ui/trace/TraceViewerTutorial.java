/*
 * Defines a one-step tutorial for the trace viewer panel, attached to the "traceTable" target,
 * with HTML text that explains traces, links to a help topic in the shared link colour, and tells
 * the user to double-click a trace.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

public class TraceViewerTutorial extends Tutorial {

	public TraceViewerTutorial(TraceViewerPanel targetPanel) {
		super(targetPanel);

        // The link uses a help: scheme with a topic name instead of a web address, and its
        // attributes use single quotes so the markup needs no escaping inside the Java string.
        addStep("traceTable",2,
                0.2F,0.8F,
                false, "TraceViewer","Traces provide detailed information about individual transactions." +
                        "<br><br>Any transaction exceeding a user-defined threshold or that returns an error " +
                        "will be stored as a trace. To gather all traces for a period of time, refer to " +
                        "<font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'>" +
                        "<a href='help:TracingManualTrace'>Gather Traces</a>" +
                        "</font> in Help." +
                        "<br><br><b>Double-click a trace</b> to follow a trace across tiers in a Trace Explorer.");
 
    }
 

}
