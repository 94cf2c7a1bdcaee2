/*
 * Finds out which products have newer versions than those installed. The updates-service URL is
 * resolved once, in the static initializer, from the default address and an optional Management
 * Server property. getLatestVerionsFromWebService downloads the latest versions as a properties
 * file, and getInstalledVersionsFromMS asks the Management Server for its version summary.
 * computeOutOfDateVersions compares the two, field by field, for ShowUpdatesDialogTask.
 */
package com.zenlavio.factfinder.support;

import com.zenlavio.factfinder.support.data.MSVersionInfo;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.Closer;
import com.zenlavio.util.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;

public class UpdatesChecker {

    public static final String URLPropertyKey = "zenlavio.support.updates";
    public static final String WebServiceURI = "/latest";

    public static final URL DefaultURL = SupportUtils.getDefaultURL("http://updates.ws.example-vendor.example",
                                                                    "http://updates.qa.ws.example-vendor.example",
                                                                    WebServiceURI);


    /**
     * Null when the property disables the service or holds a malformed URL; a malformed value is
     * already logged by SupportUtils.
     */
    public static final URL TargetURL;
    static {
        URL targetURLOrNull;
        try {
            targetURLOrNull = SupportUtils.getTargetURLOrNull(URLPropertyKey, WebServiceURI, DefaultURL);
        } catch (MalformedURLException e) {
            targetURLOrNull = null;
        }
        TargetURL = targetURLOrNull;
    }


    /**
     * Walks MSVersionInfo.ProductVersionFields in order, so the LinkedHashMap lists components in
     * that order. A field is kept only when VersionUtils returns a newer latest version. An
     * IllegalArgumentException for one field is logged and only that field is skipped. An empty
     * result means everything is up to date.
     */
    public static Map<String,String> computeOutOfDateVersions(Properties latestVersions,
                                                              Map<String,String> installedVersions) {
        Map<String,String> notCurrent = new LinkedHashMap<String,String>(MSVersionInfo.ProductVersionFields.length);
        for (String field : MSVersionInfo.ProductVersionFields) {
            try {
                String lastVersion = VersionUtils.getLatestIfNewerOrNull(installedVersions.get(field),
                                                                         latestVersions.getProperty(field));
                if (lastVersion != null) {
                    notCurrent.put(field, lastVersion);
                }
            } catch (IllegalArgumentException e) {
                Globals.Log.warn("Ignoring value. "+e, e);
            }
        }
        return BlueCollections.unmodifiableMap(notCurrent);
    }


    public static Map<String,String> getInstalledVersionsFromMS() throws RemoteException {
        // Needs an open Management Server connection, since the call is made on ConsoleMain's
        // current server connection.
        return ConsoleMain.getServerConnection().getVersionInfo().versionSummary();
    }


    /**
     * Returns null only when no default URL exists. Unlike isEnabled, it falls back to DefaultURL
     * when the property disabled the service, which lets a forced check still run. The response is
     * parsed as key=value properties; I/O errors propagate after the stream and connection are
     * closed.
     */
    public static Properties getLatestVerionsFromWebService() throws IOException {
        if (!isValid())
            return null;
        URL targetURL = ObjectUtils.defaultIfNull(TargetURL, DefaultURL);
        Properties lastVersions = new Properties();
        HttpURLConnection urlCon = null;
        InputStream content = null;
        try {
            urlCon = SupportUtils.openConnection(targetURL);
            content = urlCon.getInputStream();
            lastVersions.load(content);
        } finally {
            Closer.close(content);
            Closer.disconnect(urlCon);
        }
        return lastVersions;
    }


    /**
     * Controls scheduled checks; forced checks in ShowUpdatesDialogTask bypass it.
     */
    public static boolean isEnabled() {
        return isValid() && TargetURL != null;
    }


    /** Whether a (non-null) DefaultURL could be built. */
    public static boolean isValid() {
        return DefaultURL != null;
    }
}
