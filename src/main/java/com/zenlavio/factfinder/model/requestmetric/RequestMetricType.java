/*
 * Distinguishes client and server request metrics. Each constant supplies the TypeName for an
 * individual manager, the TypeName for an aggregate, and the direction verb.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.factfinder.model.TypeName;

public enum RequestMetricType {
  Client() {
    @Override
    public TypeName getTypeNameIndividual() {
      return TypeName.ProtocolDependency;
    }

    @Override
    public TypeName getTypeNameRollup() {
      return TypeName.ProtocolDependencyAggregate;
    }

    @Override
    public String getDirectionText() {
      return "Sent";
    }
  },

  Server() {
    @Override
    public TypeName getTypeNameIndividual() {
      return TypeName.ProcessServingProtocol;
    }

    @Override
    public TypeName getTypeNameRollup() {
      return TypeName.ProcessServingProtocolAggregate;
    }

    public String getDirectionText() {
      return "Served";
    }
  },

  ;

  /**
   * RequestMetricManager.getNameTuples stores this TypeName's name under ContextName.Type.
   */
  public abstract TypeName getTypeNameIndividual();

  public abstract TypeName getTypeNameRollup();

  public abstract String getDirectionText();
}
