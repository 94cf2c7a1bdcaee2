/*
 * Stand-in for the javax.jnlp.IntegrationService interface of the Java Web Start API, which is
 * not served by Maven Central. Only the members the program calls; no implementation exists here,
 * since ServiceManager.lookup never returns one outside Web Start.
 */
package javax.jnlp;

public interface IntegrationService {
    boolean hasDesktopShortcut();

    boolean removeShortcuts();

    boolean requestShortcut(boolean onDesktop, boolean inMenu, String subMenu);
}
