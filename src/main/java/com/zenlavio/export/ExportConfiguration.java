/*
 * Holds the export settings: interval length, JDBC target and credentials, the server host, port
 * and credentials, and the list of export filters. The getters replace a null port with
 * Server.DefaultRmiPort and a null credentials set with a fresh empty Properties. validateConfig
 * collects every problem found as newline-terminated messages. It returns an empty string when the
 * configuration is valid.
 */
package com.zenlavio.export;

import com.zenlavio.ms.server.Server;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ExportConfiguration implements XstreamSerializable {

  public static final long serialVersionUID = -5842234408269670952L;

  public static final String Type = "Type";
  public static final String RequestPattern = "RequestPattern";

  public final int granularityInMinutes;
  public final String jdbcUrl;
  private final Properties jdbcAuthentication;
  public final String msHostOrIp;
  /**
   * Boxed so the field can be null; the constructor's int always boxes to a non-null value, so
   * getMsPort's default covers only instances not built by this constructor.
   */
  public final Integer msPort;
  private final Properties msAuthentication;
  public final List<IFilter> exportFilters;

  // Always null.
  private transient final String jdbcDriver = null;

  public ExportConfiguration(int granularityInMinutes, String jdbcUrl,
      Properties jdbcAuthentication, String msHostOrIp, int msPort, Properties msAuthentication,
      List<IFilter> exportFilters) {
    this.granularityInMinutes = granularityInMinutes;
    this.jdbcUrl = jdbcUrl;
    this.jdbcAuthentication = jdbcAuthentication;
    this.msHostOrIp = msHostOrIp;
    this.msPort = msPort;
    this.msAuthentication = msAuthentication;
    this.exportFilters = exportFilters;
  }

  public int getMsPort() {
    return msPort == null ? Server.DefaultRmiPort : msPort;
  }

  public Properties getMsAuthentication() {
    // A new empty Properties is returned on each call when unset, so changes a caller makes to it
    // are not kept.
    return msAuthentication == null ? new Properties() : msAuthentication;
  }

  public Properties getJdbcAuthentication() {
    return jdbcAuthentication == null ? new Properties() : jdbcAuthentication;
  }

  public String validateConfig() {
    StringBuilder sb = new StringBuilder();
    // Only 1, 5 and 10 are accepted, so 15 or 0 each add this message.
    if (granularityInMinutes != 1 && granularityInMinutes != 5 && granularityInMinutes != 10) {
      sb.append("Illegal value for granularityInMinutes. Valid values are 1, 5, and 10.\n");
    }

    if (exportFilters != null) {
      // Every filter is checked, so one call reports all bad entries instead of stopping at the
      // first.
      for (int i = 0; i < exportFilters.size(); i++) {
        String message = exportFilters.get(i).validateFilter();
        if (StringUtils.isNotEmpty(message)) {
          sb.append("Error parsing ExportFilter entry #");
          // Entries are numbered from 1, so the filter at index 0 is reported as entry #1.
          sb.append(i + 1);
          sb.append(": ");
          sb.append(message);
          sb.append("\n");
        }
      }
    }

    return sb.toString();
  }

}
