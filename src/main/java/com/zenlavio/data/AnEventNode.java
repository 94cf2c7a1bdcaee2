/*
 * Keeps a tree of event nodes, with a parent link and a growable child array for each, and leaves
 * the storing and lookup of typed key/value data to subclasses through the abstract add methods
 * and the IEventNode getters. Equality, hashing and the string forms all walk the node's data with
 * iterateData and an EventDataConsumer, then recurse into the kids in order. Two nodes are equal
 * when each one's data matches the other's and their kids are equal position by position.
 * getDataAsStringMap feeds toString and both multi-line renderers, ordering keys with Type first.
 */
package com.zenlavio.data;

import com.zenlavio.util.BlueHashCode;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.DataUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;

/**
 * An {@link IEventNode} implementation that can be used for creating event trees programmatically, via
 * the add methods.
 */
public abstract class AnEventNode implements IEventNode {
  public static final long serialVersionUID = -539795990244435957L; 
  
  /**
   * Only the first numKids slots of kids are filled, and kids stays null until the first addKid
   * call, so any code that reads the array must be bounded by numKids.
   */
  private int numKids = 0;
  private AnEventNode [] kids = null;
  /**
   * Set on the child by addKid when it is attached; nothing here clears or changes it later.
   */
  private AnEventNode parent = null;
  
  /**
   * Cached value of the node's Type data.
   */
  protected String type;
 
  /**
   * Returns a boolean value indicating whether or not all of the data in our node matches the
   * data in another node.  Used for equals method, where 'one-sided' equals comparisons need to
   * be performed and AND'ed into the answer.
   *
   * @param ourNode This node.
   *
   * @param theirNode The other node.
   *
   * @return true if our node's data matches the other node's (which may have more data), else false.
   */
  private static boolean dataMatches(final IEventNode ourNode, final IEventNode theirNode) {
    // A set is used as a mutable flag that the anonymous consumer can reach, since captured locals
    // must be effectively final. Any mismatch adds false, so an empty set means every value
    // matched.
    final HashSet<Boolean> answer = new HashSet<Boolean>();
    // The check is one-sided: only ourNode's keys are visited, so keys that only theirNode has are
    // never looked at here.
    ourNode.iterateData(new EventDataConsumer() {
      @Override
      public void stringData(String key, String value) throws Exception {
        if (!value.equals(theirNode.getStringData(key))) answer.add(false);
      }

      @Override
      public void booleanData(String key, boolean value) throws Exception {
        if (theirNode.getBooleanData(key) != value) answer.add(false);
      }

      @Override
      public void intData(String key, int value) throws Exception {
        if (theirNode.getIntData(key) != value) answer.add(false);
      }
      
      @Override
      public void fixedPointData(String key, int value) throws Exception {
          if (theirNode.getFixedPointData(key) != value) answer.add(false);
      }

      @Override
      public void longData(String key, long value) throws Exception {
        if (theirNode.getLongData(key) != value) answer.add(false);
      }

      @Override
      public void blobData(String key, byte[] value) throws Exception {
        // Arrays.equals compares contents, and a null on one side against an array on the other
        // gives false.
        if (!Arrays.equals(theirNode.getBlobData(key), value)) answer.add(false);
      }
      
      @Override
      public void stringArrayData(String key, String[] value) throws Exception {
        if (!Arrays.equals(theirNode.getStringArrayData(key), value)) answer.add(false);
      }
      
      @Override
      public void intArrayData(String key, int[] value) throws Exception {
        if (!Arrays.equals(theirNode.getIntArrayData(key), value)) answer.add(false);
      }
      
      @Override
      public void bytesArrayData(String key, byte[][] value) throws Exception {
        // deepEquals compares the nested arrays element by element, not by reference.
        if (!Arrays.deepEquals(theirNode.getBytesArrayData(key), value)) answer.add(false);
      }
      
      @Override
      public void bytesData(String key, byte[] value) throws Exception {
          if (!Arrays.equals(theirNode.getByteData(key), value))  answer.add(false);
      }

      @Override
      public void dateData(String key, long value) throws Exception {
        if (theirNode.getDateData(key) != value) answer.add(false);
      } 
    });
    return answer.isEmpty();
  }
  
