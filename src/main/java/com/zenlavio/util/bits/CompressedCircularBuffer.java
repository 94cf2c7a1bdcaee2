package com.zenlavio.util.bits;

import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.NullableCircularBuffer;

import java.util.Arrays;

/**
 * Circular buffer of nullable longs packed as variable-length bit codes (format on writeBits).
 * Each append writes one element and drops the oldest, so the element count never changes.
 * bitsStart is the first bit of the oldest element and bitsEnd the first bit of the newest. Bits
 * are numbered from the low bit of each byte.
 */
public class CompressedCircularBuffer implements NullableCircularBuffer {

  private byte[] buffer;
  private short bitsStart, bitsEnd;
  private long rollingSum;

  public CompressedCircularBuffer(final int capacity) {
    // Capacities above 127 are rejected.
    if (capacity > 127) {
      throw new UnsupportedOperationException("Can't hold " + capacity);
    }

    // One bit per null, rounded up: capacity 10 gives 2 bytes (16 bits), and the spare bits lie
    // after the last null.
    buffer = new byte[1 + capacity / 8];

    // Set the proper bits for representing n nulls.
    for (int i = 0; i < capacity; i++) {
      writeNull(i);
    }

    bitsEnd = (short) (capacity - 1); // Make room for the first append.
  }

  @Override
  public boolean append(final long val) {
    return append(val, true);
  }

  private boolean append(final long val, final boolean adjust) {
    boolean full = false;

    // True when the oldest element, about to be dropped, holds a value rather than a null.
    if (!isNull(bitsStart)) {
      full = true;
    }

    rollingSum += val;

    // Make room if necessary.
    final short previousEnd = bitsEnd;
    // Step past the newest element. The result may point past the array end; index() wraps it on
    // every access until adjustAfterInsertion stores it wrapped.
    bitsEnd += bitSizeAt(bitsEnd);
    // The new value is written before the oldest is read and dropped, so the gap up to bitsStart
    // must fit all of it.
    makeRoomForBits(previousEnd, val);

    // Write the value we were given.
    writeBits(bitsEnd, val);

    if (adjust) {
      // Move end and start as appropriate.
      adjustAfterInsertion();
    }

    return full;
  }

  @Override
  public boolean appendNull() {
    return appendNull(true);
  }

  private boolean appendNull(final boolean adjust) {
    boolean full = false;

    if (!isNull(bitsStart)) {
      full = true;
    }

    final short previousEnd = bitsEnd;
    bitsEnd += bitSizeAt(bitsEnd);
    makeRoomForThisManyBits(previousEnd, 1);
    writeNull(bitsEnd);

    if (adjust) {
      // Move end and start as appropriate.
      adjustAfterInsertion();
    }

    return full;
  }

  @Override
  public boolean replaceLast(final long val) {
    boolean full = false;

    // Here the flag tells whether the element being replaced held a value.
    if (!isNull(bitsEnd)) {
      full = true;
    }

    // A null reads as 0, so replacing one only adds val to the sum.
    final Long oldlast = forcedNumericValueAt(bitsEnd);
    rollingSum -= oldlast.longValue();
    rollingSum += val;

    // The code is rewritten in place; a longer one runs into the free gap after it, grown first if
    // too small.
    makeRoomForBits(bitsEnd, val);
    writeBits(bitsEnd, val);

    return full;
  }

  @Override
  public boolean replaceLastWithNull() {
    boolean full = false;

    if (!isNull(bitsEnd)) {
      full = true;
    }

    final Long oldlast = forcedNumericValueAt(bitsEnd);
    rollingSum -= oldlast.longValue();

    makeRoomForThisManyBits(bitsEnd, 1);
    writeNull(bitsEnd);

    return full;
  }

