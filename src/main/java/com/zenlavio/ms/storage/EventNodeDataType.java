/*
 * Type tags that EventNodeTextSerializer writes between '<' and ':' for each field and matches on
 * read; every tag except UInt16 is written, and UInt16 is only accepted on read.
 */
package com.zenlavio.ms.storage;

public final class EventNodeDataType
{
    public static final String Boolean = "Boolean";
    public static final String Bytes = "Bytes";
    public static final String Int32 = "Int32";
    public static final String Int64 = "Int64";
    public static final String JavaTimestamp = "JavaTimestamp";
    public static final String String = "String";
    public static final String UInt16 = "UInt16";

    public static final String FixedPoint = "FixedPoint";
    public static final String Blob = "Blob";
    public static final String IntArray = "IntArray";
    public static final String StringArray = "StringArray";
    public static final String BytesArray = "BytesArray";
    
}
