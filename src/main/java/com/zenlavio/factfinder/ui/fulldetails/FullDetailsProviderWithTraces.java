package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import javax.swing.JButton;

/**
 * <p>
 * A provider for a "full details" window that can show traces
 * of the given model element (<code>Process</code> or
 * <code>Machine</code>) and offer a triage report.
 * </p><p>
 * It also provides a method to fetch data from the Datastore that is used for
 * refresh.
 * </p>
 */
public interface FullDetailsProviderWithTraces extends FullDetailsProvider {

    /**
     * Runs inside a cancellable call on Refresh. The frame rebuilds its UI only if this completes
     * without throwing.
     */
    public void fetchModelData(ClientProgress progress) throws Exception;

    /**
     * May return null, in which case no triage button is shown.
     */
    public JButton createTriageReportButton();

    /**
     * May return null, in which case no traces button is shown.
     */
    public JButton createViewTracesButton(final BlueFrame ownerFrame);
}
