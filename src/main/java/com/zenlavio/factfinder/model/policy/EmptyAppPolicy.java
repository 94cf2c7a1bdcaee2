package com.zenlavio.factfinder.model.policy;

/**
 * An application policy with no components.
 */
public class EmptyAppPolicy extends AppListApplicationPolicy {
    public static final long serialVersionUID = -4480738790089002816L;

    /**
     * Each instance builds its own root, and that root keeps identity equality, so two instances
     * are never equal.
     */
    public EmptyAppPolicy() {
        super(new EmptyAppRootPolicy());
    }
}
