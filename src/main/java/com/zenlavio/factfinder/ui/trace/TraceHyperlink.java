/*
 * An HTML link label that starts or stops trace gathering on one machine. On a click it checks
 * whether the machine can still be traced and whether a trace is running: a running trace is
 * stopped through a server RMI call, otherwise a StartTraceDialog is shown. The label registers
 * with ClientTraceMetadata, so each trace event reruns updateState. updateState switches the text
 * between "Gather Traces..." and "Stop Trace" and enables or disables the label.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.BlueEventListener;

import java.awt.Component;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** Link that starts or stops gathering traces on a machine. */
public class TraceHyperlink extends JEditorPane implements BlueEventListener
{
	private Machine machine;
	/**
	 * Passed to canBeTraced on every check, so traceability is judged against whether the view
	 * started out live.
	 */
	final private boolean isOriginalTimeLive;

	public TraceHyperlink(
		final Machine machine,
		final FactFinderFrame ffFrame,
		final Component parent,
		boolean isOriginalTimeLive)
	{
		super("text/html", "<html>" +
			"<font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'>" +
			"<a href='start_trace'>Gather Traces...</a></font>");
		
		this.isOriginalTimeLive = isOriginalTimeLive;
		
		addHyperlinkListener(new HyperlinkListener()
			{
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					// Only activation, a click, triggers an action; hover enter and exit events
					// are ignored.
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					{
						// State is re-read at click time, so the action follows the machine's
						// current state even if the text is stale; both link texts share the same
						// href.
						if ( machine.canBeTraced( isOriginalTimeLive ) )
						{
							if (machine.isBeingTraced())
							{
								new SwingRmiCall("Stopping Trace")
                                {
                                    @Override public void call() throws Exception
                                    {
                                        ConsoleMain.getServerConnection().stopTrace(
                                            machine.getAgentSessionId());
                                    }
                                }.start();
							}
							else
							{
								new StartTraceDialog(ffFrame, machine).packAndShow(parent);
							}
						}
						else
						{
							// The link is replaced by plain text, so there is nothing to click
							// until updateState runs again while the machine is traceable.
							setText( "<html>Trace no longer available"  );
						}
					}
				}
			});
			
        setOpaque(false);
		setEditable(false);
        setBackground( ZenlaVioColors.TRANSPARENT );
		setAlignmentX(1.0f); // 1.0 is far right

		// Must be assigned before updateState below, which reads this field.
		this.machine = machine;

		// From here on, trace metadata events reach eventHappened and refresh the link.
		ClientTraceMetadata.addListener(this);
		updateState();
	}

	public void updateState()
	{
		if ( machine.canBeTraced( isOriginalTimeLive ) )
		{
			setEnabled(true);
			setText(machine.isBeingTraced() ?
				"<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'>" +
				"<a href='start_trace'>Stop Trace</a></font>" :

				"<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'>" +
				"<a href='start_trace'>Gather Traces...</a></font>");
		}
		else
		{
			// The text is left as it was; only the component is disabled.
			setEnabled(false);
		}

		// The tooltip follows the trace state whether or not the link is enabled, and is cleared
		// when no trace is running.
		setToolTipText(machine.isBeingTraced()
			? "A trace is already running on this machine." : null);
	}

	@Override
	public void eventHappened(Object data)
	{
		updateState();
	}
}