  /**
   * Add a direct kid of this node.
   * 
   * @param kid A child of this event node.
   */
  public void addKid(final AnEventNode kid) {
    // The parent link is set before the kid is stored, so the kid points at this node as soon as
    // addKid returns.
    kid.parent = this;
    // Starts with two slots and doubles when full. For example, the third kid copies the array
    // into a new one of size 4, and the fifth kid grows it to 8.
    if (kids == null) kids = new AnEventNode[2];
    if (numKids == kids.length) {
        AnEventNode [] dummy = new AnEventNode[kids.length * 2];
        System.arraycopy(kids, 0, dummy, 0, kids.length);
        kids = dummy;
    }
    kids[numKids] = kid;
    numKids += 1;
  }

  /**
   * Return a direct kid of this node.
   * 
   * @param kidNum 0-based number for kid.
   * 
   * @return The kid.
   */
  @Override
  public IEventNode getKid(final int kidNum) {
    // kidNum must be in 0..numKids-1. A number past numKids but within capacity returns null
    // instead of throwing, and a number on a node with no kids hits a null array.
    return kids[kidNum];
  }

  /**
   * Returns the number of direct children of this event node; will be 0 if this is an endpoint.
   */
  @Override
  public int getNumKids() {
    return numKids;
  }
  
  /**
   * Serializable so that a TreeMap built with this comparator can itself be serialized.
   */
  protected static class EventKeyComparator implements Comparator<String>, Serializable {
    @Override
    public int compare(String s1, String s2) {
      // 'Type' comes before everything, else compare like normal strings
      if (s1.equalsIgnoreCase("Type")) {
        // When both keys are some casing of Type, plain comparison keeps "TYPE" and "Type"
        // distinct and consistently ordered. For example, compare("Type", "Guid") is -1 and
        // compare("Guid", "type") is 1.
        return s2.equalsIgnoreCase("Type") ? s1.compareTo(s2) : -1;
      }
      if (s2.equalsIgnoreCase("Type")) {
        return 1;
      }

      return s1.compareTo(s2);
    }
  }
  
  /**
   * Returns a string-based map representing the node's data.  All values are converted into
   * strings and the keys are sorted in a 'Type first, then alphabetical' order.
   * <p>
   * Special handling is done for integer values having a key that contains 'IPv4'; their
   * string representation will be in IPv4 format.
   * 
   * @return A new string map with the values.
   */
  public TreeMap<String, String> getDataAsStringMap() {
    final TreeMap<String, String> ans = new TreeMap<String, String>(new EventKeyComparator());

    iterateData(new EventDataConsumer() {
      @Override
      public void stringData(String key, String value) {
        ans.put(key, value);
      }
      
      @Override
      public void booleanData(String key, boolean value) {
        ans.put(key, String.valueOf(value));
      }
      
      @Override
      public void intData(String key, int value) {
        // Matches IPv4 anywhere in the key, so a key like "SrcIPv4Addr" also gets dotted form.
        if (key.contains("IPv4")) {
          ans.put(key, DataUtils.IPv4ToString(value));
        }
        else {
          ans.put(key, String.valueOf(value));
        }
      }
      
      @Override
      public void longData(String key, long value) {
        // The L suffix tells longs apart from ints in the output, so a value of 5 shows as "5L".
        ans.put(key, String.valueOf(value) + "L");
      }

      @Override
      public void dateData(String key, long value) {
        // Shows the raw millisecond value followed by Date.toString, which uses the JVM default
        // time zone.
        ans.put(key, String.valueOf(value) + "L" + " " + "(" + new Date(value).toString() + ")");
      }

      @Override
      public void blobData(String key, byte[] value) {
        // Blob contents are not rendered, only their length.
        ans.put(key, "Blob of size " + value.length);
      }
      
      @Override
      public void stringArrayData(String key, String[] value) {
        ans.put(key, Arrays.toString(value));
      }
      
      @Override
      public void intArrayData(String key, int[] value) {
        ans.put(key, Arrays.toString(value));
      }
      
      @Override
      public void bytesArrayData(String key, byte[][] value) {
        StringBuilder answer = new StringBuilder();
        for (byte [] v : value) {
          // The builder's emptiness marks the first element. For two arrays the result is "[aa,
          // bb]", while an empty outer array leaves the builder empty and gets "[]" on the next
          // line.
          if (answer.length() == 0) { answer.append('['); } else { answer.append(", "); }
          answer.append(ByteUtils.bytesToHexString(v));
        }
        answer.append(answer.length() == 0 ? "[]" : "]");
        ans.put(key, answer.toString());
      }
      
      @Override
      public void bytesData(String key, byte[] value) {
        ans.put(key, ByteUtils.bytesToHexString(value));
      }

      @Override
      public void fixedPointData(String key, int value) {
          // Divides by FixedPointScalingFactor, reversing the multiply in
          // addFixedPointDataUnscaled.
          ans.put(key, String.valueOf(value / FixedPointScalingFactor));
      }
    });

    return ans;
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other) { return true; }
    // Only AnEventNode instances can be equal, so any other IEventNode implementation is never
    // equal even with the same data.
    if (!(other instanceof AnEventNode)) { return false; }
    AnEventNode otherNode = (AnEventNode) other;

