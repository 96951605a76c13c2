package com.ellarel.frank.frameworks;

import com.ellarel.frank.frameworks.BuildStep.BuildStatus;
import com.ellarel.frank.frameworks.BuildStep.IniFile;
import com.ellarel.frank.frameworks.BuildTarget.BuildTargetType;
import com.ellarel.frank.frameworks.Kernel.OriginType;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;
import com.google.gson.JsonParseException;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads a build summary (*.compile_summary, *.link_summary): the task log of JSON entries,
 * each between an &lt;ENTRY&gt; and an &lt;/ENTRY&gt; line, that the build tool appends to while it runs.
 * ET_CmdStep and ET_Status entries give the steps, ET_FlowMetaData the target, ET_Report its reports.
 */
public class BuildSummary extends Summary {

    // The entries as the file writes them (see Summary.s_gson)
    private static class Entry {
        String m_type;
        long m_timestampMillis;
        StepEntry m_buildStep;
        String m_cmdId;
        String m_status;
        TargetEntry m_target;
        ReportEntry m_report;
    }

    private static class StepEntry {
        String m_cmdId;
        String m_name;
        String m_cwd;
        String m_logFile;
        String m_openScript;
        String m_projectPath;
        List<String> m_args;
        List<IniEntry> m_iniFiles;
    }

    private static class IniEntry {
        String m_path;
        String m_content;
    }

    // A target, or a kernels item of a binary container
    private static class TargetEntry {
        String m_name;
        BuildTargetType m_type;
        String m_file;
        OriginType m_origin;
        List<String> m_sources;
        List<TargetEntry> m_kernels;
        List<String> m_computeUnits;
        String m_summary;
    }

    private static class ReportEntry {
        String m_fileName;
        ReportType m_reportType;
        FileType m_fileType;
        String m_kernel;
    }

    private final boolean m_readKernels;
    private final List<BuildStep> m_steps = new ArrayList<>();
    private final List<Report> m_reports = new ArrayList<>();
    private BuildTarget m_target = null;
    private BuildStep m_failedStep = null;

    /**
     * Makes a summary of the file, read by readSummary(). With readKernels, the kernels of a
     * binary container are read from their own compile summaries.
     */
    public BuildSummary(SourceMode mode, Path file, boolean readKernels) {
        // REGULAR_FILE is the only mode: the file is read as it is on disk
        super(file);
        m_readKernels = readKernels;
    }

    /** Reads every complete entry of the file; prints ERROR on standard error when it can't be read. */
    public void readSummary() {
        String text = readText();
        if (text == null) {
            return;
        }
        int count = 0;
        StringBuilder entry = null;
        for (String line : text.split("\\R")) {
            String tag = line.trim();
            if (tag.equals("<ENTRY>")) {
                entry = new StringBuilder();
            } else if (tag.equals("</ENTRY>") && entry != null) {
                if (readEntry(entry.toString())) {
                    count++;
                }
                entry = null;
            } else if (entry != null) {
                entry.append(line).append('\n');
            }
        }
        trace(1, String.format("Read %d entries from build summary %s", count, m_file));
    }

    // Applies one entry; false when it is not JSON
    private boolean readEntry(String json) {
        Entry entry;
        try {
            entry = s_gson.fromJson(json, Entry.class);
        } catch (JsonParseException ex) {
            return false;
        }
        if (entry == null) {
            return false;
        }
        trace(4, "Entry " + entry.m_type);
        switch (String.valueOf(entry.m_type)) {
            case "ET_CmdStep" -> addStep(entry.m_buildStep, entry.m_timestampMillis);
            case "ET_Status" -> endStep(entry);
            case "ET_FlowMetaData" -> setTarget(entry.m_target);
            case "ET_Report" -> addReport(entry.m_report);
            default -> { }
        }
        return true;
    }

    private void addStep(StepEntry entry, long startMillis) {
        List<IniFile> iniFiles = new ArrayList<>();
        for (IniEntry ini : listOf(entry.m_iniFiles)) {
            iniFiles.add(new IniFile(resolve(ini.m_path), ini.m_content));
        }
        BuildStep step = new BuildStep(entry.m_cmdId, entry.m_name, resolve(entry.m_cwd), resolve(entry.m_logFile),
                entry.m_openScript, entry.m_projectPath, listOf(entry.m_args), iniFiles, startMillis);
        m_steps.add(step);
        trace(8, "Build step " + step.getName());
    }

