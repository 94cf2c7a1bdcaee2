/*
 * Holds the terms of a signed product license, rebuilds them from a properties file and checks
 * them against the running machine. loadFromFile parses the properties into a License, whose
 * constructor validates the terms and derives a local-midnight expiration, then verifies a
 * SHA1withDSA signature over getContentBytes with the embedded public key. store writes the same
 * keys back with a supplied signature, so that signature must be made over getContentBytes of an
 * identical License. checkValid later applies the expiry, host and major-version rules and throws
 * LicenseException on the first one that fails.
 */
package com.zenlavio.license;

import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.io.BlueSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class License implements BlueSerializable {
	public static final long serialVersionUID = -8201340704066212679L;

	public static final String LICENSE_CONTACT_TEXT = "To modify your license, please contact Example Vendor Inc. "
			+ "at sales@vendor.example or at 1-555-555-0100.";

	/**
	 * Written in place of a null numCollectors or validUntil, and matched case-insensitively when
	 * read back.
	 */
	public static final String UNLIMITED = "unlimited";
	public static final String VALID_UNTIL = "validUntil";
	public static final String NUM_COLLECTORS = "numCollectors";
	public static final String MS_IP_OR_HOST_NAME = "ipOrHostName";
	public static final String COLLECTOR_IP_OR_HOST_NAME = "collectorIpOrHostName";
	public static final String SIGNATURE = "signature";
	public static final String LICENSEE = "licensee";
	public static final String LICENSE_ID = "licenseId";
	public static final String PRODUCT_VERSION = "productVersion";
	public static final String TYPE = "type";

	public final LicenseType type;
	public final String licensee;
	private final String licenseId;

	private final Integer numCollectors; // null if there is no limit
	private final Long validUntil; // null if there is no expiration

	/**
	 * The instant the license stops being valid: local midnight at the start of the day after
	 * validUntil is rounded up, computed once in the constructor.
	 */
	private final Long localExpiration; // null if there is no expiration

	/**
	 * Never null after construction; checkHostName tests the local host against it as a regular
	 * expression.
	 */
	private final String msIpOrHostName; // empty for the Express editions; empty also means no host restriction

	/**
	 * Null for the non-Express types and empty for FactFinderExpressTrial.
	 */
	public final String collectorIpOrHostName; // non-blank only if LicenseType.FactFinderExpress

	private final String productVersion; // in the case of LicenseType.FactFinderExpress and similar, the license
	// is only good until the next major release

	private final TimeZone localTimeZone;

	/**
	 * Domain parameters of the DSA verification key, written as spaced hex; getPublicKey strips
	 * the spaces before parsing.
	 */
	public static final String //
	PUBLIC_P = "fd7f5381 1d751229 52df4a9c 2eece4e7 f611b752 3cef4400 c31e3f80 b6512669" +
			"455d4022 51fb593d 8d58fabf c5f5ba30 f6cb9b55 6cd7813b 801d346f f26660b7" +
			"6b9950a5 a49f9fe8 047b1022 c24fbba9 d7feb7c6 1bf83b57 e7c6a8a6 150f04fb" +
			"83f6d3c5 1ec30235 54135a16 9132f675 f3ae2b61 d72aeff2 2203199d d14801c7",
			// Sub-prime
			PUBLIC_Q = "9760508f 15230bcc b292b982 a2eb840b f0581cf5",
			PUBLIC_G = "f7e1a085 d69b3dde cbbcab5c 36b857b9 7994afbb fa3aea82 f9574c0b" +
					" 3d0782675159578e bad4594f e6710710 8180b449 167123e8 4c281613 b7cf0932" +
					" 8cc8a6e13c167a8b 547c8d28 e0a3ae1e 2bb3a675 916ea37f 0bfa2135 62f1fb62" +
					" 7a01243bcca4f1be a8519089 a883dfe1 5ae59f06 928b665e 807b5525 64014c3b" +
					" fecf492a";

	// Public
	private static final String PUBLIC_Y = "90d135ef e4d5495c 5ef0f2d2 063b57f9 4d78f394 7723ce68 155df763" +
			" 18858a575c008cd3 ba28f50b 98f1423e 3e6d4e31 38ac5c37 1f790044" +
			" 46b1e643 6fe4d7035b44487b 455dd93f 19a2c177 4b17a793 4838e9bc" +
			" c96d6cfc 46d71378 d3533b7b3b05ddac 9e343736 f33313cc 9d5a6a74" +
			" 1ad0a8dd b7075e3c a63358ec de2a6b20";

	/**
	 * The stream is closed whether parsing and signature verification succeed or throw.
	 */
	public static License loadFromFile(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		try {
			return parseFile(fis);
		} finally {
			Closer.close(fis);
		}
	}

	private static License parseFile(FileInputStream fis) throws Exception {
		Properties properties = new Properties();
		properties.load(fis);

		byte[] signature = ByteUtils.hexStringNoSpacesToBytes(properties.getProperty(SIGNATURE));
		String typeString = properties.getProperty(TYPE);

		final LicenseType type;
		// An absent type or the codes 0 and 1 map to the two non-Express types; any other value
		// must be an exact constant name, as store writes it, or valueOf throws
		// IllegalArgumentException.
		if (typeString == null || typeString.equals("0")) {
			type = LicenseType.FactFinder;
		} else if (typeString.equals("1")) {
			type = LicenseType.FactFinderTrial;
		} else {
			type = LicenseType.valueOf(typeString);
		}

		String validUntil = properties.getProperty(VALID_UNTIL);
		// Long.parseLong rejects null, so the validUntil key must be present, either as epoch
		// milliseconds or as unlimited; numCollectors below follows the same rule.
		Long validUntilValue = UNLIMITED.equalsIgnoreCase(validUntil) ? null : Long.parseLong(validUntil);

		String numCollectors = properties.getProperty(NUM_COLLECTORS);
		Integer numCollectorsValue = UNLIMITED.equalsIgnoreCase(numCollectors) ? null : Integer.parseInt(numCollectors);

		String productVersion = properties.getProperty(PRODUCT_VERSION);

		// Express licenses keep their host under the collector key and all others under the MS
		// key; the constructor assigns the value to the matching field.
		String key = type.isExpressEdition() ? COLLECTOR_IP_OR_HOST_NAME : MS_IP_OR_HOST_NAME;
		String ipOrHostName = properties.getProperty(key);

		// Building the License runs every constructor check first, so a file with invalid terms
		// fails here before its signature is examined.
		License license = new License(type,
				properties.getProperty(LICENSEE),
				properties.getProperty(LICENSE_ID),
				numCollectorsValue,
				validUntilValue,
				productVersion,
				ipOrHostName);

		// Verification re-serialises the parsed fields, so editing any signed field in the file
		// makes the signature fail.
		byte[] content = license.getContentBytes();

		Signature sig = Signature.getInstance("SHA1withDSA");
		sig.initVerify(getPublicKey());
		sig.update(content);

		boolean isValid = sig.verify(signature);

		if (!isValid) {
			// The parsed license travels with the exception and is reachable through getLicense.
			throw new LicenseException("The signature on the license is not valid", license);
		}

		return license;
	}

	private static PublicKey getPublicKey()
			throws Exception {

		KeyFactory keyFactory = KeyFactory.getInstance("DSA");

		// Each constant is read in radix 16 once spaces are removed; the four values form the DSA
		// public key as y, p, q and g.
		BigInteger publicY = new BigInteger(PUBLIC_Y.replace(" ", ""), 16);
		BigInteger publicP = new BigInteger(PUBLIC_P.replace(" ", ""), 16);
		BigInteger publicQ = new BigInteger(PUBLIC_Q.replace(" ", ""), 16);
		BigInteger publicG = new BigInteger(PUBLIC_G.replace(" ", ""), 16);

		return keyFactory.generatePublic(new DSAPublicKeySpec(publicY, publicP, publicQ, publicG));
	}

	/**
	 * Produces the exact bytes that are signed and verified, so the field order and the conditions
	 * below must stay fixed or issued licenses stop verifying. Null optional fields are omitted
	 * rather than marked, e.g. a FactFinder license with no limits and no id yields only writeUTF
	 * of the host and writeUTF of the licensee.
	 */
	public byte[] getContentBytes() throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(content);

		if (validUntil != null) {
			dos.writeLong(validUntil);
		}

		if (numCollectors != null) {
			dos.writeInt(numCollectors);
		}

		// The constructor always leaves this a trimmed or empty string, which matters because
		// writeUTF throws on null.
		dos.writeUTF(msIpOrHostName);

		// Only Express types have a non-null collector host to write.
		if (type.isExpressEdition()) {
			dos.writeUTF(collectorIpOrHostName);
		}

		dos.writeUTF(licensee);
		if (licenseId != null) {
			dos.writeUTF(licenseId);
		}

		// The type id is the enum ordinal and is left out for FactFinder, so reordering
		// LicenseType constants changes the signed bytes.
		if (type != LicenseType.FactFinder) {
			dos.writeInt(type.getIdForSignature());
		}

		// Closing flushes the data stream into the byte array before it is read.
		dos.close();
		return content.toByteArray();
	}

	/**
	 * Writes the keys parseFile reads, with the type by constant name and null limits as
	 * unlimited.
	 */
	public void store(OutputStream licenseStream, byte[] signature) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(TYPE, type.toString());
		properties.setProperty(LICENSEE, licensee);
		properties.setProperty(LICENSE_ID, licenseId);
		properties.setProperty(NUM_COLLECTORS, numCollectors == null ? UNLIMITED : numCollectors.toString());
		properties.setProperty(VALID_UNTIL, validUntil == null ? UNLIMITED : validUntil.toString());

		if (productVersion != null) {
			properties.setProperty(PRODUCT_VERSION, productVersion);
		}

		properties.setProperty(MS_IP_OR_HOST_NAME, msIpOrHostName);

		if (type.isExpressEdition()) {
			properties.setProperty(COLLECTOR_IP_OR_HOST_NAME, collectorIpOrHostName);
		}

		properties.setProperty(SIGNATURE, ByteUtils.bytesToHexStringNoSpace(signature));

		// The expiration text only goes into the properties header comment and is never read back.
		properties.store(licenseStream, "License Expiration: " + getExpirationDateText());
	}

	public License(LicenseType type, String licensee, String licenseId, Integer numCollectors, Long validUntil,
			String productVersion, String ipOrHostName) {
		// Uses the JVM default zone to place the local expiration midnight.
		this(type, licensee, licenseId, numCollectors, validUntil, productVersion, ipOrHostName, TimeZone.getDefault());
	}

	/**
	 * Validates the terms, normalises the host fields by type and derives localExpiration; any
	 * broken rule throws UnsupportedOperationException.
	 */
	public License(LicenseType type, String licensee, String licenseId, Integer numCollectors, Long validUntil,
			String productVersion, String ipOrHostName, TimeZone localTimeZone) {
		// A missing expiration counts as Long.MAX_VALUE, which fails the 30-day test below, so
		// FactFinderExpressTrial always needs a validUntil.
		long validUntilValue = validUntil == null ? Long.MAX_VALUE : validUntil;

		if (type == LicenseType.FactFinderExpressTrial && validUntilValue - System.currentTimeMillis() > DateUtils.MILLIS_PER_DAY * 30) {
			throw new UnsupportedOperationException("License expirationDate cannot be more than 30 days for "
					+ LicenseType.FactFinderExpressTrial);
		}

		// Null means unlimited and becomes Integer.MAX_VALUE for these checks, so Express types,
		// which need exactly 1, cannot be unlimited.
		int numCollectorsValue = numCollectors == null ? Integer.MAX_VALUE : numCollectors;
		if (numCollectorsValue < 1) {
			throw new UnsupportedOperationException("License numCollectors must be 1 or more");
		}

		if (type.isExpressEdition() && numCollectorsValue != 1) {
			throw new UnsupportedOperationException("License numCollectors cannot be other than 1 for " + LicenseType.FactFinderExpress);
		}

		if (StringUtils.isBlank(licensee)) {
			throw new UnsupportedOperationException("Must specify licensee");
		}

		this.type = type;
		this.licensee = licensee;
		this.licenseId = licenseId;
		this.numCollectors = numCollectors;
		this.validUntil = validUntil;
		// A blank product version is stored as null.
		this.productVersion = StringUtils.trimToNull(productVersion);
		this.localTimeZone = localTimeZone;

		// Null or whitespace becomes empty, so neither host field is null except the collector
		// field of non-Express types.
		String ipOrHostNameValue = StringUtils.trimToEmpty(ipOrHostName);

		if (type == LicenseType.FactFinderExpress) {
			// In this case, ipOrHostNameValue is for the collector

			if (ipOrHostNameValue.isEmpty()) {
				throw new UnsupportedOperationException(LicenseType.FactFinderExpress
						+ " must specify an IP or Host Name");
			} else if (LicenseUtils.isLocalAddress(ipOrHostNameValue)) {
				throw new UnsupportedOperationException("Loopback addresses (e.g. 127.0.0.1) and 'localhost' are "
						+ "not allowed for " + LicenseType.FactFinderExpress);
			}

			this.msIpOrHostName = "";
			this.collectorIpOrHostName = ipOrHostNameValue;
		} else if (type == LicenseType.FactFinderExpressTrial) {
			if (StringUtils.isNotBlank(ipOrHostNameValue)) {
				throw new UnsupportedOperationException(LicenseType.FactFinderExpressTrial
						+ " cannot specify an IP or Host Name");
			}

			this.msIpOrHostName = "";
			this.collectorIpOrHostName = "";
		} else {
			// For the other types an empty host means the license is not tied to any machine.
			this.msIpOrHostName = ipOrHostNameValue;
			this.collectorIpOrHostName = null;
		}

		if (validUntil == null) {
			localExpiration = null;
		} else {
			// Round validUntil up to the next UTC midnight unless it already is one.
			long expirationDays = validUntil / DateUtils.MILLIS_PER_DAY;
			// Example: validUntil of 1.5 days (129600000 ms) gives 1 whole day, plus 1 for the
			// remainder, so 2; an exact multiple of a day is kept as it is.
			if (validUntil % DateUtils.MILLIS_PER_DAY > 0) {
				++expirationDays;
			}

			// Time zones ahead of UTC get one more day.
			if (localTimeZone.getRawOffset() > 0) {
				// Continuing the example, a zone at UTC+2 makes it 3, while zones at or behind UTC
				// keep 2; only the raw offset counts, not daylight saving.
				++expirationDays;
			}

			long midnight = expirationDays * DateUtils.MILLIS_PER_DAY;

			// The UTC calendar date of that midnight is read off and rebuilt as 00:00 of the same
			// date in the local zone, e.g. day 3 after the epoch becomes local midnight of that
			// date.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(midnight);

			Calendar cal2 = Calendar.getInstance(localTimeZone);
			// clear() zeroes the time fields so set() yields exactly midnight.
			cal2.clear();
			cal2.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			localExpiration = cal2.getTimeInMillis();
		}
	}

	/**
	 * Builds a multi-line summary; Express types show the collector host instead of a collector
	 * count.
	 */
	@Override
	public String toString() {
		String message = "This FactFinder is licensed to " + licensee + "\n";

		if (type.isExpressEdition()) {
			// Both Express types, the trial included, are labelled with the FactFinderExpress
			// edition name.
			message += "For " + LicenseType.FactFinderExpress.getEditionName() + " on " + collectorIpOrHostName + "\n";
		} else {
			message += "For " + NumberUtils.pluralize(getNumCollectorsText(), "Collector", "s") + "\n";
		}

		if (!msIpOrHostName.isEmpty()) {
			message += "The license is valid only on the MS " + msIpOrHostName + "\n";
		}

		if (localExpiration == null) {
			message += "The license never expires";
		} else {
			message += "The license is valid until " + new Date(localExpiration);
		}

		return message;
	}

	/**
	 * Loads, verifies and prints the license named by the first argument without running
	 * checkValid.
	 */
	public static void main(String[] args)
			throws Exception {

		if (args.length == 0) {
			System.out.println("Please specify a file");
			return;
		}

		License license = License.loadFromFile(new File(args[0]));
		System.out.println(license);
	}

	/**
	 * Checks run in this order, and the first failure throws, skipping the later ones.
	 */
	public void checkValid()
			throws IOException, LicenseException {
		checkTime();

		checkHostName();

		checkProductMajorVersion();
	}

	private void checkTime()
			throws LicenseException {
		// isExpired is false when localExpiration is null, so this Date is never built from null.
		if (isExpired()) {
			throw new LicenseException("The license expired at " + new Date(localExpiration), this);
		}
	}

	private void checkHostName()
			throws IOException, LicenseException {
		// An empty host means no machine restriction.
		if (msIpOrHostName.isEmpty()) {
			return;
		}

		String pattern = msIpOrHostName.toLowerCase();

		// Resolves the local host on each call; a lookup failure propagates as an IOException.
		InetAddress host = InetAddress.getLocalHost();

		String hostAddress = host.getHostAddress().toLowerCase();
		String canonicalHostName = host.getCanonicalHostName().toLowerCase();

		// String.matches must match the whole string, so the license host acts as a full regular
		// expression, e.g. 10\.0\..* admits any address starting with 10.0.
		if (!hostAddress.matches(msIpOrHostName) && !canonicalHostName.matches(pattern)) {
			throw new LicenseException("The license is only valid for Management Servers with names/IPs matching "
					+ msIpOrHostName + ".\n" + "Your host appears to be " + hostAddress + " (" + canonicalHostName
					+ ").", this);
		}
	}

	private void checkProductMajorVersion() throws LicenseException {

		// Only Express types are tied to a major release.
		if (type.isExpressEdition()) {
			String productReleaseString = VersionUtils.getReleaseString();
			if (!isValidProductMajorVersion(productReleaseString)) {
				throw new LicenseException("The license is invalid because the product version is "
						+ productReleaseString + " but the license version is " + productVersion, this);
			}
		}
	}

	/**
	 * Returns false only for an Express type whose two major versions both parse with the licensed
	 * one lower, e.g. licensed 3.2 against product 4.0; 4.1 against 4.9, or any unparsable
	 * version, passes.
	 */
	public boolean isValidProductMajorVersion(String productVersion2) {
		if (type.isExpressEdition()) {

			Integer licensedVersion = getMajorVersion(productVersion);
			Integer productVersion = getMajorVersion(productVersion2);

			if (licensedVersion != null && productVersion != null
					&& licensedVersion.intValue() < productVersion.intValue()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Parses the text before the first dot, or the whole string when there is none, e.g. 12.0.1
	 * gives 12; null or non-numeric text gives null.
	 */
	private static Integer getMajorVersion(String version) {
		Integer versionInt = null;

		if (version != null) {
			try {
				versionInt = Integer.parseInt(StringUtils.substringBefore(version, "."));
			} catch (Exception e) {
			}
		}

		return versionInt;
	}

	/**
	 * Express types are never over their limit, a null limit is unlimited, and a count equal to
	 * the limit is allowed.
	 */
	public boolean isNumCollectorsExceeded(int numCollectorsInDb) {
		return !type.isExpressEdition() && numCollectors != null && numCollectorsInDb > numCollectors;
	}

	public String getNumCollectorsText() {
		return numCollectors == null ? "Unlimited" : numCollectors.toString();
	}

	/**
	 * localExpiration is the midnight after the last valid day, so one day is subtracted to show
	 * that last day in the license's zone.
	 */
	public String getExpirationDateText() {
		if (localExpiration == null) {
			return "No Expiration";
		} else {
			return DateFormatUtils.format(localExpiration.longValue() - DateUtils.MILLIS_PER_DAY, "yyyy-MM-dd",
					localTimeZone);
		}
	}

	/**
	 * Since the count below stays at least 1 until localExpiration has passed, expiry starts only
	 * after that instant.
	 */
	public boolean isExpired() {
		Long numDaysUntilLicenseExpiration = getNumDaysUntilLicenseExpiration();
		return numDaysUntilLicenseExpiration != null && numDaysUntilLicenseExpiration < 1;
	}

	public Long getNumDaysUntilLicenseExpiration() {
		return debug_getNumDaysUntilLicenseExpiration(System.currentTimeMillis());
	}

	/**
	 * Counts partial days as whole ones: 1.5 days left gives 1 + 1 = 2, 0 ms left still gives 1,
	 * and any negative difference gives 0; the time parameter allows evaluation at any instant.
	 */
	public Long debug_getNumDaysUntilLicenseExpiration(long currentTime) {
		if (localExpiration == null) {
			return null;
		}

		long delta = localExpiration.longValue() - currentTime;
		if (delta < 0) {
			return 0L;
		}

		return delta / DateUtils.MILLIS_PER_DAY + 1;
	}

	public String getMsIpOrHostName() {
		return msIpOrHostName;
	}

	String getCollectorIpOrHostName() {
		return collectorIpOrHostName;
	}

	public String getLicenseId() {
		return licenseId;
	}

	/**
	 * Prints localExpiration as a long literal followed by its UTC rendering, or nothing when
	 * there is no expiration.
	 */
	public void debug_printLocalTimeZone() {
		if (localExpiration != null) {
			System.out.println("final long localMidnight = " + localExpiration + "L; // "
					+ DateFormatUtils.formatUTC(localExpiration, "EEE, dd MMM yyyy HH:mm:ss Z"));
		}
	}
}
