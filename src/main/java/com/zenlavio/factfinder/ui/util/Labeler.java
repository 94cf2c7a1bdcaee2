/*
 * Builds display labels for a metric from its short name and, when its long units name is not
 * null, that units name in parentheses. The methods differ only in separator and markup: plain
 * text with a space or newline, or Swing HTML text starting with <html>, with optional bold and a
 * <br/> break. With null units, each method returns just the prefix and name.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

/**
 * Creates labels for the various styles of metrics.
 */

public class Labeler {

    /**
     * Example: short name CPU with units percent gives "CPU (percent)"; with null units it gives
     * just "CPU".
     */
    public static String formatSimple( MetricDisplayInformation md ) {
        String s = md.getShortName();
        if ( md.getLongUnitsName() != null ) {
            s = s + " (" + md.getLongUnitsName() + ")";
        }
        return s;
    }

    public static String formatSimpleNewline( MetricDisplayInformation md ) {
        String s = md.getShortName();
        if ( md.getLongUnitsName() != null ) {
            s = s + "\n(" + md.getLongUnitsName() + ")";
        }
        return s;
    }

    public static String formatSparklineTooltip( MetricDisplayInformation md ) {
        String s = "<html>" + md.getShortName();
        if ( md.getLongUnitsName() != null ) {
            s = s + "<br/>(" + md.getLongUnitsName() + ")";
        }
        return s;
    }

    /**
     * Bold covers only the name, because </b> is added just before the units line.
     */
    public static String formatHtml( MetricDisplayInformation md ) {
        String s = "<html><b>" + md.getShortName();
        if ( md.getLongUnitsName() != null ) {
            s = s + "</b><br/>(" + md.getLongUnitsName() + ")";
        }
        return s;
    }

    /**
     * Unlike formatHtml, the bold is never closed, so the units line is bold too.
     */
    public static String formatHtmlAllBold( MetricDisplayInformation md ) {
        String s = "<html><b>" + md.getShortName();
        if ( md.getLongUnitsName() != null ) {
            s = s + "<br/>(" + md.getLongUnitsName() + ")";
        }
        return s;
    }

    public static String formatHtmlBoldOneLine( MetricDisplayInformation md ) {
        String s = "<html><b>" + md.getShortName();
        if ( md.getLongUnitsName() != null ) {
            s = s + " (" + md.getLongUnitsName() + ")";
        }
        return s;
    }

    public static String formatTopN( MetricDisplayInformation md ) {
        return formatHtml( md );
    }

    /**
     * <b>ma</b><br/>
     * (count)
     */
    public static String formatAppHealth( MetricDisplayInformation md ){
        // The units line is wrapped in a size-2 font, so it shows smaller than the bold name; with
        // null units the label ends at the <br/>.
        return "<html><b>" + md.getShortName() + "</b><br/>"
            + (md.getLongUnitsName() == null ? 
                "" : "<font size=2>(" + md.getLongUnitsName() + ")");
    }

}
