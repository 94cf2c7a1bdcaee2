/*
 * Shows the details of one root transaction as a single column of labelled values, followed by
 * clickable links to bottleneck processes. DetailsModel reads the root entry's event when it is
 * built and turns the timestamp, response time, client name and IP, origin IP, protocol label and
 * result code into display strings. It also copies the mapper's bottleneck processes. The panel
 * constructor then adds a row for each value the model found. Clicking a process link clears every
 * selection in the mapper and nav-selects that process, and hovering over a link builds a
 * BottleneckToolTip for that target.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.ActionItem;
import com.zenlavio.factfinder.ui.components.BlueHeaderLabel;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ScrollablePanel;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.IRefreshablePanel;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.DateUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * This panel displays details of a root transaction entry and
 * links to any bottleneck processes.
 **/
public class RootTxDetailsPanel extends ScrollablePanel implements IRefreshablePanel {

    /**
     * Name rows use the shared property colours and a border with 5 pixels of left padding, so
     * names read as shaded headers above their indented values.
     */
    protected static final Color LABEL_FG_COLOR = ZenlaVioColors.PROPERTY_NAME_COLOR;
    protected static final Color LABEL_BG_COLOR = ZenlaVioColors.PROPERTY_NAME_BG_COLOR;
    protected static final Border LABEL_BORDER = new EmptyBorder(1,5,1,1);
    /**
     * SECTION_VGAP is the pixel height of the strut placed after each field or link group, and
     * VALUE_INDENT is the left gap in pixels placed before each value and link.
     */
    protected static final int SECTION_VGAP = 10;
    protected static final int VALUE_INDENT = 12;
    protected static final int SCROLLBAR_WIDTH = 0;

    /**
     * Holds the display strings and the mapper, and the link actions read the mapper from it only
     * when they are clicked.
     */
    private DetailsModel viewModel;

    /**
     * The model's constructor already runs refresh, so every value is ready before the delegated
     * constructor lays out the rows.
     */
    public RootTxDetailsPanel(TraceViewerEntry txEntry, YFilesModelMapper yFilesModelMapper){
        this(new DetailsModel(txEntry, yFilesModelMapper));
    }

    public RootTxDetailsPanel(DetailsModel viewModel){
        this.viewModel = viewModel;

        // flowy makes each add start a new row in a single column, and fillx with growx lets every
        // label stretch to the panel's width.
        setLayout(new MigLayout("ins 8 5 8 5, gap 0, fillx, flowy"));

        // Start Time and Response Time are always added, with the long time on the first value
        // line and the medium date on a second line beneath it.
        addField("Start Time", viewModel.getStartTime(), viewModel.getStartDate());
        addField("Response Time", viewModel.getResponseTime(), null);
        // Each optional row appears only when the model found a value, but protocol is set to an
        // empty string rather than null when the entry has none, so the Protocol row still shows.
        if(viewModel.client != null)
            addField("Client", viewModel.client, null);
        if(viewModel.proxyIp != null)
            addField("Proxied IP Addr", viewModel.proxyIp, null);
        if(viewModel.protocol != null)
            addField("Protocol", viewModel.protocol, null);
        if(viewModel.resultCode != null)
            addField("Result Code", viewModel.resultCode, null);
        // The links group is skipped for both a null and an empty bottleneck array.
        if(viewModel.bottlenecks != null && viewModel.bottlenecks.length > 0)
            addArrayLinks("Bottlenecks", viewModel.bottlenecks, ZenlaVioColors.COLOR_PROCESS_BOTTLENECK_FOREGROUND);
    }

    @Override
    public void refresh() {
    }

    /**
     * Adds a bold shaded name row with a 3 pixel bottom gap, then the first value indented by
     * VALUE_INDENT and rendered as HTML, then an optional second value, and finally a SECTION_VGAP
     * strut.
     */
    protected void addField(String label, String value1, String value2){
        BlueLabel labelComp = new BlueLabel(label)
            .bold()
            .color(RootTxDetailsPanel.LABEL_FG_COLOR)
            .background(RootTxDetailsPanel.LABEL_BG_COLOR)
            .noToolTip();
        labelComp.setBorder(LABEL_BORDER);
        add(labelComp, "gap 0 0 0 3, growx");
        add(new BlueLabel(value1).plain().html().noToolTip(), "gap "+RootTxDetailsPanel.VALUE_INDENT+" 0 0 0, growx");
        if (value2 != null)
            add(new BlueLabel(value2).plain().html().noToolTip(), "gap "+RootTxDetailsPanel.VALUE_INDENT+"  0 0 0, growx");
        add(Box.createVerticalStrut(RootTxDetailsPanel.SECTION_VGAP));
    }

