package com.zenlavio.factfinder.ui.console;

import com.zenlavio.ms.server.ServerConfiguration;

/**
 * A place to store a cached copy of the server configuration, for convenience
 */
public class ClientMsConfiguration {
    private static ServerConfiguration TheServerConfiguration;

    public static synchronized void set(ServerConfiguration serverConfig) {
        TheServerConfiguration = serverConfig;
    }

    /**
     * Returns null until set has been called; after that, a fresh copy the caller may change.
     */
    public static synchronized ServerConfiguration getCurrentCopy() {
        return TheServerConfiguration == null ? null : new ServerConfiguration(TheServerConfiguration);
    }

}
