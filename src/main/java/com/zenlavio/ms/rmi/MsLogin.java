/*
 * Acts as the remote entry point for logging in. After a license check, it authenticates through
 * JAAS and returns a new MsServer session built from the resulting LoginContext, the client and
 * the client type. On class load it first makes sure config/jaas.config exists and parses, writing
 * the bundled default otherwise, and points the JAAS login configuration property at that file.
 * During authentication the login modules' callbacks are sent to the remote RAuthUI, and its
 * answers are copied back into the original callback objects. A null answer from the UI is
 * rethrown as LoginCancelledException, and on express trials without a configured collector only
 * administrators get in.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.license.License;
import com.zenlavio.license.LicenseType;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.auth.BlueCallback;
import com.zenlavio.ms.auth.FactFinderPrincipal;
import com.zenlavio.ms.auth.LoginCancelledException;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.VersionUtils;
import com.sun.security.auth.login.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;

import org.apache.commons.lang3.StringUtils;

public class MsLogin extends BlueUnicastRemoteObject implements RLogin
{
    public static final String JAAS_CONFIG_FILENAME = "jaas.config";
    public static final String JAAS_CONFIG_LOCATION = "config/" + JAAS_CONFIG_FILENAME;

    static {
        // Make sure we have a valid jaas.config file to use
        
        boolean useLocalRealm = true; // write the default file unless a valid one is found
        
        // An existing file is kept only if ConfigFile can parse it; a parse failure backs it up
        // and falls through to writing the default.
        File jaasFile = new File(JAAS_CONFIG_LOCATION);
        if (jaasFile.exists())
        {
            try {
                new ConfigFile(jaasFile.toURI());
                useLocalRealm = false;
            } catch (Exception e) {
                Globals.Log.error("Failed to load jaas.config: " + e,e);
                IOUtils.backupFile(jaasFile);
            }
        }
        
        if (useLocalRealm) // no valid jaas file exists
        {
            Globals.Log.info("Writing default jaas.config to disk...");
            InputStream in = null;
            try {
                in = MsLogin.class.getResourceAsStream(JAAS_CONFIG_FILENAME);
                // The default is copied from a classpath resource named jaas.config next to this
                // class; a failure to copy is only logged, and the property below is set either
                // way.
                IOUtils.copyToFileFromStream(in, jaasFile);
            } catch (Exception e) {
                Globals.Log.warn("Failed to write default jaas.config to disk: " + e,e);
            } finally {
                Closer.close(in);
            }
        }
        
        // Set after the file check so that every LoginContext created later reads this file.
        System.setProperty("java.security.auth.login.config", JAAS_CONFIG_LOCATION);
    }

    
	public MsLogin() throws RemoteException
	{
	}

    @Override
    public String getSerializableChecksum() throws RemoteException {
        return VersionUtils.getSerializableChecksumString();
    }
    
    @Override
    public String getReleaseAndVersion() throws RemoteException {
        return VersionUtils.getSummaryString();
    }
    
	/**
	 * The license is checked before any credentials are requested; each successful login creates
	 * its own MsServer.
	 */
	@Override
	public RServer login(RAuthUI authUI, RClient client, ClientType type) throws Exception, RemoteException
	{
        License license = MsMain.getServer().getLicense();
        
        license.checkValid();
        
        LoginContext ctx = authenticate(authUI);
		return new MsServer(ctx, client, type);
	}

    private LoginContext authenticate(final RAuthUI authUI) throws LoginException
    {
        // Lets the catch block below tell a user cancel apart from a real failure, since ctx.login
        // reports both as a LoginException.
        final ObjectHolder<LoginCancelledException> cancelled = new ObjectHolder<LoginCancelledException>();
        
        // FactFinder names the entry in the JAAS configuration that selects the login modules.
        LoginContext ctx = new LoginContext("FactFinder", new CallbackHandler()
        {
            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
            {
                Callback[] responses = authUI.handle(callbacks);
                
                if (responses == null)
                {
                    cancelled.set(new LoginCancelledException());
                    // Throwing aborts ctx.login; the recorded cancellation is what the caller ends
                    // up receiving.
                    throw new UnsupportedCallbackException(callbacks[0], "User cancelled");
                }
                
                // Responses are matched to callbacks by index, so the UI must return them in the
                // same order and at least as many as it was given.
                for (int i = 0; i < callbacks.length; i++){
                    updateOriginalCallback(callbacks[i], responses[i]);
                }                
            }
        
        });
        
        try {
            ctx.login();
        } catch (LoginException ex) {
            
            if (cancelled.get() != null) {
                Globals.Log.info("User cancelled login");
                throw cancelled.get();
            }
            
            Globals.Log.error("LoginException: " + ex,ex);
            Throwable t = ex.getCause();
            if (t instanceof NamingException)
            {
                // drop the resolved object before rethrowing
                NamingException nex = (NamingException)t;
                nex.setResolvedObj(null);
            }
            throw ex;
        }
        
        License l = MsMain.getServer().getLicense();
        if (l.type == LicenseType.FactFinderExpressTrial &&
                StringUtils.isBlank(LicenseUtils.getCollectorIpOrHostName(l)))
        {
            // can't access this FF instance until it's configured, and that can only be done with 
            // a role of administrator
            
            FactFinderPrincipal p = FactFinderPrincipal.get(ctx.getSubject());
            // The authenticated subject's principal decides; a non-admin is refused with a
            // LoginException whose message is HTML-formatted.
            if (!p.isAdmin()) 
            {
                Globals.Log.error("Tried to login as guest before configuring trial collector.");
                throw new LoginException("<br /><br />The FactFinder Management Server has not been configured, and " +
                		"it can only be configured with an administrator account.<br/><br/>" +
                		"Please login with an administrator account, or contact your system administrator.");
            }
        }
        
        return ctx;
    }

    /**
     * Copies the remote UI's answers into the callback objects the login module holds, because the
     * objects the UI returns are separate from the originals.
     */
    protected void updateOriginalCallback(Callback original, Callback callback) throws UnsupportedCallbackException
    {
        if (original instanceof NameCallback){
            ((NameCallback)original).setName(((NameCallback)callback).getName());
        } else if (original instanceof PasswordCallback){
            ((PasswordCallback)original).setPassword(((PasswordCallback)callback).getPassword());
        } else if (original instanceof ChoiceCallback){
            // A single-selection choice takes only the first selected index from the response.
            if (((ChoiceCallback)original).allowMultipleSelections()){
                ((ChoiceCallback)original).setSelectedIndexes(((ChoiceCallback)callback).getSelectedIndexes());
            } else {
                ((ChoiceCallback)original).setSelectedIndex(((ChoiceCallback)callback).getSelectedIndexes()[0]);
            }
        } else if (original instanceof TextInputCallback){
            ((TextInputCallback)original).setText(((TextInputCallback)callback).getText());
        } else if (original instanceof TextOutputCallback){
            // nothing to do
        } else if (original instanceof LanguageCallback){
            ((LanguageCallback)original).setLocale(((LanguageCallback)callback).getLocale());
        } else if (original instanceof ConfirmationCallback){
            ((ConfirmationCallback)original).setSelectedIndex(((ConfirmationCallback)callback).getSelectedIndex());
        } else if (original instanceof AuthorizeCallback){
            ((AuthorizeCallback)original).setAuthorized(((AuthorizeCallback)callback).isAuthorized());
            ((AuthorizeCallback)original).setAuthorizedID(((AuthorizeCallback)callback).getAuthorizedID());
        } else if (original instanceof BlueCallback){
            ((BlueCallback)original).copyFrom((BlueCallback)callback);
         } else {
             // Any other callback type aborts the login; the cancel holder stays empty, so
             // authenticate logs it as an ordinary failure.
             throw new UnsupportedCallbackException(original, "Unexpected callback type: " + original.getClass().getName());
        }
    }
}
