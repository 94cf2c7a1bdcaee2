/*
 * Logs periodic performance reports. The inherited perf, system and optional thread summaries are
 * written straight away from the calling thread. A task posted to the Swing thread then adds
 * live-model, application and UI counts. startStatsPrinting creates a printer and passes it to the
 * inherited createTimer.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.AppStats;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.StatsPrinter;

import java.util.Collection;

import javax.swing.SwingUtilities;

/**
 * {@link StatsPrinter} subclass that additionally prints node
 * cell renderer counts + redraw counts.
 */
public class ConsoleStatsPrinter extends StatsPrinter
{
	@Override
	public void run() 
	{
		String perfText = getPerfText();
		String sysText = getSysText();
		final String threadTxtOrNull = getThreadTextOrNull();

		StatsLogger.info(perfText);
		StatsLogger.info(sysText);
		if (threadTxtOrNull != null) StatsLogger.info(threadTxtOrNull);
		
		// At the very end, send the GUI-only stats, tabs. etc.
		// Measure how long it takes between signalling the Swing thread and it running.
		final long startTime = System.currentTimeMillis();
		// GUI state is read only on the Swing thread. The delay from posting to running is
		// reported as swing, in milliseconds; for example, posted at 1000 and run at 1045 gives
		// swing=45.
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				long elapsedTime = System.currentTimeMillis() - startTime;
				
				try
				{
					ClientModelSubscription clientModelSubscription = ConsoleMain.getClientModelSubscription();
					ModelGraph liveModel = ConsoleMain.getConsoleLiveModel();

					// Until ConsoleMain has both objects, the report leaves out the GUI lines.
					if (clientModelSubscription == null || liveModel == null)
						// Console isn't initialized yet
						return;
					
					
					// live stats
					String liveStatsStr = "LIVE STATS: " + ModelGraphStats.getText(liveModel, 
							// and add in the event stats:
							clientModelSubscription.getAndClearNumEventsReceived(),
							clientModelSubscription.getAndClearNumBundlesReceived());
					
					String appStatsStr = "APP  STATS: " + AppStats.getText(
							liveModel.getAppModel().getActiveAndTxGroupApplications());
					
					
					// UI stats finally:
					int windowsWithTab = BlueFrame.getNumImportantBlueFrames();
					int totalWindows = BlueFrame.getNumAllBlueFrames();
					int totalTabs = 0;

					Collection<FactFinderFrame> windows = FactFinderFrame.getFrameCollection();
					for (FactFinderFrame window: windows)
					{
						totalTabs += window.getNumTabs();
					}

					// These counters are read and reset, like the event counts above, so each
					// report covers only the period since the previous one.
					int redraws = ABlue2DView.getAndClearRedrawCount();
					int nodeCellRenderers = ABlueNodeRenderer.getAndClearNodeCellRendererCount();

					// For example, wins=2/5 means 2 important frames out of 5 frames in total, and
					// tabs is summed over every FactFinderFrame.
					String uiStatsStr = String.format(
							"UI   STATS: wins=%d/%d tabs=%d redraws=%d cells=%d swing=%d", 
							windowsWithTab, totalWindows, totalTabs, redraws, nodeCellRenderers, elapsedTime);
					
					StatsLogger.info(liveStatsStr);
					StatsLogger.info(appStatsStr);
					StatsLogger.info(uiStatsStr);
				}
				catch (Exception e) 
				{
					// Failures are logged so that one bad report does not escape onto the Swing
					// thread.
					Globals.Log.error("Unable to print live stats " + e, e);
				}
			}
		});
	}
	
	public static void startStatsPrinting()
	{
		final ConsoleStatsPrinter printer = new ConsoleStatsPrinter();
		createTimer(printer);
	}

}
