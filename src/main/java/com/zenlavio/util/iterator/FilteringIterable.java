/*
 * Wraps a source iterable and yields, in source order, only the items that the subclass's allow
 * method accepts. Each FilteringIterator looks one matching item ahead: advance pulls from the
 * source until allow passes, so hasNext only reports the buffered state.
 */
package com.zenlavio.util.iterator;

import java.util.Iterator;

public abstract class FilteringIterable<T> implements Iterable<T> {
  private final Iterable<T> src;
  
  public FilteringIterable(Iterable<T> src) {
    this.src = src;
  }
  
  @Override
  public Iterator<T> iterator() {
    return new FilteringIterator(src.iterator());
  }
  
  protected abstract boolean allow(T item);
  
  public final class FilteringIterator implements Iterator<T> {
    private final Iterator<T> src;
    private boolean hasNext;
    private T next;
    
    public FilteringIterator(Iterator<T> src) {
      this.src = src;
      // Because of this pre-fetch, allow is already called on source items by the time iterator()
      // returns, before any hasNext call.
      this.advance();
    }
    
    private void advance() {
      while (src.hasNext()) {
        T n = src.next();
        if (allow(n)) {
          this.next = n;
          hasNext = true;
          return;
        }
      }
      this.hasNext = false;
      this.next = null;
    }
    
    @Override
    public boolean hasNext() {
      return hasNext;
    }
    
    /**
     * Returns the buffered item and then advances, so the source is always read one match ahead of
     * the caller.
     */
    @Override
    public T next() {
      T t = this.next;
      advance();
      return t;
    }
    
    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove");
    }
  }
}