  @Override
  public void trimToSize(final int size) {
    // Bits from the oldest element through the end of the newest, counted as if unwrapped.
    final int totalBits = totalBitsNeeded(size);
    final int finalBits = bitSizeAt(bitsEnd);

    // Rounded up to whole bytes: 20 bits need 3.
    byte[] newBuf = new byte[
        totalBits % 8 == 0 ? totalBits / 8 : 1 + totalBits / 8];

    // The part before the array end; the rest wrapped round to bit 0.
    final int end = Math.min(totalBits, (buffer.length * 8) - bitsStart);

    // Fill newBuf with 'totalBits' number of bits. Either it
    // will be fully in range, or not. If it's in range,
    // just copy the bits into the next newBuf.
    copyBits(buffer, bitsStart, newBuf, 0, end);

    // Otherwise, if it went above the range, we have to
    // tack on the additional bits.
    int remaining = totalBits - end;
    if (remaining > 0) {
      copyBits(buffer, 0, newBuf, end, remaining);
    }

    buffer = newBuf;
    // The copy is unwrapped, so the oldest element now starts at bit 0; 20 bits with a 9-bit
    // newest element put bitsEnd at 11.
    bitsStart = 0;

    // The next available bit is the total number of bits minus the number of bits in
    // the final element.
    bitsEnd = (short) (totalBits - finalBits);
  }

  private static void copyBits(byte[] src, int srcStart,
      byte[] dest, int destStart, final int totalBits) {
    // 48 keeps each chunk under the 50-bit limit of the byte-wise paths; 100 bits go as 48, 48 and
    // 4.
    final int chunksize = 48;

    for (int i = 0, n = 0, m = chunksize; n < totalBits; i += chunksize, n += chunksize) {
      // Make m the biggest chunk size we can.
      m = Math.min(chunksize, totalBits - i);

      writeNumberBitsEfficient(dest, destStart, readNumberBits(src, srcStart, m), m);

      destStart += m;
      srcStart += m;
    }
  }

  private int totalBitsNeeded(final int size) {
    final short start = bitsStart;
    // One past the newest element. If it wrapped below the start, count to the array end and then
    // from bit 0: 16 bits, start 12, end 4 gives 4 + 4 = 8.
    final int end = index(bitsEnd + bitSizeAt(bitsEnd));

    return end > start ? end - start : end + ((buffer.length * 8) - start);
  }

  /**
   * Write a value at the given bit offset.
   *
   * <pre>
   * 0                          null
   * 10                         zero
   * 110 [4 bits n-1] [n-1 bits] value of up to 16 bits
   * 111 [6 bits n-1] [n-1 bits] value of more than 16 bits
   * </pre>
   *
   * The highest set bit of a non-zero value is implied and not stored.
   */
  private void writeBits(final int bitsOffset, final long val) {
    if (val == 0) {
      writeBit(bitsOffset, true);
      writeBit(bitsOffset + 1, false);
    }
    else {
      // For example 5 (binary 101) needs 3 bits and is stored as 110, length field 2, then the low
      // bits 01: 9 bits in all.
      final int nbits = bitsToRepresent(val);

      // First 1 is to indicate [non-null].
      writeBit(bitsOffset, true);

      // 1 is to indicate [non-zero].
      writeBit(bitsOffset + 1, true);

      if (nbits <= 16) {
        // 0 is the smallest one.
        writeBit(bitsOffset + 2, false);

        // 4 bits for nbits-1.
        writeNumberBits(bitsOffset + 3, nbits - 1, 4);
        // Only the low nbits-1 bits are stored; the top set bit is restored on read.
        writeNumberBits(bitsOffset + 3 + 4, val, nbits - 1);
      }
      else {
        // 1 means more than 16 bits.
        writeBit(bitsOffset + 2, true);

        // 6 bits for nbits-1
        writeNumberBits(bitsOffset + 3, nbits - 1, 6);
        writeNumberBits(bitsOffset + 3 + 6, val, nbits - 1);
      }
    }
  }

  private void writeNumberBits(final int bitsOffset, final long val, final int numbits) {

    // Below 50 bits the value plus up to 7 bits of in-byte offset fit in one long, so whole bytes
    // can be merged; wider values go bit by bit.
    if (numbits < 50) {
      writeNumberBitsEfficient(buffer, bitsOffset, val, numbits);
    }
    // Write numbits bits represented by val to the buffer. 
    else {
      for (int i = 0; i < numbits; i++) {
        writeBit(bitsOffset + i, ((val >> i) & 1L) == 1);
      }
    }
  }

