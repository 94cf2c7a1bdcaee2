/*
 * Writes the "Listing by Machine" section of a single report. It starts a new page, builds a
 * full-width table headed by four column labels and adds one block per machine. Each block puts
 * the machine name over four side-by-side subtables: process groups, OS settings, VM settings and
 * host settings. Every settings subtable is a two-column key/value list, filled by addField from
 * the machine's info maps, and a key that is missing from a map is simply left out.
 */
package com.zenlavio.factfinder.ui.report.single.inventory;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.ui.report.HostSystemStatus;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class MachineInvSingleBuilder extends ReportBuilder
{
    /**
     * Machines appear in the iteration order of the given set.
     */
    public static void addPages(SingleReport report, Set<Machine> machines) throws IOException, DocumentException
    {
        report.getDoc().newPage();

        PdfPTable fullSizeTable = createFullWidthTableWithSectionHeader("Listing by Machine");

        PdfPTable headerTable = new PdfPTable(4);

        addLabelHeaderText(headerTable, "Process Groups");
        addLabelHeaderText(headerTable, "OS Configuration");
        addLabelHeaderText(headerTable, "VM Configuration");
        addLabelHeaderText(headerTable, "Host System Configuration");
        fullSizeTable.addCell(headerTable);
        // Two header rows repeat on each page the table runs onto; the label row added just above
        // is one of them.
        fullSizeTable.setHeaderRows(2);

        fullSizeTable.getDefaultCell().setPaddingBottom(DEFAULT_PADDING_BOTTOM);
        for(Machine machine: machines)
        {
            fullSizeTable.addCell(createMachineTableByMachine(machine));
        }

        report.getDoc().add(fullSizeTable);
    }

    private static PdfPTable createMachineTableByMachine(Machine machine)
    {
        PdfPTable table = new PdfPTable(4);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        table.getDefaultCell().setPadding(0);
        table.setWidthPercentage(100);
        addValueHeaderText(table, machine.getName(),Integer.MAX_VALUE);
        // Making the name heading a header row repeats it if a machine's block breaks across
        // pages.
        table.setHeaderRows(1);

        // The cells are added in the same order as the four column labels.
        table.addCell(createProcessGroupTable(machine));
        table.addCell(createOsConfigTable(machine));
        table.addCell(createVmConfigTable(machine));
        table.addCell(createHostTable(machine));


        return table;
    }

    private static PdfPTable createProcessGroupTable(Machine machine)
    {
        PdfPTable t = new PdfPTable(1);
        t.getDefaultCell().setBorder(PdfPCell.NO_BORDER);


        for(ProcessGroup group : getSortedProcessGroups(machine.getGroups()))
        {
            addSimpleText(t, group.getName());
        }
        return t;
    }

    /**
     * Each label is both the text printed and the key looked up in the OS info map, so it must
     * match that key exactly.
     */
    private static PdfPTable createOsConfigTable(Machine machine)
    {
        PdfPTable t = new PdfPTable(2);
        t.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        Map<String,Object> map = machine.getOsInfoMap();

        addField(t, "DNS Names", map);
        addField(t, "v4 IPs", map);
        addField(t, "CPUs", map);
        addField(t, "CPU Speed", map);
        addField(t, "Physical Memory", map);
        addField(t, "VM Type", map);
        addField(t, "Operating System", map);
        addField(t, "Last Reboot", map);
        addField(t, "Collector Version", map);

        // The italic label is paired with an empty cell so that it fills a whole row and each
        // storage entry below it lands as a name and description pair.
        if(!machine.getStorageResources().isEmpty())
        {
            addItalicText(t, "Storage Resources");
            addSimpleText(t, "");
            for(Map.Entry<String,StorageResource> entry : machine.getStorageResourceMap().entrySet())
            {
                addSimpleText(t, entry.getKey());
                addSimpleTextOrSet(t, entry.getValue().getDescriptionWithoutName());
            }
        }

        return t;
    }

    private static PdfPTable createVmConfigTable(Machine machine)
    {
        PdfPTable t = new PdfPTable(2);
        t.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

        // Without detailed VM data the table stays empty, but it is still added, so the machine's
        // block keeps all four columns.
        if(machine.hasDetailedVmData())
        {
            Map<String,Object> map = machine.getVmInfoMap();
            addField(t, "VM Name", map);
            addField(t, "DNS Name", map);
            addField(t, "IP Address", map);

            addField(t, "Resource Pool", map);
            addField(t, "Networks", map);
            addField(t, "Datastores", map);
            addField(t, "CPU Affinities", map);
            addField(t, "Virtual CPUs", map);
            addField(t, "CPU Limit", map);
            addField(t, "CPU Reservation", map);
            addField(t, "Mem Limit", map);
            addField(t, "Mem Reservation", map);
            addField(t, "Mem Size", map);
        }

        return t;
    }

    private static PdfPTable createHostTable(Machine machine)
    {
        PdfPTable t = new PdfPTable(2);
        t.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        if(machine.hasDetailedVmData())
        {
            Map<String,Object> map = machine.getHostInfoMap();
            addField(t, "Host Name", map);
            addField(t, "Datacenter", map);
            addField(t, "CPU Cores", map);
            addField(t, "CPU MHz", map);
            addField(t, "Mem Size", map);
        }
        else
        {
            // The empty cell completes the two-column row; iText does not render a row that is
            // only partly filled.
            addSimplePhrase(t, HostSystemStatus.getPhrase(machine));
            addEmptyText(t);
        }


        return t;
    }

    /**
     * Writes the label with a trailing colon and its value as one row, only when the map holds the
     * key; otherwise neither cell is added, so rows stay paired.
     */
    private static void addField(PdfPTable table, String key, Map<String,Object> map)
    {

        if(map.containsKey(key))
        {
            addSimpleText(table, key + ":");
            addSimpleTextOrSet(table, map.get(key));
        }
    }

}
