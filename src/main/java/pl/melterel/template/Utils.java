/*
 * Static helpers shared by the app: startup and teardown of its global managers, screen metrics, a
 * single busy dialog, file and zip I/O, UTC date formatting, and WebView setup. initApplication
 * must run first, on the UI thread. It creates the Handler behind runOnUIThread, runs init to fill
 * the screen and memory fields, and sizes the bitmap and buffer pools from those numbers.
 * clearApplicationAsync reverses this once all queued async tasks are destroyed. The file helpers
 * swallow I/O errors and return empty strings or false instead of throwing.
 */
package pl.melterel.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Parses and prints milliseconds and a numeric zone offset; both dateToUTC overloads use it.
     */
    private static final String dFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static boolean isTablet;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Total pixel count, width times height; it feeds the pool sizes in initApplication.
     */
    public static int screenSize;
    /**
     * Product of each screen side rounded up to a power of two; for 1080x1920 that is 2048*2048 =
     * 4,194,304.
     */
    private static int powerScreenSize;
    private static long maxMem;

    private static boolean isInitialized;

    /**
     * Screen diagonal in inches; 0 means it has not been measured yet, so isTablet measures it
     * only once.
     */
    private static double diagonalSize;
    /**
     * Filled by isTablet and reused by mmToPix, so mmToPix depends on init having run.
     */
    private static DisplayMetrics dm;
    private static Handler handler;

    /**
     * Keeps at most one busy dialog. Repeated show calls only change its text, and hide lets the
     * next show build a fresh dialog.
     */
    public static class Busy {
        private static BusyDialog dlg;

        public static void show(Context context, String text) {
            if (dlg == null) {
                dlg = new BusyDialog(context);
                dlg.setCancelable(false);
                // Dialog.show runs onCreate, so the views exist before setData runs on the next
                // line.
                dlg.show();
            }

            dlg.setData(text);
        }

        public static void hide() {
            if (dlg != null) {
                dlg.dismiss();
                // Clearing the reference makes the next show create a new dialog instead of
                // updating a dismissed one.
                dlg = null;
            }
        }


        private static class BusyDialog extends Dialog {
            private TextView labText;
            private ProgressBar pbWheel;
            private ProgressBar pbLine;

            public BusyDialog(Context context) {
                super(context);
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Window features must be requested before setContentView, otherwise the platform
                // throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                setContentView(R.layout.busy);

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.busyWidth);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);

                labText = findViewById(R.id.labBusyText);
                // Relies on Fonts having been initialized, as initApplication does.
                labText.setTypeface(Fonts.robotoRegular);
                pbWheel = findViewById(R.id.pbBusyWheel);
                pbLine = findViewById(R.id.pbBusyLine);
            }

            public void setData(String text) {
                labText.setText(text);

                pbWheel.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the line bar's space in the layout, so the dialog does not
                // change height.
                pbLine.setVisibility(View.INVISIBLE);
            }


        }
    }


    /**
     * Runs once; later calls return at once because isInitialized stays true.
     */
    public static void init() {
        if (!isInitialized) {
            Context context = CustomApplication.getContext();
            isTablet = Utils.isTablet(context);

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            screenSize = screenWidth * screenHeight;
            powerScreenSize = getNextHighestPO2(metrics.widthPixels) * getNextHighestPO2(metrics.heightPixels);

            maxMem = Runtime.getRuntime().maxMemory();

            isInitialized = true;
        }
    }

    /**
     * Smears the highest set bit of n-1 into every lower bit, then adds 1. Example: 1080 becomes
     * 1079, then 2047, then 2048. An exact power maps to itself (1024 becomes 1023, then 1024),
     * and 0 returns 0.
     */
    private static int getNextHighestPO2(int n) {
        n -= 1;
        n = n | (n >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return n + 1;
    }

    /**
     * The Handler binds to the calling thread's looper, so this must run on the UI thread for
     * runOnUIThread to post there. init has to come before the pool sizing, which reads
     * screenSize, powerScreenSize and maxMem.
     */
    public static void initApplication() {

        handler = new Handler();
        AppConfig.init();
        Fonts.init();
        PdfGlobal.init();
        init();
        AppPref.getInstance().init();
        FilesDatabase.getInstance().init();
        ProdManager.getInstance().init();
        PurchaseManager.getInstance().init();
        AuthorizeManager.getInstance().init();
        FavoriteManager.getInstance().init();
        // Example with 1080x1920 and a 256 MB heap: 2,073,600*6 + 4,194,304 = 16,635,904 is below
        // 268,435,456/16 = 16,777,216, so the first value wins.
        BitmapBag.getInstance().setMaxSize(Math.min((screenSize * 6 + powerScreenSize), maxMem / 16));
        // Same example: 2,073,600*12 = 24,883,200 is below 268,435,456/8 = 33,554,432.
        ByteBufferBag.getInstance().setMaxSize(Math.min(screenSize * 3 * 4, maxMem / 8));

        Stat.getInstance().init();
        ErrorReporter.getInstance().init();
    }

    /**
     * Clearing waits until every queued task is destroyed, so no task still uses a manager while
     * it is cleared. The listener may be null.
     */
    public static void clearApplicationAsync(TaskListener listener) {
        AsyncTaskQueue.destroyAll(new OnDestroyListener() {
            @Override
            public void destroyed() {
                Stat.clear();
                ByteBufferBag.clear();
                BitmapBag.clear();
                AuthorizeManager.clear();
                PurchaseManager.clear();
                ProdManager.clear();
                FilesDatabase.clear();
                ErrorReporter.clear();
                AppPref.clear();
                PdfGlobal.destroy();

                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return Fonts.isInitialized() && PdfGlobal.isInitialized() && isInitialized && AppPref.isInitialized()
                && FilesDatabase.isInitialized() && ProdManager.isInitialized() && PurchaseManager.isInitialized()
                && AuthorizeManager.isInitialized();
    }

    /**
     * Reads the id from a fixed path, or returns "" when that file is absent.
     */
    public static String getDeviceId() {
        File f = new File("/mnt/inet/id.txt");
        return f.exists() ? Utils.getTextFromFile(f.getPath()) : "";
    }

    /**
     * Returns "" if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String result = "";
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return result;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int code = 0;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return code;
    }

    public static String getFullVersion(Context context) {
        // Produces, for example, "1.2 (12)".
        return String.format("%s (%d)", getVersionName(context), getVersionCode(context));
    }

    /**
     * Returns true if at least one entry was written completely. Directory entries are skipped,
     * since parent folders are made per file.
     */
    public static boolean extractZip(String zipFile, String extractDir) {
        boolean isOK = false;
        ZipInputStream zin = null;
        int BUF_SIZE = 0x10000; // 64 KB
        try {
            zin = new ZipInputStream(new FileInputStream(zipFile));

            String basePath = new File(extractDir + "/").getCanonicalPath();
            // The trailing separator stops a sibling such as "out2" from passing the prefix check
            // meant for "out".
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {

                if (!ze.isDirectory()) {
                    String filename = extractDir + "/" + ze.getName().replace("\\", "/");
                    String targetPath = new File(filename).getCanonicalPath();
                    // An entry whose canonical path falls outside extractDir, such as "../x", is
                    // skipped.
                    if (!targetPath.startsWith(basePrefix)) {
                        continue;
                    }
                    new File(filename).getParentFile().mkdirs();

                    // Failing to open an output file throws to the outer catch, which ends the
                    // whole extraction.
                    BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(filename));
                    try {
                        byte buf[] = new byte[BUF_SIZE];
                        for (int n = zin.read(buf); n != -1; n = zin.read(buf)) {
                            fout.write(buf, 0, n);
                        }
                        isOK = true;
                    } catch (Exception e) {
                        // a failed entry is skipped, the rest is still extracted
                    } finally {
                        fout.close();
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        }

        return isOK;
    }

    /**
     * Empties folder recursively. The folder itself is deleted only when deleteFolder is false,
     * and the recursive calls pass false so subfolders are removed once they are empty.
     */
    public static void deleteDir(File folder, boolean deleteFolder) {
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) f.delete();
                    else if (f.isDirectory()) deleteDir(f, false);
                }
            }

            if (!deleteFolder) folder.delete();
        }
    }

    /**
     * Returns "" on any I/O error or for an empty file.
     */
    public static String getTextFromFile(String fileName) {
        String result = "";
        try {

            FileInputStream fin = new FileInputStream(fileName);
            InputStreamReader reader = new InputStreamReader(fin, "UTF-8");

            // The buffer is sized from available() and filled by a single read, so the result
            // holds at most that many chars.
            char[] inputBuffer = new char[fin.available()];
            int charRead = reader.read(inputBuffer);

            reader.close();

            if (charRead > 0) result = new String(inputBuffer, 0, charRead);
        } catch (IOException ignored) {
        }

        return result;
    }

    /**
     * Replaces each tag with one space and trims each piece. Example: "a <b>c</b> d" gives "a c
     * d"; "x<y" gives "x ".
     */
    public static String removeTags(String text) {
        StringBuilder build = new StringBuilder(text.length());
        int i1 = 0, i2 = 0, start = 0;
        while ((i1 = text.indexOf('<', start)) >= 0) {
            build.append(text.substring(start, i1).trim()).append(' ');
            // If no ">" follows, the rest of the text is dropped.
            start = (i2 = text.indexOf('>', i1)) + 1;
            if (i2 < 0) return build.toString();
        }

        return build.append(text.substring(start).trim()).toString();
    }

    /**
     * The nested finally closes out even if closing in throws; I/O errors reach the caller.
     */
    public static void CopyFile(String sourceFile, String destFile) throws IOException {
        FileChannel out = null;
        FileChannel in = null;
        try {
            in = new FileInputStream(sourceFile).getChannel();
            out = new FileOutputStream(destFile).getChannel();

            // Copies in.size() bytes into out starting at position 0.
            out.transferFrom(in, 0, in.size());
        } finally {
            try {
                if (in != null) in.close();
            } finally {
                if (out != null) out.close();
            }
        }
    }

    public static void setRenderWebViewParams(WebView web) {
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        web.getSettings().setPluginState(WebSettings.PluginState.ON);

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setFadingEdgeLength(0);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Overwrites the file; write errors are silently ignored.
     */
    public static void saveTextToFile(String fileName, String txt) {
        try {

            FileOutputStream fOut = new FileOutputStream(fileName);
            OutputStreamWriter writer = new OutputStreamWriter(fOut, "UTF-8");

            writer.write(txt);
            writer.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The offset written in the input is used for parsing, and the output is always printed with
     * +0000. Unparsable input returns "".
     */
    public static String dateToUTC(String data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dFormat);
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(dateFormat.parse(data));
        } catch (ParseException e) {
            return "";
        }
    }

    public static String dateToUTC(Date data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dFormat);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(data);
    }

    /**
     * Divides each pixel dimension by its dpi to get inches, then takes the diagonal. Example:
     * 1080x1920 at 420 dpi gives sqrt(2.571² + 4.571²) ≈ 5.25, which is not a tablet; above 6.6
     * inches counts as one.
     */
    private static boolean isTablet(Context context) {
        if (diagonalSize == 0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            diagonalSize = Math.sqrt(dm.widthPixels / dm.xdpi * dm.widthPixels / dm.xdpi
                    + dm.heightPixels / dm.ydpi * dm.heightPixels / dm.ydpi);
        }

        return diagonalSize > 6.6;
    }

    public static int mmToPix(float mm) {
        // 25.4 mm per inch, truncated: 10 mm at 420 dpi is 165 px.
        return (int) (mm / 25.4f * dm.xdpi);
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Returns false when there is no active network at all.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Adds flags to the current ones without clearing any. API 18 and up gets hidden bars plus
     * immersive mode, 16–17 only the layout flags, and older versions the hide flags.
     */
    public static void setFullScreenOn(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        decorView.setSystemUiVisibility(visibility);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // handler is set only in initApplication; calling this earlier throws
        // NullPointerException.
        handler.postDelayed(runnable, delay);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * On tablets the height is the short side minus the margin, and the width is short²/long, so
     * the view keeps a portrait shape. Example: 2560x1600 with a 100 px margin gives 1500 high by
     * 1500*1500/2460 = 914 wide (integer division).
     */
    public static void setRenderWebViewSize(WebView webDraw) {
        if (isTablet) {
            Context context = webDraw.getContext();
            int screenMargin = context.getResources().getDimensionPixelSize(R.dimen.screenMargin);
            int shortSide = Math.min(screenWidth, screenHeight) - screenMargin;
            int longSide = Math.max(screenWidth, screenHeight) - screenMargin;
            webDraw.getLayoutParams().width = shortSide * shortSide / longSide;
            webDraw.getLayoutParams().height = shortSide;
        } else {
            webDraw.getLayoutParams().width = screenWidth;
            webDraw.getLayoutParams().height = screenHeight;
        }

        // The layout params are changed in place, so a new layout pass is needed for them to
        // apply.
        webDraw.requestLayout();
    }
}
