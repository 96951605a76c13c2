package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.List;

/**
 * A step of a build: an ET_CmdStep entry of a build summary, ended by the ET_Status entry
 * with its cmdId.
 */
public class BuildStep {

    /** The state of a build step or target. */
    public enum BuildStatus {
        UNKNOWN,
        IDLE,
        RUNNING,
        PASSED,
        FAILED
    }

    /** An ini file that the step was given, with its text. */
    public static class IniFile {
        public final Path m_file;
        public final String m_content;

        IniFile(Path file, String content) {
            m_file = file;
            m_content = content;
        }
    }

    final String m_cmdId;
    final String m_name;
    final Path m_cwd;
    final Path m_logFile;
    final String m_openScript;
    final String m_projectPath;
    private final List<String> m_args;
    private final List<IniFile> m_iniFiles;
    private final long m_startMillis;
    private long m_endMillis;
    private BuildStatus m_status = BuildStatus.RUNNING;

    BuildStep(String cmdId, String name, Path cwd, Path logFile, String openScript, String projectPath,
              List<String> args, List<IniFile> iniFiles, long startMillis) {
        m_cmdId = cmdId;
        m_name = name;
        m_cwd = cwd;
        m_logFile = logFile;
        m_openScript = openScript;
        m_projectPath = projectPath;
        m_args = args;
        m_iniFiles = iniFiles;
        m_startMillis = startMillis;
    }

    // Ends the step with its status, at the given time
    void end(BuildStatus status, long endMillis) {
        m_status = status;
        m_endMillis = endMillis;
    }

    /** The step's name, such as v++ or vivado. */
    public String getName() {
        return m_name;
    }

    /** The step's command line arguments. */
    public List<String> getArgs() {
        return m_args;
    }

    /** The ini files that the step was given. */
    public List<IniFile> getIniFiles() {
        return m_iniFiles;
    }

    // RUNNING until the step ends, then its status
    BuildStatus getStatus() {
        return m_status;
    }

    /** The time from the step's start to its end in ms; 0 while it runs. */
    public long getDuration() {
        return (m_status == BuildStatus.RUNNING) ? 0 : m_endMillis - m_startMillis;
    }
}
