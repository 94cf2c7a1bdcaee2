/*
 * Static helpers that build PDF report pieces with the com.lowagie PDF API: tables, uniformly
 * styled header and text cells, comma-joined set cells, chart images, time-range text and the set
 * of reportable machines from an app map. All cells share the 9-point FONT_SIZE, no borders and
 * the label or value background colours. The header overloads all build their cell in
 * createHeaderCell, and plain text cells go through createPhraseCell. Charts come from
 * LineChartBuilder, are drawn as vector graphics into a PDF template from the writer, and are
 * added as images. Processes, groups and machines are ordered by name, ignoring case.
 */
package com.zenlavio.factfinder.ui.report;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.SneakyThrow;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.chart.JFreeChart;

public class ReportBuilder {
  /**
   * Point size used by body cells, header cells, set chunks and floating text; only section
   * headers use a larger size, 14.
   */
  public static final float FONT_SIZE = 9;
  public static final float DEFAULT_PADDING_BOTTOM = 15f;
  public static final Color REPORT_LINE_COLOR = ZenlaVioColors.DARKEST_BLUE;
  /**
   * Label headers get the gray background and value headers the turquoise one.
   */
  public static final Color BG_COLOR_LABEL = ZenlaVioColors.LIGHT_GRAY_C8;
  public static final Color BG_COLOR_VALUE = ZenlaVioColors.LIGHT_GRAY_TURQUOISE;