  private static void writeNumberBitsEfficient(byte[] buf, final int bitsOffset, final long val,
      final int numbits) {

    // We use bits from the right, so we can imagine val having 64-numbits leading zeros.
    final long significant = (val & ((1L << numbits) - 1));

    // The significant bits of the long to write. We do it byte
    // by byte. Losing bits from the left when shifting to the
    // right and gaining zeros in their place is okay as long
    // as we're dealing with positive values, which we are.

    int byteno = 0;
    int n = numbits;

    while (n > 0) {
      // Every byte index wraps, so a write can run past the array end into byte 0.
      final int idx = index(buf, bitsOffset + (8 * byteno)) / 8;

      // Read the byte unsigned.
      final long existing = buf[idx] & 0xFF;

      long mask = 0;

      // If we're in the middle of this byte, we should not
      // modify the first couple bits.
      if (byteno == 0) {
        // Keep the bits below the offset in the first byte: offset 3 keeps 0b111.
        mask |= 255L >>> (8 - (bitsOffset % 8));
      }

      // If we're in the middle of this byte, we should not
      // modify the last couple bits.
      if (n < 8) {
        // Keep the bits above the last one written: offset 3 with 4 bits left keeps bit 7.
        mask |= ((255L << ((n + ((byteno == 0) ? (bitsOffset % 8) : 0)))));
      }

      // Mask out from 'existing' the bits that should remain, and or them with the bits
      // we want to write. Don't use arithmetic shift here!

      long shifted = significant >>> (numbits - n);

      // Only shift left for the first byte.
      if (byteno == 0) {
        shifted = shifted << (bitsOffset % 8);
      }

      long combined = (existing & mask) | (shifted & ~mask);

      buf[idx] = (byte) (combined & 255L);

      // The first byte only takes the bits from the offset to its end.
      n -= ((byteno == 0) ? 8 - (bitsOffset % 8) : 8);

      byteno++;
    }
  }

  private int index(final int bitno) {
    return index(buffer, bitno);
  }

  private static int index(byte[] buf, final int bitno) {
    // Passed the capacity; wrap around to the beginning.
    if (bitno >= buf.length * 8) {
      return bitno - (buf.length * 8);
    }

    return bitno;
  }

  /**
   * Return the value stored at bitsOffset, up to the length provided.
   */
  private long readNumberBits(final int bitsOffset, final int length) {
    return readNumberBits(buffer, bitsOffset, length);
  }

  private static long readNumberBits(byte[] buf, final int bitsOffset, final int length) {

    if (length < 50) {
      long val = 0;
      int n = length;

      for (int i = 0; n > 0; n -= ((i == 0) ? 8 - (bitsOffset % 8) : 8), i++) {
        val |= ((buf[index(buf, bitsOffset + (8 * i)) / 8] & 0xFFL) << (8 * i));
      }

      // The assembled bytes begin at the byte holding bitsOffset, so shift off the bits below it
      // and mask to length.
      return (val >> (bitsOffset % 8)) & ((1L << length) - 1);
    }

    // This result can be at most 64 bits. 
    long result = 0;

    for (int i = 0; i < length; i++) {
      if (bitAt(buf, bitsOffset + i)) {
        result |= (1L << i);
      }
    }

    return result;
  }

  private long readValueAt(final int bitno, final int nbits) {
    return readValueAt(buffer, bitno, nbits);
  }

  /**
   * nbits is the stored length field, one less than the value's width; the implied top bit goes at
   * position nbits. Field 2 with bits 01 gives 101, which is 5; field 0 gives 1.
   */
  private static long readValueAt(byte[] buf, final int bitno, final int nbits) {
    final long value = readNumberBits(buf, bitno, nbits);

    // Add the bit to realize its width.
    return value | (1L << nbits);
  }

  private void writeNull(final int bitno) {
    // A null is a single clear bit.
    writeBit(bitno, false);
  }

  private void writeBit(final int bitno, final boolean b) {
    // Index this as-needed, and then put into the correct
    // part of the buffer.
    final int i = index(bitno);
    final int bit = 1 << (i % 8);
    final int e = buffer[i / 8] & 255;

    final int value;
    if (b) {
      value = e | bit;
    }
    else {
      value = e & ~bit;
    }

    buffer[i / 8] = (byte) (value & 255);
  }

