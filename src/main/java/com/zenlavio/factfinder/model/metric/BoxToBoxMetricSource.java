/*
 * Serves as the metric source for a client-to-server link rule and answers every question by
 * asking its finder about the composite links or machines of one model graph. Its identity is the
 * graph together with the finder. It is written out as a version number followed by the finder
 * serialized to a string. Reading it back checks that version and wraps the restored finder around
 * the graph supplied by the caller. Field and alert-field lookups throw, and map and table
 * association are always false.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.io.BlueSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class BoxToBoxMetricSource implements MetricSource, BlueSerializable {
    public static final long serialVersionUID = -1031046183895464289L;

    /**
     * Compared by reference in equals, so sources from different graphs never compare equal.
     */
    private final ModelGraph                    modelGraph;
    private final BoxToBoxMetricFieldsFinder    finder;
    // IF YOU CHANGE THE IDENTIFYING INFORMATION, YOU MUST INCREMENT THE VERSION NUMBER!
    private static final int IdentifyingInformationVersion = 1;

    /**
     * Private, so instances come only from the static findByIdentifyingInformation.
     */
    @Deprecated
    private BoxToBoxMetricSource(ModelGraph modelGraph, BoxToBoxMetricFieldsFinder finder) {
        this.modelGraph = modelGraph;
        this.finder     = finder;
    }
    
    @Override
    public MetricDisplayInformation[] getPossibleAlertFields() {
        throw new UnsupportedOperationException("BoxToBoxMetricSource should not be asked isValidAlertTarget()");
    }

    @Override
    public boolean isAssociatedWithApp(Application app) {
        // Scans every composite link in the graph. The result is true as soon as one link belongs
        // to the application and the finder accepts it.
        for (CompositeLink compl : modelGraph.getAllCompositeLinks()) {
            if (app.getAppContents().contains(compl)) {
                if (finder.wouldFind(compl)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAssociatedWithAppRightward(Application app) {
        // We're on a link, so this doesn't apply
        return false;
    }

    @Override
    public boolean isAssociatedForMap(ModelElement me) {
        return false;
    }

    @Override
    public boolean isAssociatedForTable(ModelElement me) {
        return false;
    }

    @Override
    public String getName() {
        // Gives the same "client to server" text as the finder's rule name.
        return finder.getRuleName();
    }

    @Override
    public Map<ContextName, String> getNameTuples() {
        return Collections.emptyMap();
    }

    @Override
    public ModelGraph getModelGraph() {
        return modelGraph;
    }

    @Override
    public MetricFieldsFinder getMetricsFinder() {
        return finder;
    }

    @Override
    public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
        // Returns only the first matching link's edge, even when several links match. Links
        // without an owning edge in the mapper are skipped.
        for (CompositeLink compl : modelGraph.getAllCompositeLinks()) {
            BoxToBoxEdge edge = mapper.getOwningBoxToBoxEdge(compl);
            if (edge != null && finder.wouldFind(compl)) {
                return Collections.singletonList(edge);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Machine getMachine() {
        // First machine matching the client policy
        for (Machine machine : modelGraph.getAllMachines()) {
            // The result depends on the graph's machine order. It is null when no machine fits the
            // client policy.
            if (finder.getClientPolicy().matchesMachine(machine)) {
                return machine;
            }
        }
        return null;
    }

    @Override
    public MetricField getMetricField(MetricDisplayInformation displayInfo) {
        throw new UnsupportedOperationException("getMetricField() is unsupported for BoxToBoxMetricSource");
    }
    
    @Override
    public boolean isRemoved() {
        // never removed
        return false;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof BoxToBoxMetricSource)) return false;
        BoxToBoxMetricSource thatBTBMS = (BoxToBoxMetricSource) that;
        // The graph is compared by identity and the finder by value. A null argument fails the
        // instanceof test and gives false.
        return this.modelGraph == thatBTBMS.modelGraph && this.finder.equals(thatBTBMS.finder);
    }

    @Override
    public int hashCode() {
        return modelGraph.hashCode() ^ finder.hashCode();
    }
    
    // Interface from BlueSerializable

    @Override
    public void encodeIdentifyingInformation(DataOutputStream dos) throws IOException {
        // Writes the version first so that the reader can reject data in an older layout before it
        // parses anything. DataOutputStream.writeUTF throws if the encoded string exceeds 65535
        // bytes.
        dos.writeInt(IdentifyingInformationVersion);
        dos.writeUTF(IOUtils.serializeToString(finder));
    }

    @Override
    public BoxToBoxMetricSource findByIdentifyingInformation(DataInputStream dis) throws IOException {
        // Reads against this source's graph and returns a new source; this instance is not
        // changed.
        return BoxToBoxMetricSource.findByIdentifyingInformation(modelGraph, dis);
    }

    public static BoxToBoxMetricSource findByIdentifyingInformation(ModelGraph modelGraph,
                                                                    DataInputStream dis) throws IOException {
        int identifyingInformationVersion = dis.readInt();
        // Any version other than 1 throws before the rest of the stream is read.
        if (identifyingInformationVersion != IdentifyingInformationVersion) {
            throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for BoxToBoxMetricSource: "
                                                             + identifyingInformationVersion);
        }
        String fieldFinderAsString = dis.readUTF();
        // The cast fails with ClassCastException if the string encodes a different finder type.
        BoxToBoxMetricFieldsFinder finder =
            (BoxToBoxMetricFieldsFinder) IOUtils.deserializeFromString(fieldFinderAsString);
        return new BoxToBoxMetricSource(modelGraph, finder);
    }
}
