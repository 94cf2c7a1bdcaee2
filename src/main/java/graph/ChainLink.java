package graph;

/**
 * One cell of a {@link PointChain}. A removed cell keeps its successor, so a cursor standing on it
 * can still move on.
 */
public class ChainLink {

  final Object value;

  ChainLink prev;

  ChainLink next;

  ChainLink(final Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public ChainLink getNext() {
    return next;
  }
}
