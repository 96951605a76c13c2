package com.ellarel.frank.frameworks;

/**
 * A compute unit port and a memory that exchange data, with the READ and WRITE rows that a
 * profile summary gives for the pair.
 */
public class ProfileConnection {

    /** One end of a connection. */
    public static class Node {

        /** What a node is. */
        public enum NodeType {
            COMPUTE_UNIT,
            MEMORY
        }

        public final NodeType m_type;
        public final String m_name;

        Node(NodeType type, String name) {
            m_type = type;
            m_name = name;
        }
    }

    private final Node m_node1;
    private final Node m_node2;
    ProfileTransfer m_readTransfer = null;
    ProfileTransfer m_writeTransfer = null;

    ProfileConnection(String port, String memory) {
        m_node1 = new Node(Node.NodeType.COMPUTE_UNIT, port);
        m_node2 = new Node(Node.NodeType.MEMORY, memory);
    }

    /** The compute unit port. */
    public Node getNode1() {
        return m_node1;
    }

    /** The memory. */
    public Node getNode2() {
        return m_node2;
    }

    /** The pair's READ row; null when it has none. */
    public ProfileTransfer getReadTransfer() {
        return m_readTransfer;
    }

    /** The pair's WRITE row; null when it has none. */
    public ProfileTransfer getWriteTransfer() {
        return m_writeTransfer;
    }
}
