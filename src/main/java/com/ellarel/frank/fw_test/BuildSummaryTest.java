package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.BinaryContainer;
import com.ellarel.frank.frameworks.BuildStep;
import com.ellarel.frank.frameworks.BuildStep.BuildStatus;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.DummyTarget;
import com.ellarel.frank.frameworks.Kernel;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.Summary.SourceMode;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildSummaryTest {
    static Path m_projectPath;
    static Path m_dataDir;

    static {
        // Setup files
	String inputPath = "/proj/xcohdstaff/builduser/nobkup/test/wsn";
	// These assertions run during class initialization. If one fails, the class does not load and
	// every test in it fails, not just one.
	m_projectPath = Paths.get(inputPath);
	Assertions.assertNotNull(m_projectPath, "Couldn't create input project path " + inputPath);
	Assertions.assertTrue(Files.exists(m_projectPath), "Couldn't find input project " + inputPath);
	Assertions.assertTrue(Files.isDirectory(m_projectPath), "Directory expected for " + inputPath);

	// The data directory for ParallelCompileTest and ImplStrategyTest is resolved under
	// RDI_SRCROOT. Without that variable the class cannot load.
	String fwsrcPath = System.getenv("RDI_SRCROOT");
	Assertions.assertNotNull(fwsrcPath, "RDI_SRCROOT was not set. It is needed to find files for testing.");
	m_dataDir = Paths.get(fwsrcPath, "products/planAhead/frank/test/frameworks/data");
	Assertions.assertNotNull(m_dataDir, "Couldn't create data directory path for testing");
	Assertions.assertTrue(Files.exists(m_dataDir), "Couldn't find data directory " + m_dataDir.toString());
	Assertions.assertTrue(Files.isDirectory(m_dataDir), "Directory expected for " + m_dataDir.toString());
    }


    public static boolean isWindows() {
	return System.getProperty("os.name").contains("Windows");
    }

    //
    // Validate a Report. This is potentially checking report from a 
    // BuildTarget, a kernel, and even a binary container.
    //
    static void validateReport(Report report, boolean isKernelReport, boolean checkFiles) {
	Assertions.assertNotNull(report, "Report object");
	Path rfile = report.getReportFile();
	Assertions.assertNotEquals("", rfile.toString(), "Report file path");
	System.out.printf("Validating Report '%s'%n", rfile.toString());

	if (checkFiles) {
	    Assertions.assertTrue(Files.exists(rfile));
	}

	// ReportType should never be UNKNOWN, unless the test is specifically
	// for unknown but valid XML file
	Assertions.assertNotEquals(Report.ReportType.RT_UNKNOWN, report.getReportType(),
				   "Report ReportType should never be RT_UNKNOWN");
	Assertions.assertNotEquals(Report.FileType.FT_UNKNOWN, report.getFileType(),
				   "Report FileType should never be UNKNOWN");
	if (isKernelReport) { // Might be top-level system report
	    Report.ReportType reportType = report.getReportType();
	    // System-level estimate and rule-check guidance reports are exempt from the kernel-name
	    // rule, even when reached through a kernel.
	    if (reportType != Report.ReportType.GLOBAL_SYSTEM_ESTIMATE &&
		reportType != Report.ReportType.GLOBAL_RULECHECK_GUIDANCE)
		Assertions.assertNotEquals("", report.getKernelName(), "Report " + rfile.toString() + " for kernel, kernel name");
	}
	
    }
    
    //
    // Validate a BuildTarget. This is generally validating a new object created from running
    // BuildSummary API. The static BuildTarget API has its own junits.
    //
    static void validateBuildTarget(BuildTarget bt, String expectedFile, boolean checkFiles, boolean isPartialFile /* BuildStatus isn't completed */) {
	Assertions.assertNotNull(bt, "BuildTarget object");
	Assertions.assertNotEquals("", bt.getName(), "BuiltTarget name");
	System.out.printf("Validating BuiltTarget '%s'%n", bt.getName());
	Assertions.assertNotEquals(BuildTarget.BuildTargetType.UNKNOWN, bt.getType(),
				   "BuildTarget type should never be UNKNOWN");
	File f = bt.getFile();
	Assertions.assertNotNull(f, "BuiltTarget file (compile object or link outout)");
	Assertions.assertNotEquals("", f.toString(), "BuiltTarget file (compile object or link outout)");
	if (checkFiles)
	    Assertions.assertTrue(Files.exists(f.toPath()));

	BuildStatus status = bt.getStatus();
	Assertions.assertNotEquals(BuildStatus.UNKNOWN, status, "BuildTarget status should never be UNKNOWN");
	// A truncated summary has no final result, so FAILED and PASSED are rejected for it. A
	// completed one must not still be IDLE or RUNNING.
	if (isPartialFile) {
	    Assertions.assertNotEquals(BuildStatus.FAILED, status, "BuildTarget status for partial file");
	    Assertions.assertNotEquals(BuildStatus.PASSED, status, "BuildTarget status for partial file");
	} else {
	    Assertions.assertNotEquals(BuildStatus.IDLE, status, "BuildTarget status for completed run");
	    Assertions.assertNotEquals(BuildStatus.RUNNING, status, "BuildTarget status for completed run");
	}

	Path input = Paths.get(expectedFile);
	Path built = bt.getBuildSummaryFile().toPath();
	// isSameFile returns true for equal paths without touching the file system. Otherwise both
	// files must exist, and a missing one raises IOException, which becomes a test failure below.
	try {
	    Assertions.assertTrue(Files.isSameFile(input, built), "File reported by BuildTarget doesn't match that supplied to test");
	} catch (IOException ex) {
	    Assertions.fail("ERROR: Trying to compare BuildTarget file, caught exception: " + ex);
	}
	if (checkFiles)
	    Assertions.assertTrue(Files.exists(input));

	List<Report> reports = bt.getReports();
	// If there was a failure, then there could have been no reports
	if (status != BuildStatus.FAILED) 
	    Assertions.assertNotEquals(0, reports.size(), "BuildTarget number of reports.");
	bt.getNonDuplicateReports();
	for (Report rpt : reports) {
	    validateReport(rpt, (bt.getType() == BuildTarget.BuildTargetType.KERNEL), checkFiles);
	}

	// Logs are WIP, but add some validation checking
	for (Path p : bt.getLogs()) {
	    System.out.printf("Found log file: %s%n", p.toString());
	    if (checkFiles)
		Assertions.assertTrue(Files.exists(p));
	}
    }

    //
    // Validate a Kernel. Note that this used to be a fully independent summary, and now is just
    // another kind of BuildSummary, maintaining its legacy here for now.
    //
    static void validateKernel(Kernel kernel, boolean checkFiltered, boolean checkFiles) {
	Assertions.assertNotNull(kernel, "Kernel object");
	Assertions.assertNotEquals("", kernel.getName(), "Kernel name");
	System.out.printf("Validating kernel '%s'%n", kernel.getName());
	Path[] srcFiles = kernel.getSources();
	Assertions.assertNotEquals(0, srcFiles.length, "Kernel number of source files.");
	for (Path p : srcFiles) {
	    // Could print path, but don't need, for now anyway
	    if (checkFiles)
		Assertions.assertTrue(Files.exists(p));
	}
	Assertions.assertNotEquals(Kernel.OriginType.UNKNOWN, kernel.getOrigin());

	List<Report> reports = kernel.getReports();
	for (Report rpt : reports) {	    
	    validateReport(rpt, true, checkFiles);
	}

	List<Path> logs = kernel.getLogs();
	for (Path p : logs) {
	    if (checkFiles)
		Assertions.assertTrue(Files.exists(p));
	}

	// Kernel inherits BuildTarget filter methods (which in turn uses Summary methods)
	if (!checkFiltered)
	    return;
	// Ensure filtered report lists provide the same results for UNKNOWN enums
	List<Report> allReports = kernel.getFilteredReports(Report.ReportType.RT_UNKNOWN, Report.FileType.FT_UNKNOWN);
	Assertions.assertEquals(reports.size(), allReports.size(), "Kernel reports filtered with wildcards.");
	
	// Every kernel validated with checkFiltered set must have exactly two CSYNTH reports, one of
	// them TEXT.
	List<Report> csynthReports = kernel.getFilteredReports(Report.ReportType.KERNEL_HLS_CSYNTH, Report.FileType.FT_UNKNOWN);
	Assertions.assertEquals(2, csynthReports.size(), "Kernel CSYNTH reports.");
	csynthReports = kernel.getFilteredReports(Report.ReportType.KERNEL_HLS_CSYNTH, Report.FileType.TEXT);
	Assertions.assertEquals(1, csynthReports.size(), "Kernel CSYNTH TEXT report.");
    }
    
    //
    // Validate a BinaryContainer. 
    //
    static void validateBinaryContainer(BinaryContainer bc, boolean checkFiltered, boolean checkFiles) {
	Assertions.assertNotNull(bc, "BinaryContainer object");
	Assertions.assertNotEquals("", bc.getName(), "BinaryContainer name");
	System.out.printf("Validating binary container '%s'.%n", bc.getName());

	System.out.printf("Validating binary container kernels.%n");
	List<Kernel> kernels = bc.getKernels();
	Assertions.assertNotEquals(0, kernels.size(), "BinaryContainer number of kernels.");
	for (Kernel kernel : kernels) {
	    validateKernel(kernel, checkFiltered, checkFiles);
	    String kernName = kernel.getName();
	    // An unknown kernel name yields -1, as checked after the loop. A listed kernel must also
	    // have at least one compute unit, so 0 fails too.
	    int cus = bc.getComputeUnitCount(kernName);
	    Assertions.assertNotEquals(-1, cus, "Compute unit count for kernel " + kernName);
	    Assertions.assertNotEquals(0, cus, "Compute unit count for kernel " + kernName);
	    List<String> names = bc.getComputeUnitNames(kernName);
	    Assertions.assertNotNull(names, "List of CU names should be valid");
	    for (String name : names)
		System.out.println("Found compute unit name: " + name);
	}
	// There should not be this fake kernel
	Assertions.assertEquals(-1, bc.getComputeUnitCount("NotARealKernel"), "Compute unit count for invalid kernel");
    }

    //
    // Validate that v++ command line arguments, reported file list, and the content, all look normal
    //
    static void validateVppBuildStep(BuildStep vppBS) {
	Assertions.assertNotNull(vppBS, "BuildSummary v++ build step");
	// Find how many times command line used --config <file>
	int iniCount = 0;
	// Only a standalone "--config" token counts, and each one must pair with one entry from
	// getIniFiles. For the args --config a.ini --config b.ini the count is 2.
	for (String arg : vppBS.getArgs())
	    if (arg.equals("--config")) 
		iniCount++;
	// Validate supply files, relative to what was found on the command line
	List<BuildStep.IniFile> iniList = vppBS.getIniFiles();
	Assertions.assertEquals(iniCount, iniList.size(), "Command line ini files and files reported");
	// Verify the files have content. This is not checking that the files have expected content, the
	// main goal is that we got the right files, not necessarily their content.
	for (BuildStep.IniFile iniFile : iniList) {
	    System.out.println("Found file: " + iniFile.m_file.toString() + " with content:");
	    System.out.print(iniFile.m_content);
	}
    }

    //
    // Validate a BuildSummary. This is a combined object review, and top-level verification.
    // This is checking only objects from the BuildSummary object hierarchy.
    //
    static void validateAnyBS(BuildSummary bs, String expectedFile, boolean checkFiltered, boolean checkFiles,
			      String expectedCurrentStepName) {

	// Any non-null name, even an empty one, marks the summary as partial. An empty name skips only
	// the step-name comparison below.
	boolean partial = (expectedCurrentStepName != null);
	Assertions.assertNotNull(bs, "BuildSummary object");
	Assertions.assertTrue(bs.hasMetaData(), "BuildSummary has meta data");
	System.out.printf("Validating build summary '%s'.%n", bs.getBuildSummaryFile().toString());
	BuildTarget target = bs.getBuildTarget();
	validateBuildTarget(target, expectedFile, checkFiles, partial);
	// For binary container targets with BF_PACKAGE build flow, get the input binary container.
	// But, presently the content of that container (which is built by BF_LINK) is unavailable.
	boolean foundPackageBS = false;
	// Validate type-specific content.
	if (target.getType() == BuildTarget.BuildTargetType.BINARY_CONTAINER) {
	    System.out.printf("Build summary contains a binary container.%n");
	    BinaryContainer bc = (BinaryContainer)target;
	    // Only the link flow carries kernels and compute units to check.
	    if (bs.getBuildFlow().equals("BF_LINK")) {
		validateBinaryContainer(bc, checkFiltered, checkFiles);
	    } else if (bs.getBuildFlow().equals("BF_PACKAGE")) {
		bc.getInputBinaryContainer();
		foundPackageBS = true;
	    } else {
		Assertions.fail("Unrecognized BuildFlow " + bs.getBuildFlow() + " for BinaryContainer target");
	    }
	} else if (target.getType() == BuildTarget.BuildTargetType.KERNEL) {
	    System.out.printf("Build summary contains a kernel.%n");
	    Kernel kernel = (Kernel)target;
	    // Kernel targets always get the filtered-report checks, whatever checkFiltered says.
	    validateKernel(kernel, true, checkFiles);
	} else {
	    Assertions.fail("Unrecognized BuildTargetType for " + expectedFile);
	}

	// The v++ compiler step is present for RTL/XO, and link steps. aiecompiler is present for AIE projects
	BuildStep vppBS = bs.getBuildStepByName("v++");
	BuildStep aiecBS = bs.getBuildStepByName("aiecompiler");
	BuildStep aiesim = bs.getBuildStepByName("aiesim");
	// Only one of these is present in most cases, but all three may appear together
	boolean hasVpp = (vppBS != null);
	boolean hasAieC = (aiecBS != null);
	boolean hasAieSim = (aiesim != null);
	Assertions.assertTrue(hasVpp ^ hasAieC ^ hasAieSim ^ (hasVpp && hasAieC && hasAieSim), "Should have v++, aiecompiler, or aiesim build step");

	if (vppBS != null)
	    validateVppBuildStep(vppBS);
	
	BuildStep notaBS = bs.getBuildStepByName("notARealStep");
	Assertions.assertNull(notaBS, "BuildSummary invalid build step");
	
	// A failed build ends validation here, because the current-step and substep checks assume a
	// build that ran to completion.
	if (target.getStatus() == BuildStatus.FAILED) {
	    BuildStep bsf = bs.getFailedStep();
	    Assertions.assertNotNull(bsf, "BuildTarget reports failure, but there is no failed step.");
	    System.out.println("BuildSummary failed step is " + bsf.getName());
	    return;
	}
	// A partial file must have a current step, and a completed one must not.
	BuildStep cbs = bs.getCurrentBuildStep();
	if (partial) {
	    Assertions.assertNotNull(cbs, "Partial BuildSummary should have a current step");
	    if ((expectedCurrentStepName != null) && !expectedCurrentStepName.equals("")) {
		Assertions.assertEquals(expectedCurrentStepName, cbs.getName(), "Current step for partial file");
	    }
	    // Expect that partial file processing must not proceed to deeper checking
	    // because the file is truncated and may lack substeps and more.
	    return;
	}
	Assertions.assertNull(cbs, "Completed BuildSummary shouldn't have a current step");
	// Completed builds other than packaging and AIE simulation summaries are expected
	// to contain exactly one of the known substeps.
	if ((aiesim == null) && !foundPackageBS) {
	    int stepCount = 0;
	    BuildStep hlsBS = null;
	    for (String name : List.of("vivado", "vivado_hls", "vitis_hls", "aieir_be")) {
		// If several of these names match, the count check below fails. The last match found is
		// the one kept.
		BuildStep hlsStep = bs.getBuildStepByName(name);
		if (hlsStep != null) {
		    hlsBS = hlsStep;
		    stepCount++;
		}
	    }
	    Assertions.assertEquals(1, stepCount, "BuildSummary should have one a substep");
	    // The count check above stops the test unless exactly one substep matched, so hlsBS is
	    // non-null here.
	    if (hlsBS.getName().equals("vivado")) {
		Assertions.assertNotNull(bs.getVivadoOpenDir(), "BuildSummary with a vivado step should have open directory path");
		System.out.println("Vivado open directory is " + bs.getVivadoOpenDir());
		Assertions.assertEquals("openprj.tcl", bs.getVivadoOpenScript(), "Script to open project");
		Assertions.assertEquals("prj/prj.xpr", bs.getVivadoRelativeProjPath(), "Relative path to Vivado project");
	    }
	    long bsDuration = bs.getDuration();
	    long btDuration = target.getDuration();
	    // The summary's duration must equal the target's exactly.
	    Assertions.assertEquals(bsDuration, btDuration, "BuildSummary and BuildTarget duration");
	    // The substep is expected to take less time than the full build
	    long stepTime = hlsBS.getDuration();
	    // The comparison is strict, so a substep as long as the whole build fails.
	    Assertions.assertTrue(bsDuration > stepTime, "substep time should be less that BuildSummary duration");
	}
    }

    // Generate a new copy of a file, truncated to a specified size, to simulate a partial write.
    Path partialCopyFile(Path inputPath, Path targetDir, int bytecount) {
	try {
	    // The copy keeps the source file's name, so repeated calls with the same input and
	    // directory overwrite one file.
	    Path targetPath = Paths.get(targetDir.toString(), inputPath.getFileName().toString());
	    FileChannel src = FileChannel.open(inputPath, StandardOpenOption.READ);
	    // TRUNCATE_EXISTING drops anything left at this path by an earlier copy, so the result
	    // holds only the bytes copied now. transferFrom copies at most bytecount bytes from
	    // position 0, and a source shorter than that gives a shorter copy.
	    FileChannel dest = FileChannel.open(targetPath, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	    dest.transferFrom(src, 0, bytecount);
	    src.close();
	    dest.close();
	    return targetPath;
	} catch (IOException ex) {
	    Assertions.fail("Failed to copy file for partial file read test; exception: " + ex);
	    // fail always throws, so this return only satisfies the compiler.
	    return null;
	}
    }

    // Application created from "Add Kernels" wizard, HW emulation summary
    @Test
    void ProjAddHwEmuKernelTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_projectPath.toString(), "add_kernels/Emulation-HW/build/krnl_vadd.xo.compile_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());
	System.out.printf("Validating build summary object of file %s%n", summaryPath.toString());
	BuildSummary sum = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, false);
	sum.readSummary();
	// checkFiltered is true even though fullParse is false, so the kernel must meet the CSYNTH
	// report counts in validateKernel.
	validateAnyBS(sum, summaryPath.toString(), true, true, null); // Do thorough validation

	BuildTarget target = sum.getBuildTarget();
	Assertions.assertEquals("krnl_vadd", target.getName());
	Assertions.assertEquals(BuildStatus.PASSED, target.getStatus());
	Assertions.assertNull(sum.getCurrentBuildStep(), "Completed file shouldn't have a current build step");
    }

    // Application created from "Add Kernels" wizard, copy small partial file and verify that it is
    // detected as partial file. When created, it is possible that the v++ command is not ready.
    @Test
    void ProjAddHwEmuPartialKernelTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_projectPath.toString(), "add_kernels/Emulation-HW/build/krnl_vadd.xo.compile_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());
	// 3000 bytes are too few for the meta data. The summary falls back to a DummyTarget, yet v++
	// is already the current step.
	final int bytecount = 3000;
	Path partialPath = partialCopyFile(summaryPath, tempDir, bytecount);
	Assertions.assertNotNull(partialPath, "Failed to make partial file copy for test");
	boolean fullParse = false; // Only partial meta data is expected
	BuildSummary sum = new BuildSummary(SourceMode.REGULAR_FILE, partialPath, fullParse);
	sum.readSummary();
	Assertions.assertFalse(sum.hasMetaData(), "BuildSummary not expected to have meta data");
	Assertions.assertTrue(sum.getBuildTarget() instanceof DummyTarget, "Small file has a dummy target.");
	BuildStep step = sum.getCurrentBuildStep();
	Assertions.assertNotNull(step, "Partial file is expected to have a current build step");
	Assertions.assertEquals("v++", step.getName());

	// At 6000 bytes the first build step chunk is present, so meta data and a RUNNING target
	// appear while v++ is still current.
	final int mediumBytecount = 6000; // Some v++ args
	// This copy lands on the same path as the 3000-byte one and replaces it. The first summary was
	// already read above, so that order must stay.
	Path mediumPath = partialCopyFile(summaryPath, tempDir, mediumBytecount);
	Assertions.assertNotNull(mediumPath, "Failed to make partial file copy for test");
	BuildSummary mediumSum = new BuildSummary(SourceMode.REGULAR_FILE, mediumPath, fullParse);
	mediumSum.readSummary();
	// For a ~6k sized file, expect that the first build step XML chunk is available
	Assertions.assertTrue(mediumSum.hasMetaData(), "BuildSummary of ~6k expected to have meta data");
	BuildTarget target = mediumSum.getBuildTarget();
	Assertions.assertNotNull(target, "BuildSummary of ~6k expected to have build target.");
	Assertions.assertEquals(BuildStatus.RUNNING, target.getStatus());
	BuildStep mstep = mediumSum.getCurrentBuildStep();
	Assertions.assertNotNull(mstep, "Partial file is expected to have a current build step");
	System.out.println("Current step: " + mstep.getName());
	Assertions.assertEquals("v++", mstep.getName());
    }
    
    // Application created from "Create HW System" wizard, RTL linking
    @Test
    void ProjAddHwEmuLinkTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());
	boolean fullParse = false;	// Full parsing entails all the BuildSteps
	// Regular parsing is supposed to have metadata but no current step
	BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, fullParse);
	summary.readSummary();
	boolean checkFiles = true;
	String expectedCurrentStep = null;
	// fullParse doubles as checkFiltered, so the filtered-report counts are checked only on the
	// full-parse pass.
	validateAnyBS(summary, summaryPath.toString(), (fullParse), checkFiles, expectedCurrentStep);
	BuildTarget target = summary.getBuildTarget();
	Assertions.assertEquals("binary_container_1", target.getName());
	Assertions.assertEquals(BuildStatus.PASSED, target.getStatus());

	// Create a new summary with full parsing
	fullParse = true;
	summary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, fullParse);
	summary.readSummary();
	validateAnyBS(summary, summaryPath.toString(), (fullParse), checkFiles, expectedCurrentStep);
	target = summary.getBuildTarget();
	Assertions.assertEquals("binary_container_1", target.getName());
	Assertions.assertEquals(BuildStatus.PASSED, target.getStatus());
    }    
    

    // Application created from "Create HW System" wizard, RTL linking
    // Summary copied to partial file in varying sizes
    @Test
    void ProjAddHwEmuPartialLinkTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());
	final int bytecount = 3000;
	Path partialPath = partialCopyFile(summaryPath, tempDir, bytecount);
	Assertions.assertNotNull(partialPath, "Failed to make partial file copy for test");
	boolean fullParse = false; // Only partial meta data is expected
	BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, partialPath, fullParse);
	summary.readSummary();
	Assertions.assertFalse(summary.hasMetaData(), "Link summary not expected to have meta data");
	Assertions.assertTrue(summary.getBuildTarget() instanceof DummyTarget, "Small file has a dummy target.");
	BuildStep step = summary.getCurrentBuildStep();
	Assertions.assertNotNull(step, "Partial file is expected to have a current build step");
	Assertions.assertEquals("v++", step.getName());

	// ~3k is short, and 20k gets past the first step. This could change with new v++ command
	// content, in which case the tests will need to be adjusted appropriately.
	final int larger = 20480;
	// This overwrites the 3000-byte copy at the same path, after the first summary has been read.
	Path largerPath = partialCopyFile(summaryPath, tempDir, larger);
	Assertions.assertNotNull(largerPath, "Failed to make partial file copy for test");
	BuildSummary largerSummary = new BuildSummary(SourceMode.REGULAR_FILE, largerPath, fullParse);
	largerSummary.readSummary();
	// For a ~20k sized file, expect that the first build step XML chunk is available
	Assertions.assertTrue(largerSummary.hasMetaData(), "Link summary of 20k expected to have meta data");
	BuildTarget target = largerSummary.getBuildTarget();
	Assertions.assertNotNull(target, "Link summary of 20k expected to have build target.");
	Assertions.assertEquals(BuildStatus.RUNNING, target.getStatus());
	BuildStep sstep = largerSummary.getCurrentBuildStep();
	Assertions.assertNotNull(sstep, "Partial file is expected to have a current build step");
	System.out.println("Current step: " + sstep.getName());
	Assertions.assertNotEquals("v++", sstep.getName());
    }
    
    // Application created from "Create HW System" wizard, RTL copy and package
    @Test
    void ProjAddHwEmuPackageTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_projectPath.toString(), "add_system/Emulation-HW/binary_container_1.xclbin.package_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());
	boolean fullParse = false;
	BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, fullParse);
	summary.readSummary();
	// Files referenced by the package summary are not required to exist.
	boolean checkFiles = false;
	String expectedCurrentStep = null;
	validateAnyBS(summary, summaryPath.toString(), (fullParse), checkFiles, expectedCurrentStep);
	BuildTarget target = summary.getBuildTarget();
	Assertions.assertEquals("binary_container_1", target.getName());
	Assertions.assertEquals(BuildStatus.PASSED, target.getStatus());
	// Create a new summary with full parsing
		
	fullParse = true;
	summary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, fullParse);
	summary.readSummary();
	validateAnyBS(summary, summaryPath.toString(), (fullParse), checkFiles, expectedCurrentStep);
	target = summary.getBuildTarget();
	Assertions.assertEquals("binary_container_1", target.getName());
	Assertions.assertEquals(BuildStatus.PASSED, target.getStatus());
    }

    // LAB8 project with an AIE graph
    @Test
    void Lab8WithAIETest(@TempDir Path tempDir) throws IOException {
	String dataPath = "/proj/xcohdstaff/builduser/nobkup/test/lab8_linux_2020.1-master";
	Path summaryPath = Paths.get(dataPath, "vck190_aie_base_graph.xclbin.link_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());

	BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, true);
	summary.readSummary();
	BuildTarget target = summary.getBuildTarget();
	Assertions.assertEquals("vck190_aie_base_graph", target.getName());
	Assertions.assertEquals(BuildStatus.PASSED, target.getStatus());

	Assertions.assertNotNull(target, "BuildTarget object");
	Assertions.assertEquals(BuildTarget.BuildTargetType.BINARY_CONTAINER, target.getType());
	BinaryContainer bc = (BinaryContainer)target;
	List<Kernel> kernels = bc.getKernels();
	Assertions.assertEquals(4, kernels.size(), "BinaryContainer number of kernels.");
	int wholeAieKernelCount = 0;
	// Only AIE-origin kernels are inspected. Of the four kernels, exactly one must be AIE.
	for (Kernel kern : kernels) {
	    if (kern.getOrigin() != Kernel.OriginType.AIE)
		continue;
	    wholeAieKernelCount++;
	    Path[] sources = kern.getSources();
	    for (Path source : sources) {
		// Only the file name is compared, so a graph.cpp in any directory passes.
		Assertions.assertEquals("graph.cpp", source.getFileName().toString());
	    }
	    // The frequency is compared exactly as a double, so the parsed value must be 1000.0.
	    Assertions.assertEquals(1000.0, kern.getFrequency(), "AIE kernel frequency");
	    List<Report> reports = kern.getReports();
	    for (Report report : reports)
		validateReport(report, false, true);
	}
	Assertions.assertEquals(1, wholeAieKernelCount, "Should have found one AIE \"kernel\"");

    }
	

    //
    // A parallel compilation, where several kernels are compiled in one summary.
    //
    // Does an end-to-end summary partial file and a complete summary file
    @Test
    void ParallelCompileTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_dataDir.toString(), "acc.o.compile_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());

	// This is for the "partial file" case, to exercise handling in file monitor
	final int bytecount = 9050;
	Path partialPath = partialCopyFile(summaryPath, tempDir, bytecount);
	Assertions.assertNotNull(partialPath, "Failed to make partial file copy for test");
	boolean fullParse = false;
	BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, partialPath, fullParse);
	summary.readSummary();
	Assertions.assertTrue(summary.hasMetaData(), "Link summary expected to have meta data");
	List<BuildTarget> targets = summary.getBuildTargets();
	Assertions.assertEquals(3, targets.size());
	for (BuildTarget bt : targets) {
	    Assertions.assertTrue(bt instanceof Kernel);
	}
	BuildStep step = summary.getCurrentBuildStep();
	Assertions.assertNotNull(step, "Partial file is expected to have a current build step");
	Assertions.assertEquals("vivado_hls", step.getName());
	
	// Now the complete file
	BuildSummary fullSummary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, fullParse);
	fullSummary.readSummary();
	Assertions.assertTrue(fullSummary.hasMetaData(), "Link summary expected to have meta data");
	step = fullSummary.getCurrentBuildStep();
	Assertions.assertNull(step, "Completed file should not have a current build step");
	// Date(long) takes epoch milliseconds. The two values are 101524 ms apart, about 101.5 s.
	Assertions.assertEquals(new Date(1601645269848L), fullSummary.getStartTimestamp());
	Assertions.assertEquals(new Date(1601645371372L), fullSummary.getEndTimestamp());
	List<BuildTarget> targets2 = fullSummary.getBuildTargets();
	Assertions.assertEquals(3, targets2.size());
	// All of these targets should be kernels
	for (BuildTarget bt : targets2) {
	    Assertions.assertTrue(bt instanceof Kernel);
	    List<Report> tgtReports = bt.getReports();
	    // Each kernel needs at least four reports and its own vivado_hls step.
	    Assertions.assertTrue(tgtReports.size() >= 4);
	    BuildStep bs = bt.getBuildSteps()
		.stream()
		.filter(step2 -> step2.getName().equals("vivado_hls"))
		.findAny()
		.orElse(null);
	    Assertions.assertNotNull(bs, "Kernel should have an HLS build step");
	}
	// The primary target should have more than four reports
	Assertions.assertTrue(fullSummary.getBuildTarget().getReports().size() > 4);
    }

    // Parse the build tree and dump out the hierarchy
    void DumpBuildTree(BuildStep curStep, int level) {
	// Each level indents two more spaces than its parent: the root at 0, its children at 2,
	// grandchildren at 4.
	for (int ii = 0; ii < level; ii++)
	    System.out.printf(" ");
	System.out.printf("TEST: Found step %s'%n", curStep.getName());
	for (BuildStep step : curStep.getBuildSteps()) {
	    DumpBuildTree(step, (level + 2));
	}
    }

    // An example of an implemented run with multiple implementation strategies
    @Test
    void ImplStrategyTest(@TempDir Path tempDir) throws IOException {
	Path summaryPath = Paths.get(m_dataDir.toString(), "hw.xclbin.link_summary");
	Assertions.assertTrue(Files.exists(summaryPath), "Couldn't find input summary file " + summaryPath.toString());

	// This is for the "partial file" case, to exercise handling in file monitor
	final int bytecount = 9050;
	Path partialPath = partialCopyFile(summaryPath, tempDir, bytecount);
	Assertions.assertNotNull(partialPath, "Failed to make partial file copy for test");
	boolean fullParse = false;
	BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, partialPath, fullParse);
	summary.readSummary();
	Assertions.assertTrue(summary.hasMetaData(), "Link summary expected to have meta data");
	List<BuildTarget> targets = summary.getBuildTargets();
	Assertions.assertEquals(1, targets.size());
	Assertions.assertTrue(targets.get(0) instanceof BinaryContainer);
	BuildStep pstep = summary.getCurrentBuildStep();
	Assertions.assertNotNull(pstep, "Partial file is expected to have a current build step");
	Assertions.assertEquals("v++", pstep.getName());

	// Now let's do it for the actual, related full file
	BuildSummary fullSummary = new BuildSummary(SourceMode.REGULAR_FILE, summaryPath, fullParse);
	fullSummary.readSummary();
	Assertions.assertTrue(fullSummary.hasMetaData(), "Link summary expected to have meta data");
	pstep = fullSummary.getCurrentBuildStep();
	Assertions.assertNull(pstep, "Completed file should not have a current build step");
	List<BuildTarget> targets2 = fullSummary.getBuildTargets();
	Assertions.assertEquals(1, targets2.size());
	// The target for this summary should be a binary container
	BuildTarget target = targets2.get(0);
	Assertions.assertTrue(target instanceof BinaryContainer);
	// Should be a v++ link step which has substeps
	List<BuildStep> topSteps = target.getBuildSteps();
	Assertions.assertEquals(1, topSteps.size());
	DumpBuildTree(topSteps.get(0), 0);
	List<BuildStep> allSteps = fullSummary.getBuildSteps();
	// This counts steps across the whole tree, not just the one top-level step.
	Assertions.assertTrue(allSteps.size() > 10); // For debugging, support verification
	BuildStep vStep = fullSummary.getBuildSteps()
	    .stream()
	    .filter(step -> step.getName().equals("vivado"))
	    .findAny()
	    .orElse(null);
	Assertions.assertNotNull(vStep, "Summary should have a vivado build step");
	BuildStep implStep = fullSummary.getBuildStepByName("vivado.impl");
	Assertions.assertNotNull(implStep, "Summary should have a vivado.impl build step");
	List<BuildStep> subSteps = implStep.getBuildSteps();
	Assertions.assertEquals(3, subSteps.size()); // 1 default, 2 explorations

	long promotedCount = implStep.getBuildSteps()
	    .stream()
	    .filter(step -> step.getMultiStatus() == BuildStatus.PROMOTED)
	    .count();
	Assertions.assertEquals(1, promotedCount); // Only 1 run should get promoted
	// For the static vivado.impl step, verify that its timestamps match first and last strategies
	Assertions.assertEquals(new Date(1617490615014L), implStep.getStartTimestamp());
	Assertions.assertEquals(new Date(1617490979818L), implStep.getEndTimestamp());
	// Iterate through the strategies, with the expected report count for each
	Map strategyMap = Map.ofEntries(Map.entry("vivado.impl.impl_1", 4),
					Map.entry("vivado.impl.impl_Performance_Explore", 19),
					Map.entry("vivado.impl.impl_Area_Explore", 19));
	for (BuildStep subStep : implStep.getBuildSteps()) {
	    System.out.printf("DANA: Validating strategy %s%n", subStep.getName());
	    List<Report> reports = subStep.getReports();
	    Assertions.assertEquals(strategyMap.get(subStep.getName()), reports.size());
	    for (Report rpt : reports) {
		validateReport(rpt, false, false);
	    }
	    Assertions.assertTrue(subStep.getOutputLogFile().endsWith("ellarel_zcu102_base_wrapper.vdi"));
	    List<Path> logs = subStep.getLogs();
	    Assertions.assertEquals(1, logs.size());
	    // Path.endsWith matches whole trailing name elements, not a string suffix.
	    Assertions.assertTrue(logs.get(0).endsWith("ellarel_zcu102_base_wrapper.vdi"));
	    Assertions.assertFalse(subStep.getCommandLine().isEmpty());
	    Assertions.assertTrue(subStep.getArgs().size() > 0);
	    // The start and end timestamps for subStep needs to fall within those of the static info implStep
	    Assertions.assertTrue((subStep.getStartTimestamp().after(implStep.getStartTimestamp()) || subStep.getStartTimestamp().equals(implStep.getStartTimestamp())));
	    Assertions.assertTrue((subStep.getEndTimestamp().before(implStep.getEndTimestamp()) || subStep.getEndTimestamp().equals(implStep.getEndTimestamp())));
	}
    }
}
