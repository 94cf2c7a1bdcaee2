package com.zenlavio.factfinder.ui.console;

import com.zenlavio.ms.auth.BlueCallback;
import com.zenlavio.ms.rmi.RAuthUI;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.PropertyUtils;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.lang3.ArrayUtils;

/**
	Handles authentication callbacks from the server using properties given on the command line.
  */
public class CommandLineAuthUI	extends	BlueUnicastRemoteObject	implements	RAuthUI	{

	/** the command line option used to pass authentication properties */
	public final static String AuthCliPrefix = "A";

	/** authentication properties keyed by callback prompt */
	final private Properties authProperties;

	/** Consists of an Option with the argName AuthCliPrefix  hasArgs(2) ValueSeparator ('=') and a description  */
	public static Option buildCommandLineAuthOption()	{
		// OptionBuilder holds static state, so these calls must stay together in this order and
		// end in create, which builds the option and resets the builder.
		OptionBuilder.withArgName( "property=value" );
		OptionBuilder.hasArgs( 2 ) ;
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription( "use value for given authentication property" );
		return OptionBuilder.create( AuthCliPrefix );
	}



	/** is there a -A property=value option */
	public static boolean hasCommandLineAuthentication(CommandLine line)	{ 
		// With hasArgs(2) and the '=' separator, each -A property=value pair becomes one entry of
		// these properties. True when at least one pair was given.
		return !line.getOptionProperties( AuthCliPrefix ).isEmpty(); 
	}

	/** builds a User Interface from the command line */
	public static RAuthUI buildAuthUiFrom(CommandLine line) throws RemoteException {
		return new CommandLineAuthUI(line);
	}


	/** builds a CommandLineAuthUI object from the authentication properties read on the client CommandLine  */
	public CommandLineAuthUI(CommandLine line) throws RemoteException {
		this( line.getOptionProperties( AuthCliPrefix ) );
	}

	/** builds a CommandLineAuthUI object from the given authentication properties  */
	public CommandLineAuthUI(Properties authProperties) throws RemoteException	{
		// Held as given. The static getAuthProp treats a null set as having no values.
		this.authProperties = authProperties;
	}

	@Override
	public Callback[] handle(Callback[] callbacks) 	throws IOException, UnsupportedCallbackException, RemoteException 	{
		// Callbacks are handled in order, and the first unsupported one throws and leaves the rest
		// unfilled. When called over RMI the arguments arrive as copies, so the filled-in array is
		// returned for the caller.
		for(Callback cb: callbacks)	handle(cb);
		return callbacks;
	}

	/**
	 * Handle the specified {@link Callback},
	 * @param callback the <code>Callback</code> to be handled.
	 * @throws IOException if input/output error occurs.
	 * @throws UnsupportedCallbackException if the callback type is not supported in command line form.
	 */
	private void handle(Callback callback) 	throws IOException,	UnsupportedCallbackException	{
		if(callback instanceof NameCallback)	{
			NameCallback nc = (NameCallback)callback;
			// The callback prompt is the lookup key. A missing entry sets a null name.
			String uname = getAuthProp( nc.getPrompt() );
			nc.setName( uname );
			Globals.Log.info("Attempting login as "+ uname);
		}
		else if(callback instanceof PasswordCallback)	{
			PasswordCallback pc = (PasswordCallback)callback;
			String pw = getAuthProp( pc.getPrompt() );
			// A missing password becomes an empty char array, never null.
			pc.setPassword( (pw!=null)?pw.toCharArray():ArrayUtils.EMPTY_CHAR_ARRAY );
		}
		else if(callback instanceof ChoiceCallback)
			throw new UnsupportedCallbackException(callback, "Choice not implemented in CLI form"); 
		else if (callback instanceof TextInputCallback) {
			TextInputCallback tc = (TextInputCallback)callback;
			tc.setText( getAuthProp( tc.getPrompt() ) );
		}
		else if (callback  instanceof TextOutputCallback) {
			TextOutputCallback tc = (TextOutputCallback)callback;
			Globals.Log.info( tc.getMessage() );
		}
		else if (callback  instanceof LanguageCallback) {
			LanguageCallback lc = (LanguageCallback)callback;
			lc.setLocale(Locale.getDefault());
		}
		else if (callback instanceof ConfirmationCallback)
			throw new UnsupportedCallbackException(callback, "Confirmation not implemented in CLI form");
		else if (callback instanceof AuthorizeCallback)
			throw new UnsupportedCallbackException(callback, "Authorize not implemented in CLI form");
		else if (callback instanceof BlueCallback)
			((BlueCallback)callback).handleCommandLineAuth(PropertyUtils.clone(authProperties));
		else 
			throw new UnsupportedCallbackException(callback,	"Unexpected callback type: "+ callback.getClass().getName());
	}

	
	/** look up a key in this object's authentication properties */
	private String getAuthProp(String key)
	{		
		return getAuthProp(authProperties, key);
	}
	
	
	/**
	 	get a specific key value, trying an exact match, then ignoring case, then ignoring non-word characters
	 */
	public static String getAuthProp(Properties authProperties, String key)
	{
		if (authProperties == null) return null;
		
		// There are three passes and the first hit wins: exact key, then ignoring case, then
		// ignoring non-word characters. For example, the prompt "User Name:" finds the key
		// username only in the third pass.
		String lookup = authProperties.getProperty(key);
		if (lookup != null) return lookup;
		
		Set<Object> set = authProperties.keySet();		
		// maybe case is incorrect		
		for (Object obj : set) 
		{
			// Properties iteration order is unspecified, so if several keys match in the same
			// pass, which value is returned is not fixed.
			if (((String) obj).equalsIgnoreCase(key))
				return authProperties.getProperty((String) obj);
		}
		
		// compare without non-word characters
		for (Object obj : set) 
		{
			if (strip((String) obj).equalsIgnoreCase(strip(key)))
				return authProperties.getProperty((String) obj);
		}	
		// Null when no pass matches.
		return null;
	}
	
	private static String strip(String key)
	{
		// \W+ removes every run of characters other than letters, digits and underscore, so
		// "User-Name:" becomes "UserName".
		return key.replaceAll("\\W+","");
	}
}
