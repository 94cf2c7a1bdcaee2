/*
 * Creates one random UUID when the class is initialised and returns it for the rest of the
 * process, either as a UUID or converted to bytes by ByteUtils.
 */
package com.zenlavio.util;

import java.util.UUID;

/**
 * Random UUID identifying this process.
 */
public class ProcessUUID {
  private ProcessUUID() {}
  
  private static final UUID processUUID = UUID.randomUUID();
  
  public static UUID get() {
    return processUUID;
  }
  
  public static byte[] getAsBytes() {
    return ByteUtils.UUIDtoBytes(get());
  }
  
}
