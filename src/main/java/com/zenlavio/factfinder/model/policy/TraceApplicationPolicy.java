/*
 * Transaction application policy for a trace explorer view. It adds the trace's event node and a
 * map of metric source names to what the parent holds. Unlike its parent, it shows
 * non-transactional components by default. Equality and hashing combine the parent's result with
 * the event and the map. Deserialization logs the root's app-list name before returning the same
 * instance.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;

import java.util.Map;

/** {@link ApplicationPolicy} for a Trace Application View.*/
@SuppressWarnings({"CanBeFinal", "ClassNameSameAsAncestorName"})
public class TraceApplicationPolicy extends TransactionApplicationPolicy {
    public static final    long                  serialVersionUID  = -8299317682083557453L;
    /** EventNode of the Trace shown in this view*/
    private final          IEventNode            event;
    private final          Map<String, String>   metricSourceNameMap;
    private final transient Protocol              protocol          = null;
    private final transient String                pattern           = null;

    public TraceApplicationPolicy(TransactionApplicationRootPolicy parentPolicy, IEventNode event, Map<String, String> metricSourceNameMap) {
        super(parentPolicy);
        this.event = event;
        this.metricSourceNameMap = metricSourceNameMap;
    } // end ctor

    @Override
    public String getLabelForView() {
        return "Trace Explorer";
    }

    public Map<String, String> getMetricSourceNameMap() {
        return BlueCollections.unmodifiableMap(metricSourceNameMap);
    }

    public IEventNode getEvent() {
        return event;
    }

    @Override
    public boolean showNonTransactionalComponentsByDefault() {
        return true;
    } // end showNonTransactionalComponentsByDefault()

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TraceApplicationPolicy)) {
            return false;
        } // end if
        TraceApplicationPolicy that = (TraceApplicationPolicy)o;
        // The event and map are compared only after the parent's equality check passes.
        return super.equals(o) && this.event.equals(that.event) &&
                this.metricSourceNameMap.equals(that.metricSourceNameMap);
    } // end equals

    @Override
    public int hashCode() {
        // XOR with the parent's hash keeps hashCode consistent with equals, which also compares
        // the event and the map.
        return super.hashCode() ^ event.hashCode() ^ metricSourceNameMap.hashCode();
    } // end hashCode()

    @Override
    protected Object readResolve() {
        // This step only logs; the instance is returned unchanged, so deserialization keeps this
        // object.
        Globals.Log.info( "TraceApplicationPolicy readResolve: " + getRootProcessPolicy().getNameForAppList() );
        return this;
    }
} // end class TraceApplicationPolicy
