/*
 * Carries what a single-map report needs on top of the base Report: the ReportAppMap, its view and
 * the chosen time range. Each getter forwards to the app map or to the view, which is taken from
 * the app map once, in the constructor, and kept for the report's lifetime.
 */
package com.zenlavio.factfinder.ui.report.single;

import A.I.S;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.report.Report;
import com.zenlavio.factfinder.ui.report.ReportAppMap;
import com.zenlavio.factfinder.ui.report.TimeRangeType;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

import java.util.Set;

public class SingleReport extends Report
{
    private final ReportAppMap appMap;
    private final ABlue2DView view;
    private final TimeRangeType timeRangeType;

    public SingleReport(Document doc, PdfWriter writer, String notes,ReportAppMap appMap, TimeRangeType timeRangeType)
    {
        super(doc, writer,notes);
        this.appMap = appMap;
        // Taken once here, so the getters that go through the view keep using this view even if
        // the app map later returns a different one.
        this.view= appMap.getView();
        this.timeRangeType = timeRangeType;
    }

    /**
     * Reaches the attractions through the view's model mapper and its attraction manager.
     */
    public Set<Attraction> getAllAttractions()
    {
        return this.view.getYFilesModelMapper().getAttractionManager().getAllAttractions();
    }

    public YFilesModelMapper getYFilesModelMapper()
    {
        return this.view.getYFilesModelMapper();
    }

    public ModelGraph getModelGraph()
    {
        return  this.view.getModelGraph();
    }

    public S getPreparedView(float leftMargin, float rightMargin)
    {
        return appMap.getPreparedView(leftMargin, rightMargin);
    }

    public String getLinkOverlayName()
    {
        return appMap.getLinkOverlay().getName();
    }

    public String getOriginalDataSourceName()
    {
        return appMap.getOriginalDataSourceName();
    }

    public String getAppPolicyOrAppCenterTitle()
    {
        return appMap.getAppPolicyOrAppCenterTitle();
    }

    public ApplicationPolicy getApplicationPolicy()
    {
        return appMap.getAppPolicy();
    }

    public TimeRangeType getTimeRangeType()
    {
        return timeRangeType;
    }

}
