package com.ellarel.frank.frameworks;

import com.ellarel.frank.frameworks.BuildStep.BuildStatus;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * What a build makes: the target of a build summary's ET_FlowMetaData entry, with the steps
 * and reports of that summary.
 */
public abstract class BuildTarget {

    /** The kind of a build target. */
    public enum BuildTargetType {
        UNKNOWN,
        KERNEL,
        BINARY_CONTAINER
    }

    private final String m_name;
    private final BuildTargetType m_type;
    private final File m_file;
    private final File m_buildSummaryFile;
    private final List<BuildStep> m_steps;
    private final List<Report> m_reports;

    BuildTarget(String name, BuildTargetType type, Path file, Path buildSummaryFile,
                List<BuildStep> steps, List<Report> reports) {
        m_name = name;
        m_type = type;
        m_file = (file == null) ? null : file.toFile();
        m_buildSummaryFile = (buildSummaryFile == null) ? null : buildSummaryFile.toFile();
        m_steps = steps;
        m_reports = reports;
    }

    /** The target's name. */
    public String getName() {
        return m_name;
    }

    /** The target's type. */
    public BuildTargetType getType() {
        return m_type;
    }

    /** The file that the build makes, such as the .xo or .xclbin. */
    public File getFile() {
        return m_file;
    }

    /** The build summary that the target was read from. */
    public File getBuildSummaryFile() {
        return m_buildSummaryFile;
    }

    /** IDLE before any step, RUNNING while the first step runs, then the first step's status. */
    public BuildStatus getStatus() {
        return m_steps.isEmpty() ? BuildStatus.IDLE : m_steps.get(0).getStatus();
    }

    /** The duration of the first step in ms; 0 without steps. */
    public long getDuration() {
        return m_steps.isEmpty() ? 0 : m_steps.get(0).getDuration();
    }

    /** Every report of the build, in order. */
    public List<Report> getReports() {
        return m_reports;
    }

    /** The reports of the build, each report file once. */
    public List<Report> getNonDuplicateReports() {
        Set<Path> files = new HashSet<>();
        List<Report> reports = new ArrayList<>();
        for (Report report : m_reports) {
            if (files.add(report.getReportFile())) {
                reports.add(report);
            }
        }
        return reports;
    }

    /** The log file of each step that has one, in step order. */
    public List<Path> getLogs() {
        return m_steps.stream().map(step -> step.m_logFile).filter(Objects::nonNull).toList();
    }

    /** The reports that match both types; RT_UNKNOWN and FT_UNKNOWN match any. */
    public List<Report> getFilteredReports(ReportType reportType, FileType fileType) {
        return m_reports.stream().filter(report -> report.matches(reportType, fileType)).toList();
    }
}
