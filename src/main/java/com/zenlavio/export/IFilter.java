/*
 * Contract for export filters: test a metric's name tuples and report configuration errors.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.Map;

public interface IFilter extends XstreamSerializable {

  boolean filterMatches(Map<ContextName, String> tuples);

  String validateFilter();
}
