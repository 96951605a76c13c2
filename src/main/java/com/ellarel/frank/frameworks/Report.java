package com.ellarel.frank.frameworks;

import java.nio.file.Path;

/**
 * A report that a build or a run wrote: a build summary's ET_Report entry, a run summary's
 * files item, or the system diagram that a run summary holds as bytes.
 */
public class Report {

    /** What a report tells. RT_UNKNOWN matches any type in a filter. */
    public enum ReportType {
        RT_UNKNOWN,
        GLOBAL_SYSTEM_ESTIMATE,
        KERNEL_HLS_CSYNTH,
        APPLICATION_TIMELINE,
        PROFILE_SUMMARY,
        WAVEFORM_DATABASE,
        SYSTEM_DIAGRAM
    }

    /** How a report is written. FT_UNKNOWN matches any file type in a filter. */
    public enum FileType {
        FT_UNKNOWN,
        TEXT,
        XML,
        CSV,
        JSON,
        BINARY
    }

    private final Path m_file;
    private final ReportType m_reportType;
    private final FileType m_fileType;
    private final String m_kernelName;
    private final byte[] m_bytes;

    Report(Path file, ReportType reportType, FileType fileType, String kernelName, byte[] bytes) {
        m_file = file;
        m_reportType = (reportType == null) ? ReportType.RT_UNKNOWN : reportType;
        m_fileType = (fileType == null) ? FileType.FT_UNKNOWN : fileType;
        m_kernelName = (kernelName == null) ? "" : kernelName;
        m_bytes = bytes;
    }

    /** The report's file; null for a report held as bytes. */
    public Path getReportFile() {
        return m_file;
    }

    /** The report's type. */
    public ReportType getReportType() {
        return m_reportType;
    }

    /** The report's file type. */
    public FileType getFileType() {
        return m_fileType;
    }

    /** The kernel that the report is for; "" when it names none. */
    public String getKernelName() {
        return m_kernelName;
    }

    /** True when the report is held as bytes rather than in a file. */
    public boolean supportsFileAsByteArray() {
        return m_bytes != null;
    }

    /** The report's bytes; null when it is held in a file. */
    public byte[] getFileAsByteArray() {
        return m_bytes;
    }

    // True when the report matches both; RT_UNKNOWN and FT_UNKNOWN match any
    boolean matches(ReportType reportType, FileType fileType) {
        return (reportType == ReportType.RT_UNKNOWN || reportType == m_reportType)
                && (fileType == FileType.FT_UNKNOWN || fileType == m_fileType);
    }
}
