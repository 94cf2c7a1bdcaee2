/*
 * Abstract base for chart-details popup panels. It stacks an optional title strip above the
 * content in a vertical MigLayout and supplies small-font label builders, a downsampling caption
 * and a lazily built bold time label. It also keeps at most one domain and one range crosshair on
 * a shared overlay. The static showResizeable helpers pick a load-curve or a composite details
 * panel by chart-panel type and open it in a resizable popup.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.charts.loadcurves.LoadCurveDetailsPanel;
import com.zenlavio.factfinder.ui.charts.loadcurves.LoadCurveGenerator;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.map.BluePopup;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.DateUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;

/**
 * Base panel for chart details popups.
 */
public abstract class ChartDetailsPanel extends JPanel
{
	public static final int MAX_TITLE_WIDTH = 400;
	public static final int CHART_WIDTH = 330;
	public static final int CHART_HEIGHT = 229;

	public static final Color OVERLAY_COLOR = ZenlaVioColors.STATUS_RED;

	/**
	 * setCrosshairLocation creates or moves its crosshairs on this overlay, and clearCrosshairs
	 * empties it.
	 */
	protected final CrosshairOverlay crosshairOverlay = new CrosshairOverlay();

	private JLabel timeValueLabel;

	/**
	 * Defaults to false, so addTimeWidthInfo adds only an empty placeholder label until
	 * setShowingTimeWidthInfo(true) is called.
	 */
	private boolean isShowingTimeWidthInfo;

	protected ChartDetailsPanel(final String title){
		// Three rows: the title, a fill row that grows, and a final row that does not grow; flowy
		// stacks added components vertically.
		super(new MigLayout("gap 0, ins 0, flowy, nocache, fill", "[fill]", "[][fill, grow 100][grow 0]"));

		if (title != null) {
			final JPanel titlePanel = new JPanel(new MigLayout("ins 0, gap 0"));
			// The label shows a shortened, break-wrapped title, while the tooltip keeps the full
			// text.
			final BlueLabel titleLabel = new BlueLabel(
				BlueStringUtils.addOptionalHtmlBreaks(BlueStringUtils.elide(title, 100))
			).bold().html();
			titleLabel.setToolTipText(title);
			titlePanel.add(titleLabel,"gapleft 10, gaptop 10, wmax 90%, wrap");
			titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
			add(titlePanel, "grow");
		}
	}

	protected JLabel buildLabel(){
		final JLabel label = new BlueLabel();
		// Every label built here takes its size from getFontSize, so a subclass override resizes
		// all of them.
		label.setFont(label.getFont().deriveFont(getFontSize()));

		return label;
	}

	protected float getFontSize(){
		return 9.0f;
	}

	protected JLabel buildBoldLabel(final String labelText){
		final JLabel label = buildLabel(labelText);
		label.setFont(label.getFont().deriveFont(Font.BOLD));

		return label;
	}

	protected JLabel buildLabel(final String labelText){
		final JLabel label = buildLabel();
		label.setText(labelText);
		// The tooltip is the label text passed through addLineBreaksToHtmlString with a width of
		// 60.
		label.setToolTipText(BlueStringUtils.addLineBreaksToHtmlString(labelText, 60));

		return label;
	}

	/**
	 * Either branch adds exactly one row to dlPanel, either a caption plus a help button or an
	 * empty label, so the layout below keeps its position.
	 */
	protected void addTimeWidthInfo(final JPanel dlPanel, final TimeSelection selection){
		if(selection != null && isShowingTimeWidthInfo()){
			String info = "Each data point represents ";
			final long sampleWidthMs = selection.getDownsampleWidthMs();
			// Assuming OneMinuteInMillis is 60000: 90000 ms gives "1m 30s", 60000 gives "1m ", and
			// 45000 gives "45s". A 500 ms remainder still passes the second test and prints "0s".
			if(sampleWidthMs / DateUtils.OneMinuteInMillis > 0){
				info += sampleWidthMs / DateUtils.OneMinuteInMillis+"m ";
			}
			if(sampleWidthMs % DateUtils.OneMinuteInMillis > 0){
				info += sampleWidthMs % DateUtils.OneMinuteInMillis / 1000L+"s";
			}
			dlPanel.add(buildLabel(info),"span, split");
			dlPanel.add(new ContextualHelpButton("Map Downsampling", false),"left, wrap");
		}else{
			dlPanel.add(buildLabel(),"span, wrap"); // empty label in place of the time width info
		}
	}

	/**
	 * A null value empties the label; any other value is read as epoch milliseconds, truncated by
	 * longValue.
	 */
	protected void updateTimeValueLabel(final Double domainValue){
		if (domainValue == null) {
			getTimeValueLabel().setText(null);
		} else {
			getTimeValueLabel().setText(DateUtils.TIME_DATE_MEDIUM.format(new Date(domainValue.longValue())));
		}
	}

