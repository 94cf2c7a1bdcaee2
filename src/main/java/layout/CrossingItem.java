package layout;

/**
 * A label that label candidates are made for: a {@link NodeLabel} or an {@link EdgeSegment}.
 */
public interface CrossingItem {
}
