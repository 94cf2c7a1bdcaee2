/*
 * Writes trace data to UTF-8 CSV files. presentFileDialog asks the user for a target file and
 * records its folder in the global UI configuration for next time. One export overload streams a
 * whole spool trace through SpoolTraceReader, writing a header with the agent name and local start
 * time before the dump. The other writes each already loaded viewer entry's pattern and event in
 * iteration order. Both overloads close their streams in finally blocks whether or not writing
 * fails.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.ui.util.SaveUtils;
import com.zenlavio.ms.trace.SpoolTraceReader;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * This class handles exporting spool traces and trace entries to CSV files.
 **/
public class SpoolTraceExporter {

    public static final String ExportExtension = ".csv";
    public static final String ExportExtensionDescription = "CSV Files";

    public static File presentFileDialog(Component parent, String filename) {
        File exportFile = SaveUtils.presentFileDialog(parent, 
                filename,
                GlobalUIConfiguration.getConfiguration().getLastTraceExportDirectory(), 
                ExportExtension, 
                ExportExtensionDescription);
        
        // A null result leaves the remembered export directory unchanged.
        if (exportFile != null) {
            GlobalUIConfiguration.getConfiguration().setLastTraceExportDirectory(exportFile.getParent());
        }
        
        return exportFile;
    }
    
    public static void export(InputStream spoolTraceStream, File exportFile) throws IOException {
        SpoolTraceReader reader = null;
        PrintWriter writer = null;
        try {
            reader = new SpoolTraceReader(spoolTraceStream);
    
            writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(exportFile), DataUtils.Utf8Charset));
    
            // The header has to be written before the dump so that it leads the file.
            SpoolTraceReader.dumpExportHeader(reader.getAgentName(), reader.getLocalStartTime(), writer);
    
            reader.dump(null, null, writer, null);
        } finally {
            Closer.close(reader);
            Closer.close(writer);
        }
    }

    public static void export(TraceViewerUtils.TraceViewerEntries entries, File exportFile) throws IOException {
        PrintWriter writer = null;
        
        try {
            writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(exportFile), DataUtils.Utf8Charset));
    
            // Each entry is written with the same dumpTrace routine used for spool traces, but no
            // header is written in this overload.
            for(TraceViewerEntry entry : entries)
                SpoolTraceReader.dumpTrace(writer, entry.getPattern(), entry.getEvent());
        } finally {
            Closer.close(writer);
        }
    }
}
