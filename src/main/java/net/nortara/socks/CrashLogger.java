package net.nortara.socks;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes every uncaught exception to crash.log in the app's files directory, then hands it on to
 * the handler that was installed before.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    static final String FILE_NAME = "crash.log";

    private final File file;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashLogger(File file, Thread.UncaughtExceptionHandler previous) {
        this.file = file;
        this.previous = previous;
    }

    /**
     * onCreate runs again on every recreate, so an installed logger is left in place.
     */
    public static synchronized void install(Activity activity) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashLogger) return;
        File file = new File(activity.getApplicationContext().getFilesDir(), FILE_NAME);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(file, current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println("thread: " + thread.getName());
            writer.println("time: " + new Date());
            error.printStackTrace(writer);
            writer.println();
        } catch (Exception ignored) {
        }
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
