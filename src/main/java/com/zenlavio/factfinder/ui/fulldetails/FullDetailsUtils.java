/*
 * Static helpers for the full-details windows. They open a details frame, either filled at once or
 * shown first and then filled by a cancellable background load. They build "top ten" bar charts
 * and trend line charts whose entries are matched against rows of a table model, add label/value
 * rows that describe a process, and open trace viewer popups. Bar chart panels keep one dataset
 * that buildDataset clears and refills whenever the chosen metric changes or resetDataset is
 * called. Line charts read the combo selection of an existing chooser panel, so that panel must be
 * built first.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartClickHandler;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartDataElement;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartPanel;
import com.zenlavio.factfinder.ui.charts.ChartColorHelper;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.model.RefilterableTableModel;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails.BarChartChoice;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.TraceViewerPanel;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.category.DefaultCategoryDataset;

public class FullDetailsUtils {
	public static final String ViewTracesText = "View Trace Data";

	/**
	 * Size passed to LineChartBuilder.magnify when buildLineChart creates the trend chart.
	 */
	public static final int LINE_CHART_POPUP_WIDTH = 530;
	public static final int LINE_CHART_POPUP_HEIGHT = 229;

	public static final int TABLE_CHART_HEIGHT = 75;

	/**
	 * Passes a null process, so no process explorer tab is opened.
	 */
	public static FullDetailsFrame showFullDetails(Container parent, final FullDetailsProvider fullDetailsProvider) {
		return showFullDetails(parent, fullDetailsProvider, null);
	}

	/**
	 * @param process
	 *            If not null, opens a process explorer tab for the given
	 *            process when the details are for a machine.
	 */
	public static FullDetailsFrame showFullDetails(Container parent, final FullDetailsProvider fullDetailsProviderX, final Process process) {
		// Taken before the frame is built, so the logged time covers construction, any remote
		// fetch and the UI reload.
		long start = System.currentTimeMillis();

		final FullDetailsFrame fullDetailsFrame = new FullDetailsFrame(fullDetailsProviderX);

		// Providers with traces are shown empty first and filled only when the background call
		// succeeds, so the returned frame may not be filled yet. Other providers are filled
		// synchronously before the frame is shown.
		if (fullDetailsProviderX instanceof FullDetailsProviderWithTraces) {
			// Show the frame first, then fetch the data in the background.
			fullDetailsFrame.packAndShow(BlueSwingUtilities.getWindowAncestor(parent));

			final FullDetailsProviderWithTraces provider = (FullDetailsProviderWithTraces) fullDetailsProviderX;
			// call() fetches the model data with the call's progress, doCancel disposes the
			// half-built frame, and success() fills it; start() launches the call.
			new CancellableRmiCall("Loading", fullDetailsFrame) {

				@Override
				public void call() throws Exception {
					provider.fetchModelData(getProgress());
				}

				@Override
				protected void doCancel() {
					fullDetailsFrame.dispose();
				}

				@Override
				public void success() {
					fullDetailsFrame.reloadUI();
					
					printElapsedTime("Loading", fullDetailsProviderX, start);
					// The process argument is used only when the details turn out to be
					// MachineFullDetails; for any other kind it is ignored.
					if (process != null && fullDetailsFrame.getFullDetails() instanceof MachineFullDetails) {
						MachineFullDetails md = (MachineFullDetails) fullDetailsFrame.getFullDetails();
						md.createProcessExplorerTab(process);
					}
					
					// Runs last, after reloadUI and the optional process tab, in the same order as
					// the synchronous branch.
					fullDetailsFrame.postInitHook();
				}
			}.start();
		} else {
			fullDetailsFrame.reloadUI();
			fullDetailsFrame.packAndShow(BlueSwingUtilities.getWindowAncestor(parent));

			printElapsedTime("Loading", fullDetailsProviderX, start);
			if (process != null && fullDetailsFrame.getFullDetails() instanceof MachineFullDetails) {
				MachineFullDetails md = (MachineFullDetails) fullDetailsFrame.getFullDetails();
				md.createProcessExplorerTab(process);
			}
			
			fullDetailsFrame.postInitHook();
		}

		return fullDetailsFrame;
	}

	public static void printElapsedTime(String verb, FullDetailsProvider fullDetailsProvider, long start) {
		long elapsed = System.currentTimeMillis() - start;
		// For example, a live selection titled "db1" that took 120 ms logs "Loading Live Full
		// Details for db1 took 120 ms".
		String liveSuffix = fullDetailsProvider.getOriginalTimeSelection().isLive() ? " Live" : " Historical";
		Globals.Log.info(verb + liveSuffix + " Full Details for " + fullDetailsProvider.getTitle() + " took " + elapsed + " ms");
	}

	/**
	 * Stores the object's identity hash code as the panel's tooltip text.
	 */
	public static void setToolTipHiddenText(JPanel parent, Object object) {
		parent.setToolTipText(Integer.toString(System.identityHashCode(object)));
	}

	/**
	 * The result has the same length and order as the input, and each entry is formatted by
	 * Labeler.formatSimple.
	 */
	public static String[] convertColumnTypesToStrings(MetricDisplayInformation[] array) {
		String[] result = new String[array.length];

		for (int i = 0; i < array.length; i++) {
			result[i] = getColumnText(array[i]);
		}
		return result;
	}

	public static String getColumnText(MetricDisplayInformation information) {
		return Labeler.formatSimple(information);
	}

	/**
	 * A pool's persistent key is preferred; the display name is used when the process is not a
	 * pool or the pool returns a null key.
	 */
	public static String getProcessPersistentKey(Process process) {
		String name = null;

		if (process instanceof ProcessPool) {
			name = ((ProcessPool) process).getProcessPersistentKey();
		}
		if (name == null) {
			name = process.getName();
		}
		return name;
	}

	public static BarChartWithTitlePanel buildBarChartWithChooser(String title, List<MachineFullDetails.BarChartChoice> choices,
			RefilterableTableModel tableModel, int selectedIndex, boolean useDefaultBarColor, Color color) {
		// setSelectedIndex fires the combo box's action listener, which rebuilds the dataset for
		// the chosen entry; an index outside the choices is rejected by JComboBox.
		BarChartWithTitlePanel panel = new BarChartWithTitlePanel(title, choices, tableModel, useDefaultBarColor, color);
		panel.setComboBoxIndex(selectedIndex);
		return panel;
	}

	public static BarChartWithTitlePanel buildBarChartWithoutChooser(String title, Set<BarChartDataElement> elements, Color color) {
		// With no table model, buildDataset charts every named element with a positive value, up
		// to ten. This anonymous subclass reports itself non-opaque, overriding the class's own
		// isOpaque.
		BarChartWithTitlePanel panel = new BarChartWithTitlePanel(title, elements, null, true, color) {
			@Override
			public boolean isOpaque() {
				return false;
			}
		};

		return panel;
	}

	/**
	 * One constructor drives the chart from a combo box of choices and leaves elements null; the
	 * other charts a fixed element set and leaves comboBox null, so getComboBox returns null for
	 * fixed panels and buildLineChart needs a chooser panel.
	 */
	public static class BarChartWithTitlePanel extends JPanel {
		private JComboBox comboBox;

		private BarChartPanel chartPanel;

		/**
		 * Shared with the chart, which is built once over it; buildDataset clears and refills it
		 * in place, so the chart follows every change without being rebuilt.
		 */
		private DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		private final RefilterableTableModel tableModel;

		private Set<BarChartDataElement> elements;

		public BarChartWithTitlePanel(String title, List<BarChartChoice> choices, final RefilterableTableModel tableModel, boolean useDefaultBarColor,
				Color color) {
			setLayout(new MigLayout("fill, ins 0"));

			this.tableModel = tableModel;

			add(new JLabel9Bold("Top " + title + " by"), "left");
			// choices needs at least one entry, because the first dataset is built straight from
			// the selected item.
			comboBox = new JComboBox(choices.toArray());
			add(comboBox, "left, gap right push, wrap");

			buildDataset(dataset, ((BarChartChoice) comboBox.getSelectedItem()).getElements(), tableModel);
			BarChartBuilder builder = BarChartBuilder.start().data(dataset);
			builder.useDefaultBarColor(useDefaultBarColor);
			if (color != null) {
				builder.setDefaultBarColor(color);
			}
			chartPanel = builder.chart();
			chartPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.CHART_BORDER_COLOR));
			chartPanel.setBackground(Color.WHITE);

			// Each selection change refills the same dataset from the newly chosen entry's
			// elements.
			comboBox.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					buildDataset(dataset, ((BarChartChoice) comboBox.getSelectedItem()).getElements(), tableModel);
				}
			});
			add(chartPanel, "span, grow");
		}

		public BarChartWithTitlePanel(String title, Set<BarChartDataElement> elements, final RefilterableTableModel tableModel, boolean useDefaultBarColor,
				Color color) {
			// Fixed-set panel: a bold title row, then the chart spanning the full width below it,
			// with a non-opaque chart panel on a white chart background.
			setLayout(new MigLayout("fill", "[fill, grow][]"));

			this.elements = elements;
			this.tableModel = tableModel;

			add(new JLabel12Bold(title), "growx, wrap");

			buildDataset(dataset, elements, tableModel);
			BarChartBuilder builder = BarChartBuilder.start().data(dataset);
			builder.useDefaultBarColor(useDefaultBarColor);
			if (color != null) {
				builder.setDefaultBarColor(color);
			}
			chartPanel = builder.chart();
			chartPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.CHART_BORDER_COLOR));
			chartPanel.setOpaque(false);
			chartPanel.getChart().setBackgroundPaint(Color.WHITE);
			chartPanel.getChart().setBorderPaint(Color.WHITE);
			add(chartPanel, "span, grow");
		}

		public void setComboBoxIndex(int index) {
			comboBox.setSelectedIndex(index);
		}

		/**
		 * Picks the element source by constructor: the current combo choice if there is a combo
		 * box, otherwise the fixed set.
		 */
		public void resetDataset() {
			if (comboBox != null) {
				buildDataset(dataset, ((BarChartChoice) comboBox.getSelectedItem()).getElements(), tableModel);
			} else {
				buildDataset(dataset, elements, tableModel);
			}
		}

		public BarChartPanel getBarChart() {
			return chartPanel;
		}

		public JComboBox getComboBox() {
			return comboBox;
		}

		/**
		 * Always white and opaque, whatever background is set; the fixed-set factory overrides
		 * only the opacity.
		 */
		@Override
		public Color getBackground() {
			return Color.WHITE;
		}

		@Override
		public boolean isOpaque() {
			return true;
		}
	}

	/**
	 * Clicking a bar scrolls the table to the row whose identifier matches the bar's element.
	 */
	public static BarChartClickHandler createTableScrollClickHandler(final BlueJideTable table) {
		return new BarChartClickHandler() {
			@Override
			public void itemClicked(BarChartDataElement item) {
				table.scrollIdentifierToVisible(item.getIdentifier());
			}
		};
	}

	/*
	 * In this method, the identifiers of the data elements point to a row in
	 * the RefilterableTableModel, IF that RefilterableTableModel is not null.
	 * Otherwise if it is null, we put all of the data elements on the chart up
	 * to a limit.
	 */
	private static void buildDataset(DefaultCategoryDataset dataset, Set<BarChartDataElement> elements, RefilterableTableModel tableModel) {
		// Cleared first so bars from a previous choice do not remain.
		dataset.clear();

		int count = 0;
		for (BarChartDataElement element : elements) {
			int identifier = element.getIdentifier();

			// Elements with no name or with a value not above zero are skipped and do not count
			// toward the limit of ten.
			if (element.getName() == null || !NumberUtils.isBiggerThanZeroAsDouble(element.getValue())) {
				continue;
			}

			// With a table model, an element is charted only if some row's name cell carries the
			// same identifier, so rows filtered out of the model drop out of the chart. For
			// example, with 15 positive elements of which 12 have matching rows, the first 10
			// matches in set iteration order are charted, and the method returns on the eleventh.
			if (tableModel != null) {
				int nameColumn = tableModel.getNameColumn();

				for (int i = 0; i < tableModel.getRowCount(); i++) {
					Object id = tableModel.getValueAt(i, nameColumn);

					// Assumes every non-null value in the name column is a BlueJideNameCell.
					if (id != null && ((BlueJideNameCell) id).getIdentifier() == identifier) {
						if (++count > 10) {
							return;
						}

						// The element itself is the row key and there is a single empty column
						// key, so every bar sits in one category.
						dataset.addValue(element.getValue(), element, "");

						// Stops scanning rows once the element has been matched, so each element
						// is added at most once.
						break;
					}
				}
			} else {
				if (++count > 10) {
					return;
				}

				dataset.addValue(element.getValue(), element, "");
			}
		}
	}

	/**
	 * Reads the selected choice of the given panel, so the panel must have a combo box. Elements
	 * are filtered and matched to table rows as in buildDataset, but when the table model is null
	 * or has no name column (-1), no line is added.
	 */
	public static JPanel buildLineChart(BarChartWithTitlePanel panel, RefilterableTableModel tableModel) {
		BarChartChoice choice = (BarChartChoice) panel.getComboBox().getSelectedItem();

		LineChartBuilder builder = LineChartBuilder.start().magnify(new Dimension(LINE_CHART_POPUP_WIDTH, LINE_CHART_POPUP_HEIGHT));

		int count = 0;
		for (BarChartDataElement element : choice.getElements()) {
			// count never exceeds ten once incremented, so this check ends the loop after the
			// tenth charted line.
			if (count >= 10) {
				break;
			}

			int identifier = element.getIdentifier();

			if (element.getName() == null || !NumberUtils.isBiggerThanZeroAsDouble(element.getValue())) {
				continue;
			}

			if (tableModel != null && tableModel.getNameColumn() != -1) {
				for (int i = 0; i < tableModel.getRowCount(); i++) {
					Object id = tableModel.getValueAt(i, tableModel.getNameColumn());

					if (id != null && ((BlueJideNameCell) id).getIdentifier() == identifier) {
						if (++count > 10) {
							break;
						}

						// count - 1 runs from 0 to 9, so the first matched element gets color 0,
						// the second color 1, and so on.
						builder.addData(element.getData().color(ChartColorHelper.getColor(count - 1)));

						break;
					}
				}
			}
		}

		JPanel p = builder.chart();
		p.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.CHART_BORDER_COLOR));
		return p;
	}

	public static void rebuildLineChart(RefilterableTableModel tableModel, JPanel parentOfLineChart, BarChartWithTitlePanel bcp) {
		// Clears the old label and chart before adding new ones; the "wrap" and "grow" strings are
		// MigLayout constraints.
		parentOfLineChart.removeAll();
		parentOfLineChart.add(new JLabel9Bold(((BarChartChoice) bcp.getComboBox().getSelectedItem()).getBaseName()), "wrap");

		JPanel trendPanel = buildLineChart(bcp, tableModel);
		parentOfLineChart.add(trendPanel, "grow");
	}
	
	/**
	 * Appends field/value label pairs to the wrapped panel in call order, leaving placement to the
	 * panel's layout. Subclasses choose the label components, and may change the field suffix and
	 * the value constraints.
	 */
	public static abstract class ProcessInfoPanelBuilder<K extends JComponent, V extends JComponent> {
		private JComponent panel;

		public ProcessInfoPanelBuilder(JComponent panel) {
			super();
			this.panel = panel;
		}

		protected abstract K buildFieldLabel(String fieldText);

		protected abstract V buildValueLabel(String value);

		protected String fieldSuffix() {
			return ":";
		}

		protected String getValueLabelConstraints() {
			return null;
		}

		/**
		 * Adds two components per row: the field label with no constraint, then the value label
		 * with getValueLabelConstraints (null by default).
		 */
		public void add(String field, String value) {
			panel.add(buildFieldLabel(field + fieldSuffix()));
			panel.add(buildValueLabel(value), getValueLabelConstraints());
		}

		/**
		 * Null or empty values, as judged by BlueStringUtils.isNotEmpty, add nothing; the return
		 * value tells whether a row was added.
		 */
		public boolean addIfNotEmpty(String field, String value) {
			boolean added = false;
			if (BlueStringUtils.isNotEmpty(value)) {
				added = true;

				add(field, value);
			}
			return added;
		}

		public JComponent getPanel() {
			return panel;
		}

		/**
		 * A pool lists the PIDs it has sampled and counts the rest. For example, 3 sampled PIDs
		 * out of 10 live processes gives "a, b, c, ... (7 more)". "split 2" puts the field label
		 * and the pool icon in one cell.
		 */
		protected void buildPIDRow(Process p) {
			if (p.isProcessPool()) {
				Set someRealPids = p.getSomeRealPids();
				String pidText = CollectionUtils.toSimpleCommaSeparatedList(someRealPids);
				int remaining = p.getNumLiveProcesses() - someRealPids.size();
				if (remaining > 0) {
					pidText += ", ... (" + remaining + " more)";
				}

				panel.add(buildFieldLabel("PIDs" + fieldSuffix()), "split 2");
				panel.add(new JLabel(ABlueNodeRenderer.processPoolIcon));
				panel.add(buildValueLabel(pidText), getValueLabelConstraints());
			} else {
				// A single process gets a PID row only when its PID text is non-empty.
				addIfNotEmpty("PID", p.getOneRealPidString());
			}
		}

		public static ProcessInfoPanelBuilder<?, ?> buildColumn1(Process p, ProcessInfoPanelBuilder<?, ?> builder) {
			// The executable name is trimmed before the emptiness check, but the display-name
			// check below compares against the untrimmed name.
			builder.addIfNotEmpty("Process Name", p.getExecutableName().trim());
			if (BlueStringUtils.isNotEmpty(p.getName()) && !p.getName().equals(p.getExecutableName())) {
				builder.add("Display Name", p.getName());
			}
			builder.addIfNotEmpty("Process Description", p.getProcessDescription());
			builder.addIfNotEmpty("Process Group", p.getGroup().getName());
			// Start time is read from any ProcessPool instance; the "Pool " prefix is added only
			// when isProcessPool() is true.
			if (p instanceof ProcessPool) {
				Date startTime = ((ProcessPool) p).getStartTime();
				if (startTime != null) {
					builder.add((p.isProcessPool() ? "Pool " : "") + "Start Time", startTime.toString());
				}
			}
			return builder;
		}

		public static ProcessInfoPanelBuilder<?, ?> buildColumn2(Process p, ProcessInfoPanelBuilder<?, ?> builder) {
			builder.addIfNotEmpty("Company Name", p.getProcessCompanyName());
			builder.addIfNotEmpty("Product Name", p.getProductName());
			builder.addIfNotEmpty("Product Version", p.getProductVersion());

			// PID
			builder.buildPIDRow(p);

			// Zone, domain, user, status
			builder.addIfNotEmpty(p.getMachine().getZoneType().getShortName(), p.getProcessZoneNamePossiblyGlobal());
			builder.addIfNotEmpty("Domain", p.getUserDomain());
			builder.addIfNotEmpty("Username", p.getUserName());
			// Faded takes precedence over new; for example, a faded pool of 4 live processes shows
			// "Pool of 4 Exited Processes".
			String statusText = p.isFaded() ? "Exited" : p.isNew() ? "New" : "Active";
			builder.add("Status", p.isProcessPool() ? String.format("Pool of %d %s Processes", p.getNumLiveProcesses(), statusText) : statusText);

			return builder;
		}
	}

	public static BlueFrame showTraceDataForOneRequestPattern(Container parent, Machine machine, String requestPattern, JComponent header,
			Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> tracesBySpanIdForOneRequestPattern, FactFinderFrame ffFrame, long start) {
		// The window title is the machine name and the request pattern joined by " - ".
		return showTraceData(parent, header, machine.getName() + " - " + requestPattern, tracesBySpanIdForOneRequestPattern, machine, ffFrame, start);
	}

	public static BlueFrame showTraceData(Container parent, JComponent header, String title,
			Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> tracesBySpanIdForOneRequestPattern, Machine machine, FactFinderFrame ffFrame, long start) {
		// The machine variant passes the machine's clock difference text and value to the viewer;
		// the model-graph variant below passes nulls there and supplies a MetricFieldsFinder
		// instead.
		TraceViewerPanel tvp = new TraceViewerPanel(TraceViewerUtils.buildTraceViewerEntries(tracesBySpanIdForOneRequestPattern, null, machine.getModelGraph()),
				machine.getClockDifferenceFullText(), machine.getClockDifference(), machine.getModelGraph(), null, ffFrame, null, title);
		return showTraceViewerFrame(parent, header, title, tvp, start);
	}

	public static BlueFrame showTraceData(Container parent, JComponent header, String title,
			Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> tracesBySpanIdForOneRequestPattern, FactFinderFrame ffFrame, ModelGraph modelGraph,
			MetricFieldsFinder metricFieldsFinder, long start) {

		TraceViewerPanel tvp = new TraceViewerPanel(TraceViewerUtils.buildTraceViewerEntries(tracesBySpanIdForOneRequestPattern, null, modelGraph), null, null,
				modelGraph, null, ffFrame, metricFieldsFinder, title);

		return showTraceViewerFrame(parent, header, title, tvp, start);
	}

	public static BlueFrame showTraceViewerFrame(Container parent, JComponent header, String title, TraceViewerPanel tvp, long start) {
		// The window title is cut by BlueStringUtils.elide to a limit of 100.
		BlueFrame tracePopup = new BlueFrame(BlueStringUtils.elide("Trace Viewer - " + title, 100));
		// With a header, the first row is at most its preferred height and the trace panel fills
		// the rest; without one, the panel takes the only row.
		tracePopup.setLayout(new MigLayout("fill", "", header != null ? "[::pref][fill]" : "[fill]"));
		if (header != null) {
			tracePopup.add(header, "wmax 95%, wrap");
		}
		tracePopup.add(tvp, "grow");
		tracePopup.setPreferredSize(new Dimension(1200, 600));
		// Placed 30 pixels right of and below the parent's position.
		tracePopup.setLocation(parent.getX() + 30, parent.getY() + 30);
		tracePopup.packAndShow(null);
		// Elapsed time counts from the caller's start value, so it includes any work the caller
		// did before calling.
		long elapsed = System.currentTimeMillis() - start;
		Globals.Log.info("Opening Trace Viewer " + title + " took " + elapsed + " ms");

		// In the express edition the tutorial is shown once per viewer until done, deferred with
		// invokeLater so it runs after the frame has been shown.
		if (ConsoleMain.isExpressEdition() && !Tutorial.isDone(tvp)) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Tutorial.show(tvp);
				}
			});
		}
		return tracePopup;
	}
}
