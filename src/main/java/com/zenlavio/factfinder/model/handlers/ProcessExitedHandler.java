/*
 * Marks the process with the event's Pid on the sender's machine as exited, after copying the
 * optional FirstPid onto it. When no process is known for that Pid, a new ProcessPool is created
 * so the exit can still be recorded. That new pool is named from ShortProcessName when the event
 * carries one.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;

import java.util.UUID;

public class ProcessExitedHandler extends AModelEventHandler
{
    public ProcessExitedHandler(ModelGraph model)
    {
        super(model);
    }

    @Override
    public String getType()
    {
        return "ProcessExited";
    }

    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        Machine machine = this.getLocalMachine(guid);
        int pid = event.getIntData("Pid");
        ProcessPool pp = machine.getProcessByFFPid(pid);
        if (pp == null)
        {
            // No ProcessPool is known for this PID; create one so the exit can be recorded.
            pp = new ProcessPool(machine, pid);
            if (event.containsKey("ShortProcessName"))
            {
                pp.setExecutableName(event.getStringData("ShortProcessName"));
            }
        }
        // FirstPid is overwritten on a known pool too, using whatever getOptionalIntData returns
        // when the key is absent.
        pp.setOptionalFirstPid(event.getOptionalIntData("FirstPid"));
        pp.setExited(true);
    }
}
