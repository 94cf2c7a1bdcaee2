/*
 * Builds the URLs and HTTP connections used by the support web-service tasks. getDefaultURL picks
 * the production or QA base address. getTargetURLOrNull then lets a Management Server property
 * override that default or switch the service off, and openConnection opens the resulting HTTP or
 * HTTPS URL.
 */
package com.zenlavio.factfinder.support;

import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.server.Globals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class SupportUtils {

    /**
     * Returns null for any protocol other than http or https, compared case-insensitively; https
     * connections are only cast, with no extra settings.
     */
    public static HttpURLConnection openConnection(URL targetURL) throws IOException {
        if ("http".equalsIgnoreCase(targetURL.getProtocol())) {
            return (HttpURLConnection) targetURL.openConnection();
        } else if ("https".equalsIgnoreCase(targetURL.getProtocol())) {
            HttpsURLConnection conn =(HttpsURLConnection) targetURL.openConnection();
            return conn;
        }
        return null;
    }


    /**
     * Uses the QA base when the server license's licensee starts with the prefix checked here,
     * ignoring case. A URL that cannot be built is logged and returned as null.
     */
    public static URL getDefaultURL(String prodBaseURL, String qaBaseURL, String servicePath) {
        String baseURL = prodBaseURL;
        if (StringUtils.startsWithIgnoreCase(ConsoleMain.getServerLicense().licensee, "ZenlaVio")) {
            baseURL = qaBaseURL;
        }
        URL defaultURL = null;
        try {
            defaultURL = new URL(baseURL + servicePath);
        } catch (Exception e) {
            Globals.Log.error("Could not initialize the default URL: "+e, e);
        }
        return defaultURL;
    }


    public static URL getTargetURLOrNull(String urlPropertyKey, String servicePath, URL defaultURL)
        throws MalformedURLException {
        String value = ConsoleMain.getMsProperties().getProperty(urlPropertyKey);
        URL targetURL = defaultURL;
        if (value == null) {
            targetURL = defaultURL;
        }
        else if (StringUtils.isBlank(value) ||
            ArrayUtils.contains(new String[]{"false", "off", "no"}, value.toLowerCase().trim())) {
            targetURL = null;
            Globals.Log.info(urlPropertyKey+" is disabled.");
        } else {
            try {
                targetURL = new URL(StringUtils.removeEnd(value, "/")+servicePath);
            } catch (MalformedURLException e) {
                // Logs only the part of the exception message before its first colon, then
                // rethrows so that callers can tell a malformed value from a disabled one.
                Globals.Log.error("'"+value+"' is not a valid value for "
                        +"'"+urlPropertyKey+"': "+StringUtils.substringBefore(e.getLocalizedMessage(), ":"));
                throw e;
            }
        }
        return targetURL;
    }

}
