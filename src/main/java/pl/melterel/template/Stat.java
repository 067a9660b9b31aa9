/*
 * Defines integer codes for usage events and holds the singleton that would record them.
 * getInstance builds the instance on its first call, and clear closes and drops it, so the next
 * getInstance starts a fresh one. The constructor creates a Handler bound to the calling thread's
 * Looper, so the first getInstance must come from a thread that has one, such as the main thread.
 */
package pl.melterel.template;

import android.os.Handler;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Lazily created singleton that records usage events; the recording methods are empty, so
 * calls to them have no effect.
 */
public class Stat {

    private static final String TAG = "Stat";

    public static final int statOtherOpened = 1;
    public static final int statApplicationActivate = 10;
    public static final int statApplicationDeactivate = 20;
    public static final int statFlipPageOpened = 100;
    public static final int statFlipMiniSectionPageOpened = 101;
    public static final int statArticlePageOpened = 110;
    public static final int statPDFPageOpened = 120;
    public static final int statTimelineOpened = 200;

    /**
     * The single instance; null before the first getInstance and after clear.
     */
    private static Stat stat;

    private File statDir;
    private String currFileName;
    private File[] files;
    private int index;
    private Date today;
    private final int lastDays = 7;
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private final long oneDay = 1000L * 60L * 60L * 24L;

    private OutputStreamWriter out;

    private final String resFileName = "save.txt";

    private boolean startedFlag;
    private boolean deactivatedFlag;

    private Handler handler;

    private Stat() {
        handler = new Handler();
    }

    public static Stat getInstance() {
        if(stat == null) {
            stat = new Stat();
        }
        return stat;
    }

    public static void clear() {
        if(stat != null) {
            stat.close();
            stat = null;
        }
    }

    /**
     * Builds the path of resFileName inside statDir, joined with a slash.
     */
    private String getStatPath() {
        return statDir.getPath() + "/" + resFileName;
    }

    public void activityStarted() {
    }

    public void activityStopped() {
    }

    private void ensureNewFile() {
    }


    public void init() {
    }

    public void close() {
    }


    /**
     * Maps an event code to its constant's name, for example 120 to statPDFPageOpened; any code
     * without a case gives statUnknown.
     */
    private String getActionDesc(int action) {
        String result = "";
        switch (action) {
            case statOtherOpened:
                result = "statOtherOpened";
                break;
            case statApplicationActivate:
                result = "statApplicationActivate";
                break;
            case statApplicationDeactivate:
                result = "statApplicationDeactivate";
                break;
            case statFlipPageOpened:
                result = "statFlipPageOpened";
                break;
            case statFlipMiniSectionPageOpened:
                result = "statFlipMiniSectionPageOpened";
                break;
            case statArticlePageOpened:
                result = "statArticlePageOpened";
                break;
            case statPDFPageOpened:
                result = "statPDFPageOpened";
                break;
            case statTimelineOpened:
                result = "statTimelineOpened";
                break;
            default:
                result = "statUnknown";
        }

        return result;
    }

    public void open() {

    }

    public void add(int action, String param) {

    }

    public void sendAsync(TaskListener listener) {

    }

    private void sendNextFileAsync(TaskListener listener) {

    }

    private void sendFileAsync(TaskListener listener) {

    }

}
