/*
 * Holds an immutable record of a launched process: its UUID, start time, command line and main
 * class short name. toString returns only the command line.
 */
package com.zenlavio.util;

import com.zenlavio.util.io.BlueSerializable;

import java.util.UUID;

public class LaunchedProcessDescription implements BlueSerializable {
  
  public static final long serialVersionUID = -1816954680753445404L;
  
  public final String commandLine;
  public final long startTime;
  public final UUID uuid;
  public final String mainClassShortName;
  
  public LaunchedProcessDescription(UUID uuid, long startTime, String commandLine, String mainClass) {
    this.uuid = uuid;
    this.startTime = startTime;
    this.commandLine = commandLine;
    // The main class goes through BlueStringUtils.nonNull before it is stored.
    this.mainClassShortName = BlueStringUtils.nonNull(mainClass);
  }
  
  @Override
  public String toString() {
    return commandLine;
  }
  
}
