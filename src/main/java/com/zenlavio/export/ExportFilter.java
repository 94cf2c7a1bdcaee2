/*
 * Excludes metrics by testing their name tuples against a pattern for one column; ModelExporter
 * drops a metric as soon as any filter matches. A static table groups ContextName values by CSV
 * column, so a filter can check whether the tuples hold any name sharing its column. Matching is
 * either exact and case-sensitive, or a case-insensitive full-string regex, with Wildcard patterns
 * first converted by GlobUtils.globToRegex. The regex is compiled lazily and cached, either by
 * validateFilter or on first match.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.GlobUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public class ExportFilter implements IFilter {

  public static enum MatchingType {
    Exact, Wildcard, Regex
  };

  public static final long serialVersionUID = -7873277505109276942L;

  /**
   * ContextName values may appear at multiple CSV columns. Create a map so that we can efficiently
   * query whether a map-tuple contains a given csv column.
   */
  private static final List<List<ContextName>> ContextNameListOfLists;
  static {
    // 15 should be sufficient length
    ArrayList<List<ContextName>> map = new ArrayList<List<ContextName>>();
    // Slots 0 to 14 exist, so each CSV column index reported by ContextName must lie in that range
    // or map.get throws during class initialization.
    for (int i = 0; i < 15; i++) {
      map.add(new ArrayList<ContextName>(1));
    }

    for (ContextName contextName : ContextName.values()) {
      int csvColumn = contextName.getCsvColumnIndex();
      // An index of -1 marks a name with no CSV column; such names are left out of every slot.
      if (csvColumn != -1)
        map.get(csvColumn).add(contextName);
    }
    ContextNameListOfLists = BlueCollections.unmodifiableList(map);
  }

  private final ContextName columnName;
  private final String pattern;
  private final MatchingType matchingType;
  private transient Pattern regexPattern;

  public ExportFilter(ContextName columnName, String pattern, MatchingType matchingType) {
    this.columnName = columnName;
    this.pattern = pattern;
    this.matchingType = matchingType;
  }

  @Override
  public boolean filterMatches(Map<ContextName, String> tuples) {
    // The filter's own column must have a non-negative index, since ContextNameListOfLists.get(-1)
    // throws.
    int csvColumn = columnName.getCsvColumnIndex();
    List<ContextName> contextNames = ContextNameListOfLists.get(csvColumn);
    // Does the tuples-map contain the target column?
    for (int i = 0; i < contextNames.size(); i++) {
      ContextName contextName = contextNames.get(i);
      // Presence is tested for any name sharing the column, but the value is read for columnName
      // itself, so it can be null when only a sibling name is present; then both branches return
      // false.
      if (tuples.containsKey(contextName)) {
        String value = tuples.get(columnName); // do filters still work for IP/port columns (i.e.,
                                               // csvCol 1 and 2)?
        if (matchingType == MatchingType.Exact) {
          // Exact compares case-sensitively, whereas the regex modes compile with
          // CASE_INSENSITIVE.
          return pattern.equals(value);
        }
        compile();
        // matches() needs the whole value to match, so the regex "web" does not match "webserver".
        return value != null && regexPattern.matcher(value).matches();
      }
    }
    // Reached when no name of the filter's column is present, so the metric is not excluded.
    return false;
  }

  @Override
  public String validateFilter() {
    StringBuilder sb = new StringBuilder();
    if (columnName == null) {
      sb.append("Missing columnName for ExportFilter. ");
    }
    // Pattern is checked before matchingType, so a missing pattern hides a missing matchingType;
    // the columnName check runs independently.
    if (StringUtils.isEmpty(pattern)) {
      sb.append("Missing pattern for ExportFilter. ");
    } else if (matchingType == null) {
      sb.append("Missing matchingType for ExportFilter. ");
    } else {
      try {
        // Compiling here both checks the syntax and caches the Pattern for later filterMatches
        // calls.
        compile();
      } catch (PatternSyntaxException e) {
        sb.append("Unable to parse pattern for ExportFilter. ");
      }
    }
    return sb.toString();
  }

  private void compile() {
    // regexPattern is transient, so after deserialization it is null again and is recompiled on
    // first use; Exact filters never compile.
    if (regexPattern == null && matchingType != MatchingType.Exact) {
      String patternToMatch = pattern;
      if (matchingType == MatchingType.Wildcard) {
        patternToMatch = GlobUtils.globToRegex(patternToMatch);
      }
      // Compile outside try block so that exception is propagated to caller.
      regexPattern = Pattern.compile(patternToMatch, Pattern.CASE_INSENSITIVE);
    }
  }

  @Override
  public String toString() {
    return "ExportFilter " + columnName + " " + pattern + " " + matchingType;
  }
}
