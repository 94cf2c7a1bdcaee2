/*
 * Names the possible outcomes of comparing a local checksum with a remote one.
 */
package com.zenlavio.util.io;

public enum ChecksumComparison {
    LocalNotInstalled,
    RemoteNotInstalled,
    RemoteException,
    RemoteServerUnavailable,
    Mismatch,
    Match
}
