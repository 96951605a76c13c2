package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A binary container: the BINARY_CONTAINER target of a link summary, with its kernels
 * and their compute units.
 */
public class BinaryContainer extends BuildTarget {

    private final List<Kernel> m_kernels;
    private final Map<String, List<String>> m_computeUnits;

    BinaryContainer(String name, Path file, Path buildSummaryFile, List<BuildStep> steps, List<Report> reports,
                    List<Kernel> kernels, Map<String, List<String>> computeUnits) {
        super(name, BuildTargetType.BINARY_CONTAINER, file, buildSummaryFile, steps, reports);
        m_kernels = kernels;
        m_computeUnits = computeUnits;
    }

    /** The kernels that the container holds. */
    public List<Kernel> getKernels() {
        return m_kernels;
    }

    /** The number of compute units of a kernel; -1 for a kernel that the container does not hold. */
    public int getComputeUnitCount(String kernelName) {
        List<String> names = m_computeUnits.get(kernelName);
        return (names == null) ? -1 : names.size();
    }

    /** The compute unit names of a kernel; null for a kernel that the container does not hold. */
    public List<String> getComputeUnitNames(String kernelName) {
        return m_computeUnits.get(kernelName);
    }
}