    private void endStep(Entry entry) {
        BuildStatus status = switch (String.valueOf(entry.m_status)) {
            case "PASSED" -> BuildStatus.PASSED;
            case "FAILED" -> BuildStatus.FAILED;
            default -> BuildStatus.UNKNOWN;
        };
        for (BuildStep step : m_steps) {
            if (step.getStatus() == BuildStatus.RUNNING && Objects.equals(step.m_cmdId, entry.m_cmdId)) {
                step.end(status, entry.m_timestampMillis);
                if (status == BuildStatus.FAILED && m_failedStep == null) {
                    m_failedStep = step;
                }
                return;
            }
        }
    }

    // A target of no known type is passed over
    private void setTarget(TargetEntry entry) {
        if (entry.m_type == BuildTargetType.KERNEL) {
            m_target = new Kernel(entry.m_name, resolve(entry.m_file), m_file, m_steps, m_reports,
                    sources(entry), entry.m_origin);
        } else if (entry.m_type == BuildTargetType.BINARY_CONTAINER) {
            List<Kernel> kernels = new ArrayList<>();
            Map<String, List<String>> computeUnits = new HashMap<>();
            for (TargetEntry item : listOf(entry.m_kernels)) {
                Kernel kernel = new Kernel(item.m_name, null, null, List.of(), List.of(), sources(item), null);
                if (m_readKernels && item.m_summary != null) {
                    kernel = readKernel(resolve(item.m_summary), kernel);
                }
                kernels.add(kernel);
                computeUnits.put(item.m_name, listOf(item.m_computeUnits));
            }
            m_target = new BinaryContainer(entry.m_name, resolve(entry.m_file), m_file, m_steps, m_reports,
                    kernels, computeUnits);
        } else {
            return;
        }
        trace(8, "Build target " + m_target.getName());
    }

    // The kernel target of a compile summary, or the given kernel when the summary has none
    private static Kernel readKernel(Path summaryFile, Kernel kernel) {
        BuildSummary summary = new BuildSummary(SourceMode.REGULAR_FILE, summaryFile, false);
        summary.readSummary();
        return (summary.m_target instanceof Kernel read) ? read : kernel;
    }

    private void addReport(ReportEntry entry) {
        Report report = new Report(resolve(entry.m_fileName), entry.m_reportType, entry.m_fileType,
                entry.m_kernel, null);
        m_reports.add(report);
        trace(8, "Report " + report.getReportFile());
    }

    private Path[] sources(TargetEntry entry) {
        return listOf(entry.m_sources).stream().map(this::resolve).toArray(Path[]::new);
    }

    private static <T> List<T> listOf(List<T> list) {
        return (list == null) ? List.of() : list;
    }

    /** True once the file has named its build target. */
    public boolean hasMetaData() {
        return m_target != null;
    }

    /** The file that the summary reads. */
    public File getBuildSummaryFile() {
        return m_file.toFile();
    }

    /** What the build makes; null before the file names it. */
    public BuildTarget getBuildTarget() {
        return m_target;
    }

    /** The first step with that name; null when there is none. */
    public BuildStep getBuildStepByName(String name) {
        return m_steps.stream().filter(step -> Objects.equals(step.m_name, name)).findFirst().orElse(null);
    }

    /** The last step started that has not ended; null when none runs. */
    public BuildStep getCurrentBuildStep() {
        for (int index = m_steps.size() - 1; index >= 0; index--) {
            if (m_steps.get(index).getStatus() == BuildStatus.RUNNING) {
                return m_steps.get(index);
            }
        }
        return null;
    }

    /** The first step to end FAILED, in file order; null when none did. */
    public BuildStep getFailedStep() {
        return m_failedStep;
    }

    /** The duration of the first step in ms; 0 without steps. */
    public long getDuration() {
        return m_steps.isEmpty() ? 0 : m_steps.get(0).getDuration();
    }

    /** The folder that the vivado step ran in; null without that step. */
    public Path getVivadoOpenDir() {
        BuildStep vivado = getBuildStepByName("vivado");
        return (vivado == null) ? null : vivado.m_cwd;
    }

    /** The script that opens the vivado project; null without a vivado step. */
    public String getVivadoOpenScript() {
        BuildStep vivado = getBuildStepByName("vivado");
        return (vivado == null) ? null : vivado.m_openScript;
    }

    /** The vivado project's path, relative to the folder that it ran in; null without a vivado step. */
    public String getVivadoRelativeProjPath() {
        BuildStep vivado = getBuildStepByName("vivado");
        return (vivado == null) ? null : vivado.m_projectPath;
    }
}
