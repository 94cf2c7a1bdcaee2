/*
 * Menu action that excludes one policy's part from an application after the user confirms. It adds
 * the exclusion to a copy of the app list configuration and sends it, together with an unedited
 * copy, to the server. When the call succeeds it rebuilds the map's derived state so the exclusion
 * shows. The static confirm dialog is also usable on its own.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class ExcludeFromAppAction extends SwingRmiAdminAction
{
    private final YFilesModelMapper yfmm;

    private final ApplicationRootPolicy rootPolicy;
    private final ApplicationRootPolicy exclusionPolicy;

    public ExcludeFromAppAction(YFilesModelMapper yfmm, ApplicationRootPolicy rootPolicy, ApplicationRootPolicy exclusionPolicy)
    {
        super("Exclude \"" + exclusionPolicy.getNameForAppList() + "\" from application");

        this.yfmm = yfmm;
        this.rootPolicy = rootPolicy;
        this.exclusionPolicy = exclusionPolicy;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The question reuses the action's name, for example: Exclude "X" from application?
        if (!confirm("Exclude from App", getValue(Action.NAME) + "?"))
        {
            return;
        }

        // starting keeps the configuration as read, while alc receives the exclusion; both go to
        // the server together.
        final AppListConfiguration starting = ClientAppListConfiguration.getCurrentCopy();

        final AppListConfiguration alc = ClientAppListConfiguration.getCurrentCopy();

        alc.addApplicationExclusion(rootPolicy, exclusionPolicy);

        new SwingRmiCall("Excluding From App")
        {
            @Override
            public void call() throws Exception
            {
                ConsoleMain.getServerConnection().changeAppListConfiguration(starting, alc);
            }

            @Override
            public void success()
            {
                // Runs only after the server accepted the change, so the map is rebuilt only when
                // the exclusion took effect.
                yfmm.recreateDerivedState();
            }
        }.start();
    }

    /**
     * Returns true only when the first option, labelled with the title, is chosen; Cancel or
     * closing the dialog gives false. The null parent centers the dialog without an owning window.
     */
    public static boolean confirm(String title, String question)
    {
        Object[] options1 = new Object[] { title, "Cancel" };
        int option = JOptionPane.showOptionDialog(null, question, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options1, null);
        if (option != JOptionPane.YES_OPTION)
            return false;
        else
            return true;
    }
}
