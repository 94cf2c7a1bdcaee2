/*
 * Computes the Adler-32 checksum incrementally. The running value packs two sums modulo BASE: s1
 * in the low 16 bits and s2 in the high 16 bits. update() folds byte ranges into them, and reset()
 * restarts from 1 or a given value. combine() merges a checksum with one taken over the next len2
 * bytes, without rereading those bytes.
 */
package com.jcraft.jzlib;

final class Adler32 implements Checksum {

  private static final int BASE = 65521;
  private static final int NMAX = 5552;

  private long adler = 1L;

  public void reset(long init) {
    adler = init;
  }

  public void reset() {
    adler = 1L;
  }

  // implements Checksum
  public long getValue() {
    return adler;
  }

  public void update(byte[] buf, int index, int len) {
    long s1 = adler & 0xffff;
    long s2 = ((adler >> 16) & 0xffff);
    int k;

    // reduce modulo BASE after at most NMAX bytes
    while (len > 0) {
      k = len < NMAX ? len : NMAX;
      len -= k;
      while (k-- > 0) {
        s1 += buf[index++] & 0xff;
        s2 += s1;
      }
      s1 %= BASE;
      s2 %= BASE;
    }
    // Both sums are below BASE at this point, so each fits in 16 bits. An empty range leaves adler
    // unchanged.
    adler = (s2 << 16) | s1;
  }

  public Adler32 copy() {
    Adler32 foo = new Adler32();
    foo.adler = adler;
    return foo;
  }

  // Combines two checksums, the second one computed over len2 bytes.
  static long combine(long adler1, long adler2, long len2) {
    long BASEL = BASE;
    long sum1;
    long sum2;
    long rem;

    rem = len2 % BASEL;
    sum1 = adler1 & 0xffffL;
    sum2 = rem * sum1;
    sum2 %= BASEL;

    sum1 += (adler2 & 0xffffL) + BASEL - 1;
    sum2 += ((adler1 >> 16) & 0xffffL) + ((adler2 >> 16) & 0xffffL) + BASEL - rem;
    // sum1 can approach three times BASE, so up to two subtractions bring it below BASE.
    if (sum1 >= BASEL) {
      sum1 -= BASEL;
    }
    if (sum1 >= BASEL) {
      sum1 -= BASEL;
    }
    if (sum2 >= (BASEL << 1)) {
      sum2 -= (BASEL << 1);
    }
    if (sum2 >= BASEL) {
      sum2 -= BASEL;
    }
    return sum1 | (sum2 << 16);
  }
}
