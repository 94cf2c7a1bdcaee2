/*
 * Carries the choices for one PDF report: target file, report type, notes, custom settings and one
 * or two app maps. Supplying a second map makes it a comparison report.
 */
package com.zenlavio.factfinder.ui.report;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class PdfCreationParams
{
    public final File    selectedFile;
    public final ReportType   reportType;
    public final String  reportNotes;
    private final Map<ReportConfigKey,Object> customConfig;
    private final ReportAppMap appMap1;
    private final ReportAppMap appMap2;
    
    public PdfCreationParams( 
        File selectedFile, ReportType reportType, String reportNotes,
        Map<ReportConfigKey, Object> config,
        ReportAppMap appMap1, ReportAppMap appMap2 ) throws Exception
    {
        this.selectedFile = selectedFile;
        this.reportType = reportType;
        this.reportNotes = reportNotes;
        // A null config becomes an empty immutable map, so getCustomReportConfig never returns
        // null.
        customConfig = config == null ? 
            Collections.<ReportConfigKey, Object>emptyMap() :
            config;
            
        this.appMap1 = appMap1;
        this.appMap2 = appMap2;
    }
    
    public Map<ReportConfigKey, Object> getCustomReportConfig()
    {
        return customConfig;
    }
    
    public ReportAppMap getAppMap1() { return appMap1; }
    public ReportAppMap getAppMap2() { return appMap2; }
    
    /**
     * Only appMap2 decides this; appMap1 is not checked.
     */
    public boolean isComparisonReport() { return appMap2 != null; }
}
