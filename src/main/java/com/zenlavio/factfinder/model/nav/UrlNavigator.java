package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

/**
 * <p>Lists components that call an HTTP(S) URL of the same host name
 * and base url.  For example, {@code https://host/products/1001?sessionid=4321}
 * and {@code https://host/products/1002?sessionid=3208} are both calls to a URL with
 * the host {@code https://host} and the base url {@code /products/}.</p>
 *
 */
public class UrlNavigator extends ProcessNavigator {
    public static final String FolderLabel = "HTTP(S) URLs";

    private final String httpHost;
    private final String urlBucket;


    /**
     * A navigator for URLs that have the host and matched the UrlBucket specified.
     * @param host "protocol://host"
     * @param urlBucket url path (matches tx grouping).
     */
    @Deprecated
    public UrlNavigator(String host, String urlBucket)
    {
        this.httpHost = host;
        this.urlBucket = urlBucket;
    }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return ApplicationPolicyBuilder.makeSearchItemPolicy(new UrlPolicy(httpHost, urlBucket), FolderLabel);
    }

    public static class UrlPolicy implements ProcessMatchingPolicy {
        public static final long serialVersionUID = 6068502095390485364L;

        private final String httpHost;
        private final String urlBucket;

        public UrlPolicy(String httpHost, String urlBucket) {
            this.httpHost = httpHost;
            this.urlBucket = urlBucket;
        }

        /**
         * does this match?
         * @param process the item to match against
         * @return true if the process makes a request to this host, else false
         */
        @Override
        public boolean matches(com.zenlavio.factfinder.model.Process process) {
            return process.getHttpHostNames().contains(httpHost);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof UrlPolicy)) {
                return false;
            } else {
                UrlPolicy policy = (UrlPolicy) obj;
                return policy.httpHost.equals(this.httpHost) && policy.urlBucket.equals(this.urlBucket);
            }
        }

        @Override
        public int hashCode() {
            return httpHost.hashCode() ^ urlBucket.hashCode();                }

        @Override
        public String toString() {
            return httpHost + urlBucket;
        }

        @Override
        public String getUniqueText() {
            return "UrlPolicy=" + httpHost + " " + urlBucket;
        }
    }
}
