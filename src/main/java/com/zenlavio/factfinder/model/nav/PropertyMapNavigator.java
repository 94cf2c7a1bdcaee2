package com.zenlavio.factfinder.model.nav;

import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

import java.util.Set;

/**
 * A navigator for property map entries.
 * 
 * @see PropertyMapKey
 */
public class PropertyMapNavigator extends ProcessNavigator {
    private final PropertyMapKey propertyMapKey;

    /**
     * The name of a value that should be contained in the {@link Process}' property map.
     */
    private final String value;

    /**
     * Creates a navigator for the process property map.
     * 
     * @param theKey
     *            the {@link PropertyMapKey} the navigator is for
     * 
     * @param name
     *            the name of a value that should be contained in the {@link Process}' property map
     */
    public PropertyMapNavigator(final PropertyMapKey theKey, final String name) {
        propertyMapKey = theKey;
        value = name;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        // The policy keeps only the key string. The folder label comes from the key's display name
        // rather than a fixed constant.
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new PropertyMapPolicy(
                propertyMapKey.getKey(), value), propertyMapKey.getDisplayName());
    }

    /**
     * Returns <code>true</code> if the specified process contains this key/name pair.
     */
    public static class PropertyMapPolicy implements ProcessMatchingPolicy {
        /**
         * Changing this value makes previously serialized instances fail to deserialize.
         */
        public static final long serialVersionUID = -5191143724149009925L;

        /**
         * The property map key
         */
        private final String key;

        /**
         * The name of a value that should be contained in the {@link Process}' property map.
         */
        private final String name;

        /** The associated property map key, only set in older serialized forms */
        private PropertyMapKey propertyMapKey;

        public PropertyMapPolicy(final String k, final String n) {
            key = k;
            name = n;
        }

        @Override
        public boolean matches(final Process process) {
            Set values = process.getPropertyMapValues(key);
            // If the process reports null values for the key, there is no match. Otherwise the
            // name must be one of that key's values.
            return values != null && values.contains(name);
        }

        @Override
        public boolean equals(final Object object) {
            return object instanceof PropertyMapPolicy ? ((PropertyMapPolicy) object).key.equals(key)
                    && ((PropertyMapPolicy) object).name.equals(name) : false;
        }

        @Override
        public int hashCode() {
            // XOR of both hashes, consistent with equals on key and name. If key and name are the
            // same string, the hash is 0.
            return key.hashCode() ^ name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }

        private Object readResolve() {
            // Older serialized forms carry a PropertyMapKey, and its key string is taken over. A
            // fresh instance is returned, so resolved instances never hold propertyMapKey.
            String myKey = (propertyMapKey == null) ? key : propertyMapKey.getKey();
            return new PropertyMapPolicy(myKey, name);
        }

        @Override
        public String getUniqueText() {
            // Both parts appear, e.g. key "env" and name "prod" give "PropertyMapPolicy=env -
            // prod".
            return "PropertyMapPolicy=" + key + " - " + name;
        }
    }

}
