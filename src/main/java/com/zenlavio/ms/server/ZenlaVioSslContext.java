/*
 * Builds SSL contexts for the two sides of a connection from two PKCS12 key stores read from
 * classpath resources. Both stores are loaded once, when the class initializes, with the password
 * from getPassword. newSslContext takes its own keys from one store and trusts only the
 * certificates in the other, so each side accepts the other side's certificates.
 */
package com.zenlavio.ms.server;

import com.zenlavio.util.Closer;
import com.zenlavio.util.SneakyThrow;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ZenlaVioSslContext
{
    /**
     * The same password opens both stores and unlocks their private keys in newSslContext.
     */
    private static final char[] TOP_SEEKRIT_PASSWORD = getPassword();

    private final static String FACT_FINDER_CERTS = "/com/zenlavio/ms/server/resource/zenlavio-factfinder.p12";
    private final static String COLLECTOR_CERTS = "/com/zenlavio/ms/server/resource/zenlavio-collector.p12";

    private final static KeyStore backendKeyStore;
    private final static KeyStore nonBackendKeyStore;

    /**
     * Both stores load once, at class initialization. Any failure is handed to SneakyThrow rather
     * than leaving the fields null.
     */
    static
    {
        KeyStore tempBackend = null;
        KeyStore tempNonBackend = null;

        try
        {
            tempBackend = getKeystore(true);
            tempNonBackend = getKeystore(false);
        }
        catch (Exception e)
        {
        SneakyThrow.sneakyThrow(e);
        }

        backendKeyStore = tempBackend;
        nonBackendKeyStore = tempNonBackend;
    }

    public static char[] getPassword()
        {
        return "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        }
    public static SSLContext newSslContext(boolean forBackend)
        throws GeneralSecurityException, IOException
    {
        KeyStore localKeystore;
        KeyManagerFactory localKeyManagerFactory;

        // forBackend=true takes keys from backendKeyStore and trusts nonBackendKeyStore; false
        // reverses both choices.
        localKeystore = forBackend ? backendKeyStore : nonBackendKeyStore;
        localKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        localKeyManagerFactory.init(localKeystore, TOP_SEEKRIT_PASSWORD);

        // Trust the certificates of the other side
        KeyStore remoteKeystore = forBackend ? nonBackendKeyStore : backendKeyStore;
        TrustManagerFactory remoteKeyManagerFactory;
        remoteKeyManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        remoteKeyManagerFactory.init(remoteKeystore);

        // Each call builds a new context with a fresh SecureRandom over the same shared stores.
        SSLContext ret = SSLContext.getInstance("SSL");
        ret.init(localKeyManagerFactory.getKeyManagers(), remoteKeyManagerFactory.getTrustManagers(), new SecureRandom());

        return ret;
    }

    private static KeyStore getKeystore(final boolean backend)
        throws Exception
    {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        // backend=true loads the COLLECTOR_CERTS resource, and false loads FACT_FINDER_CERTS.
        final String resourceName = backend ? ZenlaVioSslContext.COLLECTOR_CERTS : ZenlaVioSslContext.FACT_FINDER_CERTS;
        final InputStream in = ZenlaVioSslContext.class.getResourceAsStream(resourceName);
        try
        {
            ks.load(in, ZenlaVioSslContext.TOP_SEEKRIT_PASSWORD);
        }
        finally
        {
            // The resource stream is closed whether or not loading succeeds.
            Closer.close(in);
        }
        return ks;
    }
}