  /**
   * Return the bit at the corresponding position.
   */
  private boolean bitAt(final int bitno) {
    return bitAt(buffer, bitno);
  }

  private static boolean bitAt(byte[] buf, final int bitno) {
    final int idx = index(buf, bitno);

    return ((((buf[idx / 8] & 255) >> (idx % 8)) & 1) == 1);
  }

  private void makeRoomForBits(final short bitsOffset, final long val) {
    // Make room if we have to.
    final int size = bitSizeOfValue(val);

    // Make room if we have to.
    makeRoomForThisManyBits(bitsOffset, size);
  }

  private void makeRoomForThisManyBits(final short bitsOffset, final int size) {
    if (needToExpandBits(bitsOffset, size)) {
      expandBits(bitsOffset);
    }
  }

  private boolean needToExpandBits(final short bitsOffset, final int size) {
    final int freebits;

    // The newest element lies after the oldest. Free space is the tail after bitsEnd plus the
    // front before bitsStart, less any front bits the newest element has spilled into.
    if (bitsOffset > bitsStart) {
      int start = bitsStart;

      if (index(bitsEnd) != bitsEnd) {
        // Account for the shifting of bits for non-contiguous representation of bits.
        start -= index(bitsEnd);
      }

      freebits = start + Math.max((8 * buffer.length) - bitsEnd, 0);
    }
    else {
      // The newest element lies before the oldest, so only the gap between them is free, and none
      // once bitsEnd reaches bitsStart.
      if (bitsEnd >= bitsStart) {
        return true;
      }

      freebits = bitsStart - bitsEnd;
    }

    return freebits < size;
  }

  private void expandBits(final short bitsOffset) {
    // We're just going to add 80 bits. This is 10 bytes,
    // which means that these ranges shall remain in range
    // (assuming they were in range at all).

    final byte[] newbuffer = new byte[buffer.length + GrowByBytes];

    // Contiguous data: the 80 new bits simply follow the array end.
    if (index(bitsEnd) > bitsStart || (bitsOffset == bitsEnd && bitsEnd == bitsStart)) {
      buffer = Arrays.copyOf(buffer, newbuffer.length);
    }
    else {
      // Wrapped data: the front part keeps its place and the tail moves to the new end, opening 80
      // free bits between them; bitsStart moves with the tail.
      final int end = 1 + (index(bitsEnd) / 8);

      System.arraycopy(buffer, 0, newbuffer, 0, end);

      // The byte holding bitsEnd is copied into both halves, as the oldest element may also begin
      // in it.
      final int front = buffer.length - end + 1;
      System.arraycopy(buffer, buffer.length - front, newbuffer, newbuffer.length - front, front);

      // An unwrapped bitsEnd counts past the old array end, so it moves by the same 80 bits.
      if (bitsEnd != index(bitsEnd)) {
        // Shift bits.
        bitsEnd += 8 * GrowByBytes;
      }

      buffer = newbuffer;
      bitsStart += 8 * GrowByBytes;
    }
  }

  private int bitSizeOfValue(final long val) {
    if (val == 0) {
      // Two bits are required to represent that it's
      // 0, and not null.
      return 2;
    }

    // For example 1000 needs 10 bits, giving 7 + 9 = 16; 100000 needs 17, giving 9 + 16 = 25.
    final int bitsneeded = bitsToRepresent(val);

    if (bitsneeded <= 16) {
      return 7 + (bitsneeded - 1);
    }
    else {
      return 9 + (bitsneeded - 1);
    }
  }

  /**
   * Size in bits of the code at bitsOffset; length fields hold the width minus one.
   */
  private int bitSizeAt(final int bitsOffset) {
    if (!bitAt(bitsOffset)) {
      // It's null.
      return 1;
    }
    else if (!bitAt(bitsOffset + 1)) {
      // It's 0.
      return 2;
    }
    else if (bitAt(bitsOffset + 2)) {
      // 6-bit length field.
      return 9 + (int) readNumberBits(bitsOffset + 3, 6);
    }
    else {
      // 4-bit length field.
      return 7 + (int) readNumberBits(bitsOffset + 3, 4);
    }
  }

