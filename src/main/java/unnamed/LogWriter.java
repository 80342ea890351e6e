/*
 * Process-wide file appender. getInstance lazily builds one writer bound to the first context
 * available, and each writeLine opens the file, appends and closes it again.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends SdkLogger's debug lines to a file in the app's files directory.
 */
public class LogWriter {

    private static volatile Context defaultContext;
    private static LogWriter instance;
    private final File file;

    private LogWriter(Context context) {
        // Only the first context used decides the directory. Contexts passed to getInstance after
        // the instance exists are ignored.
        file = new File(context.getFilesDir(), "location_sdk.log");
    }

    public static void setDefaultContext(Context context) {
        defaultContext = context;
    }

    /**
     * Falls back to the default context; null when neither is set.
     */
    public static synchronized LogWriter getInstance(Context context) {
        if (instance == null) {
            Context ctx = context != null ? context : defaultContext;
            if (ctx != null) {
                instance = new LogWriter(ctx);
            }
        }
        return instance;
    }

    public synchronized void writeLine(String line) {
        // true opens the file in append mode. The method is synchronized so lines from different
        // threads do not interleave.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
