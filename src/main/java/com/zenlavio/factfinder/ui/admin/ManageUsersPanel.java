/*
 * Shows every user account from the client-side users configuration in a filterable, sortable,
 * single-selection table, and lets an administrator create, modify or delete accounts through
 * modal dialogs. Each action takes the configuration copy held at the last refresh as the
 * original. It builds a modified copy from ClientUsersConfiguration and hands both to save, which
 * sends them to the server and reloads the panel afterwards. The table and buttons reload only
 * while the panel is showing: when it becomes visible, or when the client configuration notifies
 * its listener. Deleting an administrator, or changing an administrator's role, is refused when
 * the copy would be left with zero administrator accounts.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.ValidatingTextComponent;
import com.zenlavio.factfinder.ui.console.ClientUsersConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.auth.FactFinderPrincipal;
import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.util.BlueEventListener;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class ManageUsersPanel extends AbstractAdminPanel
{
	public static final AdminAction ACTION = new AdminAction("userGroupConfig", "User Accounts", "User Account Management", null, 85);
	private static final String FeatureTitle = "Manage User Accounts";
	private static final String FeatureSubheading = "Assign roles and passwords";

	private BlueJideTable table;
	private UsersConfigurationTableModel tableModel;
	/**
	 * Created in the constructor but registered with ClientUsersConfiguration only in init, so
	 * notifications start once the widgets exist.
	 */
	private final BlueEventListener configChangeListener;

	private final JButton modifyButton = new JButton();
	private final JButton createButton = new JButton();
	private final JButton deleteButton = new JButton();
	/**
	 * Snapshot set by refreshUI. Each action captures it as the original configuration before
	 * opening a dialog, and the create dialog checks new names against it.
	 */
	private UsersConfiguration currentUserConfig;

	/**
	 * Read-only model over an array snapshot of principals, in the order the configuration returns
	 * them. Sorting and filtering happen in the wrapper models built in init, not here.
	 */
	private class UsersConfigurationTableModel extends AbstractTableModel
	{
		public static final int ACCOUNT_NAME_COLUMN = 0;
		public static final int ACCOUNT_ROLE_COLUMN = 1;

		private String[] columnNames =
		{
			"Username",
			"Role"
		};

		/**
		 * Starts empty, so the table has zero rows until the first refresh.
		 */
		private Object[] principals = {};

		public UsersConfigurationTableModel()
		{
		}

		public void refresh(UsersConfiguration userConfig)
		{
			// Replaces the whole row array, then fires a full data change so the wrapping filter
			// and sort models rebuild from the new rows.
			principals = userConfig.getAllUsersAsPrincipals().toArray();

			this.fireTableDataChanged();
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return (String.class);
		}

		@Override
		public String getColumnName(int column)
		{
			return columnNames[column];
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		@Override
		public int getRowCount()
		{
			return principals.length;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return(false);
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			// A column index other than the two defined ones falls through the switch and yields
			// null.
			FactFinderPrincipal principal = getPrincipalAt(row);
			Object rval = null;

			switch (column)
			{
				case ACCOUNT_NAME_COLUMN:
					rval = principal.getName();
					break;

				case ACCOUNT_ROLE_COLUMN:
					// The role column shows one of two fixed labels derived from isAdmin.
					rval = (principal.isAdmin() ? "Administrator" : "User");
					break;
			}

			return(rval);
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			throw new javax.help.UnsupportedOperationException();
		}

		public FactFinderPrincipal getPrincipalAt(int row)
		{
			// Takes a model row index, not a view row. Callers convert through the filter and sort
			// wrappers first.
			return ((FactFinderPrincipal) principals[row]);
		}
	}

	public ManageUsersPanel(AdminFrame adminFrame)
	{
		super(adminFrame, ACTION, AdminCategoryAction.SERVER);

		// Every configuration change just calls refreshUI, which does nothing while the panel is
		// hidden.
		configChangeListener = new BlueEventListener()
		{
			@Override
			public void eventHappened(Object event)
			{
				refreshUI();
			}
		};
	}

	@Override
	public AdminPanel init()
	{
		super.init();

		// The model must exist before the filter field, because the field wraps it and the field's
		// display model becomes the table's model.
		tableModel = new UsersConfigurationTableModel();
		table = new BlueJideTable();

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowResizable(true);
		table.setVariousRowHeights(true);
		table.setRowAutoResizes(true);

		// Filter field
		final int[] filterableColumns =
		{
			UsersConfigurationTableModel.ACCOUNT_NAME_COLUMN, UsersConfigurationTableModel.ACCOUNT_ROLE_COLUMN
		};

		final BlueQuickTableFilterField filterField = table.createFilterField(
			this.tableModel, filterableColumns);

		// From here on the table shows the filter field's display model, so view row indexes
		// differ from tableModel indexes whenever filtering or sorting applies.
		table.setModel(filterField.getDisplayTableModel());
		table.sortColumn(UsersConfigurationTableModel.ACCOUNT_NAME_COLUMN);

		// "Create" action
		createButton.setAction(new SwingRmiAdminAction("Create")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Captured before the dialog opens, so the saved pair reflects the configuration
				// shown when the action started, even if a refresh replaces currentUserConfig
				// meanwhile.
				final UsersConfiguration originalConfig = currentUserConfig;

				// Show the dialog
				CreateUserDialog dialog = new CreateUserDialog();
				// Built from the dialog's validated components, so this button follows the
				// username validation state.
				final JButton createActionButton = ValidatingTextComponent.createValidatingButton("Create",
					dialog.validatedComponents());

				// Option index 1 is the "Create" button
				if (JOptionPane.showOptionDialog(getAdminContext().getParentWindow(), dialog,
					"Create User",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
					new Object[]
					{
						"Cancel",
						createActionButton
					},
					createActionButton) != 1)
				{
					// showOptionDialog returns the index of the chosen option. Cancel (0) and a
					// closed window (-1) both end here without changes.
					return;
				}

				// Update the configuration
				UsersConfiguration modifiedUserConfig = ClientUsersConfiguration.getCurrentCopy();

				// The user is added to a fresh copy, leaving the captured original untouched.
				modifiedUserConfig.addUser(dialog.getUsername(),
					dialog.getRawPassword(), dialog.getIsAdmin());

				// Save the config
				save(originalConfig, modifiedUserConfig);
			}
		});

		// "Delete" action
		deleteButton.setAction(new SwingRmiAdminAction("Delete")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Maps the selected view row back to a model row. For example, if a filter leaves
				// only the third principal visible, view row 0 becomes model row 2.
				final int row = TableModelWrapperUtils.getActualRowAt(table.getModel(), table.getSelectedRow());
				final FactFinderPrincipal principal = tableModel.getPrincipalAt(row);
				final UsersConfiguration originalConfig = currentUserConfig;
				final UsersConfiguration modifiedUserConfig = ClientUsersConfiguration.getCurrentCopy();

				// Test removing the user to see if any administrators remain
				modifiedUserConfig.removeUser(principal.getName());

				// The removal is tried on the copy first. If the deleted account was an
				// administrator and the copy now counts zero administrators, the delete is refused
				// before any confirmation is asked.
				if (principal.isAdmin() && (modifiedUserConfig.numAdminUsers() == 0))
				{
					JOptionPane.showMessageDialog(getAdminContext().getParentWindow(),
						new String[]
						{
							"This operation would remove all Administrator accounts from your configuration!",
							"You should create at least one other Administrator account before deleting this one."
						}, "Delete User Failure", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Ask user to verify
				String[] options = {"Yes", "No"};

				final String[] dialogMessage;
				final int messageType;

				// When the selected principal equals the connected user, a warning with an extra
				// line about being logged out is shown instead of the plain question.
				if (ConsoleMain.getConnectedUser().equals(principal))
				{
					// User is deleting the user they're currently logged in as
					dialogMessage = new String[]
					{
						"You are about to delete the account that you are currently using! You will be logged out as a result!",
						"This will permanently remove this user account and related profile information from your configuration.",
						"Are you sure?"
					};

					messageType = JOptionPane.WARNING_MESSAGE;
				}
				else
				{
					dialogMessage = new String[]
					{
						"This will permanently remove this user account and related profile information from your configuration.",
						"Are you sure?"
					};

					messageType = JOptionPane.QUESTION_MESSAGE;
				}

				// "No" is the default option. Any result other than YES_OPTION, including closing
				// the dialog, cancels the delete.
				if (JOptionPane.showOptionDialog(getAdminContext().getParentWindow(),
					dialogMessage,
					"Confirm Delete User - " + principal.getName(),
					JOptionPane.YES_NO_OPTION, messageType, null, options,
					options[1]) != JOptionPane.YES_OPTION)
				{
					return;
				}

				// Save the configuration
				save(originalConfig, modifiedUserConfig);
			}
		});

		// "Modify" action
		modifyButton.setAction(new SwingRmiAdminAction("Modify")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				final int row = TableModelWrapperUtils.getActualRowAt(table.getModel(), table.getSelectedRow());
				final FactFinderPrincipal principal = tableModel.getPrincipalAt(row);
				final UsersConfiguration originalConfig = currentUserConfig;

				// Show the dialog
				ModifyUserDialog dialog = new ModifyUserDialog(principal);

				// Option index 1 is "Modify"
				if (JOptionPane.showOptionDialog(getAdminContext().getParentWindow(), dialog,
					"Modify User - " + principal.getName(),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
					new Object[]
					{
						"Cancel",
						"Modify"
					},
					"Modify") != 1)
				{
					return;
				}
				

				// Update the configuration
				UsersConfiguration modifiedUserConfig = ClientUsersConfiguration.getCurrentCopy();

				// Only the role is applied before the check. The check uses the principal's role
				// from before the change, so demoting the last administrator leaves zero and is
				// rejected.
				modifiedUserConfig.modifyUserRole(dialog.getUsername(), dialog.getIsAdmin());

				// Refuse a role change that would leave no administrator
				if (principal.isAdmin() && (modifiedUserConfig.numAdminUsers() == 0))
				{
					JOptionPane.showMessageDialog(getAdminContext().getParentWindow(),
						new String[]
						{
							"This operation would remove all Administrator accounts from your configuration!",
							"You should create at least one other Administrator account before changing this one."
						}, "Modify User Failure", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Modify password if present
				final String newPassword = dialog.getRawPassword();

				// The modify dialog returns null here unless Change Password was pressed, so by
				// default the stored password is left as it is.
				if(newPassword != null)
				{
					modifiedUserConfig.modifyUserPassword(dialog.getUsername(), newPassword);
				}

				// Save the config
				save(originalConfig, modifiedUserConfig);
			}
		});

		// Handle disabling actions when there is no selection/valid selection
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				// Intermediate events during a drag are skipped, so the buttons update once per
				// settled selection.
				if (evt.getValueIsAdjusting())
				{
					return;
				}

				updateButtonState();
			}
		});

		final JPanel panel = ((JPanel) this.getContentPane());

		panel.setLayout(new MigLayout("ins 0, fill"));
		panel.add(new JLabel("Filter:"), "split");
		panel.add(filterField, "growx, wrap");

		// The scroll pane spans the rows taken by the three buttons, which stack one per row to
		// its right.
		panel.add(new JScrollPane(table), "spany, growx, growy, gap 0 0 0 0");
		panel.add(createButton, "shrink, top, gap 0 0 0 0, wrap");
		panel.add(modifyButton, "shrink, top, gap 0 0 0 0, wrap");
		panel.add(deleteButton, "shrink, top, gap 0 0 0 0, wrap");

		ClientUsersConfiguration.addListener(this.configChangeListener);

		this.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent event)
			{
				// Reloads each time the panel becomes visible, picking up changes that arrived
				// while refreshUI was ignoring them.
				if ((0 != (event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)) && isShowing())
				{
					refreshUI();
				}
			}
		});

		return(this);
	}

	public void refreshUI()
	{
		// A hidden panel skips the reload; the hierarchy listener reloads it once it is shown.
		if (! isShowing())
		{
			return;
		}

		this.currentUserConfig = ClientUsersConfiguration.getCurrentCopy();

		// With no copy available, the table keeps its previous rows, but the buttons are still
		// updated.
		if (this.currentUserConfig != null)
		{
			this.tableModel.refresh(this.currentUserConfig);
		}

		updateButtonState();
	}

	private void updateButtonState()
	{
		// getSelectedRow is -1 with no selection. Only Delete and Modify depend on it; Create
		// stays as it is.
		boolean hasSelection = (table.getSelectedRow() != -1);

		deleteButton.getAction().setEnabled(hasSelection);
		modifyButton.getAction().setEnabled(hasSelection);
	}

	private void save(final UsersConfiguration originalConfig, final UsersConfiguration modifiedUserConfig)
	{
		// Runs the configuration change through SwingRmiCall and reloads the panel in doFinally,
		// so the table is re-read from ClientUsersConfiguration after each save attempt.
		new SwingRmiCall("Saving")
		{
			@Override
			public void call() throws Exception
			{
				ConsoleMain.getServerConnection().changeUsersConfiguration(originalConfig, modifiedUserConfig);
			}

			@Override
			public void doFinally()
			{
				ManageUsersPanel.this.refreshUI();
			}
		}.start();
	}

	@Override
	public String getName()
	{
		return(FeatureTitle);
	}

	@Override
	public String getSubheading()
	{
		return(FeatureSubheading);
	}

	/**
	 * Form panel used as the message of an option dialog. The constructor calls buildUI, so an
	 * overriding subclass creates the fields there.
	 */
	public class CreateUserDialog extends JPanel
	{
		protected ValidatingTextComponent validatedUsername;
		protected JTextField usernameField;
		protected JPasswordField passwordField;
		protected JComboBox roleComboBox;

		public CreateUserDialog()
		{
			super();

			this.setLayout(new MigLayout());
			this.buildUI();
		}

		public ValidatingTextComponent[] validatedComponents()
		{
			return(new ValidatingTextComponent[]
				{
					this.validatedUsername
				});
		}

		public String getUsername()
		{
			return usernameField.getText();
		}

		public boolean getIsAdmin()
		{
			// Compares the selected label, so combo index 1 means administrator.
			return "Administrator".equals(roleComboBox.getSelectedItem().toString());
		}

		public String getRawPassword()
		{
			// Builds a String from the password field's characters; unlike the modify dialog's
			// override, it never returns null.
			return new String(passwordField.getPassword());
		}

		protected void buildUI()
		{
			usernameField = new HintedTextField("User account name");
			roleComboBox = new JComboBox(new DefaultComboBoxModel(new String[] {"User", "Administrator"}));
			passwordField = new JPasswordField();

			this.validatedUsername = new ValidatingTextComponent(usernameField)
			{
				@Override
				public String getLimitsText()
				{
					// Returns null when the name is acceptable and a message otherwise. Duplicates
					// are checked against currentUserConfig.
					if (usernameField.getText().isEmpty())
					{
						return("A username must be specified");
					}
					else if(currentUserConfig.containsUsername(usernameField.getText()))
					{
						return("This username already exists");
					} else {
						return(null);
					}
				}

				@Override
				public void setOverlayVisible(boolean isVisible)
				{
					super.setOverlayVisible(isVisible);

					// The popup is shown, with argument 2000, only when the field has text, so an
					// untouched empty name gets only the overlay.
					if (isVisible && (! usernameField.getText().isEmpty()))
					{
						showInvalidPopup(2000);
					}
				}
			};

			this.add(new JLabel9Bold("Username"));
			this.add(validatedUsername, "wmin 150px, growx, wrap");

			this.add(new JLabel9Bold("Role"));
			this.add(roleComboBox, "wmin 150px, growx, wrap");

			this.add(new JLabel9Bold("Password"));
			this.add(passwordField, "wmin 150px, growx, wrap");

			BlueSwingUtilities.requestDialogComponentFocusInWindow(this.validatedUsername);
		}
	}

	/**
	 * Reuses the create form with the username fixed and the password field hidden until Change
	 * Password is pressed.
	 */
	public class ModifyUserDialog extends CreateUserDialog
	{
		/**
		 * Set when Change Password is pressed. It decides whether getRawPassword returns the
		 * field's text or null.
		 */
		private boolean passwordChanging = false;

		public ModifyUserDialog(FactFinderPrincipal principal)
		{
			super();

			// Runs after super() has already called this class's buildUI, so the fields exist
			// here.
			usernameField.setText(principal.getName());
			usernameField.setEditable(false);

			passwordField.setEnabled(false);
			passwordField.setVisible(false);

			// Index 1 is "Administrator" in the combo model, matching getIsAdmin.
			roleComboBox.setSelectedIndex(principal.isAdmin() ? 1 : 0);
		}

		@Override
		public String getRawPassword()
		{
			return passwordChanging ? new String(passwordField.getPassword()) : null;
		}

		@Override
		protected void buildUI()
		{
			// No validating wrapper is built here, so validatedUsername stays null for this dialog
			// and the username field is added directly.
			usernameField = new HintedTextField("User account name");
			roleComboBox = new JComboBox(new DefaultComboBoxModel(new String[] {"User", "Administrator"}));
			passwordField = new JPasswordField();

			this.add(new JLabel9Bold("Username"));
			this.add(usernameField, "wmin 150px, growx, wrap");

			this.add(new JLabel9Bold("Role"));
			this.add(roleComboBox, "wmin 150px, growx, wrap");

			this.add(new JLabel9Bold("Password"));
			JButton changePasswordButton = new JButton();
			changePasswordButton.setAction(new AbstractAction("Change Password")
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					// Show password field, hide button
					passwordChanging = true;
					changePasswordButton.setVisible(false);
					changePasswordButton.setEnabled(false);
					passwordField.setVisible(true);
					passwordField.setEnabled(true);

					// Update layout of dialog
					remove(changePasswordButton);
					// Removing the button and invalidating lets MigLayout give the row to the
					// password field.
					ModifyUserDialog.this.invalidate();
				}
			});
			// The button and the field share one cell through split; the field stays hidden until
			// the button is pressed.
			this.add(changePasswordButton, "split");
			this.add(passwordField, "growx, wrap");

			BlueSwingUtilities.requestDialogComponentFocusInWindow(roleComboBox);
		}
	}
}
