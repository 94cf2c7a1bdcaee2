/*
 * Checked exception for a rejected license, carrying the License it concerns or null.
 */
package com.zenlavio.license;

public class LicenseException extends Exception {
	private License license;

	public LicenseException(String message, License license) {
		super(message);
		this.license = license;
	}

	public License getLicense() {
		return license;
	}
}
