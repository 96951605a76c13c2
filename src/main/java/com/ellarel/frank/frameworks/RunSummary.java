package com.ellarel.frank.frameworks;

import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads a run summary (*.run_summary): one JSON object whose files are the reports of a run,
 * and whose optional system_diagram holds the system diagram as Base64.
 */
public class RunSummary extends Summary {

    // The file's object as it is written (see Summary.s_gson)
    private static class RunEntry {
        List<FileEntry> m_files;
        @SerializedName("system_diagram")
        DiagramEntry m_systemDiagram;
    }

    private static class FileEntry {
        String m_name;
        ReportType m_type;
        FileType m_fileType;
    }

    private static class DiagramEntry {
        String m_payload;
    }

    private List<Report> m_reports = List.of();

    /**
     * Reads the run summary; prints ERROR on standard error when it can't be read or parsed.
     * With checkPaths, a report whose file does not exist is left out.
     */
    public RunSummary(Path file, boolean checkPaths) {
        super(file);
        String text = readText();
        if (text == null) {
            return;
        }
        try {
            RunEntry run = s_gson.fromJson(text, RunEntry.class);
            if (run == null) {
                throw new JsonParseException("no JSON object");
            }
            List<Report> reports = new ArrayList<>();
            for (FileEntry item : (run.m_files == null) ? List.<FileEntry>of() : run.m_files) {
                // An item without a name or report type, or whose file is checked and missing, is passed over
                if (item.m_name == null || item.m_type == null
                        || (checkPaths && !Files.exists(resolve(item.m_name)))) {
                    continue;
                }
                reports.add(new Report(resolve(item.m_name), item.m_type, item.m_fileType, "", null));
            }
            if (run.m_systemDiagram != null) {
                byte[] bytes = Base64.getDecoder().decode(run.m_systemDiagram.m_payload);
                reports.add(new Report(null, ReportType.SYSTEM_DIAGRAM, FileType.JSON, "", bytes));
            }
            m_reports = reports;
        } catch (JsonParseException | IllegalArgumentException ex) {
            System.err.printf("ERROR: Cannot parse run summary %s: %s%n", m_file, ex);
        }
    }

    /** The reports of the run, in order, the system diagram last. */
    public List<Report> getReports() {
        return m_reports;
    }

    /** The profile read from the first PROFILE_SUMMARY report; null when there is none or it can't be read. */
    public ProfileData getProfileData() {
        for (Report report : m_reports) {
            if (report.getReportType() == ReportType.PROFILE_SUMMARY) {
                try {
                    return new ProfileData(Files.readAllLines(report.getReportFile()));
                } catch (IOException ex) {
                    return null;
                }
            }
        }
        return null;
    }
}
