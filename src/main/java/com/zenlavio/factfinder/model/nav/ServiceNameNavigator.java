package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessService;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for Windows service names.
 */
public class ServiceNameNavigator extends ProcessNavigator {
	public static final String FolderLabel = "Windows Service Names";

	/** The service name for the processes */
	private final String serviceName;

	/**
	 * Creates a navigator for the Windows service name for a set of processes
	 * 
	 * @param sn
	 *            the service name
	 */
	public ServiceNameNavigator(final String sn) {
		serviceName = sn;
	}

	@Override
	public ApplicationPolicy createAppPolicy() {
		return ApplicationPolicyBuilder.makeSearchItemPolicy(
				new ServiceNamePolicy(serviceName), FolderLabel);
	}

	/**
	 * Returns <code>true</code> if any of the services of the specified process
	 * has the configured service name.
	 */
	public static class ServiceNamePolicy implements ProcessMatchingPolicy {
		/**
		 * Changing this value makes previously serialized instances fail to deserialize.
		 */
		public static final long serialVersionUID = -3867383956872195297L;

		private String serviceName;

		/**
		 * Create a policy to match the service name
		 * 
		 * @param sn
		 *            the name of the {@link ProcessService} to match
		 */
		public ServiceNamePolicy(final String sn) {
			serviceName = sn;
		}

		/**
		 * Returns <code>true</code> if the service name is one of the services
		 * running inside the specified process.
		 */
		@Override
		public boolean matches(final Process process) {
			// One matching service is enough, and a process with no services never matches. A
			// service with a null name is skipped, since the configured string is the receiver.
			for (final ProcessService svc : process.getServices()) {
				if (serviceName.equals(svc.getServiceName())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean equals(final Object object) {
			// Equality and hashCode rest on the service name alone.
			return object instanceof ServiceNamePolicy ? ((ServiceNamePolicy) object).serviceName
					.equals(serviceName) : false;
		}

		@Override
		public int hashCode() {
			return serviceName.hashCode();
		}

		@Override
		public String toString() {
			return serviceName;
		}

		@Override
		public String getUniqueText() {
			// The prefix separates this text from other policy types built on the same string.
			// toString gives the bare name.
			return "ServiceNamePolicy=" + serviceName;
		}
	}

}
