/*
 * Menu action that turns a process into a new user-defined application. It shows a dialog with a
 * process-policy chooser and an optional name field. On confirmation it adds the chosen policy to
 * a copy of the current app list configuration and sends that copy, together with an untouched
 * copy, to the server. When the server call succeeds, it opens the app explorer on the new
 * application.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CreateUserDefinedProcessApp extends SwingRmiAdminAction
{
    private final com.zenlavio.factfinder.model.Process process;
    private final FactFinderTab tab;

    public CreateUserDefinedProcessApp(com.zenlavio.factfinder.model.Process process, FactFinderTab tab)
    {
        super("Create New Application for process " + process.getName() + "...");
        this.process = process;
        this.tab = tab;
    }

    public void actionPerformed(ActionEvent e)
    {
        String title = "Create New App";
        
        ProcessPolicyChooserPanel pppc = new ProcessPolicyChooserPanel(null, process, null, null);
        
        HintedTextField tf = new HintedTextField("(Optional) Custom name", 50);
        JPanel jp = new JPanel(new MigLayout("fill, gapy 10"));
        jp.add(pppc, "wrap");
        jp.add(tf);

        Object[] options = new Object[] { title, "Cancel" };
        
        // The first option, labelled with the title, maps to YES_OPTION; Cancel or closing the
        // dialog returns without changing anything.
        if (JOptionPane.showOptionDialog(tab, jp, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, 
                options, null) != JOptionPane.YES_OPTION)
            return;
        
        // Two separate copies are taken: alc is edited, while starting stays as read, and both are
        // passed to changeAppListConfiguration.
        final AppListConfiguration alc = ClientAppListConfiguration.getCurrentCopy();
        final AppListConfiguration starting = ClientAppListConfiguration.getCurrentCopy();

        final ProcessOnMachinePolicy pomp = pppc.getProcessOnMachinePolicy();
        
        alc.addUserDefinedApp(pomp);
        
        // A blank or all-whitespace entry leaves the application's name as addUserDefinedApp set
        // it; otherwise the trimmed text is made the primary name.
        if (!tf.getText().trim().isEmpty())
            alc.setApplicationNameAsPrimary(pomp, tf.getText().trim());
        
        new SwingRmiCall("Creating new app")
        {
            @Override
            public void call() throws Exception
            {
                ConsoleMain.getServerConnection().changeAppListConfiguration(starting, alc);
            }

            @Override
            public void success()
            {
                // Opens the explorer on an app policy built from the same process-on-machine
                // policy that was just added.
                tab.getOwningFrame().showAppExplorer(ApplicationPolicyBuilder.makeAppListAppPolicy(pomp), tab.getModelGraph());
            }
        }.start();
    }
}
