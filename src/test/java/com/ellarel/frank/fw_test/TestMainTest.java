/*
 * Runs TestMain as a separate java process built from the test JVM's own runtime and classpath.
 * Before each test, the shipped data is copied to a fresh temporary directory. Each test passes
 * command-line options and then checks the exit code, stdout lines and stderr text. Expected paths
 * are built from the copy, because the summaries' relative paths resolve there.
 */
package com.ellarel.frank.fw_test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts TestMain in a child JVM, as a user does, on a copy of the shipped data
class TestMainTest {
    @TempDir
    Path m_dir;
    Path m_data;

    // What one run of TestMain gave
    static class Run {
        int m_exitCode;
        String m_out;
        String m_err;
    }

    /**
     * Files.walk lists each directory before its contents, so copying a directory creates it empty
     * before its files are copied in. The source root relativizes to an empty path, which creates
     * m_data itself.
     */
    @BeforeEach
    void copyData() throws IOException {
        Path source = Path.of("src", "test", "resources", "data");
        m_data = m_dir.resolve("data");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                Files.copy(path, m_data.resolve(source.relativize(path).toString()));
            }
        }
    }

    String data(String name) {
        return m_data.resolve(name).toString();
    }

    Run run(String... args) throws Exception {
        // The same java binary and class path let the child load TestMain and its dependencies.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TestMain.class.getName()));
        command.addAll(List.of(args));
        Path out = m_dir.resolve("out.txt");
        Path err = m_dir.resolve("err.txt");
        // Output goes to files rather than pipes, so nothing needs to drain them while waitFor
        // blocks.
        Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        Run run = new Run();
        run.m_exitCode = process.waitFor();
        run.m_out = Files.readString(out);
        run.m_err = Files.readString(err);
        return run;
    }

    // Runs TestMain, which must exit 0 with no ERROR line and print each of the lines
    Run passes(String[] args, String... lines) throws Exception {
        Run run = run(args);
        // On failure, the message shows the child's full output.
        assertEquals(0, run.m_exitCode, run.m_out + run.m_err);
        assertFalse(run.m_err.contains("ERROR"), run.m_err);
        for (String line : lines) {
            // Appending the separator means each expected text must end a line.
            assertTrue(run.m_out.contains(line + System.lineSeparator()), line + " not in:\n" + run.m_out);
        }
        return run;
    }

    @Test
    void compileSummary() throws Exception {
        passes(new String[] {"--file", data("krnl_vadd.compile_summary")},
                "Kernel origin is: HLS", "BuildTarget krnl_vadd has status PASSED");
    }

    @Test
    void linkSummary() throws Exception {
        passes(new String[] {"--file", data("binary_container_1.link_summary")},
                "Found compute unit name: krnl_vadd_2", "Found file: " + data("link.cfg") + " with content:",
                "Vivado open directory is " + data("vivado"), "BuildTarget binary_container_1 has status PASSED");
    }

    @Test
    void readKernels() throws Exception {
        // --read_kernels adds a line for each kernel report with its type and format.
        passes(new String[] {"--read_kernels", "--file", data("binary_container_1.link_summary")},
                "Report " + data("reports/csynth.rpt") + ", Type: KERNEL_HLS_CSYNTH, Format: TEXT",
                "Kernel origin is: HLS", "BuildTarget binary_container_1 has status PASSED");
    }

    @Test
    void checkPaths() throws Exception {
        // These runs pass only because every path the summaries reference exists in the copy.
        passes(new String[] {"--check_paths", "--file", data("krnl_vadd.compile_summary")});
        passes(new String[] {"--check_paths", "--file", data("binary_container_1.link_summary")});
        passes(new String[] {"--check_paths", "--read_kernels", "--file", data("binary_container_1.link_summary")});
    }

    @Test
    void readBytes() throws Exception {
        String text = Files.readString(m_data.resolve("krnl_vadd.compile_summary"));
        // cut is the offset just past the first </ENTRY> line after "csynth.xml". Reading only
        // that prefix while vitis_hls is the current step leaves the target RUNNING.
        int cut = text.indexOf("</ENTRY>\n", text.indexOf("csynth.xml")) + "</ENTRY>\n".length();
        passes(new String[] {"--read_bytes", Integer.toString(cut), "--current_step", "vitis_hls",
                "--file", data("krnl_vadd.compile_summary")}, "BuildTarget krnl_vadd has status RUNNING");
    }

    @Test
    void failedCompile() throws Exception {
        passes(new String[] {"--file", data("krnl_vadd_failed.compile_summary")},
                "BuildSummary failed step is vitis_hls", "BuildTarget krnl_vadd has status FAILED");
    }

    @Test
    void verbose() throws Exception {
        String file = data("krnl_vadd.compile_summary");
        Run run = passes(new String[] {"--verbose", "--file", file}, "Entry ET_FlowMetaData",
                "Build step vitis_hls", "Build target krnl_vadd", "Report " + data("reports/csynth.xml"));
        // Verbose output prints a line per entry, step, target and report, and drops the entry
        // count. The plain run shows the count and no Entry lines.
        assertFalse(run.m_out.contains("Read 8 entries"));
        run = passes(new String[] {"--file", file}, "Read 8 entries from build summary " + file);
        assertFalse(run.m_out.contains("Entry "));
    }

    @Test
    void mistakes() throws Exception {
        // A missing file, or a compile summary read with --RunSummary, ends nonzero with an ERROR
        // line.
        Run run = run("--file", data("none.compile_summary"));
        assertNotEquals(0, run.m_exitCode);
        assertTrue(run.m_err.contains("ERROR: Cannot read summary"), run.m_err);
        run = run("--RunSummary", "--file", data("krnl_vadd.compile_summary"));
        assertNotEquals(0, run.m_exitCode);
        assertTrue(run.m_err.contains("ERROR: Cannot read summary"), run.m_err);
        // Exit code 3 means no file was given, 1 means --file had no value, and 2 means an unknown
        // option. --help exits 0.
        assertEquals(3, run("--verbose").m_exitCode);
        assertEquals(1, run("--file").m_exitCode);
        assertEquals(2, run("--bogus").m_exitCode);
        passes(new String[] {"--help"}, "Usage: TestMain [--verbose] [--file < file>]+");
    }

    @Test
    void runSummarySuite() throws Exception {
        // The suite reruns RunSummary on the shipped data, where the profile's kernel total is
        // also 1.75.
        passes(new String[] {"--RunSummary", "--file", data("run/xclbin.run_summary")},
                "TestRunSummary_xclbin: [PASSED]", "TestRunSummary_xclbin2: [PASSED]",
                "TestRunSummary_xclbin3: [PASSED]", "TestRunSummaryProfile: [PASSED]",
                "Total time (ms) reported as: 1.75",
                "Found connection from COMPUTE_UNIT krnl_vadd_2/m_axi_gmem to MEMORY DDR[2]",
                "TestRunSummarySuite: [PASSED]");
    }
}
