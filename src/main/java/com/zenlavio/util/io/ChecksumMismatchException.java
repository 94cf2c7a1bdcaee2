package com.zenlavio.util.io;

/**
 * An exception to be throws by code that detects apis mismatch between Zenlavio products
 * (at the network api level).
 * <p/>
 * 
 */
public class ChecksumMismatchException extends Exception {
    /**
     * Example message: "Mismatched product versions: Local=5.1, ManagementServer=5.0,
     * Checksums=ab12/cd34". Note that the checksums come first in the arguments but last in the
     * text.
     */
    public ChecksumMismatchException(String localChecksum, String localVersion, String remoteChecksum, String managementServerVersion) {
        super(
                "Mismatched product versions: " +
                        "Local=" + localVersion +
                        ", ManagementServer=" + managementServerVersion +
                        ", Checksums=" + localChecksum + "/" + remoteChecksum
        );
    }
}
