/*
 * Renders thumbnails for an issue's ePub articles or PDF pages, saves each one to a file in the
 * format's preview directory, and serves captions, paths and size through ThumbSource.
 * generateAsync loads the format and, if thumbnails are still missing and generation is enabled,
 * starts one of two paths. For ePub it loads each article in a WebView, waits for a loaded signal
 * or a timeout, draws the view into a shared bitmap, saves it and moves on. For PDF it queues a
 * background task that renders the missing pages. Progress goes to the caller's listener and to
 * IssueManager as a percentage. When done, thumbsRendered is set and the format is saved.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ThumbManager implements ThumbSource {
    private static final String TAG = "ThumbManager";

    /**
     * Milliseconds to wait after onPageFinished before drawing anyway, in case the page never
     * sends its loaded signal.
     */
    private long renderTimeout = 2000;

    private volatile IssueManager im;
    private volatile IssueManager.IssueFormat issueFormat;
    /**
     * The constructor sets only the field matching the format; the other stays null.
     */
    private IssueManager.EPubFormat ePubFormat;
    private IssueManager.PdfFormat pdfFormat;
    private TaskListener listener;

    /**
     * One bitmap reused for every ePub thumbnail. It is taken from BitmapBag at the start and
     * given back when the walk reaches the end.
     */
    private volatile Bitmap thBmp;
    /**
     * Index of the article being drawn. It is -1 before the first renderNextArt call.
     */
    private int renderIndex;
    private WebView renderView;
    private ThumbHandler handler;

    /**
     * Volatile because the PDF background thread reads it while the UI thread may set it.
     */
    private volatile boolean canceled;

    /**
     * Volatile because setSize may run on the PDF background thread and the getters on another
     * thread.
     */
    private volatile int width, height;


    public ThumbManager(IssueManager.IssueFormat f) {
        im = f.im;

        issueFormat = f;

        switch (issueFormat.format) {
            case fmtEPub:
                ePubFormat = (IssueManager.EPubFormat)issueFormat;
                break;
            case fmtPdf:
                pdfFormat = (IssueManager.PdfFormat)issueFormat;
                break;
        }
    }

    /**
     * Fixes the height to the thumbHeight dimension and scales the width to keep the aspect ratio.
     * For example, with a height of 200 px and a 600×800 page, sc is 0.25 and width is 150.
     */
    public void setSize(PointF pageSize) {
        int h = im.getResources().getDimensionPixelSize(R.dimen.thumbHeight);
        float sc = h / pageSize.y;
        width = (int)(pageSize.x * sc);
        height = h;
    }

    public void generateAsync(final WebView view, final TaskListener l) {
        renderView = view;
        listener = l;
        // Cleared so that a new run after cancel goes ahead.
        canceled = false;

        // Created once on the calling thread and reused. It delivers the render-timeout message.
        if (handler == null) {
            handler = new ThumbHandler(this);
        }

        issueFormat.loadAsync(new TaskListener() {
            @Override
            public void onFinished() {
                // If thumbnails are already rendered or generation is disabled, the listener gets
                // onFinished straight away.
                if (!issueFormat.thumbsRendered && issueFormat.thumbsGeneratingEnabled()) {
                    im.notifyProgress(0);

                    switch (issueFormat.format) {
                        case fmtEPub: {
                            // For ePub the WebView's own size is the page size, so thumbnails keep
                            // the view's aspect ratio.
                            setSize(new PointF(view.getWidth(), view.getHeight()));

                            thBmp = BitmapBag.getInstance().getBitmap(width, height);

                            view.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // The page reports it is ready by navigating to this URL. The
                                    // pending timeout is removed, drawing follows after 200 ms,
                                    // and returning true stops the WebView from loading the URL.
                                    if (url.toLowerCase().startsWith("igz://webpageloaded")) {
                                        handler.removeMessages(1);
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                doRenderArt();
                                            }
                                        }, 200);
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Fallback path: if the loaded signal never comes, message 1
                                    // makes ThumbHandler draw after renderTimeout.
                                    handler.sendEmptyMessageDelayed(1, renderTimeout);
                                }
                            });

                            // Starts at -1 so the first increment in renderNextArt lands on
                            // article 0.
                            renderIndex = -1;
                            renderNextArt();
                            break;
                        }
                        case fmtPdf: {
                            QueueAsyncTask task = new QueueAsyncTask() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    PdfDocument doc = pdfFormat.getDocument();

                                    // The first page's size sets the thumbnail size for every
                                    // page.
                                    PointF pageSize = doc.getPageSize(0);
                                    setSize(pageSize);
                                    Bitmap pageBmp = BitmapBag.getInstance().getBitmap(width, height);

                                    int count = doc.getPageCount();

                                    for (int i = 0; i < count; i++) {
                                        String pixelFilePath = getPixelFilePath(i);
                                        File f = new File(pixelFilePath);

                                        // Pages whose file already exists are skipped, but their
                                        // progress is still reported, so an interrupted run picks
                                        // up where it stopped.
                                        if (!f.exists()) {
                                            doc.renderPage(pageBmp, i, 0, 0, width, height, 0, 0);
                                            BitmapData.saveToFile(pageBmp, pixelFilePath);
                                        }

                                        publishProgress(i + 1, count);

                                        // Cancel is checked after each page. thumbsRendered stays
                                        // false in that case, so a later run renders the remaining
                                        // pages.
                                        if (canceled) break;
                                    }

                                    BitmapBag.getInstance().putBitmap(pageBmp);

                                    if (!canceled) {
                                        issueFormat.thumbsRendered = true;
                                        issueFormat.save();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    // Runs on the UI thread and reports either completion or
                                    // cancellation, depending on the flag.
                                    if (l != null) {
                                        if (!canceled) {
                                            l.onFinished();
                                        } else {
                                            l.onCanceled();
                                        }
                                    }
                                    super.onPostExecute(aVoid);
                                }

                                @Override
                                protected void onProgressUpdate(Integer... values) {
                                    if (l != null) {
                                        l.onProgress(values[0], values[1]);
                                    }
                                    // Converts progress to a percentage; page 3 of 12 gives 25.
                                    im.notifyProgress(values[0] * 100 / values[1]);
                                }
                            };

                            AsyncTaskQueue.getPdfRenderInstance().renew();
                            AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
                            break;
                        }
                    }

                } else {
                    if (l != null)
                        l.onFinished();
                }
            }

        });

    }

    /**
     * Scales the whole WebView so its width matches the thumbnail; a 600 px view and a 150 px
     * thumbnail give 0.25. It then saves asynchronously and only after the save reports progress
     * and advances, so articles are handled strictly one after another.
     */
    private void doRenderArt() {
        float sc = (float)width / renderView.getWidth();

        Canvas c = new Canvas(thBmp);
        c.scale(sc, sc);
        renderView.draw(c);

        BitmapData.saveToFileAsync(thBmp, getPixelFilePath(renderIndex), new TaskListener() {
            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onProgress(renderIndex + 1, ePubFormat.getArtCount());
                }
                im.notifyProgress((renderIndex + 1) * 100 / ePubFormat.getArtCount());

                renderNextArt();
            }
        });
    }

    /**
     * Skips articles whose thumbnail file already exists. If an article is left, it loads it,
     * unless canceled, in which case it reports onCanceled and stops. When none are left, it
     * returns the bitmap, marks the format rendered and reports onFinished after the save.
     */
    private void renderNextArt() {
        do {
            renderIndex++;
        } while (renderIndex < ePubFormat.getArtCount() &&
                new File(getPixelFilePath(renderIndex)).exists());

        if (renderIndex < ePubFormat.getArtList().size()) {

            if (!canceled) {
                // Loading the article leads to onPageFinished and the loaded signal, and both lead
                // back to doRenderArt.
                renderView.loadUrl("file://" +
                        ePubFormat.getArtList().get(renderIndex).getPath() +
                        "?app=1&lazy=1");

            } else if (listener != null) {
                listener.onCanceled();
            }
        } else {
            BitmapBag.getInstance().putBitmap(thBmp);

            issueFormat.thumbsRendered = true;
            issueFormat.saveAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    if (listener != null)
                        listener.onFinished();
                }
            });
        }
    }
    
    @Override
    public String getText(int i) {
        // Returns null for any format other than ePub or PDF.
        switch (issueFormat.format) {
            case fmtEPub:
                return getEpubText(i);
            case fmtPdf:
                return getPdfText(i);
        }
        return null;
    }
    
    /**
     * Returns the article's title, or its 1-based number if the title is empty, missing or the
     * index is out of range. For example, untitled index 4 gives "5".
     */
    public String getEpubText(int i) {
        String s = null;
        if (i >= 0 && i < ePubFormat.getArtList().size()) {
            s = ePubFormat.getArtList().get(i).getTitle();
        }
        return (s != null && s.length() > 0) ? s : String.valueOf(i + 1);
    }

    public String getPdfText(int i) {
        return String.valueOf(i + 1);
    }

    @Override
    public String getPixelFilePath(int i) {
        switch (issueFormat.format) {
            case fmtEPub:
                return getEpubPixelFilePath(i);
            case fmtPdf:
                return getPdfPixelFilePath(i);
        }
        return null;
    }
    
    /**
     * The same path is used to save a thumbnail and to test whether it already exists.
     */
    public String getEpubPixelFilePath(int i) {
        return String.format("%s/artt_%d", ePubFormat.getArtPrevDir().getPath(), i);
    }

    public String getPdfPixelFilePath(int i) {
        return String.format("%s/paget_%d", pdfFormat.getPagePrevDir().getPath(), i);
    }

    /**
     * Only sets the flag. ePub stops before loading the next article; PDF stops after the current
     * page.
     */
    public void cancel() {
        canceled = true;
    }

    
    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Static class holding an explicit ThumbManager reference. Message 1 is the render timeout.
     */
    private static class ThumbHandler extends Handler {
        private ThumbManager tm;
        
        public ThumbHandler(ThumbManager t) {
            tm = t;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                tm.doRenderArt();
            }
        }
    }
}