	/**
	 * Builds MigLayout row constraints. For rowCount 2 the result is "10[::15][::15]10[fill][]": a
	 * 10-unit top gap, rows at most 15 high, a 10-unit gap, a filling row and a last row.
	 */
	protected String getMainPanelRowConstraints(final int rowCount){
		final StringBuilder builder = new StringBuilder();
		//Always add a space at the top
		builder.append("10");
		for(int index = 0 ; index < rowCount ; index ++){
			builder.append("[::15]");
		}

		//Gap below the rows
		builder.append("10");
		//Then a filling row and one more row
		builder.append("[fill][]");

		return builder.toString();
	}

	/**
	 * Reuses the first crosshair on each axis so repeated calls move one line instead of adding
	 * new ones. A null mouseY leaves any existing range crosshair at its previous value.
	 */
	protected void setCrosshairLocation(final double domainValue, final Double mouseY){
		Crosshair xCrosshair;
		final List xCrosshairs = crosshairOverlay.getDomainCrosshairs();
		if (xCrosshairs.isEmpty()) {
			xCrosshair = new Crosshair();
			xCrosshair.setPaint(ZenlaVioColors.LIGHT_GRAY_C0);
			crosshairOverlay.addDomainCrosshair(xCrosshair);
		} else {
			xCrosshair = (Crosshair) xCrosshairs.get(0);
		}
		xCrosshair.setValue(domainValue);

		if (mouseY != null) {
			Crosshair yCrosshair;
			final List yCrosshairs = crosshairOverlay.getRangeCrosshairs();
			if (yCrosshairs.isEmpty()) {
				yCrosshair = new Crosshair();
				yCrosshair.setPaint(ZenlaVioColors.LIGHT_GRAY_C0);
				crosshairOverlay.addRangeCrosshair(yCrosshair);
			} else {
				yCrosshair = (Crosshair) yCrosshairs.get(0);
			}
			yCrosshair.setValue(mouseY);
		}
	}

	/**
	 * Removes both crosshairs, so the next setCrosshairLocation call creates fresh ones with the
	 * default paint.
	 */
	protected void clearCrosshairs(){
		crosshairOverlay.clearDomainCrosshairs();
		crosshairOverlay.clearRangeCrosshairs();
	}

	public static BluePopup showResizeable(final BlueChartPanel chartPanel){
		// The chart panel also serves as the popup's parent.
		return showResizeable(chartPanel, chartPanel);
	}

	public static BluePopup showResizeable(
		final JComponent parent,
		final BlueChartPanel chartPanel)
	{
		String title;
		// A load-curve panel is titled with the LoadCurve metric-type label; any other panel takes
		// its title from its chart builder.
		if(chartPanel instanceof LoadCurveGenerator.LoadCurveChartPanel){
			title = Labeler.formatSimple(MetricDisplayInformation.MetricType.LoadCurve);
		}else{
			title = chartPanel.getChartBuilder().getChartDetailsPanelTitle();
		}

		return showResizeable(parent, chartPanel, title);
	}

	public static BluePopup showResizeable(
		final JComponent parent,
		final BlueChartPanel chartPanel,
		final String title)
	{
		ChartDetailsPanel contentPanel;
		// The same type test picks the content. A load-curve panel gets details built from its
		// generator; any other gets a composite panel labelled with the first dataset builder's
		// context name.
		if(chartPanel instanceof LoadCurveGenerator.LoadCurveChartPanel){
			final LoadCurveGenerator.LoadCurveChartPanel loadCurveChartPanel = (LoadCurveGenerator.LoadCurveChartPanel)chartPanel;
			contentPanel = new LoadCurveDetailsPanel(loadCurveChartPanel.getLoadCurveGenerator());
		}else{
			final LineChartBuilder chartBuilder = chartPanel.getChartBuilder();
			final String metricLabel = chartBuilder.getFirstDatasetBuilder().getContextName();
			contentPanel = new CompositeChartDetailsPanel(chartBuilder, metricLabel, true);
		}

		return BluePopup.showResizeable(parent, contentPanel, title);
	}

	public void setShowingTimeWidthInfo(final boolean isShowingTimeWidthInfo){
		this.isShowingTimeWidthInfo = isShowingTimeWidthInfo;
	}

	public boolean isShowingTimeWidthInfo(){
		return isShowingTimeWidthInfo;
	}

	/**
	 * The label is built on first call, bold and using getFontSize, and the same instance is
	 * returned afterwards.
	 */
	public JLabel getTimeValueLabel(){
		if(timeValueLabel == null){
			timeValueLabel = buildLabel();
			timeValueLabel.setFont(timeValueLabel.getFont().deriveFont(Font.BOLD));
		}
		return timeValueLabel;
	}
}
