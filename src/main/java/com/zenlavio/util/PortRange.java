/*
 * Stores an inclusive port range whose bounds are put in ascending order, so (8080, 80) becomes
 * 80-8080. Equality compares both bounds. The fields are public and mutable.
 */
package com.zenlavio.util;

import com.zenlavio.util.io.BlueSerializable;

public class PortRange implements BlueSerializable {
  
  public static final long serialVersionUID = -1058986002545415972L;
  
  public int low, high;

  public PortRange(int a, int b) {
    if (b < a) {
      this.low = b;
      this.high = a;
    }
    else {
      // a and b are equal, or already in ascending order
      this.low = a;
      this.high = b;
    }
  }
  
  public boolean equals(Object other) {
    if (!(other instanceof PortRange)) {
      return false;
    }
    PortRange o = (PortRange) other;
    return (this.low == o.low && this.high == o.high);
  }
  
  public int hashCode() {
    // low*2<<16 equals low<<17. For 80-8080 this gives (80<<17)^8080 = 10485760^8080 = 10493840.
    return this.high ^ (this.low*2 << 16);
  }
  
  public String toString() {
    return low+"-"+high;
  }

}
