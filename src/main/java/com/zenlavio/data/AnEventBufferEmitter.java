/*
 * Serializes event trees to a compact binary stream. Each node is framed by PUSH and POP, its type
 * is written as a coded string, its fields are written as tagged records keyed by two-byte
 * little-endian codes, and its children follow in order. Subclasses supply the key dictionary and
 * the codes through emitDictionary and getKeyCode. The byte-array methods build their output in
 * one reusable buffer, while emit(event, out) writes straight to the caller's stream.
 */
package com.zenlavio.data;

import com.zenlavio.util.BlueByteArrayOutputStream;
import com.zenlavio.util.ByteOrder;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

abstract public class AnEventBufferEmitter implements EventBufferDictionary {
  /**
   * Shared by emitDictionary, emit(event) and emitWithPrecedingByteCount, and reset by newEvent at
   * the start of each, so one instance must not run two of these at once.
   */
  private final BlueByteArrayOutputStream buffer =
    new BlueByteArrayOutputStream(1024);

  /**
   * Chooses the blobData encoding: true gives a single record with a 4-byte length, false gives
   * chunks of at most 0xFFFF bytes ending with a zero length.
   */
  public boolean useRealBlobs = false;

  public byte[] emitDictionary() throws IOException {
    newEvent();
    buffer.write(PUSH);
    emitDictionary(buffer);
    buffer.write(POP);
    return buffer.toByteArray();
  }

  public byte[] emit(IEventNode event) throws IOException {
    newEvent();
    doEmit(event, buffer);
    return buffer.toByteArray();
  }
  
  public void emitWithPrecedingByteCount(IEventNode event, DataOutput out)
    throws IOException {
    newEvent();
    doEmit(event, buffer);
    // DataOutput.writeInt writes the byte count as 4 big-endian bytes, unlike the little-endian
    // fields inside the event.
    out.writeInt(buffer.size());
    out.write(buffer.getRawByteBuffer(), 0, buffer.size());
  }
  
  public void emit(IEventNode event, OutputStream out) throws IOException {
    newEvent();
    doEmit(event, out);
  }

  /**
   * One consumer serves every node: doEmit sets its type and stream before each iterateData call,
   * and that call finishes before the node's children are emitted.
   */
  private final DataConsumer dataConsumer = new DataConsumer();
  private final class DataConsumer implements EventDataConsumer {
    private String type;
    private OutputStream out;
    public void setDataConsumptionParams(String type, OutputStream out) {
      this.type = type;
      this.out = out;
    }
    
    @Override
    public void stringData(String name, String value) throws Exception {
      // doEmit has already written a non-null node type as a coded string, so a Type field given
      // as this literal is not written a second time.
      if ((name == "Type") && (type != null))
        return;
      
      if (value == null) {
        System.err.println("not emitting " + name + "=null for " + type);
        return;
      }
      // ProtocolName values go through the key dictionary as a coded string instead of being
      // written inline as UTF-8 bytes.
      if (name == "ProtocolName") {
        writeCodedString(name, value, out);
        return;
      }
      int nameCode = getKeyCode(name, out);
      out.write(STRING_DATA2);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      // The 65535 limit counts encoded bytes, not characters: 40000 copies of a two-byte character
      // such as é encode to 80000 bytes and throw.
      byte[] string = value.getBytes("UTF-8");
      if (string.length > 65535)
        throw new RuntimeException("String is too large");
      ByteOrder.writeAsLittleEndianShort(string.length, out);
      out.write(string);
    }

