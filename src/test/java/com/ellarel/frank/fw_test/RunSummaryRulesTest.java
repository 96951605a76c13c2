/*
 * Tests how RunSummary turns a run-summary JSON file into a list of Report entries, and how
 * ProfileData reads the profile-summary CSV that such a file names. Each test writes its JSON into
 * a per-test temporary directory and builds a RunSummary from it, with or without path checking.
 * The tests then check which reports are kept, their types, files and byte payloads, the merged
 * memory connections and the summed kernel time.
 */
package com.ellarel.frank.fw_test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellarel.frank.frameworks.ProfileConnection;
import com.ellarel.frank.frameworks.ProfileData;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.Report.ReportType;
import com.ellarel.frank.frameworks.RunSummary;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules by which RunSummary reads a run summary and ProfileData its profile summary
class RunSummaryRulesTest {
    /**
     * Section title line, then a column header with a trailing comma. The rows in
     * profileConnections give device, compute unit/port, memory, transfer type, count, rate,
     * utilization and average size, in that order.
     */
    static final String TRANSFER_HEADER = "Data Transfer: Kernels to Global Memory\nDevice,Compute Unit/Port Name,"
            + "Memory Resources,Transfer Type,Number Of Transfers,Transfer Rate (MB/s),"
            + "Average Bandwidth Utilization (%),Average Size (KB),\n";

    @TempDir
    Path m_dir;

    /**
     * Each call overwrites the same x.run_summary, so one test can build several summaries in
     * turn. Relative report names in the JSON resolve against m_dir.
     */
    RunSummary summary(String json, boolean checkPaths) throws Exception {
        return new RunSummary(Files.writeString(m_dir.resolve("x.run_summary"), json), checkPaths);
    }

    static String item(String name, String type) {
        return String.format("{\"name\": \"%s\", \"type\": \"%s\", \"fileType\": \"CSV\"}", name, type);
    }

    @Test
    void itemsPassedOver() throws Exception {
        // The file is empty but exists, so timeline.csv survives the path check below.
        Files.writeString(m_dir.resolve("timeline.csv"), "");
        String json = "{\"files\": [" + item("timeline.csv", "APPLICATION_TIMELINE") + ", " + item("a.csv", "GUIDANCE")
                + ", {\"type\": \"PROFILE_SUMMARY\"}, " + item("missing.csv", "PROFILE_SUMMARY") + "]}";
        List<Report> reports = summary(json, true).getReports();
        // With checking on, only the existing file remains: the GUIDANCE item, the item with no
        // name and the absent missing.csv are all dropped.
        assertEquals(List.of(m_dir.resolve("timeline.csv")), reports.stream().map(Report::getReportFile).toList());
        reports = summary(json, false).getReports();
        // With checking off, the absent PROFILE_SUMMARY is kept, but the GUIDANCE item is still
        // dropped, leaving two reports.
        assertEquals(List.of(ReportType.APPLICATION_TIMELINE, ReportType.PROFILE_SUMMARY),
                reports.stream().map(Report::getReportType).toList());
        // Truncated JSON yields an empty list rather than an exception.
        assertTrue(summary("{\"files\": [", false).getReports().isEmpty());
    }

    @Test
    void relativeAndAbsoluteNames() throws Exception {
        String json = "{\"files\": [" + item("prof/p.csv", "PROFILE_SUMMARY") + ", "
                + item("/runs/t.csv", "APPLICATION_TIMELINE") + "]}";
        List<Report> reports = summary(json, false).getReports();
        // A relative name resolves against the summary's own directory, while an absolute name is
        // kept as given.
        assertEquals(m_dir.resolve("prof/p.csv"), reports.get(0).getReportFile());
        assertEquals(Path.of("/runs/t.csv"), reports.get(1).getReportFile());
    }

