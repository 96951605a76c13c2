package com.ellarel.frank.frameworks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a profile summary (profile_summary.csv): the "Kernel Execution" section for the total
 * time, and "Data Transfer: Kernels to Global Memory" for the connections. Other sections are
 * passed over.
 */
public class ProfileData {
    private static final String KERNEL_EXECUTION = "Kernel Execution";
    private static final String DATA_TRANSFER = "Data Transfer: Kernels to Global Memory";

    /** One connection for each compute unit port and memory pair, in the order first seen. */
    public final List<ProfileConnection> m_connections = new ArrayList<>();
    private double m_totalTime = Double.NaN;

    // Reads the lines of a profile summary: a section is a title, a header, then rows up to a blank line
    ProfileData(List<String> lines) {
        for (int index = 0; index + 1 < lines.size(); index++) {
            String title = lines.get(index).trim();
            if (!title.equals(KERNEL_EXECUTION) && !title.equals(DATA_TRANSFER)) {
                continue;
            }
            String[] header = lines.get(++index).split(",", -1);
            if (title.equals(KERNEL_EXECUTION)) {
                m_totalTime = 0;
            }
            while (index + 1 < lines.size() && !lines.get(index + 1).isBlank()) {
                Map<String, String> row = new HashMap<>();
                String[] cells = lines.get(++index).split(",", -1);
                for (int column = 0; column < Math.min(header.length, cells.length); column++) {
                    row.put(header[column].trim(), cells[column].trim());
                }
                if (title.equals(KERNEL_EXECUTION)) {
                    m_totalTime += number(row, "Total Time (ms)");
                } else {
                    addTransfer(row);
                }
            }
        }
    }

    // Sets the READ or WRITE transfer of the row's port and memory pair
    private void addTransfer(Map<String, String> row) {
        String port = row.getOrDefault("Compute Unit/Port Name", "");
        String memory = row.getOrDefault("Memory Resources", "");
        ProfileConnection connection = m_connections.stream()
                .filter(c -> c.getNode1().m_name.equals(port) && c.getNode2().m_name.equals(memory))
                .findFirst().orElse(null);
        if (connection == null) {
            connection = new ProfileConnection(port, memory);
            m_connections.add(connection);
        }
        long count;
        try {
            count = Long.parseLong(row.getOrDefault("Number Of Transfers", ""));
        } catch (NumberFormatException ex) {
            count = 0;
        }
        ProfileTransfer transfer = new ProfileTransfer(count, number(row, "Transfer Rate (MB/s)"),
                number(row, "Average Size (KB)"), number(row, "Average Bandwidth Utilization (%)"));
        switch (row.getOrDefault("Transfer Type", "")) {
            case "READ" -> connection.m_readTransfer = transfer;
            case "WRITE" -> connection.m_writeTransfer = transfer;
            default -> { }
        }
    }

    // The number in the row's column; NaN for N/A, an empty or a missing cell
    private static double number(Map<String, String> row, String column) {
        try {
            return Double.parseDouble(row.getOrDefault(column, ""));
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /** The sum of the kernels' total times in ms; NaN when the file has no Kernel Execution section. */
    public double getTotalTime() {
        return m_totalTime;
    }
}
