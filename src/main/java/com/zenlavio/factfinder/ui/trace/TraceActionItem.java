package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.ActionItem;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.util.BlueEventListener;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
* <h2>Menu for Getting traces in the Fact Finder console.</h2>
*/
@SuppressWarnings("serial")
public class TraceActionItem extends ActionItem implements BlueEventListener {

	private Machine machine;

	private SwingRmiAction startAction;
	private SwingRmiAction stopAction;

/**
* <h2>Constructor.</h2>
*/
	public TraceActionItem(Machine machine, final FactFinderFrame ffFrame,
			final Component parent) {
		// The super call cannot read the machine field, so this action and the two below capture
		// the constructor parameter. updateState replaces this action with startAction or
		// stopAction whenever the machine can be traced.
		super(new SwingRmiAction("Gather Traces...") {

			public void actionPerformed(ActionEvent event) {
				new StartTraceDialog(ffFrame, machine).packAndShow(parent);
			}
		});

		startAction = new SwingRmiAction("Gather Traces...") {

			public void actionPerformed(ActionEvent event) {
				new StartTraceDialog(ffFrame, machine).packAndShow(parent);
			}
		};
		stopAction = new SwingRmiAction("Stop Trace") {

			public void actionPerformed(ActionEvent event) {
				new SwingRmiCall("Stopping Trace") {

					public void call() throws Exception {
						ConsoleMain.getServerConnection().stopTrace(
								machine.getAgentSessionId());
					}
				}.start();
			}
		};

		// Assigned before the listener is registered and before updateState runs, because both
		// read this field; moving it later would throw NullPointerException.
		this.machine = machine;
		ClientTraceMetadata.addListener(this);
		updateState();
	}

/**
* <h2>Set enabled depending on whether the machine can be traced.  </h2>
*/
	public void updateState() { /*
								 * WhatHappensIfMachineDisconnected()should we do some else to stop it
								 * indefintely or let it run forever?
								 */
		if (machine.canBeTraced()) {
			setEnabled(true);
			// Swapping the action lets the same item toggle between starting and stopping a trace.
			setAction(machine.isBeingTraced() ? stopAction : startAction);
		}
		else {
			setEnabled(false);
		}
		setToolTipText((machine.isBeingTraced() ? "A trace is already "
				+ "running on this machine." : null));
	}

	/** From BlueEventListener, causes updateState() to be invoked.
	 * @param o Any single item.  Ignored. */
	@Override
	public void eventHappened(Object o) {
		updateState();
	}

} // end of class TraceActionItem
