package com.zenlavio.data;

import com.zenlavio.util.ByteUtils;

import java.io.IOException;
import java.util.Stack;

/**
 * Parser for event node buffers.  The term 'buffer' can refer
 * to either a single event node or a sequence of event nodes.
 */
public abstract class AnEventBufferParser implements EventBufferDictionary {
  /**
   * Key dictionary of this parser, indexed by key id.  Keys defined in a previous parse remain
   * available to later parses.
   */
  protected String[] keys = new String[10];
  
  /**
   * The highest key id that ever been defined.
   */
  protected int highestKeyIdSeen = 0;
  
  /**
   * The most recent index recognized as the parser's position in the current byte array during a parse() call.
   */
  protected int lastIndex = 0;
  
  /**
   * Stack to remember parent event node.  Kept as a field and cleared on each parse to avoid churn,
   * so a parser instance must not be used by several threads at once.
   */
  private final Stack<AnEventNode> stack = new Stack<AnEventNode>();

  /**
   * Parses the contents of a buffer into a single top-level event node.
   * 
   * @param buffer The byte array to parse.
   * 
   * @return The top-level event node.
   */
  public IEventNode parse(byte[] buffer) throws IOException{
    return parse(buffer, buffer.length);
  }
  
  /**
   * Parses the contents of a buffer into a single top-level event node.
   * 
   * @param buffer The byte array to parse.
   * 
   * @param length The length of the byte array to parse; must always be less than or equal to buffer.length.
   * 
   * @return The top-level event node.
   */
  public IEventNode parse(byte[] buffer, int length) throws IOException {
    return parse(buffer, 0, length); 
  }
  