    @Override
    public void booleanData(String name, boolean value) throws Exception {
      int nameCode = getKeyCode(name, out);
      out.write(BOOLEAN_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      out.write(value ? 1 : 0);
    }

    @Override
    public void intData(String name, int value) throws Exception {
      int nameCode = getKeyCode(name, out);
      out.write(INT_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      ByteOrder.writeAsLittleEndianInt(value, out);
    }

    @Override
    public void longData(String name, long value) throws Exception {
      int nameCode = getKeyCode(name, out);
      out.write(LONG_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      ByteOrder.writeAsLittleEndianLong(value, out);
    }

    @Override
    public void dateData(String name, long value) throws Exception {
      int nameCode = getKeyCode(name, out);
      out.write(TIMESTAMP_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      ByteOrder.writeAsLittleEndianLong(value, out);
    }

    @Override
    public void bytesData(String name, byte[] value) throws Exception {
      // The length is written as a single byte, so 255 is the largest array allowed.
      if (value.length > 255)
        throw new RuntimeException("Array is too large");
      int nameCode = getKeyCode(name, out);
      out.write(BYTE_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      out.write(value.length);
      out.write(value);
    }

    @Override
    public void intArrayData(String name, int[] value) throws Exception {
      if (value.length > 65535)
        throw new RuntimeException("Array is too large");
      int nameCode = getKeyCode(name, out);
      // The element count comes before the element tag and the name code: {1, 2} yields
      // ARRAY_PREFIX, 02 00, INT_DATA, the two-byte code, then 01 00 00 00 and 02 00 00 00.
      out.write(ARRAY_PREFIX);
      ByteOrder.writeAsLittleEndianShort(value.length, out);
      out.write(INT_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      for (int i : value)
        ByteOrder.writeAsLittleEndianInt(i, out);
    }

    @Override
    public void stringArrayData(String name, String[] value) throws Exception {
      if (value.length > 65535)
        throw new RuntimeException("Array is too large");
      int nameCode = getKeyCode(name, out);
      out.write(ARRAY_PREFIX);
      ByteOrder.writeAsLittleEndianShort(value.length, out);
      out.write(STRING_DATA2);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      for (String s : value) {
        byte[] string = s.getBytes("UTF-8");
        if (string.length > 65535)
          throw new RuntimeException("String is too large");
        ByteOrder.writeAsLittleEndianShort(string.length, out);
        out.write(string);
      }
    }

    @Override
    public void bytesArrayData(String name, byte[][] value) throws Exception {
      if (value.length > 65535)
        throw new RuntimeException("Array is too large");
      int nameCode = getKeyCode(name, out);
      out.write(ARRAY_PREFIX);
      ByteOrder.writeAsLittleEndianShort(value.length, out);
      out.write(BYTE_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      for (byte[] b : value) {
        if (b.length > 255)
          throw new RuntimeException("Byte array is too large");
        // Only the low byte is written, which is enough because of the 255 check above.
        out.write((byte)b.length);
        out.write(b);
      }
    }

    @Override
    public void blobData(String name, byte[] value) throws Exception {
      int nameCode = getKeyCode(name, out);
      if (useRealBlobs) {
        // write a real blob
        out.write(BLOB_DATA);
        ByteOrder.writeAsLittleEndianShort(nameCode, out);
        ByteOrder.writeAsLittleEndianInt(value.length, out);
        out.write(value);
      } else {
        // write as length-prefixed chunks, terminated by a zero length
        out.write(CHUNKED_BLOB_DATA);
        ByteOrder.writeAsLittleEndianShort(nameCode, out);
        int left = value.length;
        int ptr = 0;
        // A 70000-byte blob becomes chunks of 65535 and 4465 bytes, followed by the zero
        // terminator; an empty blob writes only the terminator.
        while (left > 0) {
          int toWrite = Math.min(left, 0xFFFF);
          ByteOrder.writeAsLittleEndianShort(toWrite, out);
          out.write(value, ptr, toWrite);
          left -= toWrite;
          ptr += toWrite;
        }
        ByteOrder.writeAsLittleEndianShort(0, out);
      }
    }

    @Override
    public void fixedPointData(String name, int value) throws Exception {
      int nameCode = getKeyCode(name, out);
      out.write(FIXED_POINT_DATA);
      ByteOrder.writeAsLittleEndianShort(nameCode, out);
      ByteOrder.writeAsLittleEndianInt(value, out);
    }
  }

  /**
   * Writes PUSH, the coded Type, the node's fields, each child recursively in index order, then
   * POP, so the nested markers mirror the shape of the tree.
   */
  private void doEmit(IEventNode event, OutputStream out) throws IOException {
    out.write(PUSH);
    String type = event.getType();
    if (type != null)
      writeCodedString("Type", type, out);
    dataConsumer.setDataConsumptionParams(type, out);
    event.iterateData(dataConsumer);
    for (int i = 0; i < event.getNumKids(); i++)
      doEmit(event.getKid(i), out);
    out.write(POP);
  }

  protected void newEvent() {
    buffer.reset();
  }

  abstract protected void emitDictionary(OutputStream out) throws IOException;

  /**
   * Receives the output stream so that an implementation can write key definitions, for example
   * with emitDefineKey, before the record that uses the code.
   */
  abstract public int getKeyCode(String key, OutputStream out)
    throws IOException;

  protected void emitDefineKey(String key, int code, OutputStream out)
    throws IOException {
    out.write(DEFINE_KEY2);
    ByteOrder.writeAsLittleEndianShort(code, out);
    byte[] keyBytes = key.getBytes("UTF-8");
    if (keyBytes.length > 65535)
      throw new RuntimeException("String is too large");
    ByteOrder.writeAsLittleEndianShort(keyBytes.length, out);
    out.write(keyBytes);
  }

  private void writeCodedString(String name, String value, OutputStream out)
    throws IOException {
    // Both codes are fetched before the tag is written, so anything getKeyCode writes to out lands
    // ahead of the record rather than inside it.
    int nameCode = getKeyCode(name, out);
    int valCode = getKeyCode(value, out);
    out.write(CODED_STRING_DATA);
    ByteOrder.writeAsLittleEndianShort(nameCode, out);
    ByteOrder.writeAsLittleEndianShort(valCode, out);
  }
}
