/*
 * Contract for returning an existing or newly created output record for a request ID, protocol and
 * link.
 */
package com.zenlavio.factfinder.model.tx;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.util.Protocol;

public interface OutputCausable {
    public OutputCausality getOrCreateOutputCausality(long requestID, Protocol protocol, CompositeLink link, long timestamp);
}
