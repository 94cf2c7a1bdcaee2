/*
 * Stand-in for javax.jnlp.ServiceManager of the Java Web Start API, which is not served by Maven
 * Central. This program never runs under Web Start, so no JNLP service exists: lookup always
 * throws UnavailableServiceException, as the real class does outside Web Start.
 */
package javax.jnlp;

public final class ServiceManager {
    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("Not running under Java Web Start: " + name);
    }
}
