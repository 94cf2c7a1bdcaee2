package com.zenlavio.factfinder.model.requestmetric;

/**
 * The kind of owner a RequestMetricManager belongs to, written into its identifying information.
 * 
 * Version 1 of the identifying information did not contain the owner type; it is derived
 * from the RequestMetricType instead (ClientLink for client, ServerProcess for server).
 */
public enum RequestOwnerType {
  ClientLink,    // ClientCreatedLink
  ServerProcess, // ProcessPool, pid only
  /**
   * Constant names are written with toString and read with valueOf, so renaming a constant breaks
   * decoding.
   */
  ServerIpPort,  // ProcessPoolIpPort
}