  /**
   * Parses the contents of a buffer into a single top-level event node.
   * 
   * @param buffer The byte array to parse.
   * 
   * @param start The index to begin the parse at.
   * 
   * @param end One position past the end of the event.
   * 
   * @return The top-level event node, or null if the buffer ends before a top-level node is complete.
   */
  public IEventNode parse(byte[] buffer, int start, int end) throws IOException {
    assert buffer.length >= end;
    int index = start;
    int endIndex = -1;
    lastIndex =  index;
    int strBegin = -1;
    int strEnd = -1;
    int tmpInt = -1;

    stack.clear();
    AnEventNode curNode = null;
    while (index < end) {
      byte b = buffer[index];
      
      switch (b) {
      case PUSH:             // 1: start of event node
        AnEventNode kid = createEventNode(buffer, index, stack.size());
        // get ready for next byte
        index++;
        if (!stack.isEmpty()) {
          stack.peek().addKid(kid);
        }
        stack.push(kid);
        curNode = stack.peek();
        break;
   
      case POP:           // 0: end of event node
        // get ready for next byte
        index++;
        AnEventNode topNode = stack.pop();
        if (stack.isEmpty()) {
          endIndex = index;
          lastIndex =  endIndex;
          return topNode;
        }
        curNode = stack.peek();
        break;
        
      case DEFINE_KEY:  // 2: define key: keyid (short), name (null delimited)
        index++;
        int keyid = parseShort(buffer, index);
        index += 2;
        for (int ii = index; ; ii++) {
          if (buffer[ii] == 0) {
            defineKey(keyid, new String(buffer, index, ii - index, "UTF-8").intern());
            // get ready for next byte
            index = ii + 1;
            break;
          }
        }
        break;
        
      case STRING_DATA: // 4: String data (null delimited): keyid (short), data (byte)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        for (int ii = index; ; ii++) {
          if (buffer[ii] == 0) {
            String key = getKey(keyid);
            String value = internIfYouWant(key, new String(buffer, index, ii - index, "UTF-8") );
            curNode.addStringData(key, value); 
            // get ready for next byte
            index = ii + 1;
            break;
          }
        }
        break;
 
      case DEFINE_KEY2: // 13: define key: keyid (short), length (short), name (byte)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        int len = parseShort(buffer, index);
        index += 2;
        defineKey(keyid, new String(buffer, index, len, "UTF-8").intern() );
        index += len;
        break;
        
      case STRING_DATA2:   // 14: String data: keyid (short), length (short), data (byte)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        len = parseShort(buffer, index);
        index += 2;
        String field = getKey(keyid);
        String value = internIfYouWant(field, new String(buffer, index, len, "UTF-8"));    
        curNode.addStringData(field, value); 
        index += len;
        break;
        
      case CODED_STRING_DATA: // 5: String data that is a defined key: keyid (short), referenced keyid (short)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        int keyRef = parseShort(buffer, index);
        index += 2;
        curNode.addStringData(getKey(keyid), getKey(keyRef));
        break;
        
      case INT_DATA:      // 3: Integer data: keyid (short), data (int)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        curNode.addIntData(getKey(keyid), parseInt(buffer, index)); 
        index += 4;
        break;
   
      case FIXED_POINT_DATA: // 11: Fixed point data: keyid (short), data (int)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        curNode.addFixedPointData(getKey(keyid), parseInt(buffer, index)); 
        index += 4;
        break;

      case SHORT_DATA: // 10: Integer data stored as short: keyid (short), data (short)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        curNode.addIntData(getKey(keyid), parseShort(buffer, index));
        index += 2;
        break;
        
      case BOOLEAN_DATA:     // 7: Boolean data: keyid (short), data (boolean, stored as 1 byte)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        boolean helper = (buffer[index] & 0xff) == 0 ? false : true;
        // get ready for next byte
        index += 1;
        curNode.addBooleanData(getKey(keyid), helper);
        break;
        
      case BYTE_DATA:     // 8: Byte data: keyid (short), length (byte), data (byte)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        int numbytes = (buffer[index] & 0xff);
        index += 1;
        byte[] tmpBytes = new byte[numbytes];
        //----------------------------------------
        System.arraycopy(buffer, index, tmpBytes, 0, numbytes);
        index += numbytes;
        //----------------------------------------
        curNode.addByteData(getKey(keyid), tmpBytes);
        break;
        
      case TIMESTAMP_DATA:      // 9: UTC time: keyid (short), data (long)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        curNode.addDateData(getKey(keyid), parseLong(buffer, index));
        index += 8;
        break;    

      case LONG_DATA:     // 6: Long data: keyid (short), data (long)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        curNode.addLongData(getKey(keyid), parseLong(buffer, index));
        index += 8;
        break;
        
      case CHUNKED_BLOB_DATA:           // 12: reassemble BlobData into single byte[]: keyid (short), [ reclen (short), data (byte) .. ] (0 ends sequence)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        // first pass: add up the lengths of all parts
        tmpInt = index;
        int data_len = 0;
        len = parseShort(buffer, index);
        index += 2;
        while (len > 0) {
          data_len += len;
          index += len;
          len = parseShort(buffer, index);
          index += 2;
        }
        // second pass: allocate and populate array
        byte[] tmparray = new byte[data_len];     
        int pos = 0;
        index = tmpInt;
        len = parseShort(buffer, index);
        index += 2;
        while (len > 0) { 
          //------------------------------------------
          System.arraycopy(buffer, index, tmparray, pos, len);
          index += len;
          pos += len;
          //------------------------------------------
          len = parseShort(buffer, index);
          index += 2; 
        }
        curNode.addBlobData(getKey(keyid), tmparray);
        break;
        
      case BLOB_DATA:     // 15: Blob data: keyid (short), length (int), data (byte)
        index++;
        keyid = parseShort(buffer, index);
        index += 2;
        len = parseInt(buffer, index);
        index += 4; 
        byte[] tmparray2 = new byte[len];
        System.arraycopy(buffer, index, tmparray2, 0, len);
        index += len;
        curNode.addBlobData(getKey(keyid), tmparray2);
        break;
        
      case ARRAY_PREFIX:     // 16: Array data: count (short), element type (byte), keyid (short), elements
        index++;
        final int sub = parseShort(buffer, index);
        index += 2;
        final int type = buffer[index] & 0xff;
        index += 1;
        final int key = parseShort(buffer, index);
        index += 2;
        switch (type) {
        case BYTE_DATA:
          byte[][] bytesArray = new byte[sub][];
          for (int ii = 0; ii < sub; ii ++) {
            int n = buffer[index++]& 0xff;
            byte[] d = new byte[n];
            System.arraycopy(buffer, index, d, 0, n);
            index += n;
            bytesArray[ii] = d;
          }
          curNode.addBytesArrayData(getKey(key), bytesArray);
          break;
        case STRING_DATA2:
          String [] stringArray = new String[sub];
          for (int ii = 0; ii < sub; ii ++) {
            int n = parseShort(buffer, index);
            index += 2;
            stringArray[ii] = new String(buffer, index, n, "UTF-8");
            index += n;
          }
          curNode.addStringArrayData(getKey(key), stringArray);
          break;
        case INT_DATA:
          int[] intArray = new int[sub];
          for (int ii = 0; ii < sub; ii ++) {
            intArray[ii] = parseInt(buffer, index);
            index += 4;
          }
          curNode.addIntArrayData(getKey(key), intArray);
          break;
        default:
          throw new IllegalStateException("Invalid array type " + type + " at position " + index
              + " in buffer=" + ByteUtils.bytesToHexStringNoSpace(buffer, end));
        }
        break;
      default:  
        throw new IllegalStateException("Invalid opcode " + buffer[index] + " at position " + index
            + " in buffer=" + ByteUtils.bytesToHexStringNoSpace(buffer, end));
      }
    }
    lastIndex =  end + 1;
    return null;
  }
  
  private int parseShort(byte[] buffer, int index) {
    return  (buffer[index] & 0xff) + ((buffer[index + 1 ] & 0xff) << 8);
  }
  
  private long parseLong(byte[] buffer, int index) {
    long helper = 0;
    helper += ((long) (buffer[index] & 0xff)); 
    helper += ((long) (buffer[index + 1 ] & 0xff)) << 8;
    helper += ((long) (buffer[index + 2 ] & 0xff)) << 16;
    helper += ((long) (buffer[index + 3 ] & 0xff)) << 24;
    helper += ((long) (buffer[index + 4 ] & 0xff)) << 32;
    helper += ((long) (buffer[index + 5 ] & 0xff)) << 40;
    helper += ((long) (buffer[index + 6 ] & 0xff)) << 48;
    helper += ((long) (buffer[index + 7 ] & 0xff)) << 56;
    return helper;
  }
  
  private int parseInt(byte[] buffer, int index) {
    return (buffer[index] & 0xff) + ((buffer[index + 1 ] & 0xff) << 8)
        + ((buffer[index + 2 ] & 0xff) << 16) + ((buffer[index + 3 ] & 0xff) << 24);
  }

  /**
   * Create an event node to be added as a child to the node being built.  Clients can override the
   * default behavior to provide different node classes or preset data into the node.
   * 
   * @param buffer Current byte buffer.
   * 
   * @param index Index of current event node.
   * 
   * @param depth Depth of new child node; 0 for top-level nodes, 1 for their children, etc.
   * 
   * @return The event node.
   */
  protected AnEventNode createEventNode(final byte[] buffer, final int index, int depth)  {
    return new EventNode();
  }
  
  /**
   * Looks up a defined key by its id.
   */
  private String getKey(int keyid) {
    String answer = keys[keyid];
    if (answer == null) {
      throw new NullPointerException("Null key at " + keyid);
    }
    return answer;
  }

  /**
   * Defines a key, growing the dictionary as needed.
   */
  private void defineKey(int keyId, String value) {
    if (keyId >= keys.length) {
      String[] dummy = new String[Math.max(keys.length * 2, keyId + 10)];
      System.arraycopy(keys, 0, dummy, 0, keys.length);
      keys = dummy;
    }
    keys[keyId] = value;
    
    highestKeyIdSeen = Math.max(highestKeyIdSeen, keyId);
  }
  
  /**
   * Subclasses implement to indicate if they want the specified dynamic string value interned.
   * 
   * @param field The field name.
   * 
   * @param value The string field's value.
   * 
   * @return The value to add to the event node for the string, which can be the passed value
   * (returned as is) or an interned value.
   */
  protected abstract String internIfYouWant(String field, String value);

  public String[] getCopyOfKeyDictionary() {
    String[] clone = new String[highestKeyIdSeen + 1];
    System.arraycopy(keys, 0, clone, 0, clone.length);
    return clone;
  }
}
