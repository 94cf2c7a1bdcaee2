/*
 * Policies that accept every model element, told apart only by a type label that drives equality,
 * hashing and their text forms.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.HostSystem;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;

/**
 * Matches every model element of the named type. Instances are made through the static factory methods.
 */
public class WildcardPolicy<T extends ModelElement> implements ModelElementMatchingPolicy<T> {
    public static final long serialVersionUID = 1941044479320904837L;
    
    /**
     * The label, e.g. "machine", is the only state, so any two policies from the same factory are
     * equal and hash alike.
     */
    private final String type;
    private WildcardPolicy(String typeName) {this.type = typeName;}
    
    @Override
    public boolean matches(ModelElement pm) {
        // The element is never inspected; every element of any kind is accepted.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof WildcardPolicy) ? ((WildcardPolicy<?>) obj).type.equals(this.type) : false;
    }
    
    @Override
    public int hashCode() {
        return type.hashCode();
    }
    
    @Override
    public String toString() {return "any " + type;}

    @Override
    public String getUniqueText() {
        return "WildcardPolicy=" + type;
    }
    
    /**
     * Each call makes a new instance, but it equals every other result of this factory; its
     * toString is "any machine".
     */
    public static ModelElementMatchingPolicy<Machine> createMachine() {
        return new WildcardPolicy<Machine>("machine");
    }
    
    public static ModelElementMatchingPolicy<com.zenlavio.factfinder.model.Process> createProcess() {
        return new WildcardPolicy<com.zenlavio.factfinder.model.Process>("process");
    }
    
    public static ModelElementMatchingPolicy<HostSystem> createHostSystem() {
        return new WildcardPolicy<HostSystem>("host system");
    }
}
