package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for process descriptions. {@link Process} instances may be configured with a business
 * process description.
 * 
 * @see Process#getProcessDescription()
 */
public class ProcessDescriptionNavigator extends ProcessNavigator {
    public static final String FolderLabel = "Process Descriptions";

    /** The business process description */
    private final String processDescription;

    /**
     * Creates a navigator for the specified business process description.
     * 
     * @param procDesc
     *            a business process description
     */
    public ProcessDescriptionNavigator(final String procDesc) {
        processDescription = procDesc;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new ProcessDescriptionPolicy(
                processDescription), FolderLabel);
    }

    /**
     * Returns <code>true</code> if the specified process is configured with the business process
     * description.
     */
    public static class ProcessDescriptionPolicy implements ProcessMatchingPolicy {
        /**
         * Changing this value makes previously serialized instances fail to deserialize.
         */
        public static final long serialVersionUID = 8144250979495604344L;

        private String processDescription;

        public ProcessDescriptionPolicy(final String procDesc) {
            processDescription = procDesc;
        }

        @Override
        public boolean matches(final Process process) {
            // Exact, case-sensitive comparison. A process reporting a null description never
            // matches, as String.equals(null) is false.
            return processDescription.equals(process.getProcessDescription());
        }

        @Override
        public boolean equals(final Object object) {
            // Equality and hashCode both rest on the description alone, so two policies for the
            // same text are interchangeable as set or map keys.
            return object instanceof ProcessDescriptionPolicy ? ((ProcessDescriptionPolicy) object).processDescription
                    .equals(processDescription) : false;
        }

        @Override
        public int hashCode() {
            return processDescription.hashCode();
        }

        @Override
        public String toString() {
            return processDescription;
        }

        @Override
        public String getUniqueText() {
            // Prefixed with the policy name so it differs from the bare text that toString returns
            // for display.
            return "ProcessDescriptionPolicy=" + processDescription;
        }
    }

}
