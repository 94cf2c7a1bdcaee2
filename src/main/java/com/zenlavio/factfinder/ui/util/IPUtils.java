/*
 * Joins a set of IPv4 addresses into one display string, either comma-separated or as HTML lines,
 * in the set's iteration order.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.util.IPv4;

import java.util.Iterator;
import java.util.Set;

public class IPUtils
{
  public static String getIPsToString( Set <IPv4> IPs )
  {
    // Null and empty sets both give the empty string.
    if ( IPs == null || IPs.isEmpty( ) ) {
      return "";
    }

    String     str   = "";
    int        i     = 0;
    Iterator   iterator = IPs.iterator( );
    while(iterator.hasNext( ))
    {
      // The counter puts a separator before every address but the first, so addresses a and b give
      // "a, b".
      if (i++ > 0)
      {
        str += ", ";
      }
      IPv4 IP = ((IPv4) iterator.next());
      str += IP.toString( );
    }
    return str;
  }
  
  
  public static String getIPsToHtmlString( Set <IPv4> IPs )
  {
    if ( IPs == null || IPs.isEmpty( ) ) {
      return "";
    }

    // The leading html tag makes Swing render the text as HTML, so each br tag breaks the line.
    String     str   = "<html>";
    int        i     = 0;
    Iterator   it = IPs.iterator( );
    while( it.hasNext( ) )
    {
      if (i++ > 0)
      {
        str += "<br/>";
      }
      IPv4 IP = ((IPv4) it.next());
      str += IP.toString( );
    }
    return str;
  }
  
}
