/*
 * Single-byte tags for event buffer packets, one per kind of packet entry. All seventeen values
 * are distinct and run from 0x00 to 0x10, so a new tag must take an unused byte to stay
 * unambiguous.
 */
package com.zenlavio.data;

/**
 * EventBufferDictionary defines constants for the event buffer packets
 */
public interface EventBufferDictionary
{
    byte POP = 0x00;

    byte PUSH = 0x01;
    byte DEFINE_KEY = 0x02;
    byte INT_DATA = 0x03;
    byte STRING_DATA = 0x04;
    byte CODED_STRING_DATA = 0x05;
    byte LONG_DATA = 0x06;
    byte BOOLEAN_DATA = 0x07;
    byte BYTE_DATA = 0x08;
    byte TIMESTAMP_DATA = 0x09;
    byte SHORT_DATA = 0x0a;
    byte FIXED_POINT_DATA = 0x0b;
    byte CHUNKED_BLOB_DATA = 0x0c;

    byte DEFINE_KEY2 = 0x0d;
    byte STRING_DATA2 = 0x0e;
    byte BLOB_DATA = 0x0f;


    byte ARRAY_PREFIX = 0x10;

}