    /**
     * Any target that is not a Process is cast to TestProcess, so each element must be one of
     * those two types. Each target becomes an indented link row, and a single strut closes the
     * group.
     */
    protected void addArrayLinks(String label, Object[] linkTargets, Color linkColor){
        BlueLabel labelComp = new BlueLabel(label)
            .bold()
            .color(RootTxDetailsPanel.LABEL_FG_COLOR)
            .background(RootTxDetailsPanel.LABEL_BG_COLOR)
            .noToolTip();
        labelComp.setBorder(LABEL_BORDER);
        add(labelComp, "gap 0 0 0 3, growx");

        for(final Object obj : linkTargets){
            ActionItem bottleneckLabel;

            if (obj instanceof Process) {
                Action a = new AbstractAction(((Process)obj).getName()) {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // Clearing first leaves the process as the only selected item instead of
                        // adding it to whatever was already selected.
                        viewModel.yFilesModelMapper.clearAllFormsOfSelectionForEverythingEveryWhere();
                        viewModel.yFilesModelMapper.setNavSelected((Process)obj, true, true);
                    }
                };

                // createToolTip is overridden so that each hover builds a BottleneckToolTip with
                // this target's details instead of a plain text tip.
                bottleneckLabel = new ActionItem(a, linkColor) {
                    @Override
                    public JToolTip createToolTip() {
                        BottleneckToolTip tt = new BottleneckToolTip(this, obj);
                        return tt;
                    }
                };
            }
            else {
                Action a = new AbstractAction(((TestProcess)obj).getName()) {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                    }
                };

                bottleneckLabel = new ActionItem(a, linkColor) {
                    @Override
                    public JToolTip createToolTip() {
                        BottleneckToolTip tt = new RootTxDetailsPanel.BottleneckToolTip(this, obj);
                        return tt;
                    }
                };
            }
            // Swing shows tooltips only for components that have tooltip text, so some text is set
            // here. What is actually displayed comes from createToolTip.
            bottleneckLabel.html().setToolTipText("test");
            add(bottleneckLabel, "gap "+VALUE_INDENT+"  0 0 0, growx");
        }
        add(Box.createVerticalStrut(RootTxDetailsPanel.SECTION_VGAP));
    }

    /**
     * Uses two columns: an explanation line spanning both, then header and value pairs for the
     * process and its machine, then a closing hint. For a Process, getMachine() must not return
     * null, because its name is read directly.
     */
    protected class BottleneckToolTip extends AFancyTip {
        public BottleneckToolTip(JComponent comp, Object obj){
            super(comp);

            tipPanel.setLayout(new MigLayout("", "[][fill]"));

            tipPanel.add(new BlueLabel("Process execution time > 50% of total transaction execution time"),
                    "top, wrap, span2");

            tipPanel.add(new BlueHeaderLabel("Process:"), "top");
            if (obj instanceof Process) {
                tipPanel.add(new BlueLabel(((Process) obj).getName()), "wrap");
                tipPanel.add(new BlueHeaderLabel("Machine:"), "top");
                tipPanel.add(new BlueLabel(((Process) obj).getMachine().getName()), "wrap");
            }
            else {
                tipPanel.add(new BlueLabel("process name"), "wrap");
                tipPanel.add(new BlueHeaderLabel("Machine:"), "top");
                tipPanel.add(new BlueLabel("machine name"), "top, wrap");
            }

            tipPanel.add(new BlueLabel("(click on link to navigate to machine)").color(ZenlaVioColors.DARK_GRAY_70), "span2");
        }
    }

    /**
     * Turns a root trace entry into display strings. The no-argument constructor leaves every
     * field unset, and refresh dereferences rootEntry and yFilesModelMapper, so both must be set
     * before it runs.
     */
    public static class DetailsModel {
        private TraceViewerEntry rootEntry;
        private TraceViewerEntry serverEntry;
        private YFilesModelMapper yFilesModelMapper;

        private String startDate;
        private String startTime;
        private String responseTime;
        private String client;
        private String server;
        private String proxyIp;
        private String protocol;
        private Object[] bottlenecks;
        private String resultCode;

        public DetailsModel(){
            // All the real work is done in refresh for this class so
            // we just construct an empty instance.
        }

        public DetailsModel(TraceViewerEntry txEntry, YFilesModelMapper yFilesModelMapper){
            this.rootEntry = txEntry;
            // If there is exactly one child event, remember it as the server entry.
            if(txEntry.getBfsCount() == 1)
                this.serverEntry = txEntry.getBfsMatches().iterator().next();
            this.yFilesModelMapper = yFilesModelMapper;
            // refresh reads yFilesModelMapper, so the mapper has to be assigned before this call.
            refresh();
        }

        public void refresh(){
            IEventNode event = rootEntry.getEvent();

            // The TimestampOffset value is added, in milliseconds, before formatting, so both the
            // date and the time strings show the shifted instant; for example, an offset of
            // 3,600,000 moves them one hour later than the raw Timestamp.
            Date localDate = new Date(getTimestamp());
            Date refDate = new Date(localDate.getTime() + getTimestampOffset());
            startDate = DateUtils.DATE_MEDIUM.format(refDate);
            startTime = DateUtils.TIME_LONG_MS.format(refDate);

            NumberFormat numberFormat = NumberFormat.getInstance();
            // Formatting uses the default locale, so a response time of 1234 becomes "1,234 ms"
            // under an English locale.
            responseTime = numberFormat.format(TraceViewerUtils.getResponseTime(event))+" ms";

            // The client value is html because we may display an IP in
            // brackets after the machine name.
            boolean hasMetricSourceNameMap = rootEntry.getMetricSourceNameMap() != null;
            
            String clientProcess = hasMetricSourceNameMap ? rootEntry.getMetricSourceNameMap().get("Client Process") : null;
            String clientMachineName = rootEntry.getClientMachineName();
            // ClientIPv4 is stored as an int and converted to dotted form; without that key
            // clientIp stays null.
            String clientIp = event.containsKey("ClientIPv4") ? DataUtils.IPv4ToString(event.getIntData("ClientIPv4")) : null;

            // Set up the client value.
            if(clientMachineName != null || clientIp != null){
                if (clientIp != null) {
                    if (clientMachineName == null)
                        clientMachineName = clientIp;
                    else if (!clientMachineName.equals(clientIp))
                        clientMachineName += " [" + clientIp + "]";
                }

                client = "<html>" + clientMachineName;
            }

            // proxyIp stays null unless the event carries OriginIPv4, and in that case the panel
            // omits the Proxied IP Addr row.
            if(event.containsKey("OriginIPv4")) {
                proxyIp = DataUtils.IPv4ToString(event.getIntData("OriginIPv4"));
            }
            
            String protocolName = rootEntry.getProtocol() != null ? rootEntry.getProtocol() : null;
            // Protocol.get converts the stored protocol name into the label that is shown.
            protocol = protocolName == null ? "" : com.zenlavio.factfinder.model.util.Protocol.get(protocolName).getLabel();

            // resultCode stays null without a ResultCode key, which hides the Result Code row;
            // otherwise it holds the plain decimal number.
            if(event.containsKey("ResultCode"))
                resultCode = Integer.toString(event.getIntData("ResultCode"));

            // bottlenecks is assigned only when the mapper reports processes with scalars;
            // otherwise it keeps its earlier value, which is null on the first run. The processes
            // are copied element by element into a Process array held as Object[].
            if (yFilesModelMapper.hasProcessesWithScalars()) {
                Process[] bproc = yFilesModelMapper.getBottleneckProcesses().toArray(new Process[0]);
                bottlenecks = new Process[bproc.length];
                for (int i = 0; i < bproc.length; i++) {
                    bottlenecks[i] = bproc[i];
                }
            }
        }

        public String getStartDate(){
            return startDate;
        }

        public String getStartTime(){
            return startTime;
        }

        public String getResponseTime(){
            return responseTime;
        }

        public String getResultCode(){
            return resultCode;
        }

        public long getTimestamp() {
            // Timestamp is read as date data in milliseconds since the epoch, which is the unit
            // new Date expects.
            return rootEntry.getEvent().getDateData("Timestamp");
        }

        public long getTimestampOffset() {
            return rootEntry.getEvent().getOptionalLongData("TimestampOffset");
        }


    }

    /**
     * Name holder that addArrayLinks accepts in place of a Process; its link action is empty and
     * its tooltip shows fixed text.
     */
    private static class TestProcess {
        private String name;

        public TestProcess(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
