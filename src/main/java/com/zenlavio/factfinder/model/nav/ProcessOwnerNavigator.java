/*
 * Builds a search policy that matches processes by owner name. The navigator stores one owner.
 * createAppPolicy wraps a new ProcessOwnerPolicy around it under the Process Owners label. The
 * policy tests a process's owner string with exact String equality. Equality, hash code and unique
 * text of the policy all follow from that owner string, so two policies for the same owner are
 * equal.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for process owner names.
 * 
 * @see Process#getProcessOwnerStringOrNull()
 */
public class ProcessOwnerNavigator extends ProcessNavigator {
    public static final String FolderLabel = "Process Owners";

    /** The process owner */
    private final String processOwner;

    /**
     * Creates a navigator for the process owners.
     * 
     * @param owner
     *            a process's owner
     */
    public ProcessOwnerNavigator(final String owner) {
        processOwner = owner;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new ProcessOwnerPolicy(processOwner),
                FolderLabel);
    }

    /**
     * Returns <code>true</code> if the specified process is owned by the configured owner.
     */
    public static class ProcessOwnerPolicy implements ProcessMatchingPolicy {
        public static final long serialVersionUID = -229117104770612415L;
        private final String processOwner;

        public ProcessOwnerPolicy(final String po) {
            processOwner = po;
        }

        @Override
        public boolean matches(final Process process) {
            // The owner accessor may return null; since equals is called on the configured owner,
            // such a process just does not match rather than failing.
            return processOwner.equals(process.getProcessOwnerStringOrNull());
        }

        @Override
        public String getUniqueText() {
            return "ProcessOwnerPolicy=" + processOwner;
        }

        @Override
        public int hashCode() {
            return processOwner.hashCode();
        }

        @Override
        public boolean equals(final Object object) {
            // Compares only the owner string and requires the other object to be a
            // ProcessOwnerPolicy, matching hashCode, which hashes the same string.
            return object instanceof ProcessOwnerPolicy ? ((ProcessOwnerPolicy) object).processOwner
                    .equals(processOwner) : false;
        }

        @Override
        public String toString() {
            // Shows the bare owner name, while getUniqueText prefixes the policy type.
            return processOwner;
        }
    }

}
