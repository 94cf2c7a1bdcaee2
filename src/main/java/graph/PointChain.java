package graph;

/**
 * A doubly linked list of arbitrary objects (points, candidates, graph items).
 */
public class PointChain {

  private ChainLink first;

  private ChainLink last;

  private int size;

  /** Appends o and returns its cell. */
  public ChainLink add(final Object o) {
    return insert(o, last, false);
  }

  /**
   * Inserts o next to ref, after it or (with before set) in front of it; a null ref means the
   * end of the list.
   */
  public ChainLink insert(final Object o, ChainLink ref, final boolean before) {
    final ChainLink c = new ChainLink(o);
    if (ref == null) ref = last;
    else if (before) ref = ref.prev;
    c.prev = ref;
    c.next = ref == null ? first : ref.next;
    if (c.prev == null) first = c;
    else c.prev.next = c;
    if (c.next == null) last = c;
    else c.next.prev = c;
    size++;
    return c;
  }

  /** Unlinks a cell of this list. */
  public void removeCell(final ChainLink c) {
    if (c.prev == null) first = c.next;
    else c.prev.next = c.next;
    if (c.next == null) last = c.prev;
    else c.next.prev = c.prev;
    size--;
  }

  /** Removes the first cell holding o; returns whether there was one. */
  public boolean remove(final Object o) {
    for (ChainLink c = first; c != null; c = c.next) {
      if (c.value == null ? o == null : c.value.equals(o)) {
        removeCell(c);
        return true;
      }
    }
    return false;
  }

  public ChainLink firstCell() {
    return first;
  }

  public Object first() {
    return first == null ? null : first.value;
  }

  public Object last() {
    return last == null ? null : last.value;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public GraphCursor cursor() {
    return new Cursor(this);
  }

  /**
   * A cursor over the cells of a list, reading it live.
   */
  public static class Cursor implements GraphCursor {

    private final PointChain list;

    private ChainLink cell;

    public Cursor(final PointChain list) {
      this.list = list;
      cell = list.first;
    }

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      if (cell != null) cell = cell.next;
    }

    public Object current() {
      return cell == null ? null : cell.value;
    }

    public void toFirst() {
      cell = list.first;
    }

    public int size() {
      return list.size;
    }
  }
}
