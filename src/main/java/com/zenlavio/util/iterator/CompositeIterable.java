/*
 * Chains two iterables so that iteration yields every element of the first, then every element of
 * the second. Each iterator() call asks both sources for fresh iterators and hands them to
 * CompositeIterator, which switches from the first to the second lazily.
 */
package com.zenlavio.util.iterator;

import java.util.Iterator;

public class CompositeIterable<T> implements Iterable<T> {
  
  private final Iterable<T> firstIterable;
  private final Iterable<T> secondIterable;
  
  public CompositeIterable(Iterable<T> firstIterable, Iterable<T> secondIterable) {
    this.firstIterable = firstIterable;
    this.secondIterable = secondIterable;
  }
  
  @Override
  public Iterator<T> iterator() {
    return new CompositeIterator<>(firstIterable.iterator(), secondIterable.iterator());
  }
  
  public static final class CompositeIterator<T> implements Iterator<T> {
    
    private final Iterator<T> firstIterator;
    private final Iterator<T> secondIterator;
    /**
     * Starts as firstIterator and moves to secondIterator once, the first time the first is found
     * empty; it never moves back.
     */
    private Iterator<T> current;
    
    public CompositeIterator(Iterator<T> firstIterator, Iterator<T> secondIterator) {
      this.firstIterator = firstIterator;
      this.secondIterator = secondIterator;
      this.current = firstIterator;
    }
    
    @Override
    public boolean hasNext() {
      updateCurrent();
      return current.hasNext();
    }
    
    @Override
    public T next() {
      updateCurrent();
      return current.next();
    }
    
    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove");
    }
    
    private void updateCurrent() {
      // Runs before every hasNext and next so an exhausted first source is skipped. With first [a]
      // and second [b], the second hasNext call finds the first empty, switches to the second and
      // reports b.
      if (current == firstIterator && !firstIterator.hasNext())
        current = secondIterator;
    }
    
  }
  
}
