/*
 * Builds a search policy that matches processes by product name. The navigator stores one product
 * name. createAppPolicy wraps a new ProductNamePolicy around it under the Product Names label. The
 * policy checks a process's product name for exact String equality. Its equality, hash code and
 * unique text derive from the product name alone, so policies built from the same name are equal.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * A navigator for product names.
 * 
 * @see Process#getProductName()
 */
public class ProductNameNavigator extends ProcessNavigator {
    public static final String FolderLabel = "Product Names";

    /** The product name */
    private final String productName;

    /**
     * Creates a navigator for the product names.
     * 
     * @param theProductName
     *            a process's product name
     */
    public ProductNameNavigator(final String theProductName) {
        productName = theProductName;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder
                .makeSearchItemPolicy(new ProductNamePolicy(productName), FolderLabel);
    }

    /**
     * Returns <code>true</code> if the specified process is associated with the product name.
     */
    public static class ProductNamePolicy implements ProcessMatchingPolicy {
        public static final long serialVersionUID = -1356209502589440053L;

        private String productName;

        public ProductNamePolicy(final String name) {
            productName = name;
        }

        @Override
        public boolean matches(final Process process) {
            // Equals is called on the configured name, so it must be non-null; a process with no
            // product name just fails to match.
            return productName.equals(process.getProductName());
        }

        @Override
        public boolean equals(final Object object) {
            // Two policies are equal only when both are ProductNamePolicy instances with the same
            // name, consistent with hashCode using that name.
            return object instanceof ProductNamePolicy ? ((ProductNamePolicy) object).productName
                    .equals(productName) : false;
        }

        @Override
        public int hashCode() {
            return productName.hashCode();
        }

        @Override
        public String toString() {
            return productName;
        }

        @Override
        public String getUniqueText() {
            // The type prefix keeps this text apart from the bare name toString returns, e.g.
            // "ProductNamePolicy=X" versus "X".
            return "ProductNamePolicy=" + productName;
        }
    }

}
