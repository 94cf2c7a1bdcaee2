/*
 * Fixes the server side of RequestMetricManager: metric type Server, " served by " in names, and
 * the server data-point field translator. Owner type and owning process are left to subclasses.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.data.ServerRequestDataPointField;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.alerts.metric.MetricSource;

public abstract class ServerRequestMetricManager extends RequestMetricManager<ServerRequestDataPointField> {
  public static final long serialVersionUID = -3763906614449699424L;

  public ServerRequestMetricManager(MetricSource owner, Protocol protocol) {
    super(owner, protocol);
  }

  @Override
  public RequestMetricType getRequestMetricType() {
    return RequestMetricType.Server;
  }

  @Override
  public String getTextForGetName() {
    return " served by ";
  }

  @Override
  protected FieldTranslator<ServerRequestDataPointField> getFieldTranslator() {
    // Returns a static constant, which works because the base constructor calls this before this
    // class's constructor completes.
    return ServerRequestDataPointField.MyFieldTranslator;
  }
  

}
