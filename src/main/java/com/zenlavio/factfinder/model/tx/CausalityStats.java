/*
 * Counters filled during a stats pass; each CausalityManager.markStats call increments
 * numManagers.
 */
package com.zenlavio.factfinder.model.tx;

/**
 * Counters for causality bookkeeping
 */
public class CausalityStats {

  public int numManagers;
  public int numOCLongs;
  public int numNoOutputLongs;
  public int numOCObjects;
  public int numICObjects;


}
