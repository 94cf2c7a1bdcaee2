package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Superclass for navigators over a set of {@link Process}es.
 * 
 *
 */
public abstract class ProcessNavigator implements Navigatable {

    /** The set of processes in this navigator */
    private final Set<Process> processes = new HashSet<Process>();

    @Override
    public void setNavSelected(final YFilesModelMapper modelMapper, final boolean selected,
            final boolean updateOutlines) {
        // The updateOutlines flag reaches only the first process visited, and the rest get false.
        // HashSet order is unspecified. An empty navigator makes no calls.
        boolean shouldUpdateOutlines = false;
        if (updateOutlines) {
            shouldUpdateOutlines = true;
        }
        for (final Process p : processes) {
            modelMapper.setNavSelected(p, selected, shouldUpdateOutlines);
            shouldUpdateOutlines = false;
        }
    }

    public void addProcess(final Process process) {
        // Duplicates are ignored, as processes is a set.
        processes.add(process);
    }

    /**
     * Returns <code>true</code> if there is no process in this navigator.
     * 
     * @return <code>true</code> if there is no process in this navigator
     */
    public boolean isEmpty() {
        return processes.isEmpty();
    }

    @Override
    public Set<? extends Object> getContents() {
        // The backing set itself is returned, so it reflects later additions.
        return processes;
    }

}
