/*
 * Builds an HTTP link to a console dashboard on this machine, using the web server's port.
 */
package com.zenlavio.web.api.utils;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.web.WebServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WebUriBuilder {

    public static String buildSlaDashboardUri(String dashboardId) {
        String hostname = "localhost";
        try {
            // Falls back to the local IP address, then to localhost if that fails too.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ignore) {
                Globals.Log.error("World Builder: failed to resolve hostname for dashboard: " + dashboardId);
            }
        }
        int port = WebServer.HTTP_PORT;
        return String.format("http://%s:%s/console/#/dashboard/%s", hostname, Integer.toString(port), dashboardId);
    }
}
