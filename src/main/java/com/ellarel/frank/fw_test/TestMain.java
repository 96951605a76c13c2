/*
 * Reads build summary and run summary files through the frameworks library and checks the objects
 * it gets back against fixed expectations, acting as a command-line test client. main parses the
 * options, then for each --file either runs the run-summary suite on fixed files in that file's
 * directory or builds a BuildSummary, possibly from a truncated copy, reads it and hands it to
 * validateAnyBS. Validation descends from the summary to its build target, then to a binary
 * container's kernels or a single kernel, and on to reports, build steps and logs. assertEquals
 * and assertNotEquals end the process at the first mismatch, while assertPathExists only prints an
 * error and lets the run continue.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.BinaryContainer;
import com.ellarel.frank.frameworks.BuildStep;
import com.ellarel.frank.frameworks.BuildStep.BuildStatus;
import com.ellarel.frank.frameworks.BuildStep.IniFile;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.BuildTarget.BuildTargetType;
import com.ellarel.frank.frameworks.Kernel;
import com.ellarel.frank.frameworks.Kernel.OriginType;
import com.ellarel.frank.frameworks.ProfileConnection;
import com.ellarel.frank.frameworks.ProfileData;
import com.ellarel.frank.frameworks.ProfileTransfer;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;
import com.ellarel.frank.frameworks.RunSummary;
import com.ellarel.frank.frameworks.Summary;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Vector;

public class TestMain {

    /**
     * Matches any os.name value containing the substring "Windows", so every Windows release
     * counts.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");    
    }
    /**
     * Read once, when the class is initialized, so later changes to the environment are not seen;
     * isDebug is true whenever the variable is defined, even with an empty value.
     */
    public static String value_ELLAREL_CD_DEBUG = System.getenv("ELLAREL_CD_DEBUG");

    public static boolean isDebug() {
        return value_ELLAREL_CD_DEBUG != null;
    }

    /**
     * Only prints a debug line when ELLAREL_CD_DEBUG is set; all checks in this class run through
     * static methods.
     */
    public TestMain() {
        if (TestMain.isDebug()) {
            System.out.println("DEBUG: isDebug.");
        }
    }

    static void printHeader(String text) {
        System.out.println("--------------------------------");
        System.out.println(text);
        System.out.println("--------------------------------");
    }

    /**
     * Passes when expect and actual are the same reference or expect.equals(actual) holds, so a
     * null expect only passes against a null actual. Boxed numbers compare by value through
     * equals, so assertEquals(2, list.size()) passes for a size of 2 even when the two Integer
     * objects differ. On failure it prints the context, both values (null shown as <null>) and a
     * stack trace, then exits with status -1, so no later check runs.
     */
    static void assertEquals(Object expect, Object actual, String context)
    {
        if (!(expect == actual)) {
            if (expect == null || !expect.equals(actual)) {
                String ctxt = (context == null) ? "" : context + ": ";
                String expectedText = (expect == null) ? "<null>" : expect.toString();
                String actualText = (actual   == null) ? "<null>" : actual.toString();
                String errorText = "ERROR: %sassertEquals expected '%s', got '%s'.%n";
                System.err.printf(errorText, ctxt, expectedText, actualText);

                // The exception is never thrown; it only captures the caller's stack so the log
                // shows which check failed.
                Exception ex = new Exception();
                ex.printStackTrace();

                System.exit(-1);
            }
        }
    }

    static void assertNotEquals(Object expect, Object actual, String context)
    {
        // Uses the same equality as assertEquals, inverted: fails when both are null, the same
        // object, or equal by expect.equals. For example assertNotEquals(0, reports.size()) fails
        // only for an empty list, because Integer 0 equals a boxed size of 0.
        boolean haveSameValue = (expect == actual) || (expect != null && expect.equals(actual));
        if (haveSameValue) {
            String ctxt = (context == null) ? "" : context + ": ";
            String expectedText = (expect == null) ? "<null>" : expect.toString();
            String actualText = (actual   == null) ? "<null>" : actual.toString();
            String errorText = "ERROR: %sassertNotEquals did not expect '%s', but got '%s'.%n";
            System.err.printf(errorText, ctxt, expectedText, actualText);
            
            Exception ex = new Exception();
            ex.printStackTrace();

            // Exiting here lets callers dereference the checked value afterwards, as
            // validateReport does with report right after its null check.
            System.exit(-1);
        }
    }

    /**
     * The single-argument form expects a regular file, not a directory.
     */
    static void assertPathExists(Path p) {
        assertPathExists(p, true);
    }

    // Check that the path is present and is a file (if true was passed)
    // or a directory (if false was passed)
    static void assertPathExists(Path p, boolean shouldBeFile) {
        // Problems are only printed to stderr; unlike the assert methods this never exits, so a
        // missing path leaves the test running and does not change the final exit status of 0.
        if (!Files.exists(p)) {
            System.err.printf("ERROR: Path %s does not exist.%n", p);
        } else {
            if (shouldBeFile) {
                if (!Files.isRegularFile(p)) {
                    System.err.printf("ERROR: Path %s is not a file, but a file was expected. Is it a directory?.%n", p);
                }
            } else {
                if (!Files.isDirectory(p)) {
                    System.err.printf("ERROR: Path %s is not a directory, which was expected..%n", p);
                }
            }
        }
    }

    /**
     * isKernel marks a report that belongs to a kernel and so needs a kernel name; checkPaths adds
     * the on-disk existence check for the report file.
     */
    static void validateReport(Report report, boolean isKernel, boolean checkPaths) {
        assertNotEquals(null, report, "Report object");

        Path path = report.getReportFile();
        // An empty path string counts as no report file at all and fails the check.
        assertNotEquals("", path.toString(), "Report file path");
        if (checkPaths) {
            assertPathExists(path);
        }

        System.out.printf("Validating Report '%s'%n", path.toString());
        // Every report, whatever its owner, must carry a known report type and a known file type.
        assertNotEquals(ReportType.RT_UNKNOWN, report.getReportType(), "Report ReportType should never be RT_UNKNOWN");
        assertNotEquals(FileType.FT_UNKNOWN, report.getFileType(), "Report FileType should never be UNKNOWN");

        // Only the system estimate isn't tied to a particular kernel
        if (isKernel) {
            if (report.getReportType() != ReportType.GLOBAL_SYSTEM_ESTIMATE) {    
                assertNotEquals("", report.getKernelName(), "Report for kernel, kernel name");
            }    
        }
    }

    /**
     * summaryFileName is the file the test opened, compared against the summary file the target
     * reports; current selects the rules for a partial summary (a build still in progress) rather
     * than a completed one.
     */
    static void validateBuildTarget(BuildTarget target, String summaryFileName, boolean checkPaths, boolean current) {
        assertNotEquals(null, target, "BuildTarget object");
        assertNotEquals("", target.getName(), "BuiltTarget name");
        System.out.printf("Validating BuiltTarget '%s'%n", target.getName());
    
        assertNotEquals(BuildTargetType.UNKNOWN, target.getType(), "BuildTarget type should never be UNKNOWN");
        {
            // The target's file must be non-null with a non-empty path; existence on disk is only
            // checked with checkPaths.
            File file = target.getFile();
            assertNotEquals(null, file, "BuiltTarget file (compile object or link outout)");
            assertNotEquals("", file.toString(), "BuiltTarget file (compile object or link outout)");
            if (checkPaths) {
                Path p = file.toPath();
                assertPathExists(p);
            }
        }

        BuildStatus status = target.getStatus();

        assertNotEquals(BuildStatus.UNKNOWN, status, "BuildTarget status should never be UNKNOWN");
        // A partial file cannot have a final result yet, so FAILED and PASSED are rejected; a
        // completed file cannot still be IDLE or RUNNING.
        if (current) {
            assertNotEquals(BuildStatus.FAILED, status, "BuildTarget status for partial file");
            assertNotEquals(BuildStatus.PASSED, status, "BuildTarget status for partial file");
        } else {
            assertNotEquals(BuildStatus.IDLE, status, "BuildTarget status for completed run");
            assertNotEquals(BuildStatus.RUNNING, status, "BuildTarget status for completed run");
        }
    
        {
            // Files.isSameFile compares file identity rather than text, so a relative and an
            // absolute path to the same summary still match; when the paths differ as text it
            // needs both files to exist and throws IOException otherwise, which is only printed
            // here.
            Path provided_file = Paths.get(summaryFileName);
            Path target_file = target.getBuildSummaryFile().toPath();
            try {
                if (!Files.isSameFile(provided_file, target_file)) {
                    System.err.printf("ERROR: File reported by BuildTarget doesn't match that supplied to test.%n");
                }
            } catch (IOException ex) {
                System.err.printf("ERROR: Trying to compare BuildTarget file, caught exception: %s%n", ex);
            }
            if (checkPaths) {
                assertPathExists(provided_file);
            }
        }
    
        List<Report> reports = target.getReports();
        // A failed build may stop before producing any report, so only non-failed targets must
        // have at least one.
        if (status != BuildStatus.FAILED) {
            assertNotEquals(0, reports.size(), "BuildTarget number of reports.");    
        }

        target.getNonDuplicateReports();
        for ( Report report : reports) {
            // Only kernel targets get the kernel-name check in validateReport; reports of a binary
            // container skip it.
            boolean is_kernel = (target.getType() == BuildTargetType.KERNEL);
            validateReport(report, is_kernel, checkPaths);
        }
    
        // Logs are optional, so an empty list passes; each listed log must exist when checkPaths
        // is set.
        List<Path> logs = target.getLogs();
        for (Path log : logs) {
            System.out.printf("Found log file: %s%n", log.toString());
            if (checkPaths) {
                assertPathExists(log);
            }
        }
    }

    /**
     * A kernel must have a name and at least one source file; its reports, logs and origin are
     * also printed for whoever reads the test output.
     */
    static void validateKernel(Kernel kernel, boolean checkPaths) {
        assertNotEquals(null, kernel, "Kernel object");
        assertNotEquals("", kernel.getName(), "Kernel name");
        System.out.printf("Validating kernel '%s'%n", kernel.getName());

        {
            Path[] paths = kernel.getSources();
            assertNotEquals(0, paths.length, "Kernel number of source files.");
            for (Path p : paths) {
                System.out.printf("Got a kernel source file: %s%n", p.toString());
                if (checkPaths) {
                    assertPathExists(p);
                }
            }
        }

        List<Report> reports = kernel.getReports();
        for (Report report : reports) {
            validateReport(report, true, checkPaths);
        }
        // RT_UNKNOWN and FT_UNKNOWN are passed as wildcards here: the check requires filtering by
        // both to return as many reports as the unfiltered list, and validateReport has already
        // rejected either value as a report's own type.
        List<Report> filtered_reports = kernel.getFilteredReports(ReportType.RT_UNKNOWN, FileType.FT_UNKNOWN);
        assertEquals(reports.size(), filtered_reports.size(), "Kernel reports filtered with wildcards.");

        List<Report> csynth_reports = kernel.getFilteredReports( ReportType.KERNEL_HLS_CSYNTH, FileType.FT_UNKNOWN);
        // With a known origin a kernel must have exactly two HLS csynth reports, exactly one of
        // them in TEXT format; for example one TEXT and one other-format csynth report give the
        // expected counts 2 and 1. Kernels of UNKNOWN origin skip this check.
        if (kernel.getOrigin() != OriginType.UNKNOWN) {
            assertEquals(2, csynth_reports.size(), "Kernel CSYNTH reports.");   
            csynth_reports = kernel.getFilteredReports( ReportType.KERNEL_HLS_CSYNTH, FileType.TEXT);
            assertEquals(1, csynth_reports.size(), "Kernel CSYNTH TEXT report.");
        }

        for (Report report : reports) {
            System.out.printf("Report %s, Type: %s, Format: %s%n",
                    report.getReportFile().toString(),
                    report.getReportType().toString(),
                    report.getFileType().toString());
        }

        {
            List<Path> logs = kernel.getLogs();
            for (Path log : logs) {
                System.out.printf("Found log file: %s%n", log.toString());
                if (checkPaths) {
                    assertPathExists(log);
                }
            }
        }
        System.out.println("Kernel origin is: " + kernel.getOrigin().toString());

    }

    /**
     * The container must hold at least one kernel, each validated in full, and every kernel needs
     * a compute unit count that is neither -1 nor 0 plus a non-null list of compute unit names.
     */
    static void validateBinaryContainer(BinaryContainer bc, boolean checkPaths) {
        assertNotEquals(null, bc, "BinaryContainer object");
        assertNotEquals("", bc.getName(), "BinaryContainer name");
        System.out.printf("Validating binary container '%s'.%n", bc.getName());
        System.out.printf("Validating binary container kernels.%n");
        assertNotEquals(0, bc.getKernels().size(), "BinraryContainer number of kernels.");
        for (Kernel k : bc.getKernels()) {
            validateKernel(k, checkPaths);
            String kernel_name = k.getName();
            int cu_count = bc.getComputeUnitCount(kernel_name);
            assertNotEquals(-1, cu_count, "Compute unit count for kernel " + kernel_name);
            assertNotEquals(0, cu_count, "Compute unit count for kernel " + kernel_name);

            List<String> cu_names = bc.getComputeUnitNames(kernel_name);
            assertNotEquals(null, cu_names, "List of CU names should be valid");
            for (String cu_name : cu_names) {
                System.out.println("Found compute unit name: " + cu_name);
            }
        }
        // A made-up kernel name must yield -1, the same value rejected above for real kernels.
        assertEquals(-1, bc.getComputeUnitCount("NotARealKernel"), "Compute unit count for invalid kernel");
    }

    /**
     * Each --config option on the v++ command line must have a matching entry in getIniFiles. For
     * args --config a.ini -t hw --config b.ini the count is 2, so exactly two ini files must be
     * reported; their paths and contents are printed.
     */
    static void validateVppBuildStep(BuildStep bs) {
        assertNotEquals(null, bs, "BuildSummary v++ build step");

        {
            int ini_args_found = 0;
            List<String> args = bs.getArgs();
            for ( String arg : args) {
                if (arg.equals("--config")) {
                    ini_args_found++; 
                }
            }
            List<IniFile> ini_files = bs.getIniFiles();
            assertEquals(ini_args_found, ini_files.size(), "Command line ini files and files reported");
            for (IniFile ini_file : ini_files) {
                System.out.println("Found file: " + ini_file.m_file.toString() + " with content:");
                System.out.print(ini_file.m_content);
            } 
        }
    }

    // Checks the basics of a BuildSummary: is there a BuildTarget, can bogus strings be used to get steps without
    // crashing, does the BuildTarget failure status match a failed step?
    static void validateAnyBS(BuildSummary bs, String summaryFileName, boolean checkPaths, String currentText) {
        // A non-null currentText, even an empty one, marks the summary as partial; a non-empty
        // value also names the step expected to be current.
        boolean current = (currentText != null);

        assertNotEquals(null, bs, "BuildSummary object");

        // Metadata must be present for both partial and completed files.
        assertEquals(true, bs.hasMetaData(), "BuildSummary has meta data");

        System.out.printf("Validating build summary '%s'.%n", bs.getBuildSummaryFile().toString());

        BuildTarget target = bs.getBuildTarget();
        validateBuildTarget(target, summaryFileName, checkPaths, current);

        BuildTargetType type = target.getType();
        // Any type other than binary container or kernel falls through to the forced failure
        // below.
        if (type == BuildTargetType.BINARY_CONTAINER) {
            System.out.printf("Build summary contains a binary container.%n");
            BinaryContainer bc = (BinaryContainer) target;
            validateBinaryContainer(bc, checkPaths);
        }
        else if (type == BuildTargetType.KERNEL) {
            System.out.printf("Build summary contains a kernel.%n");
            Kernel k = (Kernel) target;
            validateKernel(k, checkPaths);
        } else {
            // The expected and actual values differ, so this call always fails and exits; the
            // strings only serve as the message text.
            assertEquals("BuildTargetType", "UNKNOWN", null);
        }

        // There are three potential first steps:
        //
        // v++         Kernel compilation with v++
        // aiecompiler AIE compilation
        // aiesim      AIE simulation
        BuildStep bs_vpp = bs.getBuildStepByName("v++");
        BuildStep bs_aie = bs.getBuildStepByName("aiecompiler");
        BuildStep bs_aie_sim = bs.getBuildStepByName("aiesim");
        {
            boolean has_vpp = (bs_vpp != null);
            boolean has_aie = (bs_aie != null);
            boolean has_aie_sim = (bs_aie_sim != null);
            boolean are_all = has_vpp && has_aie && has_aie_sim;
            // XOR-ing in are_all cancels the all-three case. Traced: one step present gives true;
            // two give true^true^false^false = false; none gives false; all three give
            // true^true^true^true = false. So only exactly one first step passes.
            boolean only_one = has_vpp ^ has_aie ^ has_aie_sim ^ are_all;
            assertEquals(true, only_one, "Should have v++, aiecompiler, or aiesim build step");
        }
        if (bs_vpp != null) {
            validateVppBuildStep(bs_vpp);
        } 

        // A name that matches no step must give null rather than a placeholder step.
        BuildStep bs_other = bs.getBuildStepByName("notARealStep");
        assertEquals(null, bs_other, "BuildSummary invalid build step");

        {
            // if the target has a failure status, it should have a failed step
            BuildStatus status = target.getStatus();
            if (status == BuildStatus.FAILED) {
                BuildStep bs_failed = bs.getFailedStep();
                // A failed summary returns right after this, so the current-step, substep, Vivado
                // and duration checks apply only to non-failed summaries.
                assertNotEquals(null, bs_failed, "BuildTarget reports failure, but there is no failed step.");
                System.out.println("BuildSummary failed step is " + bs_failed.getName());
                // We have nothing else to test here.
                return;
            }
        }

        {
            // only partial files should have a current step
            BuildStep bs_current = bs.getCurrentBuildStep();
            // Partial summaries stop after this check because the remaining checks need a finished
            // build; completed ones must report no current step.
            if (current) {
                assertNotEquals(null, bs_current, "Partial BuildSummary should have a current step");
                // An empty currentText only requires some current step to exist, without checking
                // its name.
                if (currentText != null && !currentText.equals("")) {
                    assertEquals(currentText, bs_current.getName(), "Current step for partial file");
                }

                return;
            } else {
                assertEquals(null, bs_current, "Completed BuildSummary shouldn't have a current step");
            }
        }

        boolean is_sim = (bs_aie_sim != null);
        if (is_sim) {
            // Substep timings are not checked for aiesim
            return;
        }

        // Completed files must have exactly one architecture build substep.
        int substep_found = 0;
        BuildStep last_substep = null;
        // Exactly one of these names must match a step; with one match last_substep is that step,
        // and the checks below dereference it.
        String[] names = {"vivado", "vivado_hls", "vitis_hls", "aieir_be"};
        for (String name : names) {
            BuildStep bs_substep = bs.getBuildStepByName(name);
            if (bs_substep != null) {
                last_substep = bs_substep;
                substep_found++;
            }
        }
        assertEquals(1, substep_found, "BuildSummary should have one a substep");

        {   
            String substep_name = last_substep.getName();
            // Only a vivado substep carries the Vivado project location; the open script and the
            // relative project path must equal these fixed values.
            if (substep_name.equals("vivado")) {
                Path p = bs.getVivadoOpenDir();
                assertNotEquals(null, p, "BuildSummary with a vivado step should have open directory path");
                System.out.println("Vivado open directory is " + bs.getVivadoOpenDir());

                String script_text = bs.getVivadoOpenScript();
                assertEquals("openprj.tcl", script_text, "Script to open project");

                String proj_text = bs.getVivadoRelativeProjPath();
                assertEquals("prj/prj.xpr", proj_text, "Relative path to Vivado project");
            }
        }

        {
            long bs_time = bs.getDuration();
            System.out.println("BuildSummary duration is " + bs_time + " milliseconds");
            long bt_time = target.getDuration();
            System.out.println("BuildTarget duration is " + bt_time + " milliseconds");
            // The summary and its target must report the same total duration in milliseconds.
            assertEquals(bs_time, bt_time, "BuildSummary and BuildTarget duration");

            long substep_time = last_substep.getDuration();
            System.out.println("substep duration is " + substep_time + " milliseconds");
            // The substep runs inside the whole build, so its duration is expected to differ from
            // the total; the check only requires the two values to differ.
            assertNotEquals(bs_time, substep_time, "substep time should be less that BuildSummary duration");
        }
    }

    /**
     * Expects exactly four reports: an application timeline, a profile summary and a waveform
     * database, each backed by an existing file, plus a system diagram delivered as a non-empty
     * byte array.
     */
    protected static void TestRunSummary_xclbin(Path summary_file, boolean checkPaths) {
        System.out.println("TestRunSummary_xclbin");
        System.out.println("RunSummary file: '" + summary_file.toString() + "'");

        RunSummary run_summary = new RunSummary(summary_file, checkPaths);
        List<Report> reports = run_summary.getReports();
        assertEquals(4, reports.size(), "Checking read in report count.");

        boolean has_timing  = false;
        boolean has_profile = false;
        boolean has_diagram = false;
        boolean has_waveform = false;
        for (Report report : reports) {
            ReportType rt = report.getReportType();
            Path path = report.getReportFile();
            String pathName = "<report doesn't support files>";
            File file = null;
            // Reports that deliver their content as a byte array are not asked for a file, so file
            // stays null and a placeholder name is printed.
            if (!report.supportsFileAsByteArray()) {
                file = path.toFile();
                pathName = file.toString();
            }

            System.out.println("Report File: '" + pathName + "'");
            if (rt == ReportType.APPLICATION_TIMELINE) {
                has_timing = true;
                assertEquals(true, file.exists(), "Profile file is missing");
            } else
            if (rt == ReportType.PROFILE_SUMMARY) {
                has_profile = true;
                assertEquals(true, file.exists(), "Timing file is missing");
            } else
            if (rt == ReportType.WAVEFORM_DATABASE) {
                has_waveform = true;
                assertEquals(true, file.exists(), "Waveform file is missing");
            } else 
            if (rt == ReportType.SYSTEM_DIAGRAM) {
                has_diagram = true;
                assertEquals(true, report.supportsFileAsByteArray(), "Missing Byte Array");
                
                byte[] diagram_text = report.getFileAsByteArray();
                assertNotEquals(null, diagram_text, "Byte Array is null");
                assertNotEquals(0, diagram_text.length, "Nothing in Byte Array");
            }
        }

        assertEquals(true, has_timing, "Timing report not found.");
        assertEquals(true, has_profile, "Profile report not found.");
        assertEquals(true, has_waveform, "Waveform report not found.");
        assertEquals(true, has_diagram, "System Diagram report not found.");
        System.out.println("TestRunSummary_xclbin: [PASSED]");
    }

    /**
     * Expects exactly one report, an application timeline whose file exists; any other report type
     * fails through a deliberately false assertEquals.
     */
    protected static void TestRunSummary_xclbin2(Path summary_file, boolean checkPaths) {
        System.out.println("TestRunSummary_xclbin2");
        System.out.println("RunSummary file: '" + summary_file.toString() + "'");

        RunSummary run_summary = new RunSummary(summary_file, checkPaths);
        List<Report> reports = run_summary.getReports();
        assertEquals(1, reports.size(), "Checking read in report count.");

        for (Report report : reports) {
            ReportType rt = report.getReportType();
            Path path = report.getReportFile();
            File file = path.toFile();

            System.out.println("Report File: '" + file.toString() + "'");
            if (rt == ReportType.APPLICATION_TIMELINE) {
                assertEquals(true, file.exists(), "Timing file is missing");
            } else {
                // true never equals false, so this forces a failure and exit with the message
                // below.
                assertEquals(true, false, "Unknown report");
            }
        }

        System.out.println("TestRunSummary_xclbin2: [PASSED]");
    }

    /**
     * Expects exactly two reports; the system diagram is skipped, and every other report must be a
     * timeline or profile summary whose file exists. The suite runs this same check on two
     * different run summary files.
     */
    protected static void TestRunSummary_xclbin3(Path summary_file, boolean checkPaths) {
        System.out.println("TestRunSummary_xclbin3");
        System.out.println("RunSummary file: '" + summary_file.toString() + "'");

        RunSummary run_summary = new RunSummary(summary_file, checkPaths);
        List<Report> reports = run_summary.getReports();
        assertEquals(2, reports.size(), "Checking read in report count.");
        System.out.println("Found " + reports.size() + " reports.");

        for (Report report : reports) {
            ReportType rt = report.getReportType();

            if (rt == ReportType.SYSTEM_DIAGRAM) {
                // This type always uses file_as_byte_array, so we
                // don't want to do a getReportFile().
                continue;
            }

            Path path = report.getReportFile();
            System.out.println("Report path: '" + path.toString() + "'");
            File file = path.toFile();

            if (rt == ReportType.APPLICATION_TIMELINE) {
                assertEquals(true, file.exists(), "Timing file is missing");
            } else 
            if (rt == ReportType.PROFILE_SUMMARY) {
                assertEquals(true, file.exists(), "Profile file is missing");
            } else 
            {
                assertEquals(true, false, "Unknown report");
            }
        }

        System.out.println("TestRunSummary_xclbin3: [PASSED]");
    }

    /**
     * A null transfer is printed and tolerated, since a connection may carry only reads or only
     * writes.
     */
    protected static void TestProfileTransfer(String text, ProfileTransfer pt) {
        System.out.println("TestProfileTransfer, " + text);
        if (pt == null) {
            System.out.println("Transfer is null");
            return;
        }

        System.out.println("\tNumber of transfers: " + pt.m_numTransfers);
        System.out.println("\tRate: " + pt.m_rate);
        System.out.println("\tAverage size: " + pt.m_avgSize);
        System.out.println("\tUtilization: "  + pt.m_utilization);
    }

    /**
     * Only the profile data object is required; a NaN total time is treated as absent and just
     * printed, and each connection's nodes and read and write transfers are printed without value
     * checks.
     */
    protected static void TestRunSummaryProfile(Path summary_file, boolean checkPaths) {
        System.out.println("TestRunSummaryProfile");
        System.out.println("RunSummary file: '" + summary_file.toString() + "'");

        RunSummary run_summary = new RunSummary(summary_file, checkPaths);
        ProfileData pd = run_summary.getProfileData();
        assertNotEquals(null, pd, "No profile data in run summary");

        {
            // Get the total time
            double ms = pd.getTotalTime();
            if (Double.isNaN(ms)) {
                System.out.println("No total time found");
            } else {
                System.out.println("Total time (ms) reported as: " + ms);
            }
        }

        // Get connection specific information
        // Note that connections are collections of read and/or write data communication.
        for (ProfileConnection pc : pd.m_connections) {
            ProfileConnection.Node n1 = pc.getNode1();
            ProfileConnection.Node n2 = pc.getNode2();
            System.out.print("Found connection from " + n1.m_type.toString() + " " + n1.m_name);
            System.out.println(" to " + n2.m_type.toString() + " " + n2.m_name);

            TestProfileTransfer("read", pc.getReadTransfer());
            TestProfileTransfer("write", pc.getWriteTransfer());
        }

        System.out.println("TestRunSummaryProfile: [PASSED]");
    }

    /**
     * Only the directory of the given file is used; the five tests read fixed file names in that
     * directory, with good_bad.run_summary read by both the report-count test and the profile
     * test. Any failed assertion exits, so reaching the end means all passed.
     */
    protected static void TestRunSummarySuite(String summary_text, boolean checkPaths) {
        System.out.println("TestRunSummarySuite");

        // The path must include a directory part, because getParent returns null for a bare file
        // name.
        Path dir = Paths.get(summary_text).getParent();

        TestRunSummary_xclbin(Paths.get(dir.toString(), "xclbin.run_summary"), checkPaths);
        TestRunSummary_xclbin2(Paths.get(dir.toString(), "xclbin2.run_summary"), checkPaths);
        TestRunSummary_xclbin3(Paths.get(dir.toString(), "xclbin_prof.run_summary"), checkPaths);
        TestRunSummary_xclbin3(Paths.get(dir.toString(), "good_bad.run_summary"), checkPaths);
        TestRunSummaryProfile(Paths.get(dir.toString(), "good_bad.run_summary"), checkPaths);

        System.out.println("TestRunSummarySuite: [PASSED]");
    }

    /**
     * Options may appear in any order and are all parsed before any file is processed; --file may
     * be repeated and each file is tested in turn. Exit codes: 0 for --help and success, 1 for a
     * missing option value or a failed copy, 2 for an unknown option, 3 when no file was given,
     * and -1 from a failed assertion.
     */
    public static void main(String[] args) {

        printHeader("Starting Java test program.");
        System.out.println("Tests Frameworks code and simulates a client like a GUI.");

        boolean verbose = false;
        int mode = 0; // 1 means run summary suite
        Vector<String> summary_files = new Vector<String>();
        boolean check_paths = false;
        boolean read_kernels = false;
        int read_bytes = -1; // -1 means not specified
        String current_text = null;

        // index is also advanced inside the loop by options that take a value, so that value is
        // consumed and not parsed as an option.
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--verbose") ||
                args[index].equals("-v"))
            {
                verbose = true;
                continue;
            }
            if (args[index].equals("--help") ||
                args[index].equals("-h"))
            {
                // The usage line lists only --verbose and --file; the other options below are
                // accepted as well.
                System.out.println("Usage: TestMain [--verbose] [--file < file>]+");
                System.exit(0);
            }
            if (args[index].equals("--RunSummary") ||
                args[index].equals("-r"))
            {
                mode = 1;
                continue;
            }
            if (args[index].equals("--file") || 
                args[index].equals("-f"))
            {
                index++;
                // After the increment, index equals args.length when the option was the last
                // argument, so no value follows it.
                if (index == args.length) {
                    System.err.println("ERROR: File option specified without a file.");
                    System.exit(1);
                }
                String file = args[index];
                // A value starting with '-' is still taken as a file name; only a warning is
                // printed.
                if (file.startsWith("-")) {
                    System.out.printf("WARNING: File option specified with file '%s'. Was this intended to be another option?%n", file);
                }
                summary_files.add(file);
                continue;
            } 
            if (args[index].equals("--check_paths")) {
                check_paths = true;
                continue;
            }
            if (args[index].equals("--read_kernels")) {
                read_kernels = true;
                continue;
            }
            if (args[index].equals("--read_bytes")) {
                index++;
                if (index == args.length) {
                    System.err.println("ERROR: --read_bytes option specified without a byte count.");
                    System.exit(1);
                }
                // Integer.parseInt throws NumberFormatException for a non-numeric count, which
                // ends the program with an uncaught exception.
                read_bytes = Integer.parseInt(args[index]);
                continue;
            }
            if (args[index].equals("--current_step")) {
                index++;
                if (index == args.length) {
                    System.err.println("ERROR: --current_step option specified without a step.");
                    System.exit(1);
                }
                // Any text is accepted, including an empty string, which makes validateAnyBS
                // require a current step without checking its name.
                current_text = args[index];
                continue;
            } 
            System.err.printf("ERROR: Unrecognized option '%s'.%n", args[index]);
            System.exit(2);
        }

        // At least one --file is required in both modes.
        if (summary_files.isEmpty()) {
            System.err.println("ERROR: No files specfied.");
            System.exit(3);
        }

        for (String summary_file : summary_files) {
            // In run-summary mode each file only supplies a directory for the suite, and the build
            // summary checks are skipped.
            if (mode == 1) {
                TestRunSummarySuite(summary_file, check_paths);
                continue;
            }

            Path summary_path = Paths.get(summary_file);

            Path src_path = summary_path;
            if (read_bytes >= 0) {
                try {
                    Path dup_summary_path = Paths.get(summary_file + ".copy");
                    FileChannel src_chan = FileChannel.open(summary_path, StandardOpenOption.READ);
                    FileChannel dst_chan = FileChannel.open(dup_summary_path, StandardOpenOption.WRITE,
                                                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    dst_chan.transferFrom(src_chan, 0, read_bytes);
                    src_chan.close();
                    dst_chan.close();
                    src_path = dup_summary_path; // read the truncated file
                } catch (IOException ex) {
                    System.err.println("ERROR: Failed to copy file for partial file read test.");
                    System.exit(1);
                }
            }

            // Test with a build summary
            {
                BuildSummary bs = new BuildSummary(Summary.SourceMode.REGULAR_FILE, src_path, read_kernels);

                int verbosity = 0;
                if (verbose) {
                    // Trace level 12 with --verbose, otherwise 1.
                    verbosity = 8+4;
                } else {
                    verbosity = 0+1;
                }
                bs.setTraceLevel(verbosity);

                // The summary is read here, before validateAnyBS calls any of its getters.
                bs.readSummary();

                System.out.printf("Validating build summary object of file %s%n", src_path.toString());
                // src_path is passed as the expected summary file, so with --read_bytes the target
                // must report the .copy file, not the original.
                validateAnyBS(bs, src_path.toString(), check_paths, current_text);

                {
                    // Print out a few key results
                    BuildTarget bt = bs.getBuildTarget();
                    // Reached only when every assertion passed, since a failure exits inside
                    // validateAnyBS.
                    String bt_name = bt.getName();
                    BuildStatus bt_status = bt.getStatus();
                    System.out.println("BuildTarget " + bt_name + " has status " + bt_status.toString());
                }
            }
        }
        // Reaching this point means no assertion failed; errors printed by assertPathExists do not
        // change this code.
        final int exit_value = 0;
        System.out.printf("Exiting with code %d%n", exit_value);
        System.exit(exit_value);
    }
}
