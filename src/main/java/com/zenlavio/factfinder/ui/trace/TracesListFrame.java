/*
 * Shows a Swing window that lists trace captures as stacked white panels. It comes in two
 * variants: a live one that rebuilds from ClientTraceMetadata whenever that data changes, and a
 * snapshot one built from a fixed metadata list. Each subclass supplies getTraceRFile and
 * updateTracesList. The base constructor sets up the layout and calls addComponents before
 * subclass fields are assigned, so both factory methods call updateTracesList only after
 * construction. Export buttons route to exportTrace, which copies the trace from the server chunk
 * by chunk into a temp file and then hands that file to SpoolTraceExporter to write the chosen
 * CSV.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.console.ClientTraceMetadata;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.RFile;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.ms.trace.TraceMetadataScraper.TraceMetadata;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CollectionUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import static com.zenlavio.factfinder.ui.console.ConsoleMain.getServerConnection;
import static com.zenlavio.ms.server.Globals.Log;
import static com.zenlavio.util.BlueStringUtils.elide;
import static com.zenlavio.util.DateUtils.millisToMinutesPlusSeconds;
import static com.zenlavio.util.DirUtils.safeFileNamePart;
import static com.zenlavio.util.DirUtils.thoroughlyDelete;
import static com.zenlavio.util.DurationUtils.getDurationString;

@SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter", "ThisEscapedInObjectConstruction"})
public abstract class TracesListFrame extends BlueFrame {


    // The metadata field starts as null, so this first updateTracesList never matches the previous
    // list and always builds the panels.
    public static TracesListFrame buildForLive() {
        LiveTracesListFrame answer = new LiveTracesListFrame();
        answer.updateTracesList();
        return answer;
    }


    private static class LiveTracesListFrame extends TracesListFrame {

        /**
         * Assigned inside addComponents, which runs during the superclass constructor. The field
         * has no initializer, so that value survives; adding an initializer here would overwrite
         * the button after it was placed.
         */
        private JButton stopAllButton;

        private List<TraceMetadata> metadata;


        /**
         * Every metadata change event funnels into updateTracesList, whose equality check skips
         * the rebuild when nothing differs.
         */
        private BlueEventListener traceUpdateListener = new BlueEventListener() {

            public void eventHappened(Object eventData) {

                updateTracesList();
            }
        };


        public LiveTracesListFrame() {

            super("Trace Manager");

            // Runs after the field initializers, so traceUpdateListener is already set when it is
            // registered.
            ClientTraceMetadata.addListener(traceUpdateListener);
        }


        @Override
        protected void addComponents() {

            stopAllButton = new JButton(new SwingRmiAction("Stop all traces") {

                public void actionPerformed(ActionEvent event) {

                    new SwingRmiCall("Stopping All Traces") {

                        @Override
                        public void call() throws Exception {

                            getServerConnection().stopAllTraces();
                        }

                    }.start();
                }
            });

            // The button is added before super.addComponents so it sits above the scroll pane that
            // the base class docks in the center; its width is fixed at 200 with an 8-pixel bottom
            // gap.
            getContentPane().add(stopAllButton, "alignx left, w 200!, gap 0 0 0 8, wrap");

            super.addComponents();
        }


        @Override
        protected RFile getTraceRFile(UUID id) throws IOException, RemoteException {

            return getServerConnection().getTraceFile(id);
        }


        @Override
        protected void updateTracesList() {

            // Works on a copy so the stored list can't change under the comparison; if the new
            // list equals the one last drawn, the panels are kept as they are.
            ArrayList<TraceMetadata> currentMetadata = new ArrayList<TraceMetadata>(ClientTraceMetadata.getCurrentCopy());
            if (currentMetadata.equals(metadata))
                return;

            metadata = currentMetadata;
            // Rebuilds every panel from scratch rather than patching the existing ones.
            traces.removeAll();

            boolean anyInProgress = false;

            for (TraceMetadata meta : metadata) {

                // Running traces get a progress panel with a Stop button, while finished ones get
                // a panel with Delete enabled.
                if (meta.isInProgress()) {

                    traces.add(new InProgressTracePanel(meta, stopAllButton));
                    anyInProgress = true;
                }
                else
                    traces.add(new FinishedTracePanel(meta, true, this));
            }

            // Stop all is enabled only if at least one trace is in progress, so an empty list
            // leaves it disabled.
            stopAllButton.setEnabled(anyInProgress);
            BlueSwingUtilities.reallyReallyRevalidate(traces);
        }
    }


    public static TracesListFrame buildForSnapshot(SnapshotMetadata snapMeta, List<TraceMetadata> metas) {

        // Snapshot frames have no listener, so this single call is the only time the list is
        // filled unless toFront refreshes it.
        SnapshotTracesListFrame answer = new SnapshotTracesListFrame(snapMeta.snapshotName, metas);
        answer.updateTracesList();
        return answer;
    }


    private static class SnapshotTracesListFrame extends TracesListFrame {

        private final List<TraceMetadata> metas;
        private final String snapshotName;


        public SnapshotTracesListFrame(String snapshotName, List<TraceMetadata> metas) {

            super("Traces in " + snapshotName);

            this.snapshotName = snapshotName;
            this.metas = metas;
        }


        @Override
        protected RFile getTraceRFile(UUID id) throws IOException, RemoteException {

            return getServerConnection().getSnapshotTraceFile(snapshotName, id);
        }


        @Override
        protected void updateTracesList() {

            // There is no change check here: each call discards and recreates all panels, and none
            // of them offers Delete.
            traces.removeAll();

            for (TraceMetadata meta : metas) {

                traces.add(new FinishedTracePanel(meta, false, this));
            }

            BlueSwingUtilities.reallyReallyRevalidate(traces);
        }
    }


    // This field is initialized before the constructor body runs, so it already exists when
    // addComponents uses it.
    protected final JPanel traces = new JPanel();


    // Private, so only the nested subclasses can extend it. The layouts must be set before
    // addComponents adds children with MigLayout constraints.
    private TracesListFrame(String title) {

        super(title);

        // One panel per row, each stretched to the full width of the column.
        traces.setLayout(new MigLayout("wrap 1, fillx", "fill"));
        getContentPane().setLayout(new MigLayout("ins 12"));

        addComponents();
    }


    protected void addComponents() {

        // Horizontal scrolling is turned off, so panels are squeezed to the viewport width and
        // only vertical scrolling appears.
        getContentPane().add(new JScrollPane(traces, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "dock center");
    }


    @Override
    public void pack() {

        Dimension size = getPreferredSize();

        // The preferred size plus padding is clamped to the range 550–800 wide and 400–600 high;
        // for example, a preferred size of 300×700 becomes 550×600.
        int desiredWidth = Math.min(800, size.width + 50);
        int desiredHeight = Math.min(600, size.height + 40);

        desiredWidth = Math.max(desiredWidth, 550);
        desiredHeight = Math.max(desiredHeight, 400);

        // Fixing the preferred size makes super.pack use the clamped value; a later pack starts
        // from this stored value rather than from the content.
        setPreferredSize(new Dimension(desiredWidth, desiredHeight));

        super.pack();
    }


    protected abstract RFile getTraceRFile(UUID id) throws IOException, RemoteException;


    protected abstract void updateTracesList();


    @Override
    public void toFront() {

        // Refreshes before raising the window, so reopening an existing frame shows current data.
        updateTracesList();

        super.toFront();
    }


    protected void exportTrace(final TraceMetadata meta) {

        // The suggested name is the agent name made filename-safe plus ".csv"; a null result means
        // the dialog was cancelled and nothing is exported.
        final File destFile = SpoolTraceExporter.presentFileDialog(this, safeFileNamePart(meta.agentName) + ".csv");
        if (destFile == null)
            return;

        Log.info("Exporting trace " + meta.traceId + " to " + destFile + "...");

        // The download and conversion run through SwingRmiCall, with this frame passed as its
        // owner.
        new SwingRmiCall("Exporting Trace File", this) {

            @Override
            public void call() throws Exception {

                RFile traceRFile = null;
                FileInputStream tempFileInputStream = null;
                FileOutputStream tempFileOutputStream = null;
                File tempFile = null;


                try {
                    // The raw trace is first written in full to a local temp file, because
                    // SpoolTraceExporter reads from a stream rather than from the remote file.
                    tempFile = File.createTempFile("factfinder", ".strc");

                    traceRFile = getTraceRFile(meta.traceId);
                    tempFileOutputStream = new FileOutputStream(tempFile);

                    // getNextChunk returning null marks the end of the file, so an empty trace
                    // gives an empty temp file.
                    byte[] buf = traceRFile.getNextChunk();
                    while (buf != null) {

                        tempFileOutputStream.write(buf);
                        buf = traceRFile.getNextChunk();
                    }

                    // Closing the output stream before opening the input stream ensures every
                    // written byte is in the file when it is read back.
                    Closer.close(tempFileOutputStream);

                    tempFileInputStream = new FileInputStream(tempFile);

                    SpoolTraceExporter.export(tempFileInputStream, destFile);

                    Log.info("Finished exporting trace " + meta.traceId + " to " + destFile);
                }
                finally {
                    // This runs on success or failure. Both streams are closed before the temp
                    // file is deleted so it isn't held open, and the remote file is released last.
                    Closer.close(tempFileInputStream);
                    Closer.close(tempFileOutputStream);
                    thoroughlyDelete(tempFile);
                    Closer.close(traceRFile);
                }
            }
        }.start();
    }


    // Common look for trace rows: an etched border over a white background.
    private static abstract class ATracePanel extends JPanel {

        public ATracePanel() {

            setBorder(BorderFactory.createEtchedBorder());
        }


        @Override
        public boolean isOpaque() {

        // Overriding both isOpaque and getBackground makes the white fill hold regardless of
        // setOpaque or setBackground calls.
        return true;
        }


        @Override
        public Color getBackground() {

            return Color.white;
        }
    }


    public static class FinishedTracePanel extends ATracePanel {

        public FinishedTracePanel(final TraceMetadata meta, boolean withDelete, final TracesListFrame frame) {

            // A two-column grid: the first column fills the width and the second is fixed at 100
            // pixels for buttons and sizes.
            setLayout(new MigLayout("wrap 2, fillx", "[fill]0[100!]"));

            add(new JLabel9Bold(meta.agentName), "");
            if (withDelete)
                add(new JButton(new SwingRmiAdminAction("Delete") {

                    public void actionPerformed(ActionEvent event) {

                        new SwingRmiCall("Deleting Trace") {

                            @Override
                            public void call() throws Exception {

                                getServerConnection().deleteTrace(meta.traceId);
                            }
                        }.start();
                    }
                }), "alignx right, wrap");
            else
                add(new JLabel(""), "wrap");

            Date date = new Date(meta.localStartTime);
            // Produces a line such as "Traced at <short time> on <short date> for <duration>",
            // with the time and date from the local start time.
            String info = "Traced at " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date) + " on " + SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(date) + " for " + getDurationString(meta.getBestDuration());

            add(new JLabel(info), "");

            add(new JLabel(meta.getFileSizeInKB()), "alignx right, wrap");

            // The protocol row appears only when protocols are expected. The TreeSet sorts the
            // display labels and merges duplicates before they are joined.
            if (!meta.expectedProtocols.isEmpty()) {

                Set<String> protocols = new TreeSet<String>();
                for (String lowerCaseName : meta.expectedProtocols) {

                    protocols.add(Protocol.get(lowerCaseName).getLabel());
                }

                String fullProtocolList = CollectionUtils.toSimpleCommaSeparatedList(protocols);
                // The label shows at most 40 characters of the list, and the tooltip keeps the
                // full list.
                String elidedProtocolsList = elide(fullProtocolList, 40);
                BlueLabel protocolsLabel = new BlueLabel("Protocols: " + elidedProtocolsList);
                protocolsLabel.setToolTipText(fullProtocolList);
                add(protocolsLabel, "");
            }

            // "newline, skip" starts a new row and leaves the first cell empty, so Export lines up
            // in the right-hand column under the size.
            add(new JButton(new SwingRmiAction("Export") {

                public void actionPerformed(ActionEvent event) {

                    frame.exportTrace(meta);
                }
            }), "newline, skip, alignx right");
        }
    }


    public static class InProgressTracePanel extends ATracePanel {

        private final JProgressBar progress;
        private final JLabel status;

        private final TraceMetadata metadata;


        public InProgressTracePanel(final TraceMetadata metadata, final JButton ref) {

            this.metadata = metadata;

            // Uses the same two-column grid as the finished panels: a name row, a status row with
            // the Stop button, then the progress bar.
            setLayout(new MigLayout("wrap 2, fillx", "[fill]0[100!]"));

            JLabel lab = new JLabel9Bold(metadata.agentName);

            add(lab, "");

            JButton stopButton = new JButton(new SwingRmiAction("Stop Trace") {

                public void actionPerformed(ActionEvent event) {

                    new SwingRmiCall("Stopping Trace") {

                        @Override
                        public void call() throws Exception {

                            // Stops by agent id rather than trace id.
                            getServerConnection().stopTrace(metadata.agentId);
                        }

                    }.start();
                }
            });

            add(new JLabel(""), "wrap");


            status = new JLabel(computeStatus());

            add(status, "");
            add(stopButton, "alignx right, wrap");

            // The bar counts whole seconds. For example, an expected duration of 300000 ms gives a
            // maximum of 300, and 120000 ms remaining gives a value of 180.
            progress = new JProgressBar(0, (int) (metadata.expectedDuration / 1000L));

            add(progress, "");

            progress.setValue((int) ((metadata.expectedDuration - metadata.remainingTime) / 1000L));
            status.setText(computeStatus());
        }


        private String computeStatus() {

            long remaining = metadata.remainingTime;

            // Rounds bytes up to whole KB: 0 gives 0, 1 to 1024 give 1, and 1025 gives 2.
            long fileSize = (metadata.fileSizeInBytes + 1023L) / 1024L;

            return millisToMinutesPlusSeconds(remaining) + " remaining, " + fileSize + " KB captured";
        }
    }
}
