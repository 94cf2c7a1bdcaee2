/*
 * Shows the details of one selected trace, or of a trace and a comparison trace side by side, in a
 * three-column property table with a label column and two value columns. addDetailsColumn drives
 * each refresh in a fixed order: initKeyMap rebuilds the map from display names and aliased data
 * keys to shared TraceProperty objects, addEntryValues fills their client or server values, and
 * the sorted set of properties and group separators becomes the table model. A CardLayout switches
 * between a placeholder card and the table card. exportTraces runs the same refresh over every
 * entry, its children and its BFS matches to write a CSV file.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.EventNodeUtils;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.components.AbstractPropertyTableElement;
import com.zenlavio.factfinder.ui.components.ScrollablePanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.DateUtils;
import com.google.common.base.Objects;
import com.jidesoft.grid.CellSpan;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class TraceDetailsPanel extends JPanel implements TraceColumns, TracePropertyConstants
{
  protected static final Color LABEL_COLOR = ZenlaVioColors.DARK_GRAY_60;

  /**
   * Width limits for column 0, the property labels; the preferred width is reapplied on every
   * refresh in addDetailsColumn.
   */
  protected static final int LABEL_MIN_WIDTH = 80;
  protected static final int LABEL_PREFERRED_WIDTH = 180;
  protected static final int LABEL_MAX_WIDTH = 220;

  /**
   * Width limits shared by columns 1 and 2, which hold the client-side and server-side values.
   */
  protected static final int VALUE_MIN_WIDTH = 100;
  protected static final int VALUE_PREFERRED_WIDTH = 320;
  protected static final int VALUE_MAX_WIDTH = 400;

  /**
   * Card names for the CardLayout: clear() shows EMPTY_PANEL and addDetailsColumn shows
   * TABLE_PANEL.
   */
  protected static final String EMPTY_PANEL="emptyPanel";
  protected static final String TABLE_PANEL="tablePanel";

  /**
   * Read only in bottleneckCheck, where its root entry supplies the total response time that
   * bottleneck shares are measured against.
   */
  private TraceViewerUtils.TraceViewerEntries traceEntries;

  /**
   * Orders both the rows in propertyTreeSet and the key set built during export, so screen rows
   * and CSV columns follow the same order.
   */
  private AbstractPropertyTableElement.PropertyComparator tracePropertyComparator = new AbstractPropertyTableElement.PropertyComparator();
  /**
   * Maps each display key, and each of its aliased client and server data keys, to one shared
   * TraceProperty. initKeyMap rebuilds it on every refresh, and exportOneEntry reads it right
   * after each refresh.
   */
  private HashMap<String, TraceProperty> map = new HashMap<String, TraceProperty>();
  /**
   * Rows of the current model. A property that receives a client value and then a server value is
   * added twice but stays one element of the set.
   */
  private TreeSet<AbstractPropertyTableElement> propertyTreeSet =
    new TreeSet<AbstractPropertyTableElement>(tracePropertyComparator);

  private TraceDetailsTable table;

  /**
   * Pattern of the last displayed transaction, returned by getTxName; a saved URL takes precedence
   * over the entry pattern.
   */
  private String lastPattern = null;
  /**
   * Copied from the viewer panel on each addDetailsColumn call.
   */
  private String txGroupName = null;

  /**
   * Builds both cards once. The table card holds the single table that every refresh reuses,
   * placed in a ScrollablePanel inside a scroll pane so that wide or long tables can scroll.
   */
  public TraceDetailsPanel(TraceViewerUtils.TraceViewerEntries traceEntries)
  {
    this.traceEntries = traceEntries;
    setLayout(new CardLayout());

    JPanel emptyPanel = new JPanel();
    emptyPanel.setBackground(Color.WHITE);
    // A push on both sides of the single column and row centers the hint label horizontally and
    // vertically.
    emptyPanel.setLayout(new MigLayout("", "push[]push", "push[]push"));
    emptyPanel.setBorder(new LineBorder(ZenlaVioColors.LIGHT_GRAY_C0));
    JLabel label = new JLabel("(Select one trace to display details)");
    label.setForeground(ZenlaVioColors.GRAY);
    emptyPanel.add(label);
    add(emptyPanel, EMPTY_PANEL);

    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new BorderLayout());
    tablePanel.setBackground(Color.WHITE);
    ScrollablePanel scrollablePanel = new ScrollablePanel();
    scrollablePanel.setLayout(new BorderLayout());
    table = createTable();
    scrollablePanel.add(table);
    JScrollPane scrollPane = new JScrollPane(scrollablePanel,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBackground(Color.WHITE);
    scrollPane.getViewport().setBackground(Color.WHITE);
    scrollPane.setViewportBorder(new EmptyBorder(3,3,3,3));
    tablePanel.add(scrollPane, BorderLayout.CENTER);
    add(tablePanel, TABLE_PANEL);
  }

  /**
   * Shows the placeholder card again; the table model is kept until the next addDetailsColumn
   * call.
   */
  public void clear()
  {
    CardLayout layout = (CardLayout)getLayout();
    layout.show(TraceDetailsPanel.this, EMPTY_PANEL);
  }

  public String getTxGroupName()
  {
    return this.txGroupName;
  }

  public String getTxName()
  {
    return this.lastPattern;
  }

  /**
   * Rebuilds the table for tvEntry in the client column and compareTvEntry in the server column,
   * and either may be null. The steps run in a fixed order (register keys, clear rows, add values,
   * add separators, build the model) because addValues throws for any key that initKeyMap has not
   * registered.
   */
  public void addDetailsColumn(TraceViewerPanel cmtvPanel, TraceViewerEntry tvEntry, TraceViewerEntry compareTvEntry)
  {
    CardLayout layout = (CardLayout)getLayout();
    layout.show(TraceDetailsPanel.this, TABLE_PANEL);

    List<TraceViewerEntry> tvEntryList = new ArrayList<TraceViewerEntry>();
    String tvPattern = null;
    String tvUrl = null;
    if (tvEntry != null)
    {
      tvEntryList.add(tvEntry);
      // A saved URL takes precedence over the entry pattern for the Transaction row; in that case
      // the pattern moves to the Normalized URL row that addEntryValues adds.
      tvUrl = tvEntry.getEvent().getStringData("SavedURL");
      tvPattern = tvUrl;
      if(tvPattern == null)
      {
        tvPattern = tvEntry.getPattern();
      }
    }

    String compareUrl = null;
    String compareTvPattern = null;
    if(compareTvEntry != null )
    {
      tvEntryList.add(compareTvEntry);
      compareUrl = compareTvEntry.getEvent().getStringData("SavedURL");
      compareTvPattern = compareUrl;
      if(compareTvPattern == null)
      {
        compareTvPattern = compareTvEntry.getPattern();
      }
    }

    // The first entry's pattern is preferred; the compare entry's pattern is used only when
    // tvEntry is null or has neither a saved URL nor a pattern.
    String pattern = tvPattern;
    if (pattern == null) {
      pattern = compareTvPattern;
    }

    if (!Objects.equal(pattern, lastPattern))
    {
      lastPattern = pattern;
    }

    // The group name and selected columns are read fresh from the viewer panel, so a column change
    // there appears on the next refresh.
    txGroupName = cmtvPanel.getTxGroupName();
    List<String> selectedColumns = cmtvPanel.getColumns();

    // A Normalized URL key is registered when either entry has a saved URL, which matches the row
    // that addEntryValues adds for such an entry.
    boolean hasBlueDepthKeys = initKeyMap(selectedColumns, (tvUrl != null || compareUrl != null));

    clearEntryValues();

    // The Transaction value always goes to the client side; the cell span set below widens it
    // across both value columns.
    addValue("Transaction", lastPattern, true);

    if (tvEntry != null) {
      addEntryValues(selectedColumns, tvEntry, true, cmtvPanel.getGlobalClockDiff(),
        cmtvPanel.isNormalizeTimestamps());
    }
    if (compareTvEntry != null) {
      addEntryValues(selectedColumns, compareTvEntry, false, cmtvPanel.getGlobalClockDiff(),
        cmtvPanel.isNormalizeTimestamps());
    }

    // One separator per group at position 0 serves as that group's header row. The join keys
    // header is added only when initKeyMap registered a join key, so an empty join group gets no
    // header.
    addSeparator(PROCESS_MACHINE_GROUP, 0);
    addSeparator(TIMES_GROUP, 0);
    addSeparator(PROTOCOL_GROUP, 0);

    if(hasBlueDepthKeys) {
      addSeparator(JOIN_KEYS_GROUP, 0);
    }

    addSeparator(OTHER_GROUP,0);


    int firstColumnLabelWidth = LABEL_PREFERRED_WIDTH;

    // build model based on values added above
    PropertyTableModel model = new PropertyTableModel(
        propertyTreeSet.toArray(new AbstractPropertyTableElement[propertyTreeSet.size()]), tvEntry != null, compareTvEntry != null);
    // The cell at row 0, column 1 spans one row and two columns, which merges the two value cells
    // of the first row into one.
    CellSpan span = new CellSpan(0, 1, 1, 2);
    model.addCellSpan(span);

    // clear the tooltip cache in the renderer
    TableCellRenderer tableCellRenderer = table.getDefaultRenderer(String.class);
    if (tableCellRenderer instanceof TracePropertyRenderer) {
      ((TracePropertyRenderer) tableCellRenderer).clearTooltipMap();
    }

    // update table
    table.setModel(model);

    // Column sizes are set after setModel because replacing the model can rebuild the table's
    // columns.
    TableColumn firstColumn = table.getColumnModel().getColumn(0);
    firstColumn.setMinWidth(LABEL_MIN_WIDTH);
    firstColumn.setPreferredWidth(firstColumnLabelWidth);
    firstColumn.setMaxWidth(LABEL_MAX_WIDTH);

    TableColumn secondColumn = table.getColumnModel().getColumn(1);
    secondColumn.setMinWidth(VALUE_MIN_WIDTH);
    secondColumn.setPreferredWidth(VALUE_PREFERRED_WIDTH);
    secondColumn.setMaxWidth(VALUE_MAX_WIDTH);

    TableColumn thirdColumn = table.getColumnModel().getColumn(2);
    thirdColumn.setMinWidth(VALUE_MIN_WIDTH);
    thirdColumn.setPreferredWidth(VALUE_PREFERRED_WIDTH);
    thirdColumn.setMaxWidth(VALUE_MAX_WIDTH);

    // set the heights afterward as reset after table update
    for (int i = 0; i < table.getRowCount(); i++)
    {
      // Separator rows are 8 pixels high and property rows 18, so a table with 3 separators and 10
      // properties is 3*8 + 10*18 = 204 pixels tall.
      table.setRowHeight(i, table.getValueAt(i,0) instanceof TracePropertySeparator ? 8 : 18);
    }
  }

  /**
   * Clears the key map, then registers every property a refresh may fill: first the fixed rows
   * with their group, position, data-key aliases and display side, then one OTHER or JOIN_KEYS key
   * for each selected column. Returns true when at least one join key was registered, which tells
   * addDetailsColumn whether to add that group's header.
   */
  private boolean initKeyMap(List<String> selectedCols, boolean hasSavedUrl)
  {
    clearKeys();

    // Core values
    addKey("Transaction",TX_GROUP,1);

    if(hasSavedUrl) {
      addKey("Normalized URL",TX_GROUP,2);
    }

    // Client/server
    addKey("Client/Server",PROCESS_MACHINE_GROUP,1);
    // Aliases let a value added under a data-key name land in the shared row: addValue("Client
    // Process", ...) sets the client half of the Process row, and addValue("Server Process", ...)
    // sets its server half.
    addKey("Process",PROCESS_MACHINE_GROUP,4,"Client Process","Server Process");
    addKey("Machine",PROCESS_MACHINE_GROUP,5,"Client Machine","Server Machine");
    addKey("Server Port",PROCESS_MACHINE_GROUP,6,null,null, NONE);
    addKey("Proxied IP Addr",PROCESS_MACHINE_GROUP,7,"OriginIPv4",null);

    // The last argument is passed to TraceProperty as the row's display side; CLIENT_ONLY,
    // SERVER_ONLY, BOTH and NONE are the values used here.
    addKey("Start Time", TIMES_GROUP, 1, "Timestamp", "Timestamp", BOTH);
    addKey("Response Time", TIMES_GROUP, 2, "ResponseTime", null, CLIENT_ONLY);
    addKey("Network Time", TIMES_GROUP, 4, "Network Latency", null, CLIENT_ONLY);
    addKey("Think Time", TIMES_GROUP, 5, "ThinkTime", null, SERVER_ONLY);
    addKey("End Time", TIMES_GROUP, 6, null, null, CLIENT_ONLY);

    //group information
    addKey("Protocol",PROTOCOL_GROUP,1,"ProtocolName",null);
    addKey("Result Code",PROTOCOL_GROUP,2,"ResultCode",null);
    addKey("Request Size",PROTOCOL_GROUP,3,"BytesRequest", "TotalBytesRequest");
    addKey("Response Size",PROTOCOL_GROUP,4,"BytesResponse", "TotalBytesResponse");
    // These fixed keys and all selected columns share the OTHER_INDEX position within OTHER_GROUP.
    addKey("# of completed responses", OTHER_GROUP,OTHER_INDEX,"NumCompletedResponses",null);
    addKey("# of errors",OTHER_GROUP,OTHER_INDEX,"NumErrors",null);
    addKey("Session ID",OTHER_GROUP,OTHER_INDEX,"Join.SessionID",null);

    // selected columns
    boolean hasBlueDepthKeys = false;
    for (String colName: selectedCols)
    {
      if(TraceViewerPanel.AlwaysHiddenColumns.contains(colName)) continue;

      boolean isBlueDepthColumn = isUsuallyHiddenKey(colName);

      // Usually hidden columns are registered only when showAllTraceValues is set. addEntryValues
      // skips the same columns, so no unregistered key reaches addValues.
      if(!TraceViewerPanel.showAllTraceValues && (isBlueDepthColumn))
      {
        continue;
      }

      // A selected column whose name is already registered as an alias, such as ResponseTime or
      // Timestamp, is found in the map by addKey and reuses that fixed row instead of adding a new
      // one.
      addKey(colName, isBlueDepthColumn ? JOIN_KEYS_GROUP : OTHER_GROUP, OTHER_INDEX);

      if(isBlueDepthColumn) {
        hasBlueDepthKeys = true;
      }

    }
    return hasBlueDepthKeys;
  }

  /**
   * This method determines if a trace viewer click/details column value should be hidden
   * by default - the usually hidden columns and joins other than the session id
   *
   * @param colName  the column name that we have to determine if hidden or not
   * @return  true if hidden by default, false if should be visible by default
   */
  protected boolean isUsuallyHiddenKey(String colName) {
    // For example, Join.SessionID stays visible, any other Join. column such as Join.ClientPort is
    // hidden, and all other names depend on UsuallyHiddenColumns.
    return TraceViewerPanel.UsuallyHiddenColumns.contains(colName) ||
    (colName.startsWith("Join.") && !"Join.SessionID".equals(colName));
  }

  private void clearKeys()
  {
    map.clear();
  }

  /**
   * Puts the value in the client column when clientSide is true and in the server column
   * otherwise; a null value adds nothing and returns null.
   */
  private TraceProperty addValue(String key, String value, boolean clientSide)
  {
    return addValues(key,
                     (clientSide ? value : null),
                     (clientSide ? null : value));
  }

  /**
   * Fills the property registered under key, leaving a side unchanged when its value is null, and
   * queues the property as a row. Returns null when both values are null, which bottleneckCheck
   * treats as nothing to flag; throws when addKey never registered the key.
   */
  private TraceProperty addValues(String key, String clientValue, String serverValue)
  {
    if (clientValue == null && serverValue == null) return null;

    TraceProperty prop = map.get(key);
    if (prop == null) throw new RuntimeException("missing property for key: " + key);

    if (clientValue != null) prop.setClientValue(clientValue);
    if (serverValue != null) prop.setServerValue(serverValue);
    // Properties whose display side is NONE keep their values in the map but never become visible
    // rows.
    if (prop.getDisplaySide() != NONE) propertyTreeSet.add(prop);

    return prop;
  }

  /**
   * Drops the rows of the previous refresh; the TraceProperty objects themselves are replaced when
   * initKeyMap rebuilds the map.
   */
  private void clearEntryValues()
  {
    propertyTreeSet.clear();
  }

  /**
   * Adds one entry's values to the client side when clientSide is true, otherwise to the server
   * side. Client Process and Client Machine always go to the client side, and Server Process and
   * Server Machine always go to the server side, whatever clientSide says. Does nothing for a null
   * entry.
   */
  private void addEntryValues(List<String> selectedCols, TraceViewerEntry tvEntry, boolean clientSide, Long clockDiff, boolean normalizeTimestamps)
  {
    if (tvEntry == null) return;

    IEventNode event = tvEntry.getEvent();

    // Sets the texts of the heading row; when two entries are shown, the second call writes the
    // same texts again.
    addValues("Client/Server", "Client", "Server");

    // with a saved URL the normalized pattern gets its own row and the client/server heading moves down
    boolean hasSavedUrl = tvEntry.getEvent().getStringData("SavedURL") != null;

    table.setClientServerHeadingRow(hasSavedUrl ? 3 : 2);
    if(hasSavedUrl) {
      addValue("Normalized URL",tvEntry.getPattern(),true);
    }

    // Process and machine names come from the metric source name map; without that map they stay
    // null, and their addValue calls add nothing.
    boolean hasSourceNameMap = (tvEntry.getMetricSourceNameMap() != null);

    HashMap dataMap = EventNodeUtils.getDataAsMap(event);
    String clientMachine = tvEntry.getClientMachineName();
    // ClientIPv4 is stored as an int and converted to text; when Join.ClientPort is present, it is
    // appended after a colon further down.
    String ipv4 = event.containsKey("ClientIPv4") ? DataUtils.IPv4ToString(event.getIntData("ClientIPv4")) : null;
    String port = dataMap.containsKey("Join.ClientPort") ? dataMap.get("Join.ClientPort").toString() : null;

    String clientProcess = (hasSourceNameMap ? tvEntry.getMetricSourceNameMap().get("Client Process") : null);
    String serverMachine = hasSourceNameMap ? tvEntry.getMetricSourceNameMap().get("Server Machine") : null;
    String serverProcess = hasSourceNameMap ? tvEntry.getMetricSourceNameMap().get("Server Process") : null;

    String protocolCode = (tvEntry.getProtocol() != null ? tvEntry.getProtocol() : null);

    // With no protocol code, the Protocol value is an empty string rather than null, so the
    // Protocol row is still added.
    String protocolName = (protocolCode == null ? "" : Protocol.get(protocolCode).getLabel());

    // gather list of values that are "client side"
    addValue("Protocol",protocolName,clientSide);
    addValue("Client Process",clientProcess,true);

    // Client Machine combines the host name with the address and port. Name hostA with address
    // text A and port 80 gives hostA [A:80]; with no name the value is just A:80; a name equal to
    // that text is used unchanged. With neither a name nor an address, no row is added.
    if (clientMachine != null || ipv4 != null)
    {
      if (ipv4 != null)
      {
        if (port != null)
        {
          ipv4 += ":" + port;
        }
        if (clientMachine == null)
        {
          clientMachine = ipv4;
        }
        else if (!clientMachine.equals(ipv4))
        {
          clientMachine += " [" + ipv4 + "]";
        }
      }
      addValue("Client Machine",clientMachine,true);
    }
    // The origin address is shown only when its column is selected; it reaches the Proxied IP Addr
    // row through the OriginIPv4 alias.
    if(selectedCols.contains("OriginIPv4") && event.containsKey("OriginIPv4") ) {
      addValue("OriginIPv4",DataUtils.IPv4ToString(event.getIntData("OriginIPv4")),true);
    }


    // gather list of values that are "server side"
    addValue("Server Process",serverProcess,false);

    // Server Port is read only when a server machine is known, and only to add it to the machine
    // text.
    if(serverMachine != null)
    {
      String srvPort = tvEntry.getMetricSourceNameMap().get("Server Port");

      if(srvPort != null)
      {
        // A value with no dot and no colon is treated as a bare port number, so 8080 gives srv
        // [Port 8080], while host:8080 gives srv [host:8080].
        if (!srvPort.contains(".") && !srvPort.contains(":"))
        {
          srvPort = "Port " + srvPort;
        }
        serverMachine += " [" + srvPort + "]";
      }

      addValue("Server Machine", serverMachine, false);
    }

    // The start time is shifted by the global clock difference when normalization is on; it is
    // also the base for End Time below.
    long normalizedTimestamp = TraceViewerPanel.normalizeTimeStampValue(event, clockDiff, normalizeTimestamps, false);
    addValue("Start Time", DateUtils.TIME_DATE_MEDIUM_MS.format(new Date(normalizedTimestamp)), clientSide);

    // timing
    NumberFormat format = NumberFormat.getInstance();

    Long responseTime = TraceViewerUtils.getResponseTime(event);
    if(responseTime != null)
    {
      // ResponseTime is an alias of the Response Time row; the returned property is then checked
      // against the bottleneck threshold.
      bottleneckCheck(addValue("ResponseTime", format.format(responseTime) + " ms", clientSide), responseTime);
    }

    // Network time is computed only when there is exactly one BFS match, as the entry's response
    // time minus that match's. With 300 ms and 280 ms the difference is 20 ms, which reads < 50 ms
    // under a 50 ms threshold; at or above the threshold, the actual difference is shown.
    if(tvEntry.getBfsCount() == 1)
    {
      long networkTime = TraceViewerUtils.getResponseTime(event) -
                         TraceViewerUtils.getResponseTime(tvEntry.getBfsMatches().iterator().next().getEvent());

      String label = ( networkTime >= TraceViewerPanel.networkLatencyThreshold
                              ? format.format(networkTime) + " ms"
                              : "< " + TraceViewerPanel.networkLatencyThreshold + " ms");

      addValue("Network Time", label, clientSide);
    }

    if(responseTime != null)
    {
      // End time is the start time plus the response time, so a start of t and 250 ms gives t +
      // 250 ms. Without a response time, no End Time row is added.
      normalizedTimestamp += responseTime;
      addValue("End Time", DateUtils.TIME_DATE_MEDIUM_MS.format(new Date(normalizedTimestamp)), clientSide);
    }

    // request/response size
    if(event.containsKey("BytesRequest")) {
      addValue("BytesRequest", format.format(event.getLongData("BytesRequest")) + " bytes", clientSide);
    } else {
      // The total is used only when the per-message count is missing; either value fills the
      // Request Size row through the BytesRequest alias.
      if(event.containsKey("TotalBytesRequest")) {
        addValue("BytesRequest", format.format(event.getLongData("TotalBytesRequest")) + " bytes", clientSide);
      }
    }

    // The response size uses the same fallback, filling the Response Size row through the
    // BytesResponse alias.
    if(event.containsKey("BytesResponse")) {
      addValue("BytesResponse", format.format(event.getLongData("BytesResponse")) + " bytes", clientSide);
    } else {
      if(event.containsKey("TotalBytesResponse")) {
        addValue("BytesResponse", format.format(event.getLongData("TotalBytesResponse")) + " bytes", clientSide);
      }
    }

    // The result code is shown with its decoded description when one exists, so code 404 with
    // description D reads 404 (D) with a trailing space.
    if(event.containsKey("ResultCode")) {
      int resultCode = event.getIntData("ResultCode");
      String tipDesc = ProtocolResultDecoder.decodeResultCode(resultCode, protocolCode);
      String rcString = Integer.toString(resultCode);
      if(tipDesc != null)
      {
        rcString += " (" + tipDesc + ") ";
      }
      addValue("ResultCode", rcString, clientSide);
    }

    // add the rest of the "selected columns" if not already set
    for (String colName: selectedCols)
    {
      // Columns listed in DefaultDetailsValues are skipped in this loop.
      if (TraceViewerPanel.DefaultDetailsValues.contains(colName)) {
        continue;
      }

      // skip always hidden columns and the timestamp
      if (TraceViewerPanel.AlwaysHiddenColumns.contains(colName) || "Timestamp".equals(colName)) {
        continue;
      }

      // Skip the BlueDepth columns except when instructed not to skip
      if(!TraceViewerPanel.showAllTraceValues && isUsuallyHiddenKey(colName)) {
        continue;
      }

      // could be aggregate data or return codes
      if (dataMap.containsKey(colName))
      {
        // Event data comes first: a name found in the data map is read from there before Match
        // Type, Depth, Match Cause or the metric map are checked.
        if (colName.equals("StitchingIDs"))
        {
          addValue("StitchingIDs",TraceViewerPanel.getStitchingIds(event),clientSide);
        }
        else if (colName.equals("StitchingCounts"))
        {
          addValue("StitchingCounts",TraceViewerPanel.getStitchingCounts(event),clientSide);
        }
        else if (colName.equals("ThinkTime"))
        {
          // The stored think time is read as an Integer and, like the response time, checked
          // against the bottleneck threshold.
          Integer thinkTime = Integer.class.cast(dataMap.get("ThinkTime"));
          if(thinkTime != null)
          {
            bottleneckCheck(addValue("ThinkTime", format.format(thinkTime) + " ms", clientSide), thinkTime);
          }
        }
        else
        {
          // default, should be most of the protocol data
          addValue(colName, dataMap.get(colName).toString(), clientSide);
        }
      }
      else if (colName.equals("Match Type"))
      {
        addValue("Match Type",tvEntry.getMatchType().toString(),clientSide);
      }
      else if (colName.equals("Depth"))
      {
        addValue("Depth",Integer.toString(tvEntry.getDepth()),clientSide);
      }
      else if (colName.equals("Match Cause"))
      {
        // Match Cause is the root entry's short string; with no root entry the value is null and
        // no row is added.
        addValue("Match Cause", (tvEntry.getRootEntry() == null ? null : tvEntry.getRootEntry().toShortString()),clientSide);
      }
      else if (tvEntry.getMetricSourceNameMap().containsKey(colName))
      {
        //a regular metric
        String metricValue = tvEntry.getMetricSourceNameMap().get(colName);

        // A metric value containing a '<' is replaced by a placeholder text instead of being shown
        // as it is.
        if(metricValue.indexOf('<')!=-1)
        {
          metricValue = "(xml/html data)";
        }

        addValue(colName, metricValue, clientSide);
      }
    }
  }

  /**
   * Marks prop as a bottleneck when value reaches the configured percentage of the root entry's
   * total response time. With a total of 2000 ms and 25 percent the limit is 500, so 600 ms is
   * flagged and 400 ms is not. A zero total is never flagged, since every value would meet a zero
   * limit; a null prop, a missing root entry or a zero value leaves the flag untouched.
   */
  private void bottleneckCheck(TraceProperty prop, long value)
  {
    if(prop == null || traceEntries.rootEntry == null || value == 0) return;

    int totalResponseTime = CmtvAnalyses.getTotalResponseTime(traceEntries.rootEntry);
    prop.setBottleneck((totalResponseTime == 0 ? false :
                                     value >= (totalResponseTime * (CmtvAnalyses.TxBottleneckThresholdPercent / 100.0))));
  }

  /**
   * Separators go into the same sorted set as the properties, so the comparator decides where they
   * fall among the rows, using their group and position.
   */
  private void addSeparator(int group, int pos)
  {
    TracePropertySeparator tps = new TracePropertySeparator(group, pos);
    propertyTreeSet.add(tps);
  }

  /**
   * These overloads fill in OTHER_GROUP, OTHER_INDEX, no aliases and display side BOTH where
   * arguments are left out.
   */
  private TraceProperty addKey(String key)
  {
    return addKey(key, OTHER_GROUP, OTHER_INDEX, null, null, BOTH);
  }

  private TraceProperty addKey(String key, int group, int pos)
  {
    return addKey(key, group, pos, null, null, BOTH);
  }

  private TraceProperty addKey(String key, int group, int pos, String clientKey, String serverKey)
  {
    return addKey(key,group,pos,clientKey,serverKey, BOTH);
  }

  /**
   * Registers key and its aliases to one new TraceProperty. When key is already present, the
   * existing property is returned, but any alias passed in must already point to it, otherwise the
   * call throws.
   */
  private TraceProperty addKey(String key, int group, int pos, String clientKey, String serverKey, int displaySide)
  {
    TraceProperty prop = map.get(key);
    if(prop == null)
    {
      prop = new TraceProperty(key, group, pos, clientKey, serverKey, displaySide);
      map.put(key, prop);

      if (clientKey != null) map.put(clientKey, prop);
      if (serverKey != null) map.put(serverKey, prop);

    }
    else
    {
      if (clientKey != null && map.get(clientKey) != prop) throw new RuntimeException("client keys don't match");
      if (serverKey != null && map.get(serverKey) != prop) throw new RuntimeException("server keys don't match");
    }

    return prop;
  }

  /**
   * Registers a fresh OTHER_GROUP property for each key, replacing any property already stored
   * under that name.
   */
  private void addKeys(Set keys)
  {
    String[] arr = (String[])keys.toArray(new String[0]);
    for(String key : arr)
    {
      map.put(key, new TraceProperty(key, OTHER_GROUP, OTHER_INDEX, null, null, BOTH));
    }
  }

  /**
   * Builds the details table with a String renderer, copy support, a selection model that excludes
   * separators, and a popup menu trigger.
   */
  private TraceDetailsTable createTable()
  {
    TraceDetailsTable table = new TraceDetailsTable();

    table.setDefaultRenderer(String.class,new TracePropertyRenderer());

    // support Copy
    table.setTransferHandler(new TraceDetailsTableTransferHandler(null, this));
    // The copy action is stored under its own name, the key that the context menu looks up.
    ActionMap map = table.getActionMap();
    Action action = TransferHandler.getCopyAction();
    map.put(action.getValue(javax.swing.Action.NAME),action);

    // prevent selecting a group header
    table.setSelectionModel(new DefaultListSelectionModel()
    {
      // Separator rows always report as unselected, so group headers never appear selected, even
      // after Select All.
      public boolean isSelectedIndex(int i) {
        if(table.getValueAt(i, 0) instanceof TracePropertySeparator) return(false);
        return(super.isSelectedIndex(i));
      }
    });

    // The popup trigger is checked on press, release and click because platforms raise it on
    // different mouse events.
    table.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          displayContextMenu(e);
        }
      }
      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          displayContextMenu(e);
        }
      }
      public void mouseClicked(MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          displayContextMenu(e);
        }
      }
    });

    return(table);
  }

  protected void displayContextMenu(MouseEvent e) {

    // A click outside any row gives -1, and no menu is shown.
    int row = table.rowAtPoint(e.getPoint());
    if(row == -1) return;

    TraceDetailsContextMenu menu = new TraceDetailsContextMenu(
      row );
    menu.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Popup menu with Copy, which runs the table's copy action with the table as source, and Select
   * All.
   */
  public class TraceDetailsContextMenu extends JPopupMenu
  {
    public TraceDetailsContextMenu(int row)
    {
      final Action copy = table.getActionMap().get("copy");
      JMenuItem copyMenu = new JMenuItem(new AbstractAction("Copy")
      {
        public void actionPerformed(ActionEvent e)
        {
          copy.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED,null));
        }
      });
      copyMenu.setActionCommand((String)TransferHandler.getCopyAction().getValue(javax.swing.Action.NAME));
      add(copyMenu);
      add(new JSeparator());
      add(new JMenuItem(new AbstractAction("Select All")
      {
        public void actionPerformed(ActionEvent e)
        {
          table.selectAll();
        }
      }));
    }
  }

  /**
   * Keys left out of the per-property CSV columns; process and machine are already written as
   * fixed leading columns.
   */
  private static final List<String> keysToSkip = Arrays.asList(new String[] {
    "Client/Server", "Process", "Machine", "---"
  });

  /**
   * Writes a UTF-8 CSV of every entry in traceEntryList, together with its children and BFS
   * matches. A first pass refreshes the panel for each entry and merges the rows shown into one
   * sorted key set, so every CSV row has the same columns; a second pass refreshes again for each
   * entry and writes its values in that order. Afterwards the table shows the last entry exported.
   */
  public void exportTraces(TraceViewerPanel cmtvPanel, File outputFile,
    TraceViewerUtils.TraceViewerEntries traceEntryList) throws FileNotFoundException {
    PrintWriter out = null;

    try
    {
      Globals.Log.info("Exporting traces to " + outputFile.getAbsolutePath());

      // The writer is closed in finally, so a failure partway through leaves a partial file and
      // skips the success log.
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), DataUtils.Utf8Charset));

      List<String> selectedColumns = cmtvPanel.getColumns();

      final TreeSet<AbstractPropertyTableElement> keySet =
        new TreeSet<AbstractPropertyTableElement>(tracePropertyComparator); // represents the keys displayed for every Transaction

      //for every transaction (viewable trace list) gather up and display all of the detail keys
      for (TraceViewerEntry cmtvEntry : traceEntryList)
      {
        addDetailsColumn(cmtvPanel, cmtvEntry, null);
        keySet.addAll(propertyTreeSet);

        // Display all the children

        for (TraceViewerEntry child : cmtvEntry.getChildren())
        {
          addDetailsColumn(cmtvPanel, child, null);
          keySet.addAll(propertyTreeSet);
        }

        // Display the BFS matches
        for (TraceViewerEntry rootCauseEntry : cmtvEntry.getBfsMatches())
        {
          addDetailsColumn(cmtvPanel, rootCauseEntry, null);
          keySet.addAll(propertyTreeSet);
        }
      }

      //top level column headers
      out.print("\"Transaction\",\"Client Process\",\"Client Machine\",\"Server Process\",\"Server Machine\",\"Web Pages Parent\",");

      //property column headers
      for (AbstractPropertyTableElement element: keySet)
      {
        // Headers are read from the map as the last refresh left it; an element whose key is not
        // registered there gets an empty header, which keeps the columns aligned.
        if (keysToSkip.contains(element.getKey())) continue;

        TraceProperty stdPropKey = map.get(element.getKey());

        out.print("\"" + (stdPropKey != null ? stdPropKey.getKey() : "") + "\",");
      }

      out.println();

      //for every transaction (viewable trace list) gather up and display all of the detail keys
      for (TraceViewerEntry cmtvEntry : traceEntryList)
      {
        // Same traversal order as the first pass: the entry, then its children, then its BFS
        // matches.
        exportOneEntry(cmtvPanel, cmtvEntry, out, keySet);

        // Display all the children

        for (TraceViewerEntry child : cmtvEntry.getChildren())
        {
          exportOneEntry(cmtvPanel, child, out, keySet);
        }

        // Display the BFS matches
        for (TraceViewerEntry rootCauseEntry : cmtvEntry.getBfsMatches())
        {
          exportOneEntry(cmtvPanel, rootCauseEntry, out, keySet);
        }
      }
    }
    finally
    {
      Closer.close(out);
    }

    Globals.Log.info("Finished exporting traces successfully (" +
      outputFile.getAbsolutePath() + ")");
  }

  /**
   * Refreshes the panel for one entry with no compare entry, so every value placed by clientSide
   * lands in the client half, and the property columns read getClientValue. The server halves of
   * Process and Machine come from the fixed server-side addValue calls.
   */
  private void exportOneEntry(TraceViewerPanel cmtvPanel, TraceViewerEntry cmtvEntry,
    PrintWriter out, TreeSet<AbstractPropertyTableElement> keySet)
  {
    addDetailsColumn(cmtvPanel, cmtvEntry, null);

    out.print("\"" + cmtvEntry.getPattern() + "\",");
    out.print("\"" + map.get("Process").getClientValue() + "\",");
    out.print("\"" + map.get("Machine").getClientValue() + "\",");
    out.print("\"" + map.get("Process").getServerValue() + "\",");
    out.print("\"" + map.get("Machine").getServerValue() + "\",");

    // Add pvn core parent, if exists
    if (cmtvEntry.getPvnParent() != null) {
      // The Web Pages Parent column holds the parent's pattern, or an empty cell when there is no
      // parent.
      out.print("\"" + cmtvEntry.getPvnParent().getPattern() + "\",");
    } else {
      out.print(",");
    }

    // dump out each key for all the columns
    for (AbstractPropertyTableElement element : keySet) {
      if (keysToSkip.contains(element.getKey())) continue;
      TraceProperty stdPropKey = map.get(element.getKey());
      // A key that is not registered in this refresh prints an empty quoted cell, which keeps the
      // row aligned with the header.
      out.print("\"" + (stdPropKey != null ? stdPropKey.getClientValue() : "") + "\",");
    }

    out.println();
  }
}
