/*
 * Turns a batch of JAAS callbacks from the server into one modal Swing dialog and writes the
 * user's answers back into the same callback objects. handle moves onto the Swing thread and calls
 * displayUI. displayUI asks buildUIFor for one AuthUIWidget per callback, lets each widget add its
 * components to a shared two-column MigLayout panel, and shows the dialog. Only when the user
 * picks Login does each widget's finish() copy its field values into its callback. handle then
 * returns the filled array, or null on cancel.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.auth.BlueCallback;
import com.zenlavio.ms.rmi.RAuthUI;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.SneakyThrow;

import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Locale;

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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Main Login UI. 
 */
public class ConsoleAuthUI
	extends BlueUnicastRemoteObject
	implements RAuthUI
{

	public ConsoleAuthUI() throws RemoteException 
	{
		super();
	}

	/**
	 * Main method. Also handle BlueCallbacks generically.
	 */
	@Override
	public Callback[] handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException, RemoteException 
	{
		// The holder carries displayUI's result out of the anonymous Runnable, because a local
		// captured by it must be final; it stays unset if displayUI never returns.
		final ObjectHolder<Boolean> continueWithLogin = new ObjectHolder<Boolean>();
		
		/*
		 * Always run the main login window on the Swing thread.
		 */
		BlueSwingUtilities.invokeNowOrWait(new Runnable() 
		{
			@Override
			public void run()
			{
				try
				{
					continueWithLogin.set(displayUI(callbacks));
				}
				catch (UnsupportedCallbackException e)
				{
					// run() cannot declare checked exceptions, so an unsupported callback is
					// rethrown unchecked instead of being swallowed.
					SneakyThrow.sneakyThrow(e);
				}
			}
		});
		
		// Only an explicit FALSE means cancel; TRUE, or a holder left unset, falls through and
		// returns the callbacks.
		if (Boolean.FALSE.equals(continueWithLogin.get()))
			// user pressed cancel
			return null;

		
		// The same array is returned, with its callbacks now filled in by the widgets' finish()
		// calls.
		return callbacks;
	}

	/**
	 * Synchronously displays the login dialog, allowing the user to edit the callback data.
	 * 
	 * Return true iff the user clicked "Login"
	 * @throws UnsupportedCallbackException
	 */
	protected boolean displayUI(final Callback[] callbacks) throws UnsupportedCallbackException
	{
		JPanel mainPanel = new JPanel(new MigLayout("wrap 2"));
		mainPanel.setOpaque(false);	
		
		// widgets[i] pairs with callbacks[i], and components are added in callback order, so the
		// dialog lists the fields in the order the callbacks arrived.
		final AuthUIWidget[] widgets = new AuthUIWidget[callbacks.length];
		
		// Build widgets
		for (int i = 0; i < callbacks.length; i++)
		{
			// An unsupported callback type throws here, before any dialog is shown.
			widgets[i] = buildUIFor(mainPanel, callbacks[i]);
			widgets[i].addUITo(mainPanel);
		}
		
		/*
		 * Wrap the fields in a LoginPanel if this is a name and password prompt, or a BlueCallback
		 */
		if (isNameAndPasswordCallback(callbacks) || isBlueCallback(callbacks))
		{
			// For a two-field name/password prompt or a single BlueCallback, the fields panel is
			// wrapped in a LoginPanel, and that wrapper becomes what the dialog shows.
			LoginPanel loginPanel = new LoginPanel();
			loginPanel.setFieldsPanel(mainPanel);
			mainPanel = loginPanel;
		}

		// The options array replaces the default OK/Cancel buttons, so the return value is an
		// index into it: 0 for Login, 1 for Cancel, and CLOSED_OPTION (-1) if the window is
		// closed. The currently focused window, which may be null, is used as the parent.
		int result = JOptionPane.showOptionDialog(
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), 
				mainPanel, 
				"FactFinder Console", 
				JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.PLAIN_MESSAGE, 
				null, 
				new Object[] {"Login", "Cancel"}, 
				"Login" // default option
				);
		
		// Closing the window (-1) counts as cancel, just like result 1.
		boolean okNotCancel = result == 0;
		
		// On cancel, finish() is skipped, so no callback is modified.
		if (!okNotCancel)
			return false;
		
		// Perform post-login actions
		for (AuthUIWidget widget : widgets)
			widget.finish();
		
		return true;
	}

	private static boolean isNameAndPasswordCallback(Callback[] callbacks)
	{
		// Matches only exactly two callbacks with the name first and the password second; for
		// example, [Password, Name] does not match.
		return callbacks.length == 2 && callbacks[0] instanceof NameCallback && callbacks[1] instanceof PasswordCallback;
	}
	
	private static boolean isBlueCallback(Callback[] callbacks)
	{
		return callbacks.length == 1 && callbacks[0] instanceof BlueCallback;
	}

	/**
	 * Build a UI element for the callback
	 * 
	 * @throws UnsupportedCallbackException 
	 */
	private static AuthUIWidget buildUIFor(JPanel mainPanel, Callback callback) throws UnsupportedCallbackException 
	{
		// The checks run in this order and the first instanceof match wins. A BlueCallback
		// supplies its own AuthUIWidget through buildUI().
		if (callback instanceof NameCallback)
		{
			return new NameWidget((NameCallback) callback);
		}
		else if (callback instanceof PasswordCallback) 
		{
			return new PasswordWidget((PasswordCallback) callback);
		}
		else if (callback instanceof ChoiceCallback) 
		{
			return new ChoiceWidget((ChoiceCallback) callback);
		}
		else if (callback instanceof TextInputCallback) 
		{
			return new TextInputWidget((TextInputCallback) callback);
		}
		else if (callback instanceof TextOutputCallback) 
		{
			return new TextOutputWidget((TextOutputCallback) callback);
		}
		else if (callback instanceof LanguageCallback) 
		{
			return new LanguageWidget((LanguageCallback) callback);
		}
		else if (callback instanceof ConfirmationCallback) 
		{
			return new ConfirmationWidget((ConfirmationCallback) callback);
		}
		else if (callback instanceof AuthorizeCallback)
		{
			return new AuthorizeWidget((AuthorizeCallback) callback);
		}
		else if (callback instanceof BlueCallback) 
		{
			return ((BlueCallback) callback).buildUI();
		}
		
		// Any other Callback type aborts the whole dialog.
		throw new UnsupportedCallbackException(callback, "Unexpected callback type: "
				+ callback.getClass().getName());
	}

	
	/**
	 * Represent a UI element for handling a callback. 
	 * The addUI method adds a label & UI component to the dialog, but should not
	 * yet do any conversions. <i>Then</i> finish() will overwrite the
	 * callback data with the Swing field values.
	 */
	public interface AuthUIWidget
	{
		/**
		 * add relevant fields to mainPanel, but do not perform
		 * the final conversion from the Swing UI to the callbacks
		 */
		public void addUITo(JPanel mainPanel);
		
		/**
		 * Perform conversion from the Swing components to the callbacks
		 */
		public void finish();
	}
	
	/**
	 * Widget for a NameCallback: a 40-column text field labelled with the prompt, which asks for
	 * focus when the dialog opens.
	 */
	public static class NameWidget implements AuthUIWidget
	{
		private final NameCallback callback;
		private JTextField textField;
		
		public NameWidget(NameCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel) 
		{
			mainPanel.add(new JLabel(callback.getPrompt()), "align right");
			
			textField = new JTextField(40); 
			// w 100:200:300 gives the field's min:preferred:max width, and wrap ends the
			// two-column row.
			mainPanel.add(textField, "wrap, w 100:200:300, align left");
			
			BlueSwingUtilities.requestDialogComponentFocusInWindow(textField);
		}

		@Override
		public void finish() 
		{
			// Runs only after Login and copies whatever text is in the field, including an empty
			// string.
			callback.setName(textField.getText());
			Globals.Log.info("Attempting login as " + textField.getText());
		}
	}
	
	public static class PasswordWidget implements AuthUIWidget 
	{
		private final PasswordCallback callback;
		private JPasswordField passField;

		public PasswordWidget(PasswordCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel) 
		{
			mainPanel.add(new JLabel(callback.getPrompt()), "align right");
			
			passField = new JPasswordField(40);
			// A zero echo char makes JPasswordField show the typed characters, which honours a
			// callback that asks for echo.
			if (callback.isEchoOn()) passField.setEchoChar('\0');
			mainPanel.add(passField, "wrap, w 100:200:300, align left");
		}

		@Override
		public void finish() 
		{
			// getPassword returns a char array, which is handed to the callback.
			callback.setPassword(passField.getPassword());
		}
	}

	public static class ChoiceWidget implements AuthUIWidget
	{
		private final ChoiceCallback callback;
		private JList listField;
		
		public ChoiceWidget(ChoiceCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel) 
		{
			mainPanel.add(new JLabel(callback.getPrompt()));
			listField = new JList(callback.getChoices());
			
			if (callback.allowMultipleSelections())
				listField.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			else
				listField.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			mainPanel.add(listField, "wrap");
		}

		@Override
		public void finish() 
		{
			// With nothing selected, the callback keeps whatever selection it already had.
			if (listField.getSelectedIndex() == -1)
				// no selection
				return;
			
			// Multi-select mode reports every selected index, so selecting rows 0 and 2 gives {0,
			// 2}; otherwise only the single index is set.
			if (callback.allowMultipleSelections())
				callback.setSelectedIndexes(listField.getSelectedIndices());
			else
				callback.setSelectedIndex(listField.getSelectedIndex());
		}
	}

	public static class TextInputWidget implements AuthUIWidget
	{
		private final TextInputCallback callback;
		private JTextField textField;

		public TextInputWidget(TextInputCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel)
		{
			mainPanel.add(new JLabel(callback.getPrompt()));
			
			textField = new JTextField(40);
			mainPanel.add(textField, "wrap");
		}

		@Override
		public void finish() 
		{
			callback.setText(textField.getText());
		}
	}
	
	/**
	 * Shows the callback's message as a label; there is nothing to write back.
	 */
	public static class TextOutputWidget implements AuthUIWidget 
	{
		private final TextOutputCallback callback;

		public TextOutputWidget(TextOutputCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel)
		{
			mainPanel.add(new JLabel(callback.getMessage()), "wrap");
		}

		@Override
		public void finish() 
		{
			// nothing
		}
	}
	
	/**
	 * Shows no field; on Login it answers with the JVM's default locale.
	 */
	public static class LanguageWidget implements AuthUIWidget 
	{
		private final LanguageCallback callback;

		public LanguageWidget(LanguageCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel) 
		{
			// nothing
		}

		@Override
		public void finish()
		{
			callback.setLocale(Locale.getDefault());
		}
	}

	/**
	 * Adds nothing and writes nothing, so a ConfirmationCallback is returned exactly as it
	 * arrived.
	 */
	public static class ConfirmationWidget implements AuthUIWidget 
	{
		private final ConfirmationCallback callback;

		public ConfirmationWidget(ConfirmationCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel)
		{
			// nothing
		}

		@Override
		public void finish() 
		{
			// nothing
		}
	}

	/**
	 * Adds nothing and writes nothing, so an AuthorizeCallback is returned exactly as it arrived.
	 */
	public static class AuthorizeWidget implements AuthUIWidget
	{
		private final AuthorizeCallback callback;

		public AuthorizeWidget(AuthorizeCallback callback)
		{
			this.callback = callback;
		}
		
		@Override
		public void addUITo(JPanel mainPanel)
		{
			// nothing
		}

		@Override
		public void finish() 
		{
			// nothing
		}
	}

}
