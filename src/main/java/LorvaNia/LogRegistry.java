package LorvaNia;

/**
 * Finds the log of a log id, which is the path of the connection's Logfile.
 */
public class LogRegistry {
    private final String logfile;

    private LogRegistry(String logfile) {
        this.logfile = logfile;
    }

    public static LogRegistry get(String logId) {
        return new LogRegistry(logId);
    }

    public void log(int level, String message) {
        FileLog.forFile(logfile).write(level, message);
    }
}
