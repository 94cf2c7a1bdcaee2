package com.zenlavio.ms.vmmap;

import com.zenlavio.ms.server.Globals;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;

import org.apache.commons.httpclient.contrib.ssl.SelfsignedOKX509TrustManager;

/**
 * <pre>
 * Class to provide initial definition of managed elements and managed object
 * references it uses.
 * </pre>
 */
public class BlueServiceConnection {
	/** Property that controls SSL certificate checking mode. */
	private static final String MODE_PROPERTY_NAME
			= "zenlavio.factfinder.vmware.certificateCheckingMode";

	/** Mode name indicating strict checking of certificates. */
	private static final String STRICT = "STRICT";

	/** Mode name indicating that self-signed certificates are accepted. */
	private static final String SELFSIGNEDOK = "SELFSIGNEDOK";

	/** Mode name indicating that no checking of certificates is performed. */
	private static final String NONE = "NONE";

	/** Default certificate checking mode. */
	private static final String DEFAULT_MODE = "NONE";

	/** Host name verifier that accepts every host name. */
	private static final class TautologicalHostnameVerifier
			implements HostnameVerifier {
		@Override
		public boolean verify(String u, SSLSession s) {
			return true;
		}
	}

	/** X.509 trust manager that accepts all certificates. */
	private static class NoCheckingTrustManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}
	}

	private static final String SVC_INST_NAME = "ServiceInstance";
	private VimService vimService;
	private VimPortType vimPort;
	private ServiceContent serviceContent;

	/**
	 * <pre>
	 * Default constructor for Connection.
	 * 
	 *  Be sure to call connect() on this Connection and disconnect()
	 *  once you are done using it.
	 * </pre>
	 */
	public BlueServiceConnection() {
		super();
	}

	public VimPortType getService() {
		return this.vimPort;
	}

	public ServiceContent getServiceContent() {
		return this.serviceContent;
	}

	/**
	 * Connects to the specified server.
	 * 
	 * @param url
	 *            server url
	 * @param username
	 *            name
	 * @param password
	 *            user password
	 * 
	 * @throws Exception
	 *             passing along any exception thrown by underlying network stack.
	 */
	public void connect(String url, String username, String password)
			throws Exception {
		Globals.Log.info("Connecting to vCenter at "
				+ url + " as " + username);
		disconnect();
		this.setCertificateMode();
		ManagedObjectReference svcInstRef = createServiceInstance();
		this.vimService = new VimService();
		this.vimPort = vimService.getVimPort();
		Map<String, Object> ctxt =
				((BindingProvider) vimPort).getRequestContext();
		ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
		ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
		serviceContent = vimPort.retrieveServiceContent(svcInstRef);
		vimPort.login(serviceContent.getSessionManager(), username,
				password, null);
		logConnectionDetails(serviceContent.getAbout());
	}

	/**
	 * <pre>
	 * Disconnects from the server specified in the initial connect().
	 * 
	 *  Logs out of the server, and cleans up any member variables.
	 * </pre>
	 * 
	 * @throws Exception
	 *             passing along any problems from underlying web service
	 *             libraries.
	 */
	public void disconnect() throws Exception {
		if (vimPort != null && serviceContent != null) {
			vimPort.logout(serviceContent.getSessionManager());
		}
		this.vimService = null;
		this.vimPort = null;
		serviceContent = null;
	}
	
	private void logConnectionDetails(AboutInfo aboutInfo) {
		Globals.Log.info("Connected to " + aboutInfo.getFullName() + " (" + aboutInfo.getOsType() + ")");		
	}

	/**
	 * <pre>
	 * Set the certificate mode (STRICT, SELFSIGNEDOK, NONE) for this
	 * client instance of BlueServiceConnection.
	 * </pre>
	 * 
	 * @throws NoSuchAlgorithmException
	 *             if the SSL context cannot be created
	 * @throws KeyManagementException
	 *             if the SSL context cannot be initialized
	 */
	private void setCertificateMode() throws NoSuchAlgorithmException,
			KeyManagementException {

		String certificateMode = Globals.getConfigString(MODE_PROPERTY_NAME, DEFAULT_MODE);

		Globals.Log.info(
				"VMware certificate checking mode is " + certificateMode);
		if (certificateMode.equalsIgnoreCase(STRICT)) {
			// Strict checking is the JVM's own behaviour; nothing to do.
			return;
		}

		X509TrustManager trustSuggestion = null;
		if (certificateMode.equalsIgnoreCase(SELFSIGNEDOK)) {
			try {
				trustSuggestion = new SelfsignedOKX509TrustManager(null);
			} catch (GeneralSecurityException gse) {
				Globals.Log.warn("Couldn't turn off checking for self-signed "
						+ "certificates. Defaulting to STRICT.");
				return;
			}
		} else {
			if (certificateMode.equalsIgnoreCase(NONE)) {
				trustSuggestion = new NoCheckingTrustManager();
			} else {
				Globals.Log.warn("Unrecognized certificate checking mode "
						+ certificateMode + ".  Defaulting to STRICT.");
				return;
			}
		}

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.getServerSessionContext().setSessionTimeout(0);
		sc.init(null, new TrustManager[] { trustSuggestion }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(
				new TautologicalHostnameVerifier());
	}

	private ManagedObjectReference createServiceInstance() {
		ManagedObjectReference svcInstRef = new ManagedObjectReference();
		svcInstRef.setType(SVC_INST_NAME);
		svcInstRef.setValue(SVC_INST_NAME);
		return svcInstRef;
	}
}
