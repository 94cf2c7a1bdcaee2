/*
 * Builds a search policy that picks out processes bound to one port number. The navigator keeps
 * the port and, on createAppPolicy, wraps a new PortMatchingPolicy in a search-item policy filed
 * under the Server Ports label. The policy scans a process's bound ports for that number. Its
 * equality, hash code and unique text all come from the single port value, so two policies for the
 * same port compare equal.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for a port binding.
 * 
 * @see BoundPort
 */
public class PortNavigator extends MachineNavigator {
    public static final String FolderLabel = "Server Ports";

    /** The port binding */
    private final int port;

    /**
     * Creates a navigator with the specified port binding.
     * 
     * @param thePort
     *            a port binding
     */
    public PortNavigator(final int thePort) {
        port = thePort;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new PortMatchingPolicy(port), FolderLabel);
    }

    /**
     * Returns <code>true</code> if the specified process uses the configured port binding.
     */
    public static class PortMatchingPolicy implements ProcessMatchingPolicy {
        public static final long serialVersionUID = 1884088814184855420L;

        private final int port;

        public PortMatchingPolicy(final int thePort) {
            port = thePort;
        }

        @Override
        public boolean matches(final Process process) {
            // Returns at the first bound port with the configured number, so duplicates do not
            // matter; a process with no bound ports yields false.
            for (final BoundPort boundPort : process.getBoundPorts()) {
                if (boundPort.getPort() == port)
                    return true;
            }

            return false;
        }

        @Override
        public boolean equals(final Object object) {
            return object instanceof PortMatchingPolicy ? ((PortMatchingPolicy) object).port == port : false;
        }

        @Override
        public int hashCode() {
            // The port number itself is the hash, consistent with equals comparing only the port:
            // port 8080 hashes to 8080.
            return port;
        }

        @Override
        public String toString() {
            return "Port " + port;
        }

        @Override
        public String getUniqueText() {
            return "PortMatchingPolicy=" + port;
        }
    }

}
