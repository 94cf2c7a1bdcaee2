/*
 * Concatenates any number of iterables into one sequence, in the order they were added, whether at
 * construction or later through add. MultiIterator walks the list of sources and keeps an iterator
 * over the current one. hasNext skips empty sources, and next depends on it to do so.
 */
package com.zenlavio.util.iterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class MultiIterable<T> implements Iterable<T> {
  
  private ArrayList<Iterable<T>> sources = new ArrayList<Iterable<T>>(1);
  
  public MultiIterable(Iterable<T>... iterables) {
    for (Iterable<T> iterable : iterables)
      sources.add(iterable);
  }
  
  public void add(Iterable<T> iterable) {
    sources.add(iterable);
  }
  
  @Override
  public Iterator<T> iterator() {
    return new MultiIterator<T>(sources.iterator());
  }
  
  
  public static final class MultiIterator<T> implements Iterator<T> {
    private final Iterator<Iterable<T>> sources;
    private Iterator<T> cur;
    
    public MultiIterator(Iterator<Iterable<T>> sources) {
      this.sources = sources;
      // cur is null only when no sources remain, and hasNext treats that as the end. With no
      // sources at all it starts out null.
      this.cur = sources.hasNext() ? sources.next().iterator() : null;
    }
    
    @Override
    public boolean hasNext() {
      if (cur == null)
        return false;
      
      if (!cur.hasNext()) {
        // Drops an exhausted source and retries through recursion. Sources [[], [], [x]] make
        // hasNext move twice and then report x.
        cur = sources.hasNext() ? sources.next().iterator() : null;
        return hasNext();
      }
      else {
        return cur.hasNext();
      }
    }
    
    @Override
    public T next() {
      // next() reads only from cur; moving past an exhausted source happens in hasNext().
      if (!hasNext())
        throw new NoSuchElementException();
      return cur.next();
    }
    
    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove");
    }
  }
  
}
