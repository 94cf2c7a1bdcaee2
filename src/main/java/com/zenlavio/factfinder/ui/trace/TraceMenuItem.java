/*
 * A menu item that toggles tracing on one machine by swapping between two actions. The start
 * action opens a StartTraceDialog, and the stop action stops the trace over a server RMI call. The
 * item listens to ClientTraceMetadata, so each trace event reruns updateState to choose the action
 * and the enabled state.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.util.BlueEventListener;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

class TraceMenuItem extends JMenuItem implements BlueEventListener
{
	private Machine machine;

	SwingRmiAction startAction;
	SwingRmiAction stopAction;

    public TraceMenuItem( final Machine machine , final FactFinderFrame ffFrame )
    {
		startAction = new SwingRmiAction("Gather Traces on " + machine.getName() + "...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				new StartTraceDialog(ffFrame, machine).packAndShow(ffFrame);
			}
		};

		stopAction = new SwingRmiAction("Stop Trace on " + machine.getName())
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				new SwingRmiCall("Stopping Trace")
				{
					@Override public void call() throws Exception
					{
						ConsoleMain.getServerConnection().stopTrace(machine.getAgentSessionId());
					}
				}.start();
			}
		};

		// The start action is installed first so the item already has a label before updateState
		// runs.
		setAction(startAction);

		// Must be assigned before updateState, which reads this field.
		this.machine = machine;

		ClientTraceMetadata.addListener(this);
		updateState();
	}

	public void updateState()
	{
		if (machine.canBeTraced())
		{
			setEnabled(true);
			// setAction replaces both the label and the handler. A machine that cannot be traced
			// only disables the item, which keeps whichever action was last set.
			setAction(machine.isBeingTraced() ? stopAction : startAction);
		}
		else
		{
			setEnabled(false);
		}
	}

	@Override public void eventHappened(Object data)
	{
		updateState();
	}
}
