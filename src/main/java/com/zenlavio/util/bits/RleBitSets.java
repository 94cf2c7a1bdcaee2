package com.zenlavio.util.bits;

import com.zenlavio.util.io.BlueSerializable;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Stores fixed-width BitSets back to back as short entries. A negative n is a run of -n clear
 * bits, 1 to 16383 is a run of set bits, and 16384 up is a literal whose low 14 bits hold the next
 * 14 input bits. Runs may cross input boundaries; the decoders split them.
 */
public class RleBitSets implements BlueSerializable {

  public RleBitSets(final int bitsPerInput) {
    // bitsPerInput must stay below the literal marker, 16384.
    if (bitsPerInput >= LiteralMarker) {
      throw new UnsupportedOperationException("Can't have bitsPerInput=" + bitsPerInput);
    }

    this.bitsPerInput = (char) bitsPerInput;

    buf = new short[GrowBy];
  }

  public void append(final BitSet b) {
    int start = 0;

    // Firstly, we have to append RLEs. If there are holes
    // between several ones, we should stop incurring an
    // RLE structure when we reach LiteralThreshold, such
    // is the ilk.

    while (start < bitsPerInput) {
      final boolean val = b.get(start);

      // The first new set or clear bit.
      int n = val ? b.nextClearBit(start) : b.nextSetBit(start);

      // If this is -1, we go to the end.
      if (n == -1) {
        n = bitsPerInput;
      }

      // Assert: the RLE starts from 'start' to 'n'.

      final int endRun = n - start;

      // Short runs that don't cover the whole input go into a literal.
      if ((endRun <= LiteralThreshold) && (endRun != bitsPerInput)) {
        // A literal holds the next LiteralThreshold + 1 bits.
        short literal = LiteralMarker;
        // Input bit start+i goes to bit 13-i, under the marker bit 14. A literal always consumes
        // 14 positions whatever the run boundaries, and the decoders skip 14 to match.
        final short threshMark = (short) (1 << LiteralThreshold);

        for (int i = 0; i <= LiteralThreshold; i++) {
          // Write the ith bit according to the BitSet. 
          if (b.get(start)) {
            literal |= (short) ((threshMark >> i) & 0xFFFF);
          }

          start++;
        }

        // Append the literal. 
        append(literal);
        continue;
      }
      else {
        // Check if we should combine with previous one.

        if (val && lastEntryIsFill1()) {
          // RLE of 1's.
          final short lastRun = buf[bufi - 1];

          // Set runs stop at 16383 so they never read as a literal: 16000 + 500 stores 16383 and
          // appends 117.
          int newRun = 0 + lastRun + endRun;

          // If the new run can be encoded as such, do it; otherwise,
          // create a second RLE.
          if (newRun <= LiteralMarker - 1) {
            buf[bufi - 1] = (short) newRun;
          }
          else {
            // Fill out the rest of the first and put the remaining bits into
            // a second RLE. It will thus be possible to start the next sequence
            // immediately after.
            buf[bufi - 1] = (short) (LiteralMarker - 1);

            // Take the number of bits remaining. 
            final int bitsRemaining = endRun - (LiteralMarker - 1 - lastRun);

            // Insert a new one to handle the indicated number. 
            append((short) bitsRemaining);
          }
        }
        else if (!val && lastEntryIsFill0()) {
          // RLE of 0's. Proceed to checking if we can combine with the
          // last RLE or not.

          final short lastRun = buf[bufi - 1];

          // Clear runs are negative, so merging subtracts.
          int newRun = 0 + lastRun - endRun;

          // If the new run can be encoded as such, do it; otherwise,
          // create a second RLE.
          if (newRun >= Short.MIN_VALUE) {
            buf[bufi - 1] = (short) newRun;
          }
          else {
            // Fill the last entry to its limit and put the rest into a new entry.
            buf[bufi - 1] = Short.MIN_VALUE;

            // Take the number of bits remaining. 
            final int bitsRemaining = endRun - (Short.MIN_VALUE + lastRun);

            // We need to fill in the remaining bits by creating yet another
            // 0-based entry. 
            append((short) -bitsRemaining);
          }
        }
        else {
          // Start a new run.
          append((short) (val ? endRun : -endRun));
        }
      }

      // Try again after.
      start = n;
    }
  }

