/*
 * Keeps a cover preview JPEG for one issue in that issue's directory and downloads it when the
 * stored file is missing or its URL no longer matches the server's. getPreviewAsync first marks a
 * stale file invalid and deletes it. It then downloads through the preview load queue, saves the
 * manager record and notifies both the set listener and the caller. genScaledPreview reloads the
 * record and renders a bitmap of the requested size on the bitmap render queue. Requests made
 * during a download, or while no file exists, wait in a queue keyed by listener that is replayed
 * after a successful download.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class IssuePrevData {
    private static final String TAG = "IssuePrevData";

    private static final String filename = "fprev.jpg";
    private static final String pixelFileName = "fprev_%d";

    private IssueManager im;

    /**
     * loading is true from queuing a download until its record save finishes or the download
     * fails; failed holds the last download outcome.
     */
    private volatile boolean loading, failed;

    /**
     * Keyed by listener, so a listener that asks twice keeps only its latest size.
     */
    private HashMap<GenScaledPreviewListener, Pair<Integer, Integer>> waitingQueue = new HashMap<>();
    private TaskListener foreignListener;

    public IssuePrevData(IssueManager issueManager) {
        im = issueManager;
    }

    public void getPreviewAsync(final TaskListener listener) {
        // A stored file whose URL differs from the server's is stale. The record is saved as not
        // OK before the file is deleted, and only then does the download path run.
        if (im.prevFileOK && !im.prevUrl.equals(im.serverPrevUrl)) {
            im.prevUrl = im.serverPrevUrl;
            im.prevFileOK = false;
            FilesDatabase.getInstance().saveIssueAsync(im, new TaskListener() {
                @Override
                public void onFinished() {
                    im.deleteIssuePrevAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            getPreviewContinueAsync(listener);
                        }
                    });
                }
            });
        } else
            getPreviewContinueAsync(listener);
    }

    private void getPreviewContinueAsync(final TaskListener listener) {
        // With a file present, both listeners are told at once and the waiting queue is not
        // replayed.
        if (im.prevFileOK) {
            if (foreignListener != null)
                foreignListener.onFinished();

            if (listener != null)
                listener.onFinished();
        } else {
            FileLoadTask task = new FileLoadTask("GET", im.serverPrevUrl, getPath(), null, true);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    // The record is saved before loading is cleared, so queued requests replayed
                    // below reload a record that already says the file is OK.
                    im.prevUrl = im.serverPrevUrl;
                    im.prevFileOK = true;
                    failed = false;

                    FilesDatabase.getInstance().saveIssueAsync(im, new TaskListener() {
                        @Override
                        public void onFinished() {
                            loading = false;

                            if (foreignListener != null)
                                foreignListener.onFinished();

                            executeWaitingQueue();

                            if (listener != null)
                                listener.onFinished();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String error) {
                    loading = false;
                    // On error the waiting queue is neither replayed nor cleared; its requests run
                    // only after a later successful download.
                    failed = true;

                    if (foreignListener != null)
                        foreignListener.onError(errorCode, error);

                    if (listener != null)
                        listener.onError(errorCode, error);
                }
            });
            loading = true;
            AsyncTaskQueue.getPreviewLoadInstance().addTask(task, false);
        }
    }

    private void executeWaitingQueue() {
        // Iterates over a copy so that entries added while replaying cannot break the loop; the
        // queue is cleared afterwards.
        for (Map.Entry<GenScaledPreviewListener, Pair<Integer, Integer>> entry : new HashSet<>(waitingQueue.entrySet()))
            genScaledPreview(entry.getValue().first, entry.getValue().second, entry.getKey());
        waitingQueue.clear();
    }

    public void genScaledPreview(final int width, final int height, final GenScaledPreviewListener listener) {
        // While the download runs, a reload would read the record from before its save and undo it.
        if (listener != null && loading) {
            waitingQueue.put(listener, new Pair<>(width, height));
            return;
        }
        // A null listener makes this call do nothing.
        if (listener != null) {
            FilesDatabase.getInstance().loadIssueAsync(im, new TaskListener() {
                @Override
                public void onFinished() {
                    if (im.prevFileOK) {
                        QueueAsyncTask task = new QueueAsyncTask() {

                            private volatile Bitmap bmp;

                            @Override
                            protected Void doInBackground(Void... params) {
                                // The pixel file name is formatted from the height only; for
                                // example, height 240 gives fprev_240 in the preview directory.
                                bmp = BitmapData.loadFromFile(width, height, getPixelPath(height), getPath());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // The listener gets the bitmap before the base class's own
                                // post-execute step runs.
                                listener.onFinished(bmp);
                                super.onPostExecute(aVoid);
                            }
                        };
                        AsyncTaskQueue.getBitmapRenderInstance().addTask(task, false);
                    } else {
                        // With no valid file after the reload, the request waits for a download,
                        // replacing any earlier size for this listener. This method never starts
                        // that download itself.
                        if (waitingQueue.containsKey(listener))
                            waitingQueue.remove(listener);
                        waitingQueue.put(listener, new Pair<>(width, height));
                    }
                }
            });
        }
    }

    public void setListener(TaskListener listener) {
        // Only one foreign listener is kept. A new one replaces the old, and null stops these
        // notifications.
        foreignListener = listener;
    }

    public String getPath() {
        return im.getIssueDir().getPath() + "/" + filename;
    }

    public String getPixelPath(int height) {
        return String.format(im.getIssuePrevDir().getPath() + "/" + pixelFileName, height);
    }

    public boolean getFailed() {
        return failed;
    }
}
