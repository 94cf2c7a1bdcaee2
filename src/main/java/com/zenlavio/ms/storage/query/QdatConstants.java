/*
 * Shared constants of the .qdat format: file extension, the leading magic bytes and the version
 * number written after them.
 */
package com.zenlavio.ms.storage.query;

public class QdatConstants {
	public static final String QdatFileExtension = ".qdat"; 
	//Query data
	public static final byte[] QdatPreamble = new byte[] {(byte)0xfe, '(', 'Q', 'd', 'a', 't'};
    public static final int QdatCurrentVersion = 1;
}
