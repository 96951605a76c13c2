/*
 * Exercises the archiver end to end: each test fills in ArchiveOptions, constructs an Archiver
 * that writes an archive for a link, run or AIE compile summary, then reopens that archive as a
 * summary and checks that the reports and logs it lists can be streamed back out. Inputs come from
 * fixed project and shared directories, while every archive is written under a JUnit @TempDir so
 * each run starts from an empty location. validateBuildArchive is the common read-back path for
 * build summaries and hands each target and kernel to validateBuildTargetReports; the run summary
 * tests inline a similar loop over their reports. Tests that include children configure the object
 * returned by getChildOptions separately from the top-level options.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.ArchiveOptions;
import com.ellarel.frank.frameworks.Archiver;
import com.ellarel.frank.frameworks.BinaryContainer;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildSummaryMgr;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.Kernel;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.RunSummary;
import com.ellarel.frank.frameworks.Summary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ArchiveTest {

    /**
     * Root of the project whose build outputs feed the link and run summary tests; set only in the
     * static initializer below.
     */
    static Path m_projectPath;      /* hw-emu */
    /**
     * Link summary archived by Childless_ArchiveTest and Family_ArchiveTest; RelocatedFamilyTest
     * copies its inputs from this file's parent directory.
     */
    static Path m_linkSummaryPath;  /* hw-emu */
    /**
     * Run summary under the same project root, archived only by RunSummary_ArchiveTest.
     */
    static Path m_runSummaryPath;

    static {

        // The assertions in this static block run during class initialization, so a missing input
        // directory or summary makes class loading fail and with it every test here, including
        // tests that never use these paths.
        String projectPathString = "/proj/xcohdstaff/testuser/nobkup/test/wsn";
        m_projectPath = Paths.get(projectPathString);
        assertNotNull(m_projectPath,
                "Couldn't find input project path " + projectPathString);
        assertTrue(Files.isDirectory(m_projectPath),
                "Directory expected for " + projectPathString);

        // hw-emu
        m_linkSummaryPath = Paths.get(m_projectPath.toString(),
                "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
        // Only existence is checked here; the contents are parsed later, when an Archiver is built
        // from this path.
        assertTrue(Files.exists(m_linkSummaryPath),
                "Couldn't find input summary " + m_linkSummaryPath.toString());

        m_runSummaryPath = Paths.get(m_projectPath.toString(),
                "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
        assertTrue(Files.exists(m_runSummaryPath),
                "Couldn't find input run_summary file " + m_runSummaryPath.toString());
    }

    /**
     * Determine if test being run on windows or not
     *
     * @return true if on windows
     */
    public static boolean isWindows() {
        // Used to choose a UNC server root on Windows and /public elsewhere for the shared test
        // inputs.
        return System.getProperty("os.name").contains("Windows");
    }

    /**
     * Validate the reports for a build target given that it should be part of a Summary that has
     * been generated from an Archive file.
     *
     * @param summary Summary that was generated using an Archive file
     * @param target The target within the summary to verify
     * @throws IOException When files cannot be accessed
     */
    void validateBuildTargetReports(final BuildSummary summary, final BuildTarget target) throws IOException {
        // Each report is reopened through the summary's archive stream rather than from disk, so a
        // pass shows the report file was actually stored in the archive.
        for (Report report : target.getReports()) {

            // Directory reports are skipped because the archive gives no stream for a directory;
            // AIECompiler_ArchiveTest asserts a null stream for one.
            if (report.getFileType() == Report.FileType.DIR) { continue; }

            final Path reportFile = report.getReportFile();

            // ignore guidance datafiles
            if (reportFile.toString().endsWith(".guidance.html") || reportFile.toString().endsWith(".guidance.pb")) {
                continue;
            }

            // verify we can access the report file and that it has content
            try (InputStream stream = summary.getArchiveStream(reportFile)) {
                // A null stream means the path recorded in the summary has no matching entry in
                // the archive.
                assertNotNull(stream, "Zip file should contain stream for report " + reportFile.toString());
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                    int lineCount = 0;
                    // Lines are counted only while the reader reports ready; a report stored with
                    // no bytes leaves lineCount at 0 and fails the assertion below.
                    while (br.ready()) {
                        br.readLine();
                        lineCount++;
                    }
                    assertNotEquals(lineCount, 0, "Report file should not be empty");
                }
            }
        }
    }

    /**
     * Create a summary from an archive, validate all the files exist
     *
     * @param archive Archive file to read
     * @param includeAllChildren Whether the archive's children should be validated too
     * @throws IOException When files cannot be accessed
     */
    void validateBuildArchive(final Path archive, final boolean includeAllChildren)
            throws IOException {

        final BuildSummaryMgr bsm = new BuildSummaryMgr();

        // should be able to create summary for archive
        final BuildSummary summary = BuildSummaryMgr.getSummaryFromArchive(archive, includeAllChildren);
        // The summary must report itself as archived before its logs and reports are looked up
        // through getArchiveStream.
        assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");

        // read all archived logs
        for (Path log : summary.getLogs()) {

            // Logs only need a stream that can be read; unlike reports, an empty log does not fail
            // the test.
            try (InputStream stream = summary.getArchiveStream(log)) {
                assertNotNull(stream, "Zip file should contain stream for log " + log.toString());
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                    while (br.ready()) {
                        br.readLine(); // don't care
                    }
                }
            }
        }

        // extract the BuildTarget object
        final BuildTarget target = summary.getBuildTarget();
        // Reports are checked for the top-level target even when includeAllChildren is false.
        assertNotNull(target, "Archive should have a target of some sort");

        // confirm all target files exist and contain content
        validateBuildTargetReports(summary, target);

        // children are only checked when they were included
        if (! includeAllChildren) {
            // With includeAllChildren false the type check and cast below are skipped, so this
            // method also accepts targets that are not binary containers.
            return;
        }

        // only one valid type
        assertEquals(target.getType(),BuildTarget.BuildTargetType.BINARY_CONTAINER);

        // drill down through kernels
        final BinaryContainer container = (BinaryContainer) target;
        // Every kernel is validated against the same summary, since kernel reports are also
        // streamed from the one archive file.
        for (Kernel kernel : container.getKernels()) {
            validateBuildTargetReports(summary, kernel);
        }
    }

    // Archive the link summary from hw-emu flow only, no child sub-summaries
    @Test
    void Childless_ArchiveTest(@TempDir Path temporaryDir) throws IOException {
        // The archive path lies inside the per-test @TempDir, so it must not exist until the
        // Archiver writes it.
        final Path archive = Paths.get(temporaryDir.toString(), "Childless_ArchiveTest.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        // Passing false turns children off, and the test then expects getChildOptions to be null,
        // so only the top-level link summary is archived.
        final ArchiveOptions options = new ArchiveOptions(false);
        assertFalse(options.includeChildren());
        // Logs, inputs and every report are kept while outputs are left out; the read-back checks
        // below rely on reports and logs being present.
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);
        assertNull(options.getChildOptions(), "Child options when not including children");

        // The Archiver writes the archive during construction, so the file already exists when the
        // constructor returns, as the next assertions expect.
        final Archiver archiver = new Archiver(m_linkSummaryPath, options, archive);
        // The input type is derived from the given file; a link summary must be detected as
        // BUILD_SUMMARY.
        assertEquals(Archiver.InputType.BUILD_SUMMARY, archiver.getInputType());
        assertTrue(Files.exists(archive), "Output file should exist");
        // Read back without children, matching how the archive was written.
        validateBuildArchive(archive, false);
    }

    // Archive the link summary from hw-emu flow, plus all child sub-summaries
    @Test
    void Family_ArchiveTest(@TempDir Path temporaryDir) throws IOException {
        final Path archive = Paths.get(temporaryDir.toString(), "Family_ArchiveTest.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        // Passing true turns children on, and getChildOptions then returns an options object used
        // for the child summaries.
        final ArchiveOptions options = new ArchiveOptions(true);
        assertTrue(options.includeChildren());
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);

        // The child object is filled in on its own; outputs are not set here, so children keep
        // whatever default that object starts with.
        final ArchiveOptions childOptions = options.getChildOptions();
        childOptions.setIncludeLogs(true);
        childOptions.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        childOptions.setIncludeInputs(true);

        final Archiver archiver = new Archiver(m_linkSummaryPath, options, archive);
        assertTrue(Files.exists(archive), "Output file should exist");
        // Validating with children also checks the container type and every kernel's reports, on
        // top of the top-level reports and logs.
        validateBuildArchive(archive, true);

        // move archive to a different location and validate it again
        assertTrue(new File(temporaryDir.toString() + "/sub/dir").mkdirs(), "Create subdirectory for archive move");
        final Path relocatedArchive = Paths.get(temporaryDir.toString(), "/sub/dir/MoveAfterCreateFamily.archive");
        // Moving the file and validating again checks that the archive can still be read after it
        // has been moved to another directory.
        Files.move(archive, relocatedArchive);
        validateBuildArchive(relocatedArchive, true);
    }

    // Validate that an archive can be created from a copy of the inputs in
    // another directory
    @Test
    void RelocatedFamilyTest(@TempDir Path temporaryDir) throws IOException {

        // Directories come before the files inside them because Files.copy of a directory creates
        // only an empty directory, and copying a file into a parent that does not exist yet
        // throws.
        final String[] relativeInputPaths = new String[]
        {
            // Top Level
            "binary_container_1.xclbin.link_summary",
            "binary_container_1.xclbin.info",
            "binary_container_1-link.cfg",
            "guidance.html",
            "guidance.pb",

            // link
            "binary_container_1.build",
            "binary_container_1.build/link",
            "binary_container_1.build/link/link.steps.log",
            "binary_container_1.build/link/int",
            "binary_container_1.build/link/int/systemDiagramModel.json",
            "binary_container_1.build/link/int/systemDiagramModelSlrBaseAddress.json",
            "binary_container_1.build/link/int/binary_container_1_xml.rtd",
            "binary_container_1.build/link/int/binary_container_1.gpp_so.log",
            "binary_container_1.build/link/vivado",
            "binary_container_1.build/link/vivado/vpl",
            "binary_container_1.build/link/vivado/vpl/vivado.log",

            // optrace
            "binary_container_1.build/logs",
            "binary_container_1.build/logs/optraceViewer.html",

            // system_estimate
            "binary_container_1.build/reports",
            "binary_container_1.build/reports/link",
            "binary_container_1.build/reports/link/system_estimate_binary_container_1.xtxt",
        };

        // The same relative paths are resolved under the link summary's directory and under the
        // temp directory, so the copied tree keeps the source layout.
        final String srcDirString = m_linkSummaryPath.getParent().toString();
        final String dstDirString = temporaryDir.toString();

        for (final String relativeString : relativeInputPaths) {
            final Path srcPath = Paths.get(srcDirString, relativeString);

            assertTrue(Files.exists(srcPath),
                    "Couldn't find input to copy " + srcPath.toString());

            // Files.copy throws if the target already exists, so a duplicate entry in
            // relativeInputPaths would fail the test.
            Files.copy(srcPath, Paths.get(dstDirString, relativeString));
        }

        // The archive is built from this copied link summary rather than from the one under the
        // project root.
        final Path linkSummary = Paths.get(temporaryDir.toString(), "binary_container_1.xclbin.link_summary");

        assertTrue(Files.exists(linkSummary),
                "Couldn't find input link_summary file " + linkSummary.toString());

        final Path archive = Paths.get(temporaryDir.toString(), "RelocatedFamilyTest.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        final ArchiveOptions options = new ArchiveOptions(true);
        assertTrue(options.includeChildren());
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);

        final ArchiveOptions childOptions = options.getChildOptions();
        childOptions.setIncludeLogs(true);
        childOptions.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        childOptions.setIncludeInputs(true);

        final Archiver archiver = new Archiver(linkSummary, options, archive);
        assertTrue(Files.exists(archive), "Output file should exist");
        // Checked with children included, the same way as Family_ArchiveTest, but starting from
        // the copied inputs.
        validateBuildArchive(archive, true);
    }

    @Test
    void RunSummary_ArchiveTest(@TempDir Path temporaryDir) throws IOException {
        final Path archive = Paths.get(temporaryDir.toString(), "RunSummary_ArchiveTest.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        final ArchiveOptions options = new ArchiveOptions(false);
        assertFalse(options.includeChildren());
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);
        assertNull(options.getChildOptions(), "Child options when not including children");
        final Archiver archiver = new Archiver(m_runSummaryPath, options, archive);
        // A run summary input must be detected as XRT_RUN_SUMMARY rather than as a build summary.
        assertEquals(Archiver.InputType.XRT_RUN_SUMMARY, archiver.getInputType());
        assertTrue(Files.exists(archive), "Output file should exist");

        // Run summaries are read back by constructing RunSummary directly in ARCHIVE_FILE mode
        // instead of going through BuildSummaryMgr.
        final RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archive, null, false);
        assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");

        for (Report report : summary.getReports()) {
            // Reports that support byte-array access are skipped; only file-based reports are
            // expected to carry a Path and to have a stream in the archive.
            if (report.supportsFileAsByteArray()) { continue; }
            final Path reportFile = report.getReportFile();
            assertNotNull(reportFile, "Non-byte-array report should have a file Path");

            // verify we can access all file-based report files
            try (InputStream stream = summary.getArchiveStream(reportFile)) {
                assertNotNull(stream, "Zip file should contain stream for " + reportFile.toString());
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                    while (br.ready()) {
                        br.readLine(); // don't care
                    }
                }
            }
        }
    }

    @Test
    void AIECompiler_ArchiveTest(@TempDir Path temporaryDir) throws IOException {
        // On Windows the root is a UNC server name; the fixed relative path below is joined onto
        // whichever root was chosen.
        final Path summaryInput = Paths.get(
                isWindows() ? "\\\\fileserver.example" : "/public",
                "bugcases/CR/1059000-1059999/1059644/TEST_WORK_lnx64/Work/graph.aiecompile_summary");

        assertTrue(Files.exists(summaryInput), "Couldn't find input aiecompile_summary file.");

        final Path archive = Paths.get(temporaryDir.toString(), "AIECompiler.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        final ArchiveOptions options = new ArchiveOptions(false);
        assertFalse(options.includeChildren());
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);
        assertNull(options.getChildOptions(), "Child options when not including children");
        assertFalse(options.includeDirectories(), "includeDirectories default should be true");
        // Directory inclusion is switched on before archiving, because the checks further down
        // need the work directory's contents in the archive.
        options.setIncludeDirectories(true);
        assertTrue(options.includeDirectories(), "includeDirectories should now be true");

        final Archiver archiver = new Archiver(summaryInput, options, archive);
        assertTrue(Files.exists(archive), "Output file should exist");
        // Validated without children; a second summary is then read from the same archive for the
        // directory checks.
        validateBuildArchive(archive, false);

        // quickly verify the directory components
        final BuildSummaryMgr bsm = new BuildSummaryMgr();
        final BuildSummary summary = BuildSummaryMgr.getSummaryFromArchive(archive, false);

        // findAny takes any report of the work directory type; null means the archive holds no
        // such entry.
        final Report report = summary.getReports().stream().filter(
                r -> (r.getReportType() == Report.ReportType.AIE_COMPILER_WORKDIR)
              ).findAny().orElse(null);
        assertNotNull(report,"Summary should have AIE_COMPILER_WORKDIR entry");
        assertEquals(report.getFileType(), Report.FileType.DIR);
        final Path dirContainer = report.getReportFile();

        // A directory report has no single stream, so getArchiveStream must return null for it;
        // its contents come out through extractDirectory instead.
        assertNull(summary.getArchiveStream(dirContainer), "Can't have a stream for a directory");

        // extract to a path and ensure contents exist
        final Path extractDir = temporaryDir.resolve("workTest");
        assertFalse(Files.exists(extractDir), "TempDir should be clean of extraction");
        // extractDirectory must return true and create extractDir, which did not exist before this
        // call.
        assertTrue(summary.extractDirectory(dirContainer, extractDir),"Extracted directory successfully");
        assertTrue(Files.exists(extractDir),"Extraction directory should exist");
        // The directory on disk is walked to list the expected files; each regular file maps to
        // the same relative path under extractDir, so dirContainer/a/b.txt must exist as
        // extractDir/a/b.txt. The walk stream is closed by try-with-resources.
        try (Stream<Path> paths = Files.walk(dirContainer)) {
            paths.filter( p -> Files.isRegularFile(p)).forEach(
                    p -> {
                        final Path dest = extractDir.resolve(dirContainer.relativize(p));
                        assertTrue(Files.exists(dest),"Verify " + dest.toString() + "exists");
                    }
            );
        }
    }


    @Test
    void BigWaveformTest(@TempDir Path temporaryDir) throws IOException {

        final Path summaryInput = Paths.get(
                isWindows() ? "\\\\fileserver.example" : "/public",
                "bugcases/CR/1059000-1059999/1059292/bugcase/krnl_vadd.xclbin.run_summary");

        assertTrue(Files.exists(summaryInput), "Couldn't find input " + summaryInput);

        final Path archive = Paths.get(temporaryDir.toString(), "cr1059202.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        final ArchiveOptions options = new ArchiveOptions(false);
        assertFalse(options.includeChildren());
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);

        final Archiver archiver = new Archiver(summaryInput, options, archive);
        assertTrue(Files.exists(archive), "Output file should exist");

        // The archive is reopened as a RunSummary the same way as in RunSummary_ArchiveTest.
        final RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archive, null, false);
        assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");

        for (Report report : summary.getReports()) {
            if (report.supportsFileAsByteArray()) { continue; }
            final Path reportFile = report.getReportFile();
            assertNotNull(reportFile, "Non-byte-array report should have a file Path");

            // verify we can access all file-based report files
            try (InputStream stream = summary.getArchiveStream(reportFile)) {
                // Only a non-null stream is required; unlike RunSummary_ArchiveTest, the contents
                // are not read.
                assertNotNull(stream, "Zip file should contain stream for " + reportFile.toString());
            }
        }
    }


    @Test
    void GiantWaveformTest(@TempDir Path temporaryDir) throws IOException {

        final Path bugCaseDir = Paths.get(
                isWindows() ? "\\\\fileserver.example" : "/public",
                "bugcases/CR/1059000-1059999/1059292/bugcase");

        assertTrue(Files.exists(bugCaseDir), "Couldn't find input directory " + bugCaseDir);
        final String bugCaseDirString = bugCaseDir.toString();
        final String[] fileNames = {
            "krnl_vadd.xclbin.run_summary",
            "ellarel_u200_xdma_201830_2-0-krnl_vadd.wcfg",
            "profile_kernels.csv",
            "timeline_kernels.csv",
            "profile_summary.csv",
            "timeline_trace.csv",
        };

        // A subdirectory with a unique name and the GWT prefix is made under the @TempDir to hold
        // the copied inputs, the generated waveform and the archive.
        final Path tmpDirPath = Files.createTempDirectory(temporaryDir, "GWT");
        final String tmpDirString = tmpDirPath.toString();

        for (String fileString : fileNames) {
            final Path dst = Paths.get(tmpDirString, fileString);
            // Each listed file is copied by name into the fresh subdirectory, so none of the
            // targets exist yet and Files.copy does not throw.
            Files.copy(Paths.get(bugCaseDirString, fileString), dst);
        }

        // create inflated trace file
        final byte[] src = Files.readAllBytes(Paths.get(tmpDirString, "timeline_trace.csv"));
        // The waveform file is built from the copied trace CSV and shares its base name with the
        // .wcfg copied above.
        final Path trace = Paths.get(tmpDirString, "ellarel_u200_xdma_201830_2-0-krnl_vadd.wdb");
        try (FileOutputStream out = new FileOutputStream(trace.toString())) {
            // The trace bytes are written 30 times, so the file is 30 times the CSV's size; a 2 MB
            // CSV gives a 60 MB waveform.
            for (int i = 0; i < 30; ++i) {
                out.write(src);
            }
        } catch (IOException ioe) {
            // fail throws, so the test stops here and the existence check below is reached only
            // after a successful write.
            fail("Failed to generated waveform file for test. Exception: " + ioe);
        }
        assertTrue(Files.exists(trace),"Failed to generate file " + trace.toString());

        // create target for archive file
        final Path archivePath = Paths.get(tmpDirString, "bigWaveform.archive");
        final ArchiveOptions options = new ArchiveOptions(false);
        assertFalse(options.includeChildren());
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);

        // create the archive file
        final Path summaryFile = Paths.get(tmpDirString, "krnl_vadd.xclbin.run_summary");
        // The archive is written into the same temp subdirectory as the inputs it is built from.
        final Archiver archiver = new Archiver(summaryFile, options, archivePath);
        assertTrue(Files.exists(archivePath), "Output file should exist");

        final RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archivePath, null, false);
        assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");

        for (Report report : summary.getReports()) {
            // As in the other run summary tests, only file-based reports are checked for a stream.
            if (report.supportsFileAsByteArray()) { continue; }
            final Path reportFile = report.getReportFile();
            assertNotNull(reportFile, "Non-byte-array report should have a file Path");

            // verify we can access all file-based report files
            try (InputStream stream = summary.getArchiveStream(reportFile)) {
                assertNotNull(stream, "Zip file should contain stream for " + reportFile.toString());
            }
        }

        // clean up temp files
        try (Stream<Path> paths = Files.walk(tmpDirPath)) {
            // Sorting in reverse order puts each file before its parent directory, for example
            // GWT.../x.csv before GWT..., so File.delete meets every directory only after its
            // contents are gone; the results of delete are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }


    // to test cr 1080029
    @Test
    void LinkAIE_ArchiveTest(@TempDir Path temporaryDir) throws IOException {

        final Path summaryInput = Paths.get(
                isWindows() ? "\\\\fileserver.example" : "/public",
                "bugcases/CR/1080000-1080999/1080029/bugcase/sys_lab8_12_ts1_gmio.xclbin.link_summary");

        assertTrue(Files.exists(summaryInput), "Couldn't find input file: " + summaryInput.toString());

        final Path archive = Paths.get(temporaryDir.toString(), "LinkAIE_ArchiveTest.archive");
        assertFalse(Files.exists(archive), "TempDir should have given a clean slate");

        // Children are on, and unlike Family_ArchiveTest, directory inclusion is set on the child
        // options only.
        final ArchiveOptions options = new ArchiveOptions(true);
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(false);

        final ArchiveOptions childOptions = options.getChildOptions();
        childOptions.setIncludeLogs(true);
        childOptions.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        childOptions.setIncludeInputs(true);
        childOptions.setIncludeDirectories(true);

        final Archiver archiver = new Archiver(summaryInput, options, archive);
        assertTrue(Files.exists(archive), "Output file should exist");

        final BuildSummaryMgr bsm = new BuildSummaryMgr();
        // Read back with children so that the container's kernels, including the AIE one, are
        // loaded.
        final BuildSummary summary = BuildSummaryMgr.getSummaryFromArchive(archive, true);

        assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");
        final BuildTarget target = summary.getBuildTarget();
        assertNotNull(target, "Archive should have a target of some sort");
        // Type is checked before the cast to BinaryContainer on the next line.
        assertEquals(target.getType(),BuildTarget.BuildTargetType.BINARY_CONTAINER);
        final BinaryContainer container =  (BinaryContainer) target;

        // The kernel count is fixed by this input; the archive must keep all four kernels.
        assertEquals(4, container.getKernels().size(), "BinaryContainer number of kernels.");
        // A single AIE-origin kernel is enough; findAny returns any one of them if there are
        // several.
        final Kernel kernel = container.getKernels().stream().filter(
                k -> k.getOrigin() == Kernel.OriginType.AIE).findAny().orElse(null);
        assertNotNull(kernel,"Should have gotten an AIE kernel from the archive.");

        int streamCount = 0;
        for (Report report : kernel.getReports()) {
            final Path reportFile = report.getReportFile();
            assertNotNull(reportFile, "Report should have a file Path");

            // The work directory report is skipped only after its path has been checked, because a
            // directory has no stream and is not counted.
            if (report.getReportType() == Report.ReportType.AIE_COMPILER_WORKDIR) { continue; }

            // verify we can access every non-directory report file
            try (InputStream stream = summary.getArchiveStream(reportFile)) {
                assertNotNull(stream, "Zip file should contain stream for " + reportFile.toString());
            }

            // Incremented only after a non-null stream was found, so the total counts the file
            // reports that were actually archived.
            ++streamCount;
        }
        // The expected total is fixed by this input, so a report added to or dropped from the AIE
        // kernel changes the count and fails here.
        assertEquals(31, streamCount, "Should have found 31 streams.");
    }
}
