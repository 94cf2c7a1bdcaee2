/*
 * Lists the license editions, each stating whether it is an Express edition and giving its display
 * name.
 */
package com.zenlavio.license;

import com.zenlavio.util.io.BlueSerializable;

public enum LicenseType implements BlueSerializable {
	FactFinder {
		@Override
		public boolean isExpressEdition() {
			return false;
		}

		@Override
		public String getEditionName() {
			return "FactFinder";
		}
	},
	FactFinderTrial {
		@Override
		public boolean isExpressEdition() {
			return false;
		}

		@Override
		public String getEditionName() {
			return "FactFinder - Trial";
		}
	},
	FactFinderExpress {
		@Override
		public boolean isExpressEdition() {
			return true;
		}

		@Override
		public String getEditionName() {
			return "FactFinder Express";
		}
	},
	FactFinderExpressTrial {
		@Override
		public boolean isExpressEdition() {
			return true;
		}

		@Override
		public String getEditionName() {
			return "FactFinder Express - Trial";
		}
	};

	public abstract boolean isExpressEdition();

	public abstract String getEditionName();

	/**
	 * The ordinal feeds the signed license bytes, so constants must keep their order for existing
	 * signatures to verify.
	 */
	public int getIdForSignature() {
		return ordinal();
	}

	/**
	 * Declaration order is also the order in which NewLicenseChecker prefers license types.
	 */
	public static LicenseType[] getTypesInPreferredOrder() {
		return values();
	}
}
