/*
 * Checks how BuildSummary reads build summaries, from small texts written into a temporary folder
 * or from the data files under src/test/resources/data. The helpers wrap JSON in entry tags and
 * build ET_CmdStep, ET_Status and ET_FlowMetaData entries. read(String) writes the text to
 * k.compile_summary in m_dir, so relative names in it resolve against that folder. The tests cover
 * unended entries, how the status and duration follow the first step, the current and failed
 * steps, words that no enum holds, name resolution, report filters, and kernels read from their
 * own compile summaries.
 */
package com.ellarel.frank.fw_test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellarel.frank.frameworks.BinaryContainer;
import com.ellarel.frank.frameworks.BuildStep.BuildStatus;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.Kernel;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;
import com.ellarel.frank.frameworks.Summary.SourceMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules by which BuildSummary reads a build summary
class BuildSummaryRulesTest {
    static final Path DATA = Path.of("src", "test", "resources", "data");
    /**
     * VHDL is no OriginType constant, so Gson leaves the origin null and Kernel makes it UNKNOWN;
     * the sources mix a relative name and an absolute one.
     */
    static final String KERNEL = "{\"type\": \"ET_FlowMetaData\", \"target\": {\"name\": \"k\", \"type\": \"KERNEL\", "
            + "\"file\": \"k.xo\", \"origin\": \"VHDL\", \"sources\": [\"k.cpp\", \"/src/k.h\"]}}";

    @TempDir
    Path m_dir;

    static String entry(String json) {
        // The tags stand on lines of their own because readSummary compares each trimmed line with
        // the whole tag.
        return "<ENTRY>\n" + json + "\n</ENTRY>\n";
    }

    static String step(String cmdId, String name, long millis) {
        return entry(String.format("{\"type\": \"ET_CmdStep\", \"timestampMillis\": %d, "
                + "\"buildStep\": {\"cmdId\": \"%s\", \"name\": \"%s\"}}", millis, cmdId, name));
    }

    static String status(String cmdId, String status, long millis) {
        return entry(String.format("{\"type\": \"ET_Status\", \"timestampMillis\": %d, \"cmdId\": \"%s\", "
                + "\"status\": \"%s\"}", millis, cmdId, status));
    }

