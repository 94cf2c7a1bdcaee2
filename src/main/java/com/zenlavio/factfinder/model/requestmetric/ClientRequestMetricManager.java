/*
 * Keeps client request metrics for one ClientCreatedLink and one protocol, and ties them back to
 * the process on the client side of that link. Metric type, owner type, name text and field
 * translator are all fixed to their client variants.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.data.ClientRequestDataPointField;
import com.zenlavio.factfinder.model.util.Protocol;

public class ClientRequestMetricManager extends RequestMetricManager<ClientRequestDataPointField> {
    public static final long serialVersionUID = 1653911695871241134L;
    
    public ClientRequestMetricManager(ClientCreatedLink owner,
        final Protocol protocol) {
        super(owner, protocol);
        
    }

// Abstract methods
    @Override
    public RequestMetricType getRequestMetricType() {return RequestMetricType.Client;}

    @Override
    public ClientCreatedLink getOwner() {
        // The cast holds because the only constructor takes a ClientCreatedLink as owner.
        return (ClientCreatedLink) owner;
    }

    @Override
    public RequestOwnerType getOwnerType() {return RequestOwnerType.ClientLink;}

    @Override
    public com.zenlavio.factfinder.model.Process getOwningProcess() {
        // The owning process is the link's client end, not the link itself.
        return getOwner().getClient();
    }

    @Override
    public String getTextForGetName() {
        return " sent from ";
    }

    @Override
    protected FieldTranslator<ClientRequestDataPointField> getFieldTranslator() {
        return ClientRequestDataPointField.MyFieldTranslator;
    }
}