  public void prependZeroes(final int n) {
    // Here we have to make sure we don't exceed Short.MIN_VALUE, 
    // so we break it into two or more pieces when we must. 

    trimToSize();

    // Each entry holds at most 32768 clear bits. With bitsPerInput 100 and n 500, 50000 bits go in
    // as -32768, then -17232 placed before it.
    int r = bitsPerInput * n;

    while (r > 0) {
      final short[] newbuf = new short[1 + buf.length];

      // After trimToSize, buf.length equals bufi, so shifting the whole array keeps bufi in step.
      System.arraycopy(buf, 0, newbuf, 1, buf.length);

      final int toFill = Math.min(r, 32768);
      newbuf[0] = (short) ((-1 * toFill) & 0xFFFF);

      r -= toFill;

      // And again.
      buf = newbuf;
      bufi++;
    }
  }

  public void removeFromFront(final int n) {
    // We're gonna need to trim because all our maths depends on it.
    trimToSize();

    // Trimmed first because RemovalComputer keeps everything from where it stops to the array end,
    // which would include unused slots.
    buf = new RemovalComputer(n, buf, bitsPerInput).compute();

    // index is the length.
    bufi = (char) buf.length;
  }

  public void trimToSize() {
    buf = Arrays.copyOf(buf, bufi);
  }

  private static boolean isLiteral(final short n) {
    return (n >= LiteralMarker);
  }

  private boolean lastEntryIsFill0() {
    return (bufi != 0) && (buf[bufi - 1] < 0);
  }

  private boolean lastEntryIsFill1() {
    return (bufi != 0) && !isLiteral(buf[bufi - 1]) && (buf[bufi - 1] > 0);
  }

  public BitSet[] getBitSets(final int n) {
    return new BitSetComputer(n, buf, bitsPerInput).compute();
  }

  public int[] getCardinalities(final int n) {
    return new CardinalityComputer(n, buf, bitsPerInput).compute();
  }

  /**
   * Base for the decoders. It works on a clone of the entries, so shortening runs while decoding
   * leaves this object's entries unchanged.
   */
  static abstract class RleDecoder {
    protected final int bitsPerInput;
    protected short[] buf;
    protected int bufi;

    public RleDecoder(final short[] _buf, final int bitsPerInput) {
      this.bitsPerInput = bitsPerInput;
      this.buf = _buf.clone();
    }

    /**
     * Returns the next entry clipped to numBits, the bits left in the current input. The rest of a
     * longer run stays in place for the next input; literals are returned whole.
     */
    protected short consumeShort(final int numBits) {
      final short value = buf[bufi];

      if (isLiteral(value)) {
        // Literal.
        bufi++;
        return value;
      }
      else if (value > 0) {
        // Run of 1's.
        if (value > numBits) {
          // It's larger than the requested; make
          // it smaller for next time.
          buf[bufi] -= numBits;
          return (short) numBits;
        }

        bufi++;
        return value;
      }
      else {
        // Run of 0's.
        if (-value > numBits) {
          buf[bufi] += numBits; // That 'add' is really a subtraction.
          return (short) -numBits;
        }

        bufi++;
        return value;
      }
    }
  }

  private static class CardinalityComputer extends RleDecoder {
    private int[] answer;

    public CardinalityComputer(final int n, final short[] _buf, final int bitsPerInput) {
      super(_buf, bitsPerInput);
      answer = new int[n];
    }

