/*
 * Keeps the process admin panel in step with the server by listing connected clients and launched
 * Java processes in two tables. init() adds context actions to both tables and registers two
 * triggers: a hierarchy listener for when the panel becomes visible, and a listener on the
 * console's live subscription when one exists. Both triggers call refreshViewFromRemoteModel().
 * That method fetches both lists in a SwingRmiCall and rebuilds the two view models in success(),
 * restoring earlier selections. init() must run before any automatic refresh happens, and
 * refreshes only do work while the panel is showing.
 */
package com.zenlavio.factfinder.ui.admin.processes;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.collectors.CopyTableAction;
import com.zenlavio.factfinder.ui.components.SeparatorAction;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.ms.rmi.RServer;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.LaunchedProcessDescription;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

public class ProcessViewFFAdapter implements ViewAdapter {
	private MsProcessPanel processView;
	private BlueEventListener liveModelListener;
	private List<Action> actionList;

	/**
	 * Stores the panel only; no actions or listeners exist until init() is called.
	 */
	public ProcessViewFFAdapter(MsProcessPanel MsProcessPanel) {
		processView = MsProcessPanel;
	}

	/**
	 * Wires actions and refresh triggers onto the panel and returns this, so it can be chained
	 * after the constructor.
	 */
	public ViewAdapter init() {
		
		actionList = new ArrayList<Action>();
		actionList.add(new CopyTableAction("Copy", processView.getClientTable()));
        processView.addClientActions(actionList);
        
        // A new list is created rather than reusing the first, so the client-table actions already
        // handed to the panel are left as they were.
        actionList = new ArrayList<Action>();
		actionList.add(new CopyTableAction("Copy", processView.getProcessTable()));
		actionList.add(new SeparatorAction());
		actionList.add(new StopProcessAction("Stop", processView.getProcessTable()));
		processView.addProcessActions(actionList);
        
		processView.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// The flag test limits this to visibility changes, and isShowing() then keeps only
				// the change to visible, so hiding the panel triggers no fetch.
				if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) && processView.isShowing())
					refreshViewFromRemoteModel();
			}
		});

		liveModelListener = new BlueEventListener() {
			public void eventHappened(Object arg) {
				refreshViewFromRemoteModel();
			}
		};
		ConsoleUiClientModelSubscription liveSub = ConsoleMain.getLiveSubscription();
		// With no live subscription, the panel refreshes only when it becomes visible, not on
		// server-side model changes.
		if (liveSub != null)
			liveSub.addDirtyModelGraphListener(liveModelListener);

		return this;
	}

	public AbstractAdminPanel getView() {
		return processView;
	}

	@Override
	public void refreshViewFromLocalModel() {
	}

	@Override
	public void refreshViewFromRemoteModel() {
		// Avoids a server round trip for a panel that is absent or hidden; the hierarchy listener
		// refreshes it once it shows again.
		if (processView == null || !processView.isShowing())
			return;
		
		new SwingRmiCall("Getting connected clients") {
			// These fields carry the results fetched in call() over to success(), which reads
			// them.
			List<RServer.ConnectedRClient> connectedClientList;
			List<LaunchedProcessDescription> processList;
			
			@Override
			public void call() throws Exception {
				connectedClientList = ConsoleMain.getServerConnection().getConnectedRClients();
				processList = ConsoleMain.getServerConnection().getLaunchedJavaProcesses();
			}

			@Override
			public void success() {
				// Selections are captured before the models are emptied so they can be reapplied
				// once the rows are rebuilt.
				Set selection = processView.getClientTable().getSelection();		
				Set processSelection = processView.getProcessTable().getSelection();
				ValueObjectListModel vom = processView.getClientViewModel();
				vom.suspendNotifications();
				vom.removeAll();
				for (RServer.ConnectedRClient cc : connectedClientList) {
					ClientTable.ClientValueObject cvo = new ClientTable.ClientValueObject(cc.id.toString());
					cvo.client = cc.clientType.name();
					cvo.ipAddr = cc.host;
					cvo.user = cc.user;
					// creationTime is a millisecond timestamp, turned into a Date and formatted in
					// medium date-time style for the table.
					cvo.started = DateUtils.DATE_TIME_MEDIUM.format(new Date(cc.creationTime));
					vom.add(cvo);
				}
				vom.resumeNotifications();
				if (selection != null) {
					processView.getClientTable().setSelection(selection);
				}
				
				vom = processView.getProcessViewModel();
				vom.suspendNotifications();
				vom.removeAll();
				for (LaunchedProcessDescription lp : processList) {
					ProcessTable.ProcessValueObject pvo = new ProcessTable.ProcessValueObject(lp.uuid);
					pvo.process = lp.mainClassShortName;
					pvo.cmdLine = lp.commandLine;
					pvo.started = DateUtils.DATE_TIME_MEDIUM.format(new Date(lp.startTime));
					vom.add(pvo);
				}
				vom.resumeNotifications();
				if (processSelection != null) {
					processView.getProcessTable().setSelection(processSelection);
				}

				// Runs after both selections are restored, so action enablement such as the
				// single-selection rule of the stop action sees the restored rows.
				processView.updateActions();
			}
		}.start();
	}

	protected void updateClientList(Object arg) {
	}
}
