package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for process display names.
 * 
 * @see Process#getDisplayNameOrNull()
 */
public class ProcessDisplayNameNavigator extends ProcessNavigator {
    public static final String FolderLabel = "Process Display Names";

    /** The display name of the process */
    private final String displayName;

    /**
     * Creates a navigator for the process display names.
     * 
     * @param theDisplayName
     *            a process's display name
     */
    public ProcessDisplayNameNavigator(final String theDisplayName) {
        displayName = theDisplayName;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new ProcessDisplayNamePolicy(displayName),
                FolderLabel);
    }

    /**
     * Returns <code>true</code> if the specified process's display name is equal to the one configured.
     */
    public static class ProcessDisplayNamePolicy implements ProcessMatchingPolicy {
        /**
         * Changing this value makes previously serialized instances fail to deserialize.
         */
        public static final long serialVersionUID = -6532283000632978590L;

        private final String displayName;

        public ProcessDisplayNamePolicy(final String theDisplayName) {
            displayName = theDisplayName;
        }

        @Override
        public boolean matches(final Process process) {
            // A null display name never matches, as String.equals(null) is false. The comparison
            // is case-sensitive.
            return displayName.equals(process.getDisplayNameOrNull());
        }

        @Override
        public String getUniqueText() {
            // The prefix separates this text from other policy types built on the same string.
            // toString gives the bare name.
            return "ProcessDisplayNamePolicy=" + displayName;
        }

        @Override
        public boolean equals(final Object object) {
            // Equality and hashCode rest on the display name alone.
            return object instanceof ProcessDisplayNamePolicy ? ((ProcessDisplayNamePolicy) object).displayName
                    .equals(displayName) : false;
        }

        @Override
        public int hashCode() {
            return displayName.hashCode();
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

}