    /**
     * Given n, return a set of n cardinalities of BitSets. 
     */
    public int[] compute() {
      for (int i = 0; i < answer.length; i++) {
        answer[i] = nextCardinality();
      }

      return answer;
    }

    private int nextCardinality() {
      int start, card;

      for (start = 0, card = 0; start < bitsPerInput;) {
        final short sval = consumeShort(bitsPerInput - start);

        if (sval < 0) {
          start += -sval;
        }
        else if (isLiteral(sval)) {
          final int bitcount = Integer.bitCount(sval & 0xFFFF);
          // Minus one for the marker bit.
          card += bitcount - 1;
          start += LiteralThreshold + 1;
        }
        else {
          card += sval;
          start += sval;
        }
      }

      return card;
    }
  }

  private static class BitSetComputer extends RleDecoder {
    private BitSet[] answer;

    public BitSetComputer(final int n, final short[] _buf, final int bitsPerInput) {
      super(_buf, bitsPerInput);
      answer = new BitSet[n];
    }

    /**
     * Given n, return a set of n BitSet instances. 
     */
    public BitSet[] compute() {
      for (int i = 0; i < answer.length; i++) {
        answer[i] = nextBitSet();
      }

      return answer;
    }

    private BitSet nextBitSet() {
      final BitSet result = new BitSet();

      int start;
      short sval;

      for (start = 0; start < bitsPerInput;) {
        sval = consumeShort(bitsPerInput - start);

        if (sval < 0) {
          start += -sval;
        }
        else if (isLiteral(sval)) {
          for (int i = 0; i <= LiteralThreshold; i++) {

            // Bit 13-i holds input bit start+i, as append wrote it.
            final short bit = (short) ((1 << (LiteralThreshold - i)) & 0xFFFF);

            if ((sval & bit) != 0) {
              result.set(start + i);
            }
          }

          start += LiteralThreshold + 1;
        }
        else {
          result.set(start, start + sval);
          start += sval;
        }
      }

      return result;
    }
  }

  /**
   * Takes in an old buffer and returns a new buffer with the
   * given number of inputs removed from the front.
   */
  private static class RemovalComputer extends RleDecoder {
    private final int num;

    public RemovalComputer(final int n, final short[] _buf, final int bitsPerInput) {
      super(_buf, bitsPerInput);
      num = n;
    }

    /**
     * A run only partly consumed by the last removed input has already been shortened, so the
     * result begins with its remainder.
     */
    public short[] compute() {
      for (int i = 0; i < num; i++) {
        removeNext();
      }

      // The next entry is right at bufi; copy from there.
      final short[] result = new short[buf.length - bufi];

      // Copy what's left from the buffer.
      System.arraycopy(buf, bufi, result, 0, result.length);

      return result;
    }

    private void removeNext() {
      int start;
      short sval;

      for (start = 0; start < bitsPerInput;) {
        sval = consumeShort(bitsPerInput - start);

        // Note that we don't add the elements to the result.
        if (sval < 0) {
          start += -sval;
        }
        else if (isLiteral(sval)) {
          start += LiteralThreshold + 1;
        }
        else {
          start += sval;
        }
      }
    }
  }

  private void append(final short run) {
    // Make sure we can store this one.
    if (bufi == buf.length) {
      buf = Arrays.copyOf(buf, buf.length + GrowBy);
    }

    // Add the new one. It will be a positive 5, or a negative 10, or what have you.
    buf[bufi++] = run;
  }

  private static final int GrowBy = 5;

  public static final long serialVersionUID = 320565587612503850L;

  /**
   * If this many or fewer bits are in an RLE sequence, we switch
   * to a literal bitmap.
   */
  private static final int LiteralThreshold = 13;

  /**
   * Bit 14 set, that is 16384.
   */
  private static final short LiteralMarker = Short.parseShort("0100000000000000", 2);

  private short[] buf;
  private char bufi; // Number of entries in use.

  /**
   * The number of bits in each appended bitset.
   */
  private final char bitsPerInput;
}
