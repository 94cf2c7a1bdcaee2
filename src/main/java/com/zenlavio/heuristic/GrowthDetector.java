package com.zenlavio.heuristic;

/**
 * Attempts to detects growth in consecutive values.
 */
public class GrowthDetector {

  /**
   * best-effort detection of if the first 10th of the values is significantly lower than
   * the last 10th of the values
   */
  public static boolean isGrowing(long[] consecutiveValues) {
    // Fewer than 6 values, or null, always gives false.
    if(consecutiveValues != null && consecutiveValues.length != 0 && consecutiveValues.length >= 6) {
      long start = consecutiveValues[0];
      long startSamples = 1;
     
      // For 30 values, the start average covers indices 0-2, while the end loop covers
      // indices 29 to 27.
      for(int ii = 1; ii < consecutiveValues.length / 10; ++ii) {
        start += consecutiveValues[ii];
        ++startSamples;
      }

      // Integer division truncates, so averages of 2.9 become 2.
      start = start / startSamples;
      
      long end = consecutiveValues[consecutiveValues.length-1];
      long endSamples = 1;
      
      for(int ii = consecutiveValues.length-2; ii >= consecutiveValues.length - consecutiveValues.length / 10; --ii) {
        end += consecutiveValues[ii];
        ++endSamples;
      }
      
      end = end / endSamples;
        
      // if both the start and end averages are below 3 the values are considered stable
      if(start < 3 && end < 3){
        return false;
      }

      // growing if the end average exceeds 1.5x the start average
      return end * 2 > start * 3;
    }
    
    return false;
  }
  
}
