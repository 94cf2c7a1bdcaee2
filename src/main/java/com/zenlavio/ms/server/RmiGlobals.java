/*
 * Reads two RMI flags once, when the class loads; both default to true, and a log line is written
 * when either is turned off. One tunneling socket factory proxy is shared; setSocketFactoryToProxy
 * installs it JVM-wide through RMISocketFactory.
 */
package com.zenlavio.ms.server;

import java.io.IOException;
import java.rmi.server.RMISocketFactory;

/** Global configuration for RMI. */
public class RmiGlobals {

    public static final String UseDefaultKeyStoreConfigKey =
        "zenlavio.factfinder.rmi.useDefaultKeyStore";

    public static final String UseSslConfigKey = "zenlavio.factfinder.rmi.useSsl";

    private static final RMISocketFactory rmiSocketFactoryProxy = new TunnelingSocketFactoryProxy();

    public static RMISocketFactory rmiSocketFactory;

    /**
     * Read at class initialization only, so later changes to the configuration are not seen.
     */
    public final static boolean useDefaultKeyStore = Globals
        .getConfigBoolean(UseDefaultKeyStoreConfigKey, true);

    public final static boolean useSSL;
    static {
        if (!useDefaultKeyStore)
            Globals.Log
                .info("Default SSL KeyStore for RMI is disabled: " + UseDefaultKeyStoreConfigKey);
        useSSL = Globals.getConfigBoolean(UseSslConfigKey, true);

        // Log when SSL for RMI has been turned off.
        if (!useSSL)
            Globals.Log.info("SSL for RMI is disabled: " + UseSslConfigKey);
    }

    public static RMISocketFactory getRmiSocketFactoryProxy() {
        return rmiSocketFactoryProxy;
    }

    public static void setSocketFactoryToProxy() throws IOException {
        // RMISocketFactory.setSocketFactory can be set only once per JVM, and a second call
        // throws.
        RMISocketFactory.setSocketFactory(rmiSocketFactoryProxy);
    }
}
