package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessNamePolicy;

/**
 * A navigator for process executable names.
 * 
 */
public class ProcessExecutableNameNavigator extends ProcessNavigator {
    public static final String FolderLabel = "Process Executables";

    /**
     * The executable name of the process this navigator was created for.
     */
    private final String processExecutableName;

    /**
     * Creates a navigator for the executable name of the specified process.
     * 
     * @param process
     *            the process whose executable name this navigator is based on
     */
    public ProcessExecutableNameNavigator(Process process) {
        // The name is read once here, and the navigator keeps no reference to the process itself.
        this.processExecutableName = process.getExecutableName();
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        // Matching is left to ProcessNamePolicy, built from the captured executable name.
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new ProcessNamePolicy(
                processExecutableName), FolderLabel);
    }
}
