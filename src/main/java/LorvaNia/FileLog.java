package LorvaNia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * The log file named by the Logfile setting; one instance per path. A line is written when its
 * level is at most the Verbosity (of the connection that writes it, else of the one opened last). When the file passes MaxLogFileSize ("10MB", "500KB" or bytes)
 * it is renamed with the date and time appended and a new file is begun.
 */
public class FileLog {

    private static final Hashtable<String, FileLog> logs = new Hashtable<String, FileLog>();

    private final String path;
    private int verbosity = 1;
    private long maxSize;

    private FileLog(String path) {
        this.path = path;
    }

    /** The log for the path; for an empty path a log that writes nothing. */
    public static FileLog forFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return new FileLog(null);
        }
        synchronized (logs) {
            FileLog log = logs.get(path);
            if (log == null) {
                log = new FileLog(path);
                logs.put(path, log);
            }
            return log;
        }
    }

    public synchronized void configure(int verbosity, String maxLogFileSize) {
        this.verbosity = verbosity;
        this.maxSize = parseSize(maxLogFileSize);
    }

    public synchronized void write(int level, String message) {
        write(verbosity, level, message);
    }

    /** Writes the line when its level is at most the given Verbosity, that of the connection writing it. */
    public synchronized void write(int verbosity, int level, String message) {
        if (path == null || level > verbosity) {
            return;
        }
        try {
            File file = new File(path);
            if (maxSize > 0 && file.length() >= maxSize) {
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
                file.renameTo(new File(path + "." + stamp));
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + message + StringUtils.NEW_LINE);
            }
        } catch (Exception e) {
            // A log that cannot be written must not stop the work it reports on.
        }
    }

    private static long parseSize(String value) {
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        String v = value.trim().toUpperCase();
        long unit = 1;
        if (v.endsWith("KB")) {
            unit = 1024;
        } else if (v.endsWith("MB")) {
            unit = 1024 * 1024;
        } else if (v.endsWith("GB")) {
            unit = 1024 * 1024 * 1024;
        }
        if (unit > 1) {
            v = v.substring(0, v.length() - 2).trim();
        }
        return (long) (StringUtils.toDouble(v, 0) * unit);
    }
}