  /**
   * Returns a new list sorted by name, ignoring case, and leaves the input collection untouched;
   * Collections.sort is stable, so names that differ only in case keep their input order.
   */
  protected static ArrayList<Process> getSortedProcesses(Collection<Process> elements) {
    ArrayList<Process> result = new ArrayList<Process>(elements);
    Collections.sort(result, new Comparator<Process>() {
      @Override
      public int compare(Process o1, Process o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    return result;
  }

  /**
   * Uses the same case-insensitive name order as getSortedProcesses; the returned Collection is a
   * new ArrayList.
   */
  protected static Collection<ProcessGroup> getSortedProcessGroups(Collection<ProcessGroup> elements) {
    ArrayList<ProcessGroup> result = new ArrayList<ProcessGroup>(elements);
    Collections.sort(result, new Comparator<ProcessGroup>() {
      @Override
      public int compare(ProcessGroup o1, ProcessGroup o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    return result;
  }

  /**
   * The values are proportions, and the array length sets the column count: {1, 3} makes the
   * second column three times as wide as the first. Default cells are borderless, so plain addCell
   * calls match the styled cells.
   */
  public static PdfPTable createRelativeWidthsTable(float[] relativeWidths) throws DocumentException {
    PdfPTable table = new PdfPTable(relativeWidths.length);
    table.setWidths(relativeWidths);
    table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
    return table;
  }

  public static PdfPTable createAbsoluteWidthTable(float[] absoluteWidths) {
    PdfPTable table = null;
    try {
      table = ReportBuilder.createRelativeWidthsTable(absoluteWidths);
      // The values are still proportions; fixing the total width at 756 points makes
      // getAbsoluteWidths return real column widths, which getCellWidth relies on.
      table.setTotalWidth(756.0f);
      table.setWidthPercentage(100);
    } catch (DocumentException e) {
      // The checked DocumentException is caught here so the method needs no throws clause; it is
      // passed to SneakyThrow.sneakyThrow.
      SneakyThrow.sneakyThrow(e);
    }
    return table;
  }

  /**
   * Builds a one-column table whose first row is the title, which addSectionHeader marks as the
   * header row.
   */
  public static PdfPTable createFullWidthTableWithSectionHeader(String title) {
    PdfPTable table = new PdfPTable(1);
    table.setWidthPercentage(100);
    table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
    addSectionHeader(table, title);
    return table;
  }

  public static void addSectionHeader(PdfPTable table, String header) {
    Phrase phrase = new Phrase(header);
    phrase.getFont().setSize(14);
    phrase.getFont().setStyle(Font.BOLD);
    PdfPCell headerCell = new PdfPCell(phrase);
    headerCell.setBorder(Rectangle.NO_BORDER);
    headerCell.setPaddingBottom(5);
    // A colspan this large makes the title cover the rest of the row, whatever the table's column
    // count.
    headerCell.setColspan(Integer.MAX_VALUE);
    table.addCell(headerCell);
    // setHeaderRows(1) marks the first row as the header, so the title has to be the first cell
    // added to the table; the library repeats header rows when a table breaks across pages.
    table.setHeaderRows(1);
  }

  /**
   * -1 means no colspan, because createHeaderCell ignores any value of zero or less.
   */
  public static void addValueHeaderText(PdfPTable table, String text) {
    addValueHeaderText(table, text, -1);
  }
  public static void addValueHeaderText(PdfPTable table, String text, int colspan) {
    PdfPCell cell = createHeaderCell(text, BG_COLOR_VALUE, colspan);
    table.addCell(cell);
  }
  /**
   * Forces every chunk of the given phrase to bold 9-point before wrapping it, so mixed chunks
   * match the header cells built from plain text; no colspan is applied.
   */
  public static void addValueHeaderPhrase(PdfPTable table, Phrase phrase) {
    for (Chunk chunk : (ArrayList<Chunk>) phrase.getChunks()) {
      chunk.getFont().setSize(FONT_SIZE);
      chunk.getFont().setStyle(Font.BOLD);
    }
    PdfPCell cell = new PdfPCell(phrase);
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setBackgroundColor(BG_COLOR_VALUE);
    table.addCell(cell);
  }

  /**
   * Turns the metric label into text through getColumnText and then takes the String path.
   */
  public static void addLabelHeaderText(PdfPTable table, MetricDisplayInformation label) {
    String columnText = getColumnText(label);
    addLabelHeaderText(table, columnText);
  }
  public static void addLabelHeaderText(PdfPTable table, String text) {
    addLabelHeaderText(table, text, false);
  }
  public static void addLabelHeaderText(PdfPTable table, String text, int colspan) {
    PdfPCell cell = createHeaderCell(text, BG_COLOR_LABEL, colspan);
    table.addCell(cell);
  }
  /**
   * Besides this overload, only the ForNumber, Vertical, Right and Centered variants can add the
   * white left separator.
   */
  public static void addLabelHeaderText(PdfPTable table, String text, boolean showLeftBorder) {
    PdfPCell cell = createHeaderCell(text, BG_COLOR_LABEL, -1);
    applyLeftBorder(cell, showLeftBorder);
    table.addCell(cell);
  }
  public static void addLabelHeaderTextBottom(PdfPTable table, String text) {
    PdfPCell cell = createHeaderCell(text, BG_COLOR_LABEL, -1);
    cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
    table.addCell(cell);
  }
  public static void addLabelHeaderTextForNumber(PdfPTable table, MetricDisplayInformation label, boolean showLeftBorder) {
    String columnText = getColumnText(label);
    addLabelHeaderTextForNumber(table, columnText, showLeftBorder);
  }
  public static void addLabelHeaderTextForNumber(PdfPTable table, String columnText, boolean showLeftBorder) {
    PdfPCell cell = createHeaderCell(columnText, BG_COLOR_LABEL, -1);
    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    applyLeftBorder(cell, showLeftBorder);
    table.addCell(cell);
  }
  public static void addLabelHeaderTextVertical(PdfPTable table, MetricDisplayInformation text, boolean showLeftBorder) {
    String columnText = getColumnText(text);
    addLabelHeaderTextVertical(table, columnText, showLeftBorder);
  }
  /**
   * Rotates the text 90 degrees in a cell fixed at 80 points high, so the label runs upward and
   * fits a narrow column; the fixed height means the row does not grow for longer labels.
   */
  public static void addLabelHeaderTextVertical(PdfPTable table, String text, boolean showLeftBorder) {
    PdfPCell cell = createHeaderCell(text, BG_COLOR_LABEL, -1);
    cell.setRotation(90);
    cell.setFixedHeight(80);
    cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
    applyLeftBorder(cell, showLeftBorder);
    table.addCell(cell);
  }
  public static void addLabelHeaderTextRight(PdfPTable table, MetricDisplayInformation label, boolean showLeftBorder) {
    PdfPCell cell = createHeaderCell(getColumnText(label), BG_COLOR_LABEL, -1);
    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    applyLeftBorder(cell, showLeftBorder);
    table.addCell(cell);
  }
  public static void addLabelHeaderTextCentered(PdfPTable table, String text, boolean showLeftBorder, int colspan) {
    PdfPCell cell = createHeaderCell(text, BG_COLOR_LABEL, colspan);
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    applyLeftBorder(cell, showLeftBorder);
    table.addCell(cell);
  }

  /**
   * Replaces NO_BORDER with a single 1-point white left edge that separates neighbouring shaded
   * headers; when false, the cell stays borderless.
   */
  private static void applyLeftBorder(PdfPCell cell, boolean showLeftBorder) {
    if (showLeftBorder) {
      cell.setBorder(Rectangle.LEFT);
      cell.setBorderColorLeft(Color.WHITE);
      cell.setBorderWidthLeft(1);
    }
  }

  /**
   * A null background leaves the cell unshaded, and a colspan of zero or less keeps the default
   * span of one column. Every header variant builds its cell here and then adjusts alignment or
   * borders.
   */
  public static PdfPCell createHeaderCell(String text, Color backgroundColor, int colspan) {
    Phrase phrase = new Phrase(text);
    phrase.getFont().setSize(FONT_SIZE);
    phrase.getFont().setStyle(Font.BOLD);
    PdfPCell cell = new PdfPCell(phrase);
    cell.setBorder(Rectangle.NO_BORDER);
    if (backgroundColor != null) {
      cell.setBackgroundColor(backgroundColor);
    }
    if (colspan > 0) {
      cell.setColspan(colspan);
    }
    return cell;
  }

  public static void addIndentedPhrase(PdfPTable table, Phrase phrase, float paddingLeft) {
    PdfPCell cell = createPhraseCell(phrase);
    cell.setPaddingLeft(paddingLeft);
    table.addCell(cell);
  }

  /**
   * Null prints the literal text "null". A Set is joined with ", ", and an empty set shows italic
   * "None". Anything else is shown through toString.
   */
  public static void addSimpleTextOrSet(PdfPTable table, Object filter) {
    if (filter == null) {
      addSimpleText(table, "null");
    } else if (filter instanceof Set) {
      addSimpleSet(table, (Set) filter, ", ");
    } else {
      addSimpleText(table, filter.toString());
    }
  }

  public static void addEmptyText(PdfPTable table) {
    addSimpleText(table, "");
  }

  public static void addSimpleText(PdfPTable table, String text) {
    table.addCell(createSimpleCell(text));
  }

  public static void addSimplePhrase(PdfPTable table, Phrase phrase) {
    table.addCell(createPhraseCell(phrase));
  }

  public static PdfPCell createSimpleCell(String text) {
    return createPhraseCell(new Phrase(text));
  }

  /**
   * Sets every chunk to FONT_SIZE but keeps its style, whereas header cells also force bold.
   */
  public static PdfPCell createPhraseCell(Phrase phrase) {
    for (Chunk chunk : (ArrayList<Chunk>) phrase.getChunks()) {
      chunk.getFont().setSize(FONT_SIZE);
    }
    PdfPCell cell = new PdfPCell(phrase);
    cell.setBorder(Rectangle.NO_BORDER);
    return cell;
  }

  public static void addItalicText(PdfPTable table, String text) {
    addItalicText(table, text, -1);
  }
  /**
   * Adds an italic 9-point borderless cell; a colspan of zero or less keeps one column.
   */
  public static void addItalicText(PdfPTable table, String text, int colspan) {
    Phrase emptyPhrase = new Phrase(text);
    emptyPhrase.getFont().setSize(FONT_SIZE);
    emptyPhrase.getFont().setStyle(Font.ITALIC);
    PdfPCell cell = new PdfPCell(emptyPhrase);
    cell.setBorder(Rectangle.NO_BORDER);
    if (colspan > 0) {
      cell.setColspan(colspan);
    }
    table.addCell(cell);
  }

  /**
   * The set is added as a Phrase, so the cell takes the table's default-cell settings rather than
   * those of createPhraseCell.
   */
  public static void addSimpleSet(PdfPTable table, Set itemSet, String delimiter) {
    Chunk chunk = createChunkFromArray(itemSet.toArray(), delimiter);
    chunk.getFont().setSize(FONT_SIZE);
    table.addCell(new Phrase(chunk));
  }

  /**
   * Joins the items in array order and puts the delimiter after every item but the last: {a, b, c}
   * with ", " gives "a, b, c". An empty array yields italic "None", so the cell is never blank.
   */
  public static Chunk createChunkFromArray(Object[] itemSet, String delimiter) {
    Chunk chunk = new Chunk();
    if (itemSet.length == 0) {
      chunk.getFont().setStyle(Font.ITALIC);
      chunk.append("None");
    } else {
      for (int i = 0; i < itemSet.length - 1; i++) {
        chunk.append(itemSet[i] + delimiter);
      }
      chunk.append(itemSet[itemSet.length - 1].toString());
    }
    return chunk;
  }

  /**
   * Serializable so that a TreeSet ordered by it, such as the one from getMachinesInMap, can
   * itself be serialized.
   */
  public static class MachineComparator implements Comparator<Machine>, Serializable {
    @Override
    public int compare(Machine o1, Machine o2) {
      return o1.getName().compareToIgnoreCase(o2.getName());
    }
  }

  public static String getTimeRangeText(SingleReport mainReport) {
    return getTimeRangeText(mainReport.getModelGraph().getTimeSelection());
  }

  /**
   * %n splits the result into two lines: "<start> to" and then "<end> (01:30)" for a 90-minute
   * selection.
   */
  public static String getTimeRangeText(TimeSelection timeSelection) {
    return String.format("%s to%n%s (%s)",
        getFormattedTime(timeSelection.getLeftTime()),
        getFormattedTime(timeSelection.getRightTime()),
        getFormattedTimeDuration(timeSelection.getLeftTime(), timeSelection.getRightTime())
    );
  }

  /**
   * Joins the default-locale MEDIUM date and LONG time with two spaces.
   */
  public static String getFormattedTime(long millis) {
    Date timestamp = new Date(millis);
    String dateText = DateFormat.getDateInstance(DateFormat.MEDIUM).format(timestamp);
    String timeText = DateFormat.getTimeInstance(DateFormat.LONG).format(timestamp);
    return dateText + "  " + timeText;
  }

  /**
   * Counts whole minutes between the two times and splits them into hours and minutes by integer
   * division, so partial minutes are dropped. For example, 90 minutes gives 90/60 = 1 and 90%60 =
   * 30, so "01:30". Hours don't wrap at 24, so 1500 minutes gives "25:00".
   */
  public static String getFormattedTimeDuration(long startTime, long endTime) {
    long deltaTimeInMinutes = (endTime - startTime) / DateUtils.OneMinuteInMillis;
    return String.format("%02d:%02d", deltaTimeInMinutes / 60, deltaTimeInMinutes % 60);
  }

  /**
   * Walks what the mapper graph's ê() yields, resolves each item to its model node and keeps only
   * reportable Machines. The TreeSet orders them by name, ignoring case, so two machines whose
   * names differ only in case count as one and the later one is dropped.
   */
  public static TreeSet<Machine> getMachinesInMap(YFilesModelMapper yFilesModelMapper) {
    TreeSet<Machine> response = new TreeSet<Machine>(new MachineComparator());
    for (Y graphNode : yFilesModelMapper.getYFilesGraph().ê()) {
      ModelNode modelNode = yFilesModelMapper.getModelNode(graphNode);
      if (modelNode instanceof Machine && ((Machine) modelNode).isReportable()) {
        response.add((Machine) modelNode);
      }
    }
    return response;
  }

  /**
   * Adds a blank spacer at least 10 points tall that spans the table's column count.
   */
  public static void addEmptyRow(PdfPTable table) {
    PdfPCell nextRowCell = new PdfPCell();
    nextRowCell.setMinimumHeight(10);
    nextRowCell.setColspan(table.getNumberOfColumns());
    nextRowCell.setBorder(Rectangle.NO_BORDER);
    table.addCell(nextRowCell);
  }

  /**
   * Height defaults to width / 1.4: a width of 700 gives 500.
   */
  public static Image getChartImage(PdfWriter writer, JFreeChart chart, float width) {
    return getChartImage(writer, chart, width, width / 1.4f);
  }

  public static Image getChartImage(PdfWriter writer, JFreeChart chart, float width, float height) {
    Image chartImage = null;
    try {
      // Drawing into a PdfTemplate keeps the chart as vector content in the PDF rather than as a
      // bitmap.
      PdfTemplate contentTemplate = writer.getDirectContent().createTemplate(width, height);
      Graphics2D g2d = contentTemplate.createGraphics(width, height, new DefaultFontMapper());
      chart.draw(g2d, new Rectangle2D.Double(0, 0, width, height));
      // dispose must come before Image.getInstance so the drawing is complete in the template.
      g2d.dispose();
      chartImage = Image.getInstance(contentTemplate);
      // Writes the template to the output right away so it need not be kept until the document
      // closes.
      writer.releaseTemplate(contentTemplate);
    } catch (Exception e) {
      // Checked exceptions from the PDF and drawing calls are caught, so the method declares none.
      SneakyThrow.sneakyThrow(e);
    }
    return chartImage;
  }

  public static void addImageToTable(PdfPTable table,
                                     PdfWriter writer,
                                     IMetric metric,
                                     MetricDisplayInformation metricInfo,
                                     float imageWidth,
                                     boolean isEmphasized) {
    // Builds a line chart of the metric for this width and hands it to addChartToTable at the same
    // width.
    JFreeChart jFreeChart = LineChartBuilder.start()
      .data(metric, metricInfo)
      .reportChart(imageWidth);
    addChartToTable(table, writer, jFreeChart, imageWidth, isEmphasized);
  }

  public static void addChartToTable(PdfPTable table, PdfWriter writer, JFreeChart chart, float width, boolean isEmphasized) {
    // A null chart still fills its slot with a blank " " cell, so the cells that follow stay in
    // their columns.
    if (chart == null) {
      table.addCell(" ");
    } else {
      if (isEmphasized) {
        // The red border is set on the chart object itself, so it stays on that chart after the
        // call.
        chart.setBorderVisible(true);
        chart.setBorderPaint(ZenlaVioColors.STATUS_RED);
      }
      Image chartImage = getChartImage(writer, chart, width);
      table.addCell(chartImage);
    }
  }

  /**
   * Returns the width of the last column; these are real values only once a total width is set, as
   * createAbsoluteWidthTable does.
   */
  public static float getCellWidth(PdfPTable table) {
    float[] widths = table.getAbsoluteWidths();
    return widths[widths.length - 1];
  }

  public static String getColumnText(MetricDisplayInformation metric) {
    return Labeler.formatSimple(metric);
  }

  /**
   * Writes text at absolute page coordinates x, y, outside any table; beginText and endText must
   * bracket the font and text calls.
   */
  public static void addFloatingText(PdfContentByte cb, BaseFont bf, String text, float x, float y) {
    cb.beginText();
    cb.setFontAndSize(bf, FONT_SIZE);
    cb.setTextMatrix(x, y);
    cb.showText(text);
    cb.endText();
  }

}
