package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.io.BlueSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * Equality and hashCode are identity-based and final, so two elements match only if they are the
 * same object.
 */
public abstract class ModelElement implements BlueSerializable, MetricSource {
    public static final long serialVersionUID = 2694799370687513124L;

    /** Note: it is assumed that the liveTickNewnessThreshold should be less than
     * the fadeTickDeletionThreshold! If not, then we could be "new" for an object
     * that is already faded! */
    public static final long LIVE_TICK_NEWNESS_THRESHOLD = 8;

    private boolean removed = false;
    private int fadeTick = 0;
    private int liveTick = 0;

    /**
     * Stays null until the first event is stored, so every reader handles the null map.
     */
    private HashMap<String,IEventNode> lastEventOfType = null;

    //
    // Generic last event state
    //
    // This is a simple Map storage for the last event of a particular type that was seen on
    // this ModelElement.
    //

    public void setLastEventOfType(String type, IEventNode node) {
        if (lastEventOfType == null)
            lastEventOfType = new HashMap<String,IEventNode>(1);

        // A null node removes the entry. A later get returns null either way.
        if (node == null)
            lastEventOfType.remove(type);
        else {
            node.compact();
            lastEventOfType.put(type, node);
        }
    }

    public IEventNode getLastEventOfType(String type) {
        return lastEventOfType == null ? null : lastEventOfType.get(type);
    }

    public HashMap<String,IEventNode> getCopyOfAllLastEventsByType() {
        // Returns a copy, never the internal map, and an empty map when nothing was ever stored.
        return lastEventOfType == null ? new HashMap<String,IEventNode>() : new HashMap<String,IEventNode>(lastEventOfType);
    }

    // -----------------------
    // Lots of tick stuff ...
    // -----------------------

    /**
     * Increment the fadeTick.  The fade tick counts the ticks this element has spent faded, so that it
     * is not removed right away.
     */
    private void incrementFadeTick() {
        ++fadeTick;
    }
    private void incrementLiveTick() {
        ++liveTick;
    }
    /**
     * Return the current fade tick.
     * @return the number of ticks this element has been faded
     */
    public int getFadeTick() {
        return fadeTick;  // fadeTick increments while liveTick does not!
    }

    public void debug_setFullFadeTick() {
        // The fade tick is set exactly to the threshold. Deletion needs strictly greater, so one
        // more faded tick removes the element.
        fadeTick = getFadeTickDeletionThreshold() + 0;
    }

    public int getLiveTick() {
        return liveTick;  // live tick increments while fadeTick does not!
    }

    /**
     * We now believe that the ModelNode is alive and well, so the fade tick can be reset!
     */
    public void clearFadeTick() {
        fadeTick = 0;
    }
    private void clearLiveTick() {
        liveTick = 0;
    }

    /**
     * Return true if we are faded.
     * @return false if the fade tick is zero, and true if it is non-zero.
     */
    public boolean isFaded() {
        return fadeTick != 0;
    }

    public boolean isNew() {
        // New while liveTick is 0 through 8 inclusive.
        return liveTick <= getLiveTickNewnessThreshold();
    }

    final public int getFadeTickDeletionThreshold() {
        // Faded elements are removed after the graph's tick width.
        return getModelGraph().getTickWidth();
    }
    public long getLiveTickNewnessThreshold() {
        // So the newness threshold should never be equal to or greater than the faded tick deletion threshold!
        // --- we want new nodes to go stale eventually, right?
        return LIVE_TICK_NEWNESS_THRESHOLD;
    }

    /** doFadeTickWork() keeps a node alive for a short amount of time after vanishing from the zone of rendering so it's 
     * less prone to jarring motions/disappeance (for more graceful fades), and also cleans it out of the ModelGraph if 
     * it's likely gone for good and dirties the graph
     * 
     * @param currentTime - the current time */
    protected void doFadeTickWork(long currentTime) {
        if (!shouldBeFaded()) {
            boolean wasAlreadyFaded = isFaded();
            // Coming back from faded resets the live tick. After the increment below, the first
            // tick back leaves liveTick at 1, so the element counts as new again.
            if (wasAlreadyFaded) {
                // Now we are showing and more recent -- mark it dirty
                clearLiveTick();
                getModelGraph().markDirty();
            }
            clearFadeTick();
            incrementLiveTick();
        }
        else {
            boolean wasAlreadyFaded = isFaded();
            if (!wasAlreadyFaded) {
                // Now we are fading for the first time -- mark it dirty
                getModelGraph().markDirty();
            }
            incrementFadeTick();
            // The increment comes before the check, so with a tick width of 3 the element is
            // removed on its 4th consecutive faded tick.
            if (getFadeTick() > getFadeTickDeletionThreshold()) {
                // If we have finally reached the limit, lets have this one go!
                ModelGraph modelGraph = getModelGraph();
                removeThyself();
                // The removed element must be rendered as gone, so the graph is dirtied.
                modelGraph.markDirty();
            }
        }
    }

    /**
     * This will iterate all the given elements through the doFadeTickWork() process!
     * @param elements
     * @param currentTime
     */
    protected static void doFadeTickWorkForEach(Collection<? extends ModelElement> elements, long currentTime) {
        if (elements.isEmpty())   // Skip empty collections to avoid creating an array.
            return;
        // Iterates a copy, so per-element work, including removal, cannot disturb the loop.
        ModelElement[] array = elements.toArray(new ModelElement[elements.size()]);
        for (int i=0; i<array.length; i++)
            array[i].doFadeTickWork(currentTime);
    }

    /** The ModelNode should be faded if there hasn't been recent activity on it */
    protected abstract boolean shouldBeFaded();





    protected void removeThyself() {
        // The base version only sets the flag.
        removed = true;
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }


    public void tickMetrics(long currentTime) {
        // By default, we don't have metrics, so it's a no-op.
    }

    @Override
    public String toString() {
        return getName();
    }

    /** Does nothing by default. */
    public void stasis() {

    }

    // Identity-based equality; subclasses cannot override it.

    @Override
    final public boolean equals(Object other) {
        return super.equals(other);
    }
    @Override
    final public int hashCode() {
        return super.hashCode();
    }

    /** Simplest/weakest version of association.  By default, it compares equality */
    @Override
    public boolean isAssociatedForMap(ModelElement other)
    {
        // Because equals is identity, the default association is with itself only.
        return equals(other);
    }

    @Override
    public boolean isAssociatedForTable(ModelElement other)
    {
        return equals(other);
    }

    @Override
    public boolean isAssociatedWithApp(Application app)
    {
        // Unsupported by default. Only types that override this may be asked.
        throw new UnsupportedOperationException("isAssociatedWithApp() is unsupported for type " + getClass().getSimpleName());
    }
    @Override
    public boolean isAssociatedWithAppRightward(Application app)
    {
        throw new UnsupportedOperationException("isAssociatedWithAppRightward() is unsupported for type " + getClass().getSimpleName());
    }

    @Override
    public void encodeIdentifyingInformation(DataOutputStream dos) throws IOException {
        throw new UnsupportedOperationException("encodeIdentifyingInformation() is unsupported for type " + getClass().getSimpleName());
    }

    @Override
    public MetricSource findByIdentifyingInformation(DataInputStream dis) throws IOException {
        throw new UnsupportedOperationException("findByIdentifyingInformation() is unsupported for type " + getClass().getSimpleName());
    }

    @Override
    public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
        // Null means no machine, for example a link.
        Machine machine = getMachine();
        // If the element has no machine (like a link), an empty set is returned.
        return machine == null ? BlueCollections.EMPTY_SET : Collections.singleton((ModelElement)machine);
    }

}
