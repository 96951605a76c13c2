package com.ellarel.frank.frameworks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The base of the summaries that the tool flow writes: the summary file, the trace level,
 * and the names in it, which are resolved against the folder that holds it.
 */
public abstract class Summary {

    /** Where a summary is read from. */
    public enum SourceMode {
        REGULAR_FILE
    }

    // Reads JSON into the classes that mirror it: a field m_name holds the member "name"
    protected static final Gson s_gson = new GsonBuilder()
            .setFieldNamingStrategy(field -> field.getName().substring(2))
            .create();

    protected final Path m_file;
    protected int m_traceLevel = 0;

    protected Summary(Path file) {
        m_file = file;
    }

    /**
     * Sets what reading prints on standard output, as a bit mask:
     * 1 the file and its entry count, 4 each entry, 8 each object made from them.
     */
    public void setTraceLevel(int level) {
        m_traceLevel = level;
    }

    // Prints the line when any bit of the level is set in the trace level
    protected void trace(int level, String line) {
        if ((m_traceLevel & level) != 0) {
            System.out.println(line);
        }
    }

    // The text of the summary file, or null after printing why it can't be read
    protected String readText() {
        try {
            return Files.readString(m_file);
        } catch (IOException ex) {
            System.err.printf("ERROR: Cannot read summary %s: %s%n", m_file, ex);
            return null;
        }
    }

    /**
     * Resolves a file name of the summary: a relative one against the summary's folder,
     * an absolute one as it is. Null stays null.
     */
    protected Path resolve(String name) {
        if (name == null) {
            return null;
        }
        Path dir = m_file.getParent();
        return (dir == null) ? Path.of(name) : dir.resolve(name);
    }
}
