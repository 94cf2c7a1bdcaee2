package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessService;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for Windows service descriptions.
 */
public class ServiceDisplayNameNavigator extends ProcessNavigator {
	public static final long serialVersionUID = -5020956171950303691L;
	public static final String FolderLabel = "Windows Service Descriptions";

	/** The service description for the processes */
	private final String serviceDisplayName;

	/**
	 * Creates a navigator for the Windows service description for a set of
	 * processes
	 * 
	 * @param sd
	 *            the service description
	 */
	public ServiceDisplayNameNavigator(final String sd) {
		serviceDisplayName = sd;
	}

	@Override
	public ApplicationPolicy createAppPolicy() {
		return ApplicationPolicyBuilder.makeSearchItemPolicy(
				new ServiceDisplayNamePolicy(serviceDisplayName), FolderLabel);
	}

	/**
	 * Returns <code>true</code> if any of the services of the specified process
	 * has the configured service description.
	 */
	public static class ServiceDisplayNamePolicy implements
			ProcessMatchingPolicy {
		/**
		 * Changing this value makes previously serialized instances fail to deserialize.
		 */
		public static final long serialVersionUID = -5020956171950303691L;

		private String serviceDisplayName;

		/**
		 * Create a policy to match the service description
		 * 
		 * @param sn
		 *            the display name of the {@link ProcessService} to match
		 */
		public ServiceDisplayNamePolicy(final String sn) {
			serviceDisplayName = sn;
		}

		/**
		 * Returns <code>true</code> if the service description is one of the
		 * services running inside the specified process.
		 */
		@Override
		public boolean matches(final Process process) {
			// One matching service is enough, and a process with no services never matches. The
			// configured string is the receiver, so a service with a null display name is skipped
			// rather than failing.
			for (final ProcessService svc : process.getServices()) {
				if (serviceDisplayName.equals(svc.getDisplayName())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean equals(final Object object) {
			// Equality and hashCode rest on the display name alone.
			return object instanceof ServiceDisplayNamePolicy ? ((ServiceDisplayNamePolicy) object).serviceDisplayName
					.equals(serviceDisplayName) : false;
		}

		@Override
		public int hashCode() {
			return serviceDisplayName.hashCode();
		}

		@Override
		public String toString() {
			return serviceDisplayName;
		}

		@Override
		public String getUniqueText() {
			// The prefix separates this text from other policy types built on the same string.
			// toString gives the bare name.
			return "ServiceDisplayNamePolicy=" + serviceDisplayName;
		}
	}

}
