package com.zenlavio.factfinder.ui.util;

/**
 * A simple reference counter.
 * 
 * @param <T>   the type of the referenced value
 */
public class ValueWithUseCount<T> {
    private T value;
    /**
     * The count starts at 0 and has no lower bound. Callers must keep increments and decrements
     * paired.
     */
    private int useCount;
    
    public ValueWithUseCount( T value ) {
        this.value = value;
        useCount = 0;
    }
    
    public T getValue() {
        return value;
    }
    
    public int getUseCount() {
        return useCount;
    }
    
    public void incrementUseCount() {
        useCount++;
    }
    public void decrementUseCount() {
        useCount--;
    }
}
