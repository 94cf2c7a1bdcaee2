package com.zenlavio.factfinder.ui.report.comparison;

import com.zenlavio.factfinder.ui.report.Report;
import com.zenlavio.factfinder.ui.report.ReportAppMap;
import com.zenlavio.factfinder.ui.report.TimeRangeType;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Holds a before report and an after report. Both share this report's document, writer and notes,
 * so everything they add goes into the same PDF.
 */
public class ComparisonReport extends Report {
	private SingleReport beforeReport;
	private SingleReport afterReport;

	public ComparisonReport(Document doc, PdfWriter writer, String notes, ReportAppMap appMapBefore, ReportAppMap appMapAfter) {
		super(doc, writer, notes);
		this.beforeReport = new SingleReport(doc, writer, notes, appMapBefore, TimeRangeType.Before);
		this.afterReport = new SingleReport(doc, writer, notes, appMapAfter, TimeRangeType.After);
	}

	public SingleReport getBeforeReport() {
		return beforeReport;
	}

	public SingleReport getAfterReport() {
		return afterReport;
	}
}
