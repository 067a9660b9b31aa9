/*
 * Keeps one lazily made reporter. init installs it as the default uncaught-exception handler and
 * creates a logs directory under the product files directory. uncaughtException writes the account
 * info and the stack trace to a crash file there. sendAsync later uploads those files through the
 * load queue and marks each as sent in preferences. clear puts the earlier handler back.
 */
package pl.melterel.template;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes a log file for every uncaught exception, then hands it on to the handler that was there
 * before. sendAsync posts the files not sent yet to the server when the user allows it (PREF_LOGS).
 */
class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static ErrorReporter reporter;
    private Context context;
    private File logDir;
    private Thread.UncaughtExceptionHandler previousHandler;

    static ErrorReporter getInstance() {
        if (reporter == null)
            reporter = new ErrorReporter();
        return reporter;
    }

    /**
     * Gives the handler back to the previous one, so a restart's init does not chain a second
     * reporter.
     */
    static void clear() {
        // Only init sets context, so a reporter that never installed itself leaves the default
        // handler alone.
        if (reporter != null && reporter.context != null)
            Thread.setDefaultUncaughtExceptionHandler(reporter.previousHandler);
        reporter = null;
    }

    void init() {
        // The context check makes a repeated init do nothing, so the reporter never becomes its
        // own previous handler.
        if (context == null) {
            context = CustomApplication.getContext();
            logDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/logs");
            logDir.mkdir();
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            StringBuilder text = new StringBuilder();
            // The account info comes first, then two newlines and the trace.
            PurchaseManager.getInstance().getInfo(text);
            text.append("\n\n").append(trace);
            // The millisecond timestamp gives each crash its own file, e.g.
            // crash1700000000000.txt.
            Utils.saveTextToFile(logDir.getPath() + "/crash" + System.currentTimeMillis() + ".txt", text.toString());
        } finally {
            // In finally, so the earlier handler still runs even if writing the log throws.
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, ex);
        }
    }

    void sendAsync(TaskListener listener) {
        ArrayList<File> files = new ArrayList<File>();
        // With logs turned off or no crash log URL, the list stays empty and the listener is told
        // finished at once.
        if (AppPref.getInstance().getSendLogs() && ProdManager.getInstance().getCrashLogUrl().length() > 0)
            for (File f : logDir.listFiles())
                if (!AppPref.getInstance().getLogFileSent(f.getName()))
                    files.add(f);

        sendNextAsync(files, listener);
    }

    /**
     * Sends the files one after another; the first failure ends the run, and the rest wait for the
     * next start.
     */
    private void sendNextAsync(final ArrayList<File> files, final TaskListener listener) {
        if (files.isEmpty()) {
            listener.onFinished();
            return;
        }

        final File file = files.remove(0);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("application", AppConfig.getServerApp()));
        params.add(new BasicNameValuePair("udid", AppPref.getInstance().getUdid()));
        params.add(new BasicNameValuePair("name", file.getName()));
        params.add(new BasicNameValuePair("log", Utils.getTextFromFile(file.getPath())));
        try {
            FileLoadTask task = new FileLoadTask("POST", ProdManager.getInstance().getCrashLogUrl(), new ByteArrayOutputStream(),
                    new UrlEncodedFormEntity(params, "UTF-8"), true);
            // Only onFinished is overridden here, so a file is marked sent, and the next one
            // started, only after its upload finishes.
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    AppPref.getInstance().setLogFileSent(file.getName());
                    sendNextAsync(files, listener);
                }
            });
            AsyncTaskQueue.getLoadInstance().addTask(task, false);
        } catch (UnsupportedEncodingException e) {
            // Error code 32 goes to the caller, and the remaining files wait for a later run.
            listener.onError(32, e.getMessage());
        }
    }
}
