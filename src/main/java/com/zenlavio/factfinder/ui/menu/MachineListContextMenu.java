/*
 * Builds the right-click menu for one machine on an app map. It starts with one entry per distinct
 * launch script found on the machine's processes, then explore and snapshot entries. After a
 * separator come a trace entry (only if the machine can be traced), correlation over frozen CPU
 * and memory charts, CPU alert options and a report entry. Extender contributions are added last.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MachineListContextMenu extends ABlueAppMapContextMenu {
    public MachineListContextMenu(ABlueAppMap mMap, Machine mMachine) {
        super(mMap);

        ApplicationPolicy mMachineListPolicy = mMachine.makeMachineListPolicy();

        // A TreeSet merges duplicate script values across processes and lists them in sorted
        // order.
        TreeSet<String> allProcessLaunchScripts = new TreeSet<String>();
        for (com.zenlavio.factfinder.model.Process process : mMachine.getAllProcesses()) {
            if (process.hasPropertyMapValues("MachineLaunchScript")) {
                allProcessLaunchScripts.addAll(
                        process.getPropertyMapValues("MachineLaunchScript"));
            }
        }

        for (String launchScript : allProcessLaunchScripts) {
            add(launchMachineLaunchScript(mMachine, launchScript));
        }

        add(exploreMachineInMachineView(mMachine));
        add(manageMachineSnapshots(mMachineListPolicy));

        addSeparator();

        if (mMachine.canBeTraced()) {
            add(startTrace(mMachine));
        }

        // The two datasets use the same machine resource metric and machine name and differ only
        // in metric type, CPU or memory.
        List correlateCharts = new ArrayList<>();
        correlateCharts.add(DatasetBuilder.start()
                .data(mMachine.getMachineResourceMetric(), MetricDisplayInformation.MetricType.Cpu,
                        mMachine.getName())
                .frozen()
                .create());
        correlateCharts.add(DatasetBuilder.start()
                .data(mMachine.getMachineResourceMetric(), MetricDisplayInformation.MetricType.Memory,
                        mMachine.getName())
                .frozen()
                .create());
        add(correlate(mMachine, correlateCharts, mMachine.makeMachineListPolicy()));

        // Alert options are offered for the CPU metric only.
        addAlertOptions(mMachine, MetricDisplayInformation.MetricType.Cpu);

        add(generateReport(mMachineListPolicy, mMachine));

        runExtenders(mMachine);
    }
}
