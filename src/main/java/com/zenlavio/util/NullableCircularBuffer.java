/*
 * Defines the contract for a serializable circular buffer of long values whose entries may also be
 * null. It covers appending, replacing the last entry, reading recent entries as Number so that
 * nulls can appear, a rolling sum and trimming the capacity.
 */
package com.zenlavio.util;

import com.zenlavio.util.io.BlueSerializable;

public interface NullableCircularBuffer extends BlueSerializable {

  public boolean append(long element);
  
  public boolean appendNull();
  
  public boolean replaceLast(long element);
  
  public boolean replaceLastWithNull();
  
  public Number[] get(int msgCount);
  
  public long rollingSum();

  public void trimToSize(int desiredCapacity);
  
}
