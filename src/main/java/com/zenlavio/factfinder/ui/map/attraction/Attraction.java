/*
 * Abstract base for items flagged on the map. Subclasses supply the metric source, the fired time,
 * the icons and one focus-string builder that takes an HTML flag. From that builder the base
 * derives the HTML focus string, the plain focus text, toString and the default tool tip. The
 * helpers wrap text in styled spans or divs when the flag is set and return it unchanged
 * otherwise, so a subclass builds both forms with one code path.
 */
package com.zenlavio.factfinder.ui.map.attraction;

import com.zenlavio.ms.alerts.metric.MetricSource;

import java.net.URL;

import javax.swing.Icon;

public abstract class Attraction {
	public abstract MetricSource getSource();
	public abstract long getFiredTime();
	public abstract Icon getIcon();
	public abstract URL getImageURL();
	/**
	 * Implementations return HTML when fHtml is true and plain text otherwise, and the public
	 * accessors below depend on that split.
	 */
	protected abstract String getFocusString(boolean fHtml);

    public String getFocusString() {
        return getFocusString(true);
    }

    public String getFocusText() {
        return getFocusString(false);
    }

    @Override
    public String toString() {
        // toString returns the HTML form, which the list cell renderer displays as the row text.
        return getFocusString();
    }

    /**
     * Subclasses may override this; AlertAttraction does so to show local times.
     */
    public String getAttractionToolTip() {
        return getFocusString();
    }

    protected String makeBold9PtInline(boolean fHtml, String string) {
        return (fHtml) ? "<span style='font-weight:bold; font-size:9pt'>" + string + "</span>" : string;
    }

    protected String makePlain9PtInline(boolean fHtml, String string) {
        return (fHtml) ? "<span style='font-weight:normal; font-size:9pt'>" + string + "</span>" : string;
    }

    protected String makePlain9PtBlock(boolean fHtml, String string) {
        return (fHtml) ? "<div style='font-weight:normal; font-size:9pt; line-height:11pt;'>" + string + "</div>" : string;
    }

    protected String makeBold11PtInline(boolean fHtml, String string) {
        return (fHtml) ? "<span style='font-weight:bold; font-size:11pt'>" + string + "</span>" : string;
    }

    protected String makePlain11PtInline(boolean fHtml, String string) {
        return (fHtml) ? "<span style='font-weight:normal; font-size:11pt'>" + string + "</span>" : string;
    }

    protected String makePlain11PtBlock(boolean fHtml, String string) {
        return (fHtml) ? "<div style='font-weight:normal; font-size:11pt; line-height:11pt;'>" + string + "</div>" : string;
    }
}
