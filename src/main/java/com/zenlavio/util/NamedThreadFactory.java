package com.zenlavio.util;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

  private final String namePrefix;
  private final int priority;
  
  private int id;
  
  public NamedThreadFactory(String namePrefix) {
    this(namePrefix, Thread.NORM_PRIORITY);
  }
  
  public NamedThreadFactory(String namePrefix, int priority) {
    this.id = 1;
    this.namePrefix = namePrefix;
    this.priority = priority;
  }
  
  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r, namePrefix+" "+gobbleId());
    t.setPriority(this.priority);
    return t;
  }
  
  /**
   * This is synchronized because an executor may create threads concurrently, and the id read and
   * increment must not interleave. Ids start at 1, so the first thread is named "prefix 1".
   */
  private synchronized int gobbleId() {
    int res = this.id;
    this.id++;
    return res;
  }

}
