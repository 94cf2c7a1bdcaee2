/*
 * Callback interface that receives one typed value per call, each tagged with its key. Separate
 * methods cover booleans, numbers, strings, bytes, blobs, fixed-point values and arrays, and every
 * method may throw any Exception.
 */
package com.zenlavio.data;

public interface EventDataConsumer
{

    void booleanData(String key, boolean value)
        throws Exception ;

    void intData(String key, int value)
        throws Exception ;

    void longData(String key, long value)
        throws Exception ;

    /**
     * The date arrives as a raw long, not as a Date object.
     */
    void dateData(String key, long value)
        throws Exception ;

    void stringData(String key, String value)
        throws Exception ;

    void bytesData(String key, byte[] value)
        throws Exception ;

    void blobData(String key, byte[] value)
            throws Exception ;

    void fixedPointData(String key, int fixedPoint)
        throws Exception ;

    void intArrayData(String key, int[] value)
        throws Exception;

    void stringArrayData(String key, String[] value)
        throws Exception;

    void bytesArrayData(String key, byte[][] value)
        throws Exception ;
}