    @Test
    void systemDiagramBytes() throws Exception {
        byte[] diagram = "{\"computeUnits\": [\"k_1\"]}".getBytes(StandardCharsets.UTF_8);
        // The base64 payload of system_diagram becomes an extra report placed after the files
        // entries, which is why it sits at index 1.
        String json = "{\"files\": [" + item("t.csv", "APPLICATION_TIMELINE") + "], \"system_diagram\": {\"payload\": \""
                + Base64.getEncoder().encodeToString(diagram) + "\"}}";
        List<Report> reports = summary(json, false).getReports();
        // A CSV report offers no bytes and returns null instead.
        assertFalse(reports.get(0).supportsFileAsByteArray());
        assertNull(reports.get(0).getFileAsByteArray());
        Report report = reports.get(1);
        assertEquals(ReportType.SYSTEM_DIAGRAM, report.getReportType());
        assertTrue(report.supportsFileAsByteArray());
        // The diagram report has no file, only the decoded payload bytes.
        assertNull(report.getReportFile());
        assertArrayEquals(diagram, report.getFileAsByteArray());
    }

    ProfileData profile(String csv) throws Exception {
        Files.writeString(m_dir.resolve("p.csv"), csv);
        // p.csv is named relatively, so it is found beside the summary.
        return summary("{\"files\": [" + item("p.csv", "PROFILE_SUMMARY") + "]}", false).getProfileData();
    }

    @Test
    void profileConnections() throws Exception {
        // Both DDR[0] rows share one unit and memory, so they merge into one connection, with the
        // WRITE row as its write half and the READ row as its read half. DDR[1] gets a second
        // connection.
        ProfileData data = profile(TRANSFER_HEADER + "u200,k_1/m0,DDR[0],WRITE,8,N/A,,2.5,\n"
                + "u200,k_1/m0,DDR[1],READ,N/A,1.5,0.5,2.5,\nu200,k_1/m0,DDR[0],READ,4,1.5,0.5,2.5,\n");
        // There is no Kernel Execution section, so the total stays NaN.
        assertTrue(Double.isNaN(data.getTotalTime()));
        assertEquals(2, data.m_connections.size());
        ProfileConnection connection = data.m_connections.get(0);
        assertEquals(ProfileConnection.Node.NodeType.COMPUTE_UNIT, connection.getNode1().m_type);
        assertEquals("k_1/m0", connection.getNode1().m_name);
        assertEquals(ProfileConnection.Node.NodeType.MEMORY, connection.getNode2().m_type);
        assertEquals("DDR[0]", connection.getNode2().m_name);
        assertEquals(4, connection.getReadTransfer().m_numTransfers);
        assertEquals(8, connection.getWriteTransfer().m_numTransfers);
        // A rate of N/A and an empty utilization both read as NaN.
        assertTrue(Double.isNaN(connection.getWriteTransfer().m_rate));
        assertTrue(Double.isNaN(connection.getWriteTransfer().m_utilization));
        assertEquals(2.5, connection.getWriteTransfer().m_avgSize);
        // A count of N/A reads as 0, and a memory seen only in READ rows has no write transfer.
        assertEquals(0, data.m_connections.get(1).getReadTransfer().m_numTransfers);
        assertNull(data.m_connections.get(1).getWriteTransfer());
    }

    @Test
    void profileTotalTime() throws Exception {
        ProfileData data = profile("Kernel Execution\nKernel,Total Time (ms),\nk,1.25,\nk2,0.5,\n\n"
                + "Other\nKernel,Total Time (ms),\nk,100,\n");
        // Only the Kernel Execution rows are summed, 1.25 + 0.5 = 1.75. The Other section after
        // the blank line, with its 100, is ignored.
        assertEquals(1.75, data.getTotalTime());
        // If the named profile file does not exist, there is no ProfileData at all.
        assertNull(summary("{\"files\": [" + item("none.csv", "PROFILE_SUMMARY") + "]}", false).getProfileData());
    }
}
