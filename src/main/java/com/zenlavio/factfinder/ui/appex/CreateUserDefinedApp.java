/*
 * Menu action that opens the dialog for defining a user application under the given root policy,
 * using the stored parent component and tab.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.menu.UserDefinedAppDialog;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class CreateUserDefinedApp extends SwingRmiAdminAction
{
    private final JComponent parent;
    private final FactFinderTab tab;
    private final ApplicationRootPolicy rootPolicy;

    public CreateUserDefinedApp(String title, JComponent parent, FactFinderTab tab, ApplicationRootPolicy rootPolicy)
    {
        super(title);

        this.parent = parent;
        this.tab = tab;
        this.rootPolicy = rootPolicy;
    }

    /**
     * Creates a fresh dialog on each invocation, so no dialog state carries over between uses.
     */
    public void actionPerformed(ActionEvent e)
    {
        new UserDefinedAppDialog().interact(parent, rootPolicy, tab);
    }
}
