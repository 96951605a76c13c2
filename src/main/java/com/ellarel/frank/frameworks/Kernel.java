package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.List;

/**
 * A kernel: the KERNEL target of a compile summary, or a kernels item of a link summary.
 */
public class Kernel extends BuildTarget {

    /** What the kernel was written in. */
    public enum OriginType {
        UNKNOWN,
        HLS,
        RTL
    }

    private final Path[] m_sources;
    private final OriginType m_origin;

    Kernel(String name, Path file, Path buildSummaryFile, List<BuildStep> steps, List<Report> reports,
           Path[] sources, OriginType origin) {
        super(name, BuildTargetType.KERNEL, file, buildSummaryFile, steps, reports);
        m_sources = sources;
        m_origin = (origin == null) ? OriginType.UNKNOWN : origin;
    }

    /** The kernel's source files. */
    public Path[] getSources() {
        return m_sources;
    }

    /** What the kernel was written in; UNKNOWN when the summary does not say. */
    public OriginType getOrigin() {
        return m_origin;
    }
}
