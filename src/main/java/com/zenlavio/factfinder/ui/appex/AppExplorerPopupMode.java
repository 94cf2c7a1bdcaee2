/*
 * Builds the right-click menus for the App Explorer application map. Each get...Popup method
 * returns a new ABlueAppMapContextMenu subclass, and its constructor adds items in a fixed order:
 * details and summaries, view toggles, alert and trace options, then correlation and new-tab
 * items. Each of these menus ends with runExtenders on the clicked object. getNodePopup chooses a
 * menu from the model node that yFilesModelMapper returns. A component under the mouse that
 * supplies its own menu takes precedence. The inner menus and the item factories at the end share
 * the inherited appMap and yFilesModelMapper, and several casts require appMap to be an
 * AppExplorerAppMap.
 */
package com.zenlavio.factfinder.ui.appex;

import A.A.H;
import A.A.Y;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.HostSystem;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.details.MachineDetails;
import com.zenlavio.factfinder.ui.details.ProcessDetails;
import com.zenlavio.factfinder.ui.details.ProcessGroupDetails;
import com.zenlavio.factfinder.ui.fulldetails.BoxToBoxEdgeFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.ClientCloudFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetailsProvider;
import com.zenlavio.factfinder.ui.fulldetails.SharedIpFullDetails;
import com.zenlavio.factfinder.ui.map.ABluePopupMode;
import com.zenlavio.factfinder.ui.map.BluePopup;
import com.zenlavio.factfinder.ui.map.render.IBlueContextMenu;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.menu.ViewAppProperties;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.factfinder.ui.trace.StartTraceDialog;
import com.zenlavio.factfinder.ui.trace.TraceExplorerAppMap;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class AppExplorerPopupMode extends ABluePopupMode {

  public AppExplorerPopupMode(AppExplorerAppMap appMap) {
    super(appMap);
  }

  @Override
  public JPopupMenu getPaperPopup(double x, double y) {
    clearSelection();
    return new AppExplorerPaperPopup();
  }

  @Override
  public JPopupMenu getNodePopup(Y node) {
    ModelNode modelNode = yFilesModelMapper.getModelNode(node);
    // ClientCloud is tested before Machine, and any other result throws. A null model node also
    // throws, because instanceof is false for null.
    if (modelNode instanceof ClientCloud) {
      ClientCloud cc = (ClientCloud) modelNode;
      return getClientCloudPopup(cc);
    } else if (modelNode instanceof Machine) {
      Machine machine = (Machine) modelNode;
      // A component found under the mouse inside the machine is cast to IBlueContextMenu and
      // builds its own menu, so such components must implement that interface or a
      // ClassCastException follows.
      Component comp = appMap.getView().getEditMode().getContextMenuComponentUnderMouse(node);
      if (comp != null) {
        IBlueContextMenu box = (IBlueContextMenu) comp;
        return box.getContextMenu(appMap);
      }

      // Shared IP machines get their own menu, and every other machine gets the standard machine
      // menu.
      if (machine instanceof SharedIpMachine) {
        return getSharedIpPopup(node);
      }
      return getMachinePopup(node);
    } else {
      throw new IllegalArgumentException("Uknown modelNode type: " + modelNode);
    }
  }

  @Override
  public JPopupMenu getMachinePopup(Y node) {
    return new MachinePopup(node);
  }

  @Override
  public JPopupMenu getSharedIpPopup(Y node) {
    return new SharedIpPopup(node);
  }

  public JPopupMenu getHostSystemPopup(Y node) {
    return new HostSystemPopup(node);
  }

  public JPopupMenu getCustomMachineLabelPopup(Y node) {
    return new CustomMachineLabelPopup(node);
  }

  /**
   * A true isCompressedAndContext drops the process-visibility toggles, app shaping and
   * correlation from the menu. A null datasetBuilders also drops correlation.
   */
  public JPopupMenu getProcessPopup(Process process, List<DatasetBuilder> datasetBuilders, boolean isCompressedAndContext) {
    return new ProcessPopup(process, datasetBuilders, isCompressedAndContext);
  }

  public JPopupMenu getProcessGroupPopup(ProcessGroup processGroup, List<DatasetBuilder> datasetBuilders, boolean isCompressedAndContext) {
    return new GroupPopup(processGroup, datasetBuilders, isCompressedAndContext);
  }

  @Override
  public JPopupMenu getEdgePopup(H edge) {
    return new EdgePopup(edge);
  }

  private JPopupMenu getClientCloudPopup(ClientCloud cc) {
    return new ClientBoxPopup(cc);
  }

  /**
   * Menu for empty map space. The non-transactional toggle appears only when the app contents
   * allow it, and it offers only the action opposite to the current state: hide while showing,
   * show while hidden.
   */
  class AppExplorerPaperPopup extends ABlueAppMapContextMenu {

    AppExplorerPaperPopup() {
      super(appMap);
      if (yFilesModelMapper.getAppContents().canShowNonTransactionalComponents()) {
        if (yFilesModelMapper.getAppContents().isShowingNonTransactionalComponents()) {
          add(hideNonTransactionalComponents());
        } else {
          add(showNonTransactionalComponents());
        }
      }
      add(showAllSelfLinks());
      add(hideAllSelfLinks());
      add(showMoreDetail());
      add(showLessDetail());
      add(showAllBackends());
      add(hideAllBackends());
      addSeparator();
      // The selected application is used without a null check, so one must be selected whenever
      // this menu is built.
      Application app = appMap.getHolder().getSelectedApplication();
      if (app.shouldShowAppProperties()) {
        add(new ViewAppProperties(appMap, app));
      }
      if (StartTraceDialog.isTracingAvailable(getYFilesModelMapper())) {
        add(traceAllMachines());
      }
      addSeparator();
      add(generateReport(null, null));
      runExtenders(appMap);
    }
  }

  class MachinePopup extends ABlueAppMapContextMenu {

    public MachinePopup(Y graphNode) {
      super(appMap);
      ModelNode modelNode = yFilesModelMapper.getModelNode(graphNode);
      // A node with no model object gets a menu with none of the items below, rather than failing
      // on the cast.
      if (modelNode == null) {
        return;
      }
      Machine machine = (Machine) modelNode;
      // The TreeSet merges MachineLaunchScript values from every process on the machine, removing
      // duplicates and sorting them in natural String order. For example, processes holding {b, a}
      // and {a} produce two items, a then b.
      Set<String> machineLaunchScripts = new TreeSet<String>();
      for (com.zenlavio.factfinder.model.Process process : machine.getAllProcesses()) {
        if (process.hasPropertyMapValues("MachineLaunchScript")) {
          machineLaunchScripts.addAll(process.getPropertyMapValues("MachineLaunchScript"));
        }
      }
      for (String machineLaunchScript : machineLaunchScripts) {
        add(launchMachineLaunchScript(machine, machineLaunchScript));
      }
      add(showMachineFullDetails(machine));
      add(showMachineSummary(machine));
      addSeparator();
      // The realizer for this node must be a MachineNodeRealizer. It is also used below for its
      // non-app group check and its sparkline datasets.
      MachineNodeRealizer machineNodeRealizer = (MachineNodeRealizer) yFilesModelMapper.getModelNodeRealizer(graphNode);
      // Expanded machines get the process, self-link and both detail toggles, while collapsed ones
      // get only show more detail. More processes is offered only when non-app groups exist but
      // are not being shown.
      if (yFilesModelMapper.isMachineExpanded(machine)) {
        if (yFilesModelMapper.isShowingNonAppGroups(machine)) {
          add(fewerProcesses(machine));
        } else if (machineNodeRealizer.hasNonAppGroups()) {
          add(moreProcesses(machine));
        }
        add(showOrHideSelfLinks(machine));
        add(showMoreDetail(machine));
        add(showLessDetail(machine));
      } else {
        add(showMoreDetail(machine));
      }
      addBackEndLinksHiddenOptions(machine);
      addSeparator();
      addAlertOptions(machine);
      if (machine.canBeTraced()) {
        add(startTrace(machine));
      }
      addSeparator();
      // Trace explorer maps get no correlation item. Elsewhere the item uses the datasets of the
      // machine's sparkline chart and the AppExplorerAppMap's app policy.
      if (!(appMap instanceof TraceExplorerAppMap)) {
        add(correlate(machine, machineNodeRealizer.machineSparkLine.getChart().getChartBuilder().getDatasetBuilders(true), ((AppExplorerAppMap) appMap).getAppPolicy()));
      }
      add(exploreMachineInNewTab(machine));
      add(new CustomMachineLabelConfigMenuItem(machine));
      runExtenders(machine);
    }

  }

  /**
   * Process-group menu; the target machine is taken from the group rather than from a node.
   */
  class GroupPopup extends ABlueAppMapContextMenu {

    public GroupPopup(ProcessGroup processGroup, List<DatasetBuilder> datasetBuilders, boolean isCompressedAndContext) {
      super(appMap);
      Machine machine = processGroup.getMachine();
      add(showMachineFullDetails(machine));
      add(showProcessGroupSummary(processGroup));
      addSeparator();
      // The realizer is looked up by machine here, not by node, and the process toggles are
      // skipped in compressed context.
      if (!isCompressedAndContext) {
        MachineNodeRealizer machineNodeRealizer = (MachineNodeRealizer) yFilesModelMapper.getModelNodeRealizer(machine);
        if (yFilesModelMapper.isShowingNonAppGroups(machine)) {
          add(fewerProcesses(machine));
        } else if (machineNodeRealizer.hasNonAppGroups()) {
          add(moreProcesses(machine));
        }
      }
      if (yFilesModelMapper.isMachineExpanded(machine)) {
        add(showOrHideSelfLinks(machine));
      }
      addBackEndLinksHiddenOptions(machine);
      addSeparator();
      addAlertOptions(processGroup);
      if (machine.canBeTraced()) {
        add(startTrace(machine));
      }
      if (!isCompressedAndContext) {
        addAppShapingForGroup(processGroup);
      }
      addSeparator();
      // Correlation needs both a non-compressed context and datasets supplied by the caller.
      if (!isCompressedAndContext && datasetBuilders != null) {
        add(correlate(processGroup, datasetBuilders, ((AppExplorerAppMap) appMap).getAppPolicy()));
      }
      add(exploreMachineInNewTab(machine));
      runExtenders(processGroup);
    }

  }

  /**
   * Menu for a single process. Unlike the machine menu, its launch scripts come only from this
   * process's ProcessLaunchScript values, still de-duplicated and sorted by the TreeSet.
   */
  class ProcessPopup extends ABlueAppMapContextMenu {

    public ProcessPopup(Process process, List<DatasetBuilder> datasetBuilders, boolean isCompressedAndContext) {
      super(appMap);
      Machine machine = process.getMachine();
      Set<String> processLaunchScripts = new TreeSet<String>();
      if (process.hasPropertyMapValues("ProcessLaunchScript")) {
        processLaunchScripts.addAll(process.getPropertyMapValues("ProcessLaunchScript"));
      }
      for (String processLaunchScript : processLaunchScripts) {
        add(launchProcessLaunchScript(process, processLaunchScript));
      }
      // Open Process Explorer is listed before the machine details and the process summary.
      add(showProcessExplorer(process));
      add(showMachineFullDetails(machine));
      add(showProcessSummary(process));
      addInternetSearchForProcess(process);
      addSeparator();
      if (!isCompressedAndContext) {
        MachineNodeRealizer machineNodeRealizer =
          (MachineNodeRealizer) yFilesModelMapper.getModelNodeRealizer(machine);
        if (yFilesModelMapper.isShowingNonAppGroups(machine)) {
          add(fewerProcesses(machine));
        } else if (machineNodeRealizer.hasNonAppGroups()) {
          add(moreProcesses(machine));
        }
      }
      if (yFilesModelMapper.isMachineExpanded(machine)) {
        add(showOrHideSelfLinks(machine));
      }
      addBackEndLinksHiddenOptions(machine);
      addSeparator();
      addAlertOptions(process);
      if (machine.canBeTraced()) {
        add(startTrace(machine));
      }
      if (!isCompressedAndContext) {
        addAppShapingForProcess(process);
      }
      addSeparator();

      if (!isCompressedAndContext && datasetBuilders != null) {
        add(correlate(process, datasetBuilders, ((AppExplorerAppMap) appMap).getAppPolicy()));
      }
      add(exploreMachineInNewTab(machine));
      runExtenders(process);
    }

  }

  /**
   * Unlike the other node menus, this one does not depend on an existing chart for correlation. It
   * builds its own single frozen dataset from the shared IP machine's average response time to
   * clients, labelled with the machine's name.
   */
  class SharedIpPopup extends ABlueAppMapContextMenu {

    public SharedIpPopup(Y node) {
      super(appMap);
      SharedIpMachine sharedIpMachine = (SharedIpMachine) yFilesModelMapper.getModelNode(node);
      add(showSharedIpInformation(sharedIpMachine));
      add(showSharedIpFullDetails(sharedIpMachine));
      add(saveSnapshot());
      add(exploreSharedIpInNewTab(sharedIpMachine));
      List<DatasetBuilder> datasetBuilders = new ArrayList<DatasetBuilder>();
      DatasetBuilder datasetBuilder = DatasetBuilder.start()
          .data(sharedIpMachine.getAverageResponseTimeToClientsMetric(), MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd, sharedIpMachine.getName())
          .frozen()
          .create();
      datasetBuilders.add(datasetBuilder);
      add(correlate(sharedIpMachine, datasetBuilders, ((AppExplorerAppMap) appMap).getAppPolicy()));
      runExtenders(sharedIpMachine);
    }

  }

  /**
   * Process and self-link toggles appear only for expanded machines. Alert options appear only
   * when the machine has a host system.
   */
  class HostSystemPopup extends ABlueAppMapContextMenu {

    public HostSystemPopup(Y node) {
      super(appMap);
      Machine machine = (Machine) yFilesModelMapper.getModelNode(node);
      if (yFilesModelMapper.isMachineExpanded(machine)) {
        MachineNodeRealizer machineNodeRealizer = (MachineNodeRealizer) yFilesModelMapper.getModelNodeRealizer(node);
        if (yFilesModelMapper.isShowingNonAppGroups(machine)) {
          add(fewerProcesses(machine));
        } else if (machineNodeRealizer.hasNonAppGroups()) {
          add(moreProcesses(machine));
        }
        add(showOrHideSelfLinks(machine));
      }
      addSeparator();
      add(showMachineFullDetails(machine));
      HostSystem hs = machine.getHostSystem();
      if (hs != null) {
        addAlertOptions(hs);
      }
      addSeparator();
      add(exploreMachineInNewTab(machine));
      runExtenders(machine);
    }

  }

  class EdgePopup extends ABlueAppMapContextMenu {

    EdgePopup(H edge) {
      super(appMap);
      BoxToBoxEdge b2bEdge = yFilesModelMapper.getBoxToBoxEdge(edge);
      // An edge with no BoxToBoxEdge behind it gets a menu with none of these items.
      if (b2bEdge != null) {
        add(showLinkFullDetails(b2bEdge));
        addAlertOptions(b2bEdge);
        Machine machine = b2bEdge.getClientMachine();
        // Tracing starts from the client side of the link, while the report below is given the
        // server machine.
        if (machine != null && machine.canBeTraced()) {
          add(startTrace(machine));
        }
        add(saveSnapshot());
        addSeparator();
        add(generateReport(null, b2bEdge.getServerMachine()));
        runExtenders(b2bEdge);
      }
    }
  }

  class ClientBoxPopup extends ABlueAppMapContextMenu {

    ClientBoxPopup(ClientCloud cc) {
      super(appMap);
      add(showClientBoxFullDetails(cc));
      add(saveSnapshot());
      addSeparator();
      add(generateReport(null, null));
      runExtenders(cc);
    }

    protected JMenuItem showClientBoxFullDetails(final ClientCloud cc) {
      JMenuItem mi = new JMenuItem("View Client Full Details...");
      // The item is disabled for a null cloud, so the user cannot fire it without a target.
      mi.setEnabled(cc != null);
      mi.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
          ClientCloudFullDetails.showFullDetails(cc, ((AppExplorerAppMap) appMap));
        }
      });
      return mi;
    }
  }

  /**
   * Minimal menu that offers only the custom-label item, plus any extender items.
   */
  class CustomMachineLabelPopup extends ABlueAppMapContextMenu {

    public CustomMachineLabelPopup(Y node) {
      super(appMap);
      Machine machine = (Machine) yFilesModelMapper.getModelNode(node);
      add(new CustomMachineLabelConfigMenuItem(machine));
      addSeparator();
      runExtenders(machine);
    }

  }

  class CustomMachineLabelConfigMenuItem extends JMenuItem {

    public CustomMachineLabelConfigMenuItem(Machine machine) {
      // The text depends on both labels. With no rules label and no custom label it reads Add
      // Custom Machine Label. With a rules label but no custom label it reads Override Machine
      // Label. With any existing custom label it reads Edit Custom Machine Label.
      this(machine.getRulesCustomLabel() == null ? (yFilesModelMapper.getCustomMachineLabel(machine) == null ? "Add Custom Machine Label" : "Edit Custom Machine Label") : (yFilesModelMapper.getCustomMachineLabel(machine) == null ? "Override Machine Label" : "Edit Custom Machine Label"), machine);
    }

    public CustomMachineLabelConfigMenuItem(String text, final Machine machine) {
      super(new SwingRmiAction(text) {

        @Override
        public void actionPerformed(ActionEvent e) {
          final FactFinderFrame factFinderFrame = appMap.getHolder().getOwningFrame();
          // In snapshot views the prompt adds an HTML note that custom labels are kept
          // automatically only in live views.
          final String message = factFinderFrame.isSnapshot() ?
            "<html><table bgcolor=\"#ffffcc\"><tr VALIGN=\"top\"><td><b>NOTE:</b></td><td>Only custom labels added in live views are automatically preserved.<br>To save your changes for this view, re-save it as a new snapshot.</td></tr></table><br>Custom machine label:</html>"
            :
            "Custom machine label:";
          // The current custom label pre-fills the dialog and is later passed to the frame along
          // with the new value.
          final String initValue = yFilesModelMapper.getCustomMachineLabel(machine);
          String customMachineLabel = (String)JOptionPane.showInputDialog(factFinderFrame, message, "Customize Machine", JOptionPane.QUESTION_MESSAGE, null, null, initValue);
          // Cancel returns null and leaves everything unchanged. An empty entry becomes null, so
          // clearing the text sets the label to null.
          if (customMachineLabel  != null) {
            if (customMachineLabel.length() == 0) {
              customMachineLabel  = null;
            }
            // The mapper is updated first, and then the frame receives the machine's old and new
            // labels.
            yFilesModelMapper.setCustomMachineLabel(machine, customMachineLabel);
            factFinderFrame.setCustomMachineLabel(appMap, machine, initValue, customMachineLabel);
          }
        }

      });
    }

  }

  /**
   * Each factory below makes a new item that captures its target in a listener opening the
   * matching view. Most of them disable the item when the target is null.
   */
  protected JMenuItem showMachineFullDetails(final Machine machine) {
    JMenuItem mi = new JMenuItem("Open Machine Full Details...");
    mi.setEnabled(machine != null);
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        MachineFullDetailsProvider.showFullDetails((AppExplorerAppMap) appMap, machine);
      }
    });
    return mi;
  }

  protected JMenuItem showProcessExplorer(final Process process) {
    JMenuItem mi = new JMenuItem("Open Process Explorer...");
    // The item is enabled only when the process has a machine, because the action passes both the
    // machine and the process to the full details view.
    boolean enabled = process != null && process.getMachine() != null;
    mi.setEnabled(enabled);
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        MachineFullDetailsProvider.showFullDetails((AppExplorerAppMap) appMap, process.getMachine(), process);
      }
    });
    return mi;
  }

  protected JMenuItem showMachineSummary(final Machine machine) {
    JMenuItem mi = new JMenuItem("Open Machine Summary");
    mi.setEnabled(machine != null);
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        // The machine summary is built from the machine's realizer and uses its own title. The
        // process and group summaries below pass a null title.
        MachineNodeRealizer mnr = (MachineNodeRealizer) yFilesModelMapper.getModelNodeRealizer(machine);
        MachineDetails md = new MachineDetails(mnr);
        BluePopup.show(appMap, md, md.getTitle());
      }
    });
    return mi;
  }

  protected JMenuItem showProcessSummary(final Process process) {
    JMenuItem mi = new JMenuItem("Open Process Summary");
    mi.setEnabled(process != null);
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        BluePopup.show(appMap, new ProcessDetails(process, appMap.getYFilesModelMapper()), null);
      }
    });
    return mi;
  }

  protected JMenuItem showProcessGroupSummary(final ProcessGroup processGroup) {
    JMenuItem mi = new JMenuItem("Open Process Group Summary");
    mi.setEnabled(processGroup != null);
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        BluePopup.show(appMap, new ProcessGroupDetails(processGroup, appMap.getYFilesModelMapper()), null);
      }
    });
    return mi;
  }

  protected JMenuItem showSharedIpFullDetails(final SharedIpMachine sharedIpMachine) {
    JMenuItem mi = new JMenuItem("View Shared IP Details...");
    mi.setEnabled(sharedIpMachine != null);
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        SharedIpFullDetails.showFullDetails((AppExplorerAppMap) appMap, sharedIpMachine);
      }
    });
    return mi;
  }

  /**
   * This item has no enabled check; EdgePopup calls it only with a non-null edge. The app policy
   * is read from the holder when the item is clicked.
   */
  protected JMenuItem showLinkFullDetails(final BoxToBoxEdge edge) {
    JMenuItem mi = new JMenuItem("View Link Full Details...");
    mi.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        BoxToBoxEdgeFullDetails.showFullDetails((AppExplorerAppMap) appMap, edge, appMap.getHolder().getSelectedAppPolicy());
      }
    });
    return mi;
  }

}