    // The kid count is a cheap check done before the costlier data iteration.
    if (numKids != otherNode.numKids) { return false; }

    try {
        // Both directions are checked, so a node with extra keys is not equal. Any exception
        // thrown while iterating or calling a getter, such as one for a missing key, counts as not
        // equal.
        if (!dataMatches(this, otherNode) || !dataMatches(otherNode, this)) {
            return false;
        }
    } catch (Exception any) { return false; }
    
    // Kids are compared in order and recursively, so the same kids in a different order make the
    // nodes unequal.
    for (int index = 0; index < numKids; index++) {
        final AnEventNode ourKid = kids[index];
        final AnEventNode theirKid = otherNode.kids[index];
        if (!ourKid.equals(theirKid)) return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Only values, never keys, go into the hash. Blobs add only their length and kids only their
    // count, which keeps the hash cheap while equal nodes feed in the same numbers.
    final BlueHashCode ans = new BlueHashCode();

    iterateData(new EventDataConsumer() {
      @Override
      public void stringData(String key, String value) throws Exception {
        ans.include(value);          
      }

      @Override
      public void stringArrayData(String key, String[] value) throws Exception {
        ans.include(value.length);
        for (int ii = 0; ii < value.length; ii++) {
          ans.include(value[ii]);
        }
      }

      @Override
      public void intData(String key, int value) throws Exception {
        ans.include(value);
      }

      @Override
      public void intArrayData(String key, int[] value) throws Exception {
        ans.include(value.length);
        for (int ii = 0; ii < value.length; ii++) {
          ans.include(value[ii]);
        }
      }

      @Override
      public void fixedPointData(String key, int value) throws Exception {
          ans.include(value);
      }

      @Override
      public void longData(String key, long value) throws Exception {
        ans.include(value);
      }

      @Override
      public void dateData(String key, long value) throws Exception {
        ans.include(value);
      }

      @Override
      public void bytesData(String key, byte[] value) throws Exception {
          ans.include(value.length);
          for (int ii = 0; ii < value.length; ii++) {
              ans.include(value[ii]);
          }
      }
      
      @Override
      public void bytesArrayData(String key, byte[][] value) throws Exception {
        ans.include(value.length);
        for (int ii = 0; ii < value.length; ii++) {
          ans.include(value[ii].length);
          for (int jj = 0; jj < value[ii].length; jj++) {
            ans.include(value[ii][jj]);
          }
        }
      }

      @Override
      public void booleanData(String key, boolean value) throws Exception {
        ans.include(value);
      }

      @Override
      public void blobData(String key, byte[] value) throws Exception {
        ans.include(value.length);
      }
      
    });
    ans.include(numKids);

    return ans.getResult();
  }

  @Override
  public String toString() {
    // Only whether a parent exists is shown, so printing never walks up the tree.
    String hasParent = (parent == null) ? "no" : "yes";
    String dataString = getDataAsStringMap().toString();
    return "EventNode parent=" + hasParent + " numKids=" + getNumKids() + " data=" + dataString;
  }
  
