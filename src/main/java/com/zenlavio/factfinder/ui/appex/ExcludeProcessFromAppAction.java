/*
 * Menu action that excludes a chosen process pattern from an application. ProcessAppShapingDialog
 * asks the user which process-on-machine policy to exclude. The exclusion is added to a copy of
 * the app list configuration, which is sent with an unedited copy to the server. When the call
 * succeeds, the map's derived state is rebuilt.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class ExcludeProcessFromAppAction extends SwingRmiAdminAction
{
    private final com.zenlavio.factfinder.model.Process process;
    private final YFilesModelMapper yfmm;
    private final ApplicationRootPolicy rootPolicy;
    private final Component parentComponent;

    public ExcludeProcessFromAppAction(com.zenlavio.factfinder.model.Process process, YFilesModelMapper yfmm, ApplicationRootPolicy rootPolicy,
    		Component parentComponent)
    {
        // The process name is cut to 80 characters by elide so a long name doesn't stretch the
        // menu item.
        super("Exclude process " + BlueStringUtils.elide(process.getName(), 80) + " from application...");
        this.process = process;
        this.yfmm = yfmm;
        this.rootPolicy = rootPolicy;
        this.parentComponent = parentComponent;
    }

    public void actionPerformed(ActionEvent e)
    {
        // A null policy means the dialog was dismissed, and nothing is changed.
        ProcessOnMachinePolicy exclusionPolicy = ProcessAppShapingDialog.get("Exclude", process, parentComponent);
        if (exclusionPolicy == null) return;

        // starting keeps the configuration as read, while alc is the copy that gets the exclusion.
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
                // Rebuilds derived map state only after the server call succeeded.
                yfmm.recreateDerivedState();
            }
        }.start();
    }
}
