/*
 * Wraps a launched OS process together with a caller-given numeric id, a random UUID, the command
 * line and the construction time in milliseconds, and turns these into a
 * LaunchedProcessDescription.
 */
package com.zenlavio.util;

import java.util.UUID;

public class BlueProcess {
    private final Process process;
    private final int id;
    private final UUID uuid;
    private final String cmdLine;
    private final long startTime;
    /**
     * This is the only field set after construction; it stays null until setMainClassShortName is
     * called, and toDescription passes it on as is.
     */
    private String mainClassShortName;

    public BlueProcess(Process process, int id, String cmdLine) {
        this.uuid = UUID.randomUUID();
        this.startTime = System.currentTimeMillis();
        this.process = process;
        this.id = id;
        this.cmdLine = cmdLine;
    }

    public Process getProcess() {
        return process;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * Process.destroy asks the process to end but does not wait for it to exit.
     */
    public void kill() {
        process.destroy();
    }

    public void setMainClassShortName(String mainClassShortName) {
        this.mainClassShortName = mainClassShortName;
    }

    public LaunchedProcessDescription toDescription() {
        return new LaunchedProcessDescription(uuid, startTime, cmdLine, mainClassShortName);
    }
}
