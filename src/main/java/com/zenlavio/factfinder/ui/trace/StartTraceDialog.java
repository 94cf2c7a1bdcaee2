/*
 * Shows a small window where the user picks a trace duration, then asks the server to start a
 * trace of that length on each chosen machine. Both constructors build a set of machines and pass
 * it to init, which lays out the duration picker and the buttons. Gather Traces runs the server
 * calls through a SwingRmiCall and closes the window only on success, while Cancel closes it at
 * once. Static helpers check whether any visible machine can be traced and build an action that
 * opens the dialog for every traceable visible machine.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * This dialog lets the user pick a duration and then starts
 * gathering traces on a set of machines.
 **/
public class StartTraceDialog extends BlueFrame {
	
	public static final String GATHER_TRACES_TEXT = "Gather Traces on All Machines in Map...";

    private JButton startButton;
    private JButton cancelButton;
    private JComboBox durationPicker;

    /**
     * Constructor for the single machine version of this dialog, will construct a Set with a single
     * Machine in it and then initialize the dialog with it.
     **/
    public StartTraceDialog(final FactFinderFrame factFinderFrame, final Machine machine){
        super("Gather Traces on " + machine);

        // Wrapping the single machine in a set lets init handle the one-machine and many-machine
        // cases the same way.
        Set<Machine> machines = new HashSet<Machine>(1);
        machines.add(machine);

        init(factFinderFrame, machines);
    }

    /**
     * Constructor for the multi-machine version.
     * @param factFinderFrame
     * @param machines A set of Machines to start tracing on
     **/
    public StartTraceDialog(final FactFinderFrame factFinderFrame, final Set<Machine> machines){
        super("Gather Traces on machines");

        init(factFinderFrame, machines);
    }

    private void init(final FactFinderFrame factFinderFrame, final Set<Machine> machines){

        // The push gap before the third row keeps the buttons at the bottom of the window when it
        // is taller than its content.
        setLayout(new MigLayout("fill, wrap 1", "", "[][]push[]"));

        Object[] durationObjects = new Object[]{
                Duration.ONE_MINUTE, Duration.TEN_MINUTES, Duration.THIRTY_MINUTES, Duration.ONE_HOUR};

        durationPicker = new JComboBox(durationObjects);
        // Ten minutes is preselected, out of four fixed choices from one minute to one hour.
        durationPicker.setSelectedItem(Duration.TEN_MINUTES);

        startButton = new JButton(new SwingRmiAction("Gather Traces"){
            @Override
            public void actionPerformed(ActionEvent arg0) {

                // The duration is read at click time and converted to milliseconds, so changing
                // the picker after the click has no effect on the running call.
                final long timePeriod = ((Duration)durationPicker.getSelectedItem()).getMS();

                new SwingRmiCall("Starting Trace(s)"){
                    @Override
                    public void call() throws Exception {

                        // Traces are started one machine at a time using each machine's agent
                        // session id. If one call throws, the loop stops and the later machines
                        // are not asked.
                        for(Machine machine : machines){
                            ConsoleMain.getServerConnection().startTrace(machine.getAgentSessionId(), timePeriod);
                        }
                    }

                    /**
                     * Close the dialog ONLY if we didn't have a problem
                     **/
                    @Override
                    public void success() {
                        StartTraceDialog.this.dispose();
                    }
                }.start();
            }
        });

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent arg0) {
                dispose();
            }
        });

        // For one machine the heading names that machine; for three machines it reads "Gather
        // Traces on 3 machines: ".
        add(new JLabel("Gather Traces on " + (machines.size() == 1 ? machines.iterator().next() : machines.size()+" machines") + ": "));
        // split 2 puts the Duration label and the picker side by side in the same row.
        add(new JLabel("Duration:"), "split 2");
        add(durationPicker, "");
        // The push gaps keep the start and cancel buttons on one row, spread toward opposite
        // sides.
        add(startButton, "split 2, gap top push");
        add(cancelButton, "gap left push");

        setPreferredSize(new Dimension(300, 150));
    }

    /**
     * Returns true at the first visible machine that can be traced, and false when there are no
     * visible machines or none can be traced.
     */
    public static boolean isTracingAvailable(YFilesModelMapper yFilesModelMapper) {
        for (Machine machine : yFilesModelMapper.getVisibleMachines()) {
            if (machine.canBeTraced())
                return true;
        }
        return false;
    }

    public static AbstractAction createStartTraceOnAllAction(final ABlueAppMap appMap) {
        return new AbstractAction(GATHER_TRACES_TEXT) {
            @Override
            public void actionPerformed(ActionEvent event) {
                Set<Machine> set = new HashSet<>();

                for (Machine machine : appMap.getYFilesModelMapper().getVisibleMachines()) {
                    if (machine.canBeTraced())
                        set.add(machine);
                }
                // When no visible machine can be traced, nothing opens.
                if (!set.isEmpty())
                    new StartTraceDialog(appMap.getFactFinderFrame(), set).packAndShow(appMap.getFactFinderFrame());
            }
        };
    }
}
