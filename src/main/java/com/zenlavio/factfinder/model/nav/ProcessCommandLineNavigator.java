/*
 * Builds a search policy that matches processes by exact command line. The navigator gets its
 * process set from ProcessNavigator and stores one command line. createAppPolicy wraps a new
 * ProcessCommandLinePolicy around that command line, filed under the Process Command Lines label.
 * The policy compares with String.equals, so case, spacing and argument order must all be
 * identical. Its equals, hashCode and getUniqueText derive from that one string.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for process command lines.
 * 
 */
public class ProcessCommandLineNavigator extends ProcessNavigator {
    public static final String FolderLabel = "Process Command Lines";

    /** The process command line */
    private final String commandLine;

    /**
     * Creates a navigator for the specified process command line.
     * 
     * @param theCommandLine
     *            a process command line
     */
    public ProcessCommandLineNavigator(final String theCommandLine) {
        commandLine = theCommandLine;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new ProcessCommandLinePolicy(commandLine),
                FolderLabel);
    }

    /**
     * Returns <code>true</code> if the specified process's command line is equal to the one configured.
     */
    public static class ProcessCommandLinePolicy implements ProcessMatchingPolicy {
        public static final long serialVersionUID = -7366446042597959074L;

        private final String commandLine;

        public ProcessCommandLinePolicy(final String theCommandLine) {
            commandLine = theCommandLine;
        }

        @Override
        public boolean matches(final Process process) {
            // Calls equals on the stored string, so the configured command line must be non-null;
            // a process whose command line is null simply does not match.
            return commandLine.equals(process.getProcessCommandLine());
        }

        @Override
        public String getUniqueText() {
            return "ProcessCommandLinePolicy=" + commandLine;
        }

        @Override
        public int hashCode() {
            return commandLine.hashCode();
        }

        @Override
        public boolean equals(final Object object) {
            // Only another ProcessCommandLinePolicy can be equal, so a policy of a different kind
            // holding the same text never compares equal.
            if (!(object instanceof ProcessCommandLinePolicy))
                return false;

            final ProcessCommandLinePolicy cmp = (ProcessCommandLinePolicy) object;
            return commandLine.equals(cmp.commandLine);
        }

        @Override
        public String toString() {
            // Returns the bare command line; getUniqueText adds the policy type, so "ls -l"
            // becomes "ProcessCommandLinePolicy=ls -l" there.
            return commandLine;
        }
    }

}
