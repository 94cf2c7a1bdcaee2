/*
 * Builds the system summary's top-five list of machines. The machines come from the visible
 * machines of the full-system model mapper, and their values come from the picker given to the
 * constructor. A single click on a row opens that machine's summary right away. The nested CpuData
 * picker uses the Cpu metric type both to find each machine's metric field and to read its value.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.topten.TopNDataPicker;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class AppCenterTopMachines extends AppCenterTopFive<Machine> {

	private final AppCenter appCenter;

	public AppCenterTopMachines(AppCenter appCenter, TopNDataPicker<Machine> picker) {
		// Uses the full-system mapper, which is also the source of getVisibleMachines below,
		// unlike the apps list, which uses getYFilesModelMapper.
		super(appCenter.getFullSystemYFilesModelMapper(), picker);
		this.appCenter = appCenter;
	}

	@Override
	protected MouseListener createTopNMouseAdapter(final Machine m) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Unlike the apps list, the summary opens directly inside the click handler with
				// no timer.
				if (e.getClickCount() == 1) {
					appCenter.showMachineSummary(m);
				}
			}
		};
	}

	@Override
	protected String createToolTipTitle(Machine machine) {
		return machine.getName();
	}

	@Override
	protected Iterable<Machine> getItemsToComputeTopN() {
		return yfmm.getVisibleMachines();
	}


	@Override
	protected String createOneLineName(Machine m) {
		return m.getName();
	}

	@Override
	protected String createHeaderTitle() {
		// The picker's toString goes into the title as-is. For CpuData, that is the Cpu short
		// name.
		return "Top 5 Machines by " + picker.toString();
	}

	@Override
	protected String getLabelTooltip() {
		return "Click to View Machine Summary";
	}

	public static class CpuData implements TopNDataPicker<Machine> {

		@Override
		public Number getData(Machine machine) {
			return getMetric(machine).getReportValue(MetricDisplayInformation.MetricType.Cpu);
		}

		@Override
		public IMetric getMetric(Machine machine) {
			// The Cpu metric type selects which metric field of the machine is read.
			return machine.getMetricField(getMetricType()).metric;
		}

		@Override
		public MetricDisplayInformation.MetricType getMetricType() {
			return MetricDisplayInformation.MetricType.Cpu;
		}

		@Override
		public String toString() {
			return getMetricType().getShortName();
		}
	}
}
