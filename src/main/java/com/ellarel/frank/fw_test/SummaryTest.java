/*
 * Tests summary parsing against a sample project directory and shared case directories. Link
 * summaries are read with BuildSummaryMgr to check that the summary, its build target and the v++
 * build step agree on command ID and build directory. RunSummary must expose the command ID that
 * created its binary. The largest test checks how Summary.getFileType classifies plain build
 * outputs, compile, link, package and run summaries, their archives, and AIE and XRT run
 * summaries, each as an exact EnumSet. setUpTest must find the project directory before each test,
 * because every test builds its paths from it.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.BuildStep;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildSummaryMgr;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.RunSummary;
import com.ellarel.frank.frameworks.Summary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummaryTest {
    /**
     * Read in setUpTest before m_projectPath is assigned.
     */
    boolean m_checkedForSource = false;
    Path m_projectPath;

    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

    /**
     * Assigns the project path only when it exists as a directory; otherwise m_projectPath stays
     * null and the assertion at the end fails the test before its body runs.
     */
    @BeforeEach
    void setUpTest() {
        synchronized(this) {
            if (!m_checkedForSource) {
                Path projectPath = Paths.get("/wrk/xcohdnobkup3/testuser/test/wsn");
                if (Files.exists(projectPath) && Files.isDirectory(projectPath)) {
                    m_projectPath = projectPath;
                }
            }
        }
    Assertions.assertNotNull(m_projectPath);
    }

    @Test
    void LinkCmdID_SummaryTest(@TempDir Path tempDir) throws IOException {
        Path linkDir = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW");
        Path linkSummPath = Paths.get(linkDir.toString(), "binary_container_1.xclbin.link_summary");
        Assertions.assertTrue(Files.exists(linkSummPath), "Couldn't find input link_summary file " + linkSummPath.toString());

        BuildSummaryMgr buildSummMgr = new BuildSummaryMgr();

        // getBuildSummary is called statically on BuildSummaryMgr with the link summary path and
        // false.
        BuildSummary buildSumm = BuildSummaryMgr.getBuildSummary(linkSummPath, false);
        Assertions.assertNotNull(buildSumm, "BuildSummary should not be null.");
        String cmdID = buildSumm.getPrimaryCmdID();
        Assertions.assertNotNull(cmdID, "BuildSummary CmdID should not be null.");
        System.out.println("Primary ID is " + cmdID);

        // A link summary is expected to describe a binary container whose primary command ID
        // matches the one reported by the summary itself.
        BuildTarget buildTarget = buildSumm.getBuildTarget();
        Assertions.assertEquals(BuildTarget.BuildTargetType.BINARY_CONTAINER, buildTarget.getType());
        String cmdID2 = buildTarget.getPrimaryCmdID();
        Assertions.assertNotNull(cmdID2, "BinaryContainer CmdID should not be null.");
        Assertions.assertEquals(cmdID, cmdID2);

        // The v++ step is looked up by name, and its build directory must equal the directory that
        // holds the link summary, compared as strings.
        BuildStep step = buildTarget.getBuildStepByName("v++");
        Assertions.assertNotNull(step, "link_summary should contain v++ build step");
        Path stepDir = step.getBuildDir();
        Assertions.assertNotNull(stepDir, "Build dir for v++ should be present");
        Assertions.assertEquals(linkDir.toString(), stepDir.toString());
    }

    @Test
    void RunCmdID_SummaryTest(@TempDir Path tempDir) throws IOException {
        Path summPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
        Assertions.assertTrue(Files.exists(summPath), "Couldn't find input run_summary file " + summPath.toString());

        RunSummary runSumm = new RunSummary(summPath, false);
        // Only checks that a creation command ID is present; its value is printed for inspection
        // and not compared.
        String cmdID = runSumm.getBinaryCreationCmdID();
        Assertions.assertNotNull(cmdID, "RunSummary CmdID should not be null.");
        System.out.println("Primary ID is " + cmdID);
    }

    @Test
    void DetermineType_SummaryTest() throws IOException {
        EnumSet<Summary.Type> unknown = EnumSet.of(Summary.Type.UNKNOWN);

        Path mdbPath = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.mdb");
        Assertions.assertTrue(Files.exists(mdbPath), "Couldn't find input file: " + mdbPath);
        // Files that are not summaries, checked with false as the second argument, must classify
        // as exactly UNKNOWN.
        EnumSet<Summary.Type> types = Summary.getFileType(mdbPath, false);
        Assertions.assertNotNull(types, "result should not be null");
        Assertions.assertEquals(1, types.size());
        Assertions.assertEquals(unknown, types);

        Path xoPath = Paths.get(m_projectPath.toString(), "add_kernels/Emulation-HW/build/krnl_vadd.xo");
        Assertions.assertTrue(Files.exists(xoPath), "Couldn't find input file: " + xoPath);
        types = Summary.getFileType(xoPath, false);
        Assertions.assertNotNull(types, "result should not be null");
        Assertions.assertEquals(1, types.size());
        Assertions.assertEquals(unknown, types);

        Path compileSummPath = Paths.get(m_projectPath.toString(), "add_kernels/Emulation-HW/build/krnl_vadd.xo.compile_summary");
        Assertions.assertTrue(Files.exists(compileSummPath), "Couldn't find input file: " + compileSummPath);
        // With true as the second argument, a compile summary classifies as two types, TASK_LOG
        // and VPP_COMPILE.
        types = Summary.getFileType(compileSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        Assertions.assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_COMPILE), types);

        Path linkSummPath = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
        Assertions.assertTrue(Files.exists(linkSummPath), "Couldn't find input file: " + linkSummPath);
        types = Summary.getFileType(linkSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        EnumSet<Summary.Type> linkType1 = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_LINK);
        Assertions.assertEquals(linkType1, types);
        Path archivePath = Paths.get(linkSummPath.getParent().toString(), "/binary_container_1.xclbin.link_summary.archive");
        Assertions.assertTrue(Files.exists(archivePath), "Couldn't find input file: " + archivePath);
        types = Summary.getFileType(archivePath, true);
        Assertions.assertNotNull(types, "result should not be null");
        // The archive beside the link summary must classify as the link summary's types plus
        // ARCHIVE; linkType1 is extended in place for that comparison.
        linkType1.add(Summary.Type.ARCHIVE);
        Assertions.assertEquals(linkType1, types);

        Path packageSummPath = Paths.get(m_projectPath.toString(), "add_system/Emulation-HW/binary_container_1.xclbin.package_summary");
        Assertions.assertTrue(Files.exists(packageSummPath), "Couldn't find input file: " + packageSummPath);
        types = Summary.getFileType(packageSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        Assertions.assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_PACKAGE), types);

        Path runSummPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
        Assertions.assertTrue(Files.exists(runSummPath), "Couldn't find input file: " + runSummPath);
        // With false as the second argument, the run summary classifies as RUNTIME alone, while
        // its archive, checked with true, must add both XRT and ARCHIVE.
        types = Summary.getFileType(runSummPath, false);
        Assertions.assertNotNull(types, "result should not be null");
        EnumSet<Summary.Type> runType = EnumSet.of(Summary.Type.RUNTIME);
        Assertions.assertEquals(runType, types);
        Path runArchivePath = Paths.get(runSummPath.getParent().toString(), "binary_container_1.xclbin.run_summary.archive");
        Assertions.assertTrue(Files.exists(runArchivePath), "Couldn't find input file: " + runArchivePath);
        types = Summary.getFileType(runArchivePath, true);
        Assertions.assertNotNull(types, "result should not be null");
        runType.add(Summary.Type.XRT);
        runType.add(Summary.Type.ARCHIVE);
        Assertions.assertEquals(runType, types);

        Path aieCompileSummPath = Paths.get("/public/bugcases/CR/1064000-1064999/1064218", "_aie/graph.aiecompile_summary");
        Assertions.assertTrue(Files.exists(aieCompileSummPath), "Couldn't find input file: " + aieCompileSummPath);
        types = Summary.getFileType(aieCompileSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        EnumSet aieCompileType = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.AIE_COMPILE);
        Assertions.assertEquals(aieCompileType, types);

        Path aieRunSummPath = Paths.get("/public/bugcases/CR/1064000-1064999/1064218", "aie_trace.aierun_summary");
        Assertions.assertTrue(Files.exists(aieRunSummPath), "Couldn't find input file: " + aieRunSummPath);
        // AIE run summaries from the board and from hardware analysis both classify as RUNTIME
        // plus AIE_BOARD, while the one from VCD analysis gives AIE_EMU instead.
        types = Summary.getFileType(aieRunSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        EnumSet aieRunType = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.AIE_BOARD);
        Assertions.assertEquals(aieRunType, types);

        Path aieHwRunSummPath = Paths.get("/proj/isimco/2020_1_PR_unit_tests/PR-15662/run_summary", "hwanalyze/aie_trace.aierun_summary");
        Assertions.assertTrue(Files.exists(aieHwRunSummPath), "Couldn't find input file: " + aieHwRunSummPath);
        types = Summary.getFileType(aieHwRunSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        aieRunType = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.AIE_BOARD);
        Assertions.assertEquals(aieRunType, types);

        Path aieVcdRunSummPath = Paths.get("/proj/isimco/2020_1_PR_unit_tests/PR-15662/run_summary", "vcdanalyze/aie_trace.aierun_summary");
        Assertions.assertTrue(Files.exists(aieVcdRunSummPath), "Couldn't find input file: " + aieVcdRunSummPath);
        types = Summary.getFileType(aieVcdRunSummPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        aieRunType = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.AIE_EMU);
        Assertions.assertEquals(aieRunType, types);

        Path vmd_run_Path = Paths.get("/public/bugcases/CR/1078000-1078999/1078309/Emulation-SW", "xclbin.run_summary");
        Assertions.assertTrue(Files.exists(vmd_run_Path), "Couldn't find input file: " + vmd_run_Path);
        types = Summary.getFileType(vmd_run_Path, true);
        Assertions.assertNotNull(types, "result should not be null");
        // This run summary is the one GenerationTest reports as OCL-generated; it classifies as
        // RUNTIME, XRT and XRT_OCL.
        EnumSet<Summary.Type> vmd_run_Type = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.XRT, Summary.Type.XRT_OCL);
        Assertions.assertEquals(vmd_run_Type, types);

        Path vmd_ex_runPath = Paths.get("/public/bugcases/CR/1078000-1078999/1078309/Emulation-SW", "xclbin.ex.run_summary");
        Assertions.assertTrue(Files.exists(vmd_ex_runPath), "Couldn't find input file: " + vmd_ex_runPath);
        types = Summary.getFileType(vmd_ex_runPath, true);
        Assertions.assertNotNull(types, "result should not be null");
        // The .ex summary, which GenerationTest reports as VP-generated, classifies as RUNTIME
        // plus XRT_VP, without XRT.
        EnumSet<Summary.Type> vmd_ex_run_Type = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.XRT_VP);
        Assertions.assertEquals(vmd_ex_run_Type, types);
    }
}
