package com.ellarel.frank.frameworks;

/**
 * The READ or WRITE row of a port and memory pair in a profile summary's
 * "Data Transfer: Kernels to Global Memory" section.
 */
public class ProfileTransfer {
    public final long m_numTransfers;
    public final double m_rate;
    public final double m_avgSize;
    public final double m_utilization;

    ProfileTransfer(long numTransfers, double rate, double avgSize, double utilization) {
        m_numTransfers = numTransfers;
        m_rate = rate;
        m_avgSize = avgSize;
        m_utilization = utilization;
    }
}
