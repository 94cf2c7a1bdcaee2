/*
 * Stand-in for the javax.jnlp.BasicService interface of the Java Web Start API, which is not
 * served by Maven Central. Only the member the program calls; no implementation exists here,
 * since ServiceManager.lookup never returns one outside Web Start.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {
    URL getCodeBase();
}
