package com.zenlavio.factfinder.model;

/**
 * ModelSideController is a set of methods that allow the ModelNode
 * etc elements to cause the ModelGraph etc to dirty or make recalc
 * their stuff as needed.
 *
 */
public interface ModelSideController {
    void markLayoutDirty();
    void markFilthy();
    void recreateDerivedState();
}