    static BuildSummary read(Path file, boolean readKernels) {
        BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, file, readKernels);
        summary.readSummary();
        return summary;
    }

    BuildSummary read(String text) throws Exception {
        return read(Files.writeString(m_dir.resolve("k.compile_summary"), text), false);
    }

    @Test
    void entryWithoutEndIsNotRead() throws Exception {
        // The kernel entry never ends, so its JSON is never parsed and no target is set.
        BuildSummary summary = read(step("1", "v++", 1000) + entry(KERNEL).replace("</ENTRY>\n", ""));
        assertFalse(summary.hasMetaData());
        // A line reading </ENT is not an end tag, so the PASSED status is never applied: the step
        // stays RUNNING with duration 0.
        summary = read(entry(KERNEL) + step("1", "v++", 1000) + status("1", "PASSED", 5000).replace("</ENTRY>", "</ENT"));
        assertEquals(BuildStatus.RUNNING, summary.getBuildTarget().getStatus());
        assertEquals(0, summary.getDuration());
        assertEquals("v++", summary.getCurrentBuildStep().getName());
    }

    @Test
    void statusFollowsTheFirstStep() throws Exception {
        assertEquals(BuildStatus.IDLE, read(entry(KERNEL)).getBuildTarget().getStatus());
        // Step 2 ends PASSED at 4000, lasting 4000 - 2000 = 2000 ms; ABORTED maps to UNKNOWN, and
        // step 1 then lasts 5000 - 1000 = 4000 ms.
        BuildSummary summary = read(entry(KERNEL) + step("1", "v++", 1000) + step("2", "vitis_hls", 2000)
                + status("2", "PASSED", 4000) + status("1", "ABORTED", 5000));
        assertEquals(BuildStatus.UNKNOWN, summary.getBuildTarget().getStatus());
        assertEquals(4000, summary.getDuration());
        assertEquals(2000, summary.getBuildStepByName("vitis_hls").getDuration());
        // Both steps have ended, so none is current; an UNKNOWN status does not count as failed.
        assertNull(summary.getCurrentBuildStep());
        assertNull(summary.getFailedStep());
    }

    @Test
    void currentAndFailedStep() throws Exception {
        // Step 3 fails before step 2 in file order, so export is the failed step, while v++ never
        // ends and stays the current step.
        BuildSummary summary = read(entry(KERNEL) + step("1", "v++", 1000) + step("2", "vitis_hls", 2000)
                + step("3", "export", 3000) + status("3", "FAILED", 4000) + status("2", "FAILED", 5000));
        assertEquals("v++", summary.getCurrentBuildStep().getName());
        assertEquals("export", summary.getFailedStep().getName());
        assertEquals(BuildStatus.RUNNING, summary.getBuildTarget().getStatus());
    }

    @Test
    void unknownWords() throws Exception {
        String report = "{\"type\": \"ET_Report\", \"report\": {\"fileName\": \"k.rpt\", \"reportType\": \"BOGUS\"}}";
        String library = KERNEL.replace("KERNEL", "LIBRARY");
        // ET_Other falls to the default case; LIBRARY is no BuildTargetType, so setTarget passes
        // it over and the KERNEL target stays.
        BuildSummary summary = read(entry(KERNEL) + entry(report) + entry("{\"type\": \"ET_Other\"}") + entry(library));
        Kernel kernel = (Kernel) summary.getBuildTarget();
        assertEquals(Kernel.OriginType.UNKNOWN, kernel.getOrigin());
        Report read = kernel.getReports().get(0);
        // BOGUS parses to null and becomes RT_UNKNOWN; the missing fileType and kernel become
        // FT_UNKNOWN and "".
        assertEquals(ReportType.RT_UNKNOWN, read.getReportType());
        assertEquals(FileType.FT_UNKNOWN, read.getFileType());
        assertEquals("", read.getKernelName());
    }

    @Test
    void relativeAndAbsoluteNames() throws Exception {
        Kernel kernel = (Kernel) read(entry(KERNEL)).getBuildTarget();
        assertArrayEquals(new Path[] {m_dir.resolve("k.cpp"), Path.of("/src/k.h")}, kernel.getSources());
        assertEquals(m_dir.resolve("k.xo").toFile(), kernel.getFile());
        // A bare file name has no parent folder, so resolve leaves k.xo relative; the file goes
        // into the working folder and is deleted in finally.
        Path file = Path.of("k.compile_summary");
        try {
            Files.writeString(file, entry(KERNEL));
            assertEquals(Path.of("k.xo").toFile(), read(file, false).getBuildTarget().getFile());
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void reportFilters() {
        Kernel kernel = (Kernel) read(DATA.resolve("krnl_vadd.compile_summary"), false).getBuildTarget();
        // Both unknown types match all three reports of the data file.
        assertEquals(3, kernel.getFilteredReports(ReportType.RT_UNKNOWN, FileType.FT_UNKNOWN).size());
        assertEquals(2, kernel.getFilteredReports(ReportType.KERNEL_HLS_CSYNTH, FileType.FT_UNKNOWN).size());
        assertEquals(2, kernel.getFilteredReports(ReportType.RT_UNKNOWN, FileType.TEXT).size());
        assertEquals(List.of(kernel.getReports().get(1)),
                kernel.getFilteredReports(ReportType.KERNEL_HLS_CSYNTH, FileType.XML));
    }

    @Test
    void readKernelsLeaveTheLinkSummaryItsOwn() throws Exception {
        Path link = DATA.resolve("binary_container_1.link_summary");
        // With readKernels, each kernel item is replaced by the KERNEL target of its own compile
        // summary, which brings that summary's steps and logs.
        BuildSummary summary = read(link, true);
        BinaryContainer container = (BinaryContainer) summary.getBuildTarget();
        Kernel kernel = container.getKernels().get(0);
        assertEquals(Kernel.OriginType.HLS, kernel.getOrigin());
        assertEquals(DATA.resolve("vitis_hls.log"), kernel.getLogs().get(1));
        // The kernel's steps stay in its own summary, so the link summary has no vitis_hls step.
        assertNull(summary.getBuildStepByName("vitis_hls"));
        assertEquals(List.of(DATA.resolve("v++_binary_container_1.log"), DATA.resolve("vivado/vivado.log")),
                container.getLogs());
        assertEquals(2, container.getComputeUnitCount("krnl_vadd"));
        // krnl_other has no entry in the compute unit map, so the count is -1 and the names are
        // null.
        assertEquals(-1, container.getComputeUnitCount("krnl_other"));
        assertNull(container.getComputeUnitNames("krnl_other"));

        // A kernel summary that can't be read leaves the kernel as the link summary gives it
        Path copy = Files.writeString(m_dir.resolve("link_summary"),
                Files.readString(link).replace("krnl_vadd.compile_summary", "none.compile_summary"));
        // readText of the missing summary prints ERROR and returns null, so the kernel keeps the
        // link item's values: a null origin and no reports.
        kernel = ((BinaryContainer) read(copy, true).getBuildTarget()).getKernels().get(0);
        assertEquals(Kernel.OriginType.UNKNOWN, kernel.getOrigin());
        assertEquals(0, kernel.getReports().size());
    }
}
