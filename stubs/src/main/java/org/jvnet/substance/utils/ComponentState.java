// Stub replacing Substance 4.x's org.jvnet.substance.utils.ComponentState (absent from the served Substance 5.3):
// the states a component is painted in.
package org.jvnet.substance.utils;

public enum ComponentState {
    DEFAULT, DISABLED_UNSELECTED
}