  /**
   * Multi-line string builder
   * @return Human readable representation as fully expanded as possible
   */
  @Override
  public String toMultiLineString() {
    StringBuilder builder = new StringBuilder();    
    toMultiLineString(0, builder, System.getProperty("line.separator"));
    return builder.toString();
  }
  
  /**
   * Pre-order walk that indents two spaces per depth. A root with one kid gives the root's map,
   * then a line with two spaces and the kid's map.
   */
  private void toMultiLineString(int depth, StringBuilder builder, String lineSep) {
    for (int ii = 0; ii < depth; ii ++) {     
      builder.append("  ");
    }
    builder.append(getDataAsStringMap().toString());
    builder.append(lineSep);
    for (int ii = 0; ii < numKids; ii++)
      kids[ii].toMultiLineString(depth + 1, builder, lineSep);
  }
  
  @Override
  public String toSingleLineStringWithKids() {
    StringBuilder builder = new StringBuilder();
    // Same walk with a tab as the separator, so the whole tree fits on one line, though the depth
    // indentation spaces are kept.
    toMultiLineString(0, builder, "\t");
    return builder.toString();
  }
  
  /* ===================== standard IEventNode methods ===================== */  
  @Override
  public IEventNode getParent() {
    return parent;
  }

  @Override
  public Iterable<IEventNode> getKids() {
    return new Iterable<IEventNode>() {
      @Override
      public Iterator<IEventNode> iterator() {
        // hasNext reads getNumKids on every call, so kids added during iteration are still
        // visited. Removing kids is not supported.
        return new Iterator<IEventNode>() {
          private int i = 0;
          @Override
          public boolean hasNext() {
            return i < getNumKids();
          }
          @Override
          public IEventNode next() {
            return getKid(i ++);
          }
          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }
  
  /* ===================== add methods ===================== */  
  public abstract void addStringData(String key, String value);
  public abstract void addIntData(String key, int value);
  public abstract void addLongData(String key, long value);
  public abstract void addDateData(String key, long value);
  public abstract void addBooleanData(String key, boolean value);
  public abstract void addByteData(String key, byte[] value);
  public abstract void addIntArrayData(String key, int[] value);
  public abstract void addStringArrayData(String key, String[] value);
  public abstract void addBytesArrayData(String key, byte[][] value);
  public abstract void addBlobData(String key, byte[] value);
  public abstract void addFixedPointData(String key, int value);

  /* ===================== commonly used data functions ===================== */
  @Override
  public UUID getGuidData(String key) {
    // A Guid is stored as byte data and turned into a UUID by ByteUtils.
    return ByteUtils.bytesToUUID(getByteData(key));
  }

  @Override
  public boolean getOptionalBooleanData(String key) {
    // The && short-circuits, so getBooleanData is never called for an absent key, and an absent
    // key reads as false.
    return containsKey(key) && getBooleanData(key);
  }

  @Override
  public int getOptionalIntData(String key, int defaultValue) {
    // Any exception, not only a missing key, yields the default.
    try {
      return getIntData(key);
    } catch(Exception any) {
      return defaultValue;
    }
  }

  @Override
  public int getOptionalIntData(String key) {
    return getOptionalIntData(key, 0);
  }

  public long getOptionalLongData(String key, long defaultValue)  {
    try {
      return getLongData(key);
    } catch (Exception any) {
      return defaultValue;
    }
  }

  @Override
  public long getOptionalLongData(String key) {
    return getOptionalLongData(key, 0l);
  }

  // stores a double as 16.16 fixed point data
  public void addFixedPointDataUnscaled(String key, double value) {
      // The int cast truncates toward zero, and values beyond the int range clamp to
      // Integer.MIN_VALUE or MAX_VALUE under Java narrowing rules.
      addFixedPointData(key, (int)(value * FixedPointScalingFactor));
  }

  /**
   * Event nodes are expected to have Type and Guid data.
   */
  @Override
  public String getType() {
    // The result is cached after the first lookup, so a later Type value is not seen unless a
    // subclass resets the field. A null result is not cached and is looked up again on every call.
    if (type == null) {
      type = getStringData("Type");
    }
    return type;
  }

  /**
   * Event nodes are expected to have Type and Guid data.
   */
  @Override
  public UUID getGuid() {
    return getGuidData("Guid");
  }
}
