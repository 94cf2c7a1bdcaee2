/*
 * Holds the PDF Document, its PdfWriter and the report notes that page builders share; the single
 * and comparison reports passed to the exporter are Report instances.
 */
package com.zenlavio.factfinder.ui.report;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

public abstract class Report {
    private final Document doc;
    private final PdfWriter writer;
    private final String reportNotes;

    public Report(Document doc, PdfWriter writer, String notes) {
        this.doc = doc;
        this.writer = writer;
        this.reportNotes = notes;
    }

    public Document getDoc() {
        return this.doc;
    }

    public PdfWriter getWriter() {
        return this.writer;
    }

    public String getReportNotes() {
        return this.reportNotes;
    }

}