  /**
   * @return true if the bit representations for each item at this bit
   *   offset represent a null at that offset.
   */
  private boolean isNull(final int bitsOffset) {
    return !bitAt(bitsOffset);
  }

  /**
   * One element leaves for each one added, so the element count set in the constructor stays
   * fixed.
   */
  private void adjustAfterInsertion() {
    bitsEnd = (short) index(bitsEnd);

    // Drop the oldest value from the sum.
    final Long oldvalue = forcedNumericValueAt(bitsStart);
    rollingSum -= oldvalue;

    // Move the start forwards and index it.
    bitsStart = (short) index(bitsStart + bitSizeAt(bitsStart));
  }

  /**
   * Nulls and zeros both read as 0, so the rolling sum ignores nulls.
   */
  private long forcedNumericValueAt(final int bitsOffset) {
    // Determine the size of this bit and then call
    // readNumberBits at appropriate offset with appropriate range.
    if (!bitAt(bitsOffset)) {
      // Wanted to forcibly read the number,
      // but this is null...
      return 0L;
    }

    if (!bitAt(bitsOffset + 1)) {
      // It's zero...
      return 0L;
    }
    else if (bitAt(bitsOffset + 2)) {
      // Read the 6-bit length field.

      // The number of bits in this value.
      final int nbits = (int) readNumberBits(bitsOffset + 3, 6);

      return readValueAt(bitsOffset + 3 + 6, nbits);
    }
    else {
      // Read the 4-bit length field.
      final int nbits = (int) readNumberBits(bitsOffset + 3, 4);

      return readValueAt(bitsOffset + 3 + 4, nbits);
    }
  }

  public static Number[] get(byte[] buf, final int size, final int bitsOffset) {
    // This overload takes the offset in bytes, not bits.
    return getFromBits(buf, size, 8 * bitsOffset);
  }

  public static Number[] get(byte[] buf, final int size) {
    return getFromBits(buf, size, 0);
  }

  @Override
  public Number[] get(final int size) {
    // Elements come oldest first.
    return getFromBits(buffer, size, bitsStart);
  }

  /**
   * Decodes size codes from bitsOffset, wrapping past the array end. Nulls stay null and other
   * values come back as Long; size 0 gives an empty array.
   */
  private static Number[] getFromBits(byte[] buf, final int size, final int bitsOffset) {
    final Number[] result = new Number[size];

    if (size == 0) {
      return result;
    }

    int newoffset = bitsOffset;

    for (int i = 0; i < size; i++) {
      final int n = result.length - size + i;

      if (!bitAt(buf, newoffset)) {
        result[n] = null;
        newoffset++;
      }
      else if (!bitAt(buf, newoffset + 1)) {
        result[n] = (long) 0;
        newoffset += 2;
      }
      else if (bitAt(buf, newoffset + 2)) {
        // Read the 6-bit length field.

        // The number of bits in this value.

        final int nbits = (int) readNumberBits(buf, newoffset + 3, 6);

        result[n] = readValueAt(buf, newoffset + 3 + 6, nbits);

        newoffset += 3 + 6;
        newoffset += nbits;
      }
      else {
        // Read the 4-bit length field.
        final int nbits = (int) readNumberBits(buf, newoffset + 3, 4);

        result[n] = readValueAt(buf, newoffset + 3 + 4, nbits);

        newoffset += 3 + 4;
        newoffset += nbits;
      }
    }

    return result;
  }

  @Override
  public long rollingSum() {
    return rollingSum;
  }

  public String toDebugString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("bytes[" + buffer.length + "]=" + ByteUtils.bytesToHexString(buffer));
    sb.append(" start=" + bitsStart);
    sb.append(" end=" + bitsEnd);

    return sb.toString();
  }

  public static int bitsToRepresent(final long value) {
    // At least one bit is required.
    return (value == 0) ? 1 : 64 - Long.numberOfLeadingZeros(value);
  }

  public byte[] getBuffer() {
    return buffer;
  }

  private static final int GrowByBytes = 10;
  public static final long serialVersionUID = -8295880578867701666L;

}
