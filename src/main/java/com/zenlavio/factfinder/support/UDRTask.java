/*
 * Sends the Management Server's version information as a JSON array by HTTP POST to a usage-data
 * service, as a timer task. Records that could not be sent are kept in a gzip-compressed file
 * under the support directory, one JSON object per line. The next run reads them back, deletes the
 * file, and sends them together with the new record. The static initializer creates that directory
 * and fixes the target URL once per class load, so later property changes are not seen until
 * reload.
 */
package com.zenlavio.factfinder.support;

import com.zenlavio.factfinder.support.data.MSVersionInfo;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UDRTask extends TimerTask {

    public static final String URLPropertyKey = "zenlavio.support.udr";
    public static final String WebServiceURI = "/udr/do";
    /**
     * Relative to the install directory; translated into an absolute path when the File field is
     * created.
     */
    public static final String SavedUDREntriesFile = "support/udr";

    public static final URL DefaultURL = SupportUtils.getDefaultURL("https://udr.ws.example-vendor.example",
                                                                    "https://udr.qa.ws.example-vendor.example",
                                                                    WebServiceURI);


    public static final URL TargetURL;
    public static final boolean HasValidURL;
    static {
        DirUtils.ensureDirectory(new File(DirUtils.translateToInstalledPath("support")));
        URL targetURLOrNull;
        boolean hasValidURL;
        try {
            targetURLOrNull = SupportUtils.getTargetURLOrNull(URLPropertyKey, WebServiceURI, DefaultURL);
            hasValidURL = true;
        } catch (MalformedURLException e) {
            targetURLOrNull = null;
            hasValidURL = false;
        }
        TargetURL = targetURLOrNull;
        HasValidURL = hasValidURL;
    }


    /**
     * serializeNulls makes null fields appear as explicit JSON nulls, both in the POST body and in
     * the saved file.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls();
    private final File previousEntriesFile = new File(DirUtils.translateToInstalledPath(SavedUDREntriesFile));



    public void run() {

        if ((UDRTask.isEnabled() || !HasValidURL) && ConsoleMain.getServerConnection() != null) {

            MSVersionInfo versionInfo;
            try {
                versionInfo = ConsoleMain.getServerConnection().getVersionInfo();
            } catch (RemoteException e) {
                Globals.Log.error("Could not retrieve version info from the Management Server. " + e, e);
                return;
            }

            // Stamped at collection time, so that an entry sent on a later run keeps the time it
            // was taken.
            versionInfo.setTimestamp(System.currentTimeMillis());
            List<MSVersionInfo> versionInfoList = new ArrayList<MSVersionInfo>();
            versionInfoList.add(versionInfo);

            if (previousEntriesFile.exists()) { // then we most likely failed submitting last time.
                loadPrevious(versionInfoList);
            }

            if (Globals.getConfigBoolean( "zenlavio.support.udr.json.debug", false)) {
                // for debugging, prints the JSON to the console:
                System.out.println(new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(versionInfoList.toArray(new MSVersionInfo[0])));
            }

            // Stays -1 when nothing is sent or an exception occurs, so the finally block treats
            // those cases as failures and saves the entries.
            int statusCode = -1;
            OutputStreamWriter writer = null;
            HttpURLConnection urlcon = null;
            try {
                // With a malformed property, no request is made, and the entries are saved to the
                // file instead.
                if (HasValidURL) {
                    urlcon = SupportUtils.openConnection(TargetURL);
                    urlcon.setDoOutput(true);
                    urlcon.setRequestMethod("POST");
                    urlcon.setRequestProperty("Content-type", "application/json");
                    urlcon.setUseCaches(false);

                    writer = new OutputStreamWriter(urlcon.getOutputStream());
                    writer.write(gsonBuilder.create().toJson(versionInfoList.toArray(new MSVersionInfo[0])));
                    // Closing the writer finishes the request body before getResponseCode reads
                    // the reply.
                    writer.close();

                    statusCode = urlcon.getResponseCode();
                }
            } catch (Exception e) {
                Globals.Log.error("There was an error communicating with the server: " + e, e);
            } finally {
                Closer.close(writer);
                Closer.disconnect(urlcon);

                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // keeps the entries for the next run.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    Globals.Log.info("UDR finished successfully.");
                } else {
                    Globals.Log.warn("UDR finished unsuccessfully: code=" + statusCode);
                    saveForLater(versionInfoList);
                }
            }

        }

    }


    /**
     * Appends the saved entries after the current one, in file order. If a line fails to read or
     * parse, the entries loaded before it are kept and the rest are lost, because the file is
     * deleted whether or not reading succeeded.
     */
    private void loadPrevious(List<MSVersionInfo> versionInfoList) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(previousEntriesFile))));
            Gson gson = gsonBuilder.create();
            String line = null;
            while ((line = reader.readLine()) != null) {
                versionInfoList.add(gson.fromJson(line, MSVersionInfo.class));
            }
            Globals.Log.info("Loaded UDR entries from '"+SavedUDREntriesFile+"'");
        } catch (Exception e) {
            Globals.Log.error("Error reading from '"+SavedUDREntriesFile+"': "+e, e);
        } finally {
            Closer.close(reader);
        }
        DirUtils.thoroughlyDelete(previousEntriesFile); // clean up to avoid re-sending the same records over and over.
    }


    private void saveForLater(List<MSVersionInfo> versionInfoList) {
        PrintWriter writer = null;
        try {
            // FileOutputStream truncates the file, so it is replaced by the current list rather
            // than added to.
            writer = new PrintWriter(new GZIPOutputStream(new FileOutputStream(previousEntriesFile)));
            // The list holds the current entry first, then the reloaded ones. With 13 entries,
            // only indices 0 to 8 are written, so the four last-loaded entries are dropped.
            int numEntriesToSave = Math.min(9, versionInfoList.size()); // keep at most the 9 newest entries
            Gson gson = gsonBuilder.create();
            for (int i = 0; i < numEntriesToSave; i++) {
                writer.println(gson.toJson(versionInfoList.get(i)));
            }
            Globals.Log.info("Saved "+numEntriesToSave+" UDR entries to '"+SavedUDREntriesFile+"'");
        } catch (Exception e) {
            Globals.Log.error("Error writing to '"+SavedUDREntriesFile+"': "+e, e);
        } finally {
            Closer.close(writer);
        }
    }

    /**
     * True when the default URL could be built from the base address and WebServiceURI.
     */
    public static boolean isValid() {
        return DefaultURL != null;
    }


    /**
     * Also requires that the property neither disables the service nor holds a malformed URL.
     */
    public static boolean isEnabled() {
        return isValid() && TargetURL != null;
    }


}
