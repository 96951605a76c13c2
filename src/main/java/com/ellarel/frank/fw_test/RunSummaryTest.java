/*
 * Tests that RunSummary reads run summary files into Report lists, writes them back, and reports
 * how each summary was generated. The static block resolves two shared roots, a fixed
 * sample-project directory and a data directory under RDI_SRCROOT, and every test builds its input
 * paths from them. Each test constructs a RunSummary from a path with path checking turned off,
 * then inspects its reports or generation fields. GuidanceThresholdsTest round-trips a summary
 * twice through temporary files, first adding a report and then removing it, to show that
 * writeSummaryFile and the constructor preserve the report set.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.RunSummary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunSummaryTest {
    /**
     * Shared by all tests and set once in the static initializer; a failed assertion there
     * surfaces as a class initialization error, so no test in the class can run.
     */
    static Path m_projectPath;
    static Path m_dataDir;


    // Locate the sample project and the test data directory.
    static {
        String projectPathString = "/proj/xcohdstaff/testuser/nobkup/test/wsn";
        m_projectPath = Paths.get(projectPathString);
        Assertions.assertNotNull(m_projectPath, "Couldn't create input project path " + projectPathString);
        Assertions.assertTrue(Files.exists(m_projectPath), "Couldn't find input project " + projectPathString);
        Assertions.assertTrue(Files.isDirectory(m_projectPath), "Directory expected for " + projectPathString);

        // The data directory is located only through this environment variable, so the tests
        // cannot run where it is unset.
        String rdiSrcRoot = System.getenv("RDI_SRCROOT");
        Assertions.assertNotNull(rdiSrcRoot, "RDI_SRCROOT was not set. It is needed to find files for testing.");
        m_dataDir = Paths.get(rdiSrcRoot, "products/planAhead/frank/test/frameworks/data");
        try {
            // toRealPath resolves symbolic links and throws IOException when the directory does
            // not exist, which turns a wrong RDI_SRCROOT into an explicit failure that names the
            // variable's value.
            m_dataDir = m_dataDir.toRealPath();
        } catch (IOException ioe) {
            Assertions.fail("Could not get resolved path to data based on RDI_SRCROOT of " + rdiSrcRoot);
        }
        Assertions.assertNotNull(m_dataDir, "Couldn't create data directory path for testing");
        Assertions.assertTrue(Files.exists(m_dataDir), "Couldn't find data directory " + m_dataDir.toString());
        Assertions.assertTrue(Files.isDirectory(m_dataDir), "Directory expected for " + m_dataDir.toString());
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

    @Test
    void EmptyishTest() throws IOException {
        Path summaryPath = Paths.get(m_dataDir.toString(), "emptyish.run_summary");
        Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input run summary file " + summaryPath.toString());

        // The false argument is passed for every summary the tests read; emptyish.run_summary must
        // still yield exactly one APPLICATION_TIMELINE report whose file exists on disk.
        RunSummary runSumm = new RunSummary(summaryPath, false);
        List<Report> reportList = runSumm.getReports();
        Assertions.assertEquals(1, reportList.size(), "Checking read in report count.");
        Report report = reportList.get(0);
        Assertions.assertEquals(Report.ReportType.APPLICATION_TIMELINE,report.getReportType());
        Path reportFile = report.getReportFile();
        Assertions.assertTrue(Files.exists(reportFile), "Couldn't find report " + reportFile.toString());
    }

    @Test
    void ProjAddHwEmuTest() throws IOException {
        Path summaryPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
        Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input run_summary file " + summaryPath.toString());

        RunSummary runSumm = new RunSummary(summaryPath, false);

        // Seven distinct types, each expected exactly once in the parsed list.
        EnumSet<Report.ReportType> expectedTypes = EnumSet.of(
                Report.ReportType.WAVEFORM_DATABASE,
                Report.ReportType.WAVEFORM_CONFIGURATION,
                Report.ReportType.KERNEL_PROFILE,
                Report.ReportType.KERNEL_TRACE,
                Report.ReportType.PROFILE_SUMMARY,
                Report.ReportType.APPLICATION_TIMELINE,
                Report.ReportType.SYSTEM_DIAGRAM);

        List<Report> reportList = runSumm.getReports();
        Assertions.assertEquals(expectedTypes.size(), reportList.size(), "Checking read in report count.");

        for (Report report : reportList) {
            Report.ReportType reportType = report.getReportType();
            // EnumSet.remove returns false for a type already removed, so a duplicate report type
            // fails here even when the count check above passed; the final isEmpty check catches
            // any type that is missing.
            Assertions.assertTrue(expectedTypes.remove(reportType), "Unexpected report type " + reportType.toString());
            // Reports that provide their content as a byte array are not required to have a file
            // on disk; all other reports must point at an existing file.
            if (!report.supportsFileAsByteArray()) {
                Path reportFile = report.getReportFile();
                Assertions.assertTrue(Files.exists(reportFile), "Couldn't find report " + reportFile.toString());
            }
            // The system diagram report in particular must carry its content as a non-empty byte
            // array.
            if (reportType == Report.ReportType.SYSTEM_DIAGRAM) {
                Assertions.assertTrue(report.supportsFileAsByteArray(), "Missing byte array");
                byte[] fileByteArray = report.getFileAsByteArray();
                Assertions.assertNotNull(fileByteArray, "Byte Array is null");
                Assertions.assertNotEquals(0, fileByteArray.length, "Nothing in System Diagram byte array");
            }
        }
        Assertions.assertTrue(expectedTypes.isEmpty(), "Did not find all report types expected.");
    }


    @Test
    void GuidanceThresholdsTest(@TempDir Path tempDir) throws IOException {
        Path inputPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
        Assertions.assertTrue(Files.exists(inputPath), "Couldn't find input run_summary file " + inputPath.toString());

        boolean checkPaths = false;
        RunSummary runSumm1 = new RunSummary(inputPath, checkPaths);

        // One more than the parsed count, for the threshold report added below; for the summary
        // used in ProjAddHwEmuTest, which yields 7 reports, this gives 8.
        int expectedLoadCount = runSumm1.getReports().size() + 1;

        Path resolvedProjectPath;
        try {
            resolvedProjectPath = m_projectPath.toRealPath();
        } catch (IOException ioe) {
            // If the real path cannot be resolved, an absolute, normalized path without link
            // resolution is used instead, so the test can still build the report path.
            resolvedProjectPath = m_projectPath.toAbsolutePath().normalize();
        }

        Path reportPath = Paths.get(resolvedProjectPath.toString(), "threshold.cfg");
        Report loadedReport = new Report(reportPath, Report.FileType.TEXT, Report.ReportType.GUIDANCE_THRESHOLDS, "");
        runSumm1.addReport(loadedReport);

        Path summaryTmpPath = Paths.get(tempDir.toString(), "binary_container_1.xclbin.run_summary.tester");
        // The first round trip writes the summary with the added report and reads it back; the
        // count must grow by exactly one and a GUIDANCE_THRESHOLDS report must be present.
        runSumm1.writeSummaryFile(summaryTmpPath);

        RunSummary runSumm2 = new RunSummary(summaryTmpPath, checkPaths);
        List<Report> reports2 = runSumm2.getReports();
        Assertions.assertEquals(expectedLoadCount, reports2.size());
        Optional<Report> optThresholdReport = reports2.stream().filter(report -> report.getReportType() == Report.ReportType.GUIDANCE_THRESHOLDS).findFirst();
        // Optional.get throws when no threshold report was read back, so its absence fails the
        // test at this point.
        Assertions.assertNotNull(optThresholdReport.get());

        List<Report> remainingReports = new ArrayList<>();
        for(Report report : reports2) {
            if (report.getReportType() != Report.ReportType.GUIDANCE_THRESHOLDS) {
                remainingReports.add(report);
            }
        }
        // The second round trip removes every threshold report and writes the result to a second
        // temporary file; reading that file back must yield the original count again, for example
        // 8 back to 7.
        runSumm2.setReports(remainingReports);
        Path summaryTmp2Path = Paths.get(tempDir.toString(), "binary_container_1.xclbin.run_summary.latest");
        runSumm2.writeSummaryFile(summaryTmp2Path);

        RunSummary runSumm3 = new RunSummary(summaryTmp2Path, checkPaths);

        List<Report> reports3 = runSumm3.getReports();
        expectedLoadCount--;
        Assertions.assertEquals(expectedLoadCount, reports3.size());

    }

    @Test
    void GenerationTest() throws IOException {
        String debugDirStr = "/public/bugcases/CR/1078000-1078999/1078309";
        boolean checkPaths = false;

        // These four summaries are expected to carry no generation information, so each must
        // report an UNKNOWN source, a PID of 0 and a null timestamp.
        List<String> fileList = List.of("xclbin.run_summary", "security_camera_demo.xclbin.run_summary", "bad1.ex.run_summary", "bad2.ex.run_summary");
        for(String summaryFile : fileList) {
            Path summaryPath = Paths.get(debugDirStr, summaryFile);
            Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input run_summary file " + summaryPath.toString());

            RunSummary runSumm = new RunSummary(summaryPath, checkPaths);
            Assertions.assertEquals(runSumm.getGenerationSource(), RunSummary.GenSource.UNKNOWN);
            Assertions.assertEquals(runSumm.getGenerationPID(), 0L);
            Assertions.assertNull(runSumm.getGenerationTimestamp());
        }

        Path summaryPath = Paths.get(debugDirStr, "Emulation-SW/xclbin.run_summary");
        Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input run_summary file " + summaryPath.toString());

        RunSummary runSumm = new RunSummary(summaryPath, checkPaths);
        Assertions.assertEquals(runSumm.getGenerationSource(), RunSummary.GenSource.OCL);

        long pid = runSumm.getGenerationPID();
        Date timestamp = runSumm.getGenerationTimestamp();

        // The .ex summary in the same directory must come from a VP source yet record the same PID
        // as the OCL summary above.
        Path sumPath2 = Paths.get(debugDirStr, "Emulation-SW/xclbin.ex.run_summary");
        Assertions.assertTrue(Files.exists(sumPath2), "Couldn't find input run_summary file " + sumPath2.toString());

        RunSummary runSumm2 = new RunSummary(sumPath2, checkPaths);
        Assertions.assertEquals(runSumm2.getGenerationSource(), RunSummary.GenSource.VP);
        Assertions.assertEquals(pid, runSumm2.getGenerationPID());
        Date timeStamp2 = runSumm2.getGenerationTimestamp();
        // The two generation timestamps must lie within 5*60*1000 = 300000 ms, that is five
        // minutes, of each other.
        Assertions.assertTrue(Math.abs(timestamp.getTime() - timeStamp2.getTime()) < 5*60*1000);
    }

    @Test
    void AIEProfileTest() throws IOException {
        Path summaryPath = Paths.get(m_dataDir.toString(), "aie_trace_profile.run_summary");
        Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input run summary file " + summaryPath.toString());

        RunSummary runSumm = new RunSummary(summaryPath, false);
        List<Report> reportList = runSumm.getReports();
        Assertions.assertEquals(4, reportList.size(), "Checking read in report count.");

        for (Report report : reportList) {
            Path reportFile = report.getReportFile();
            // Only AIE_PROFILE report paths are expected under the resolved data directory; every
            // other report must keep a path under the fixed absolute directory named in the
            // assertion below.
            if (report.getReportType() == Report.ReportType.AIE_PROFILE) {
                Assertions.assertTrue(reportFile.toString().startsWith(m_dataDir.toString()));
            } else {
                Assertions.assertTrue(reportFile.toString().startsWith("/wrk/xcohdnobkup3/testuser/test/1080587/phase2_lab8_aie_bm_system.ide/phase2_lab8_aie_bm/Hardware/"));
            }
        }
    }
}
