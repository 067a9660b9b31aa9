package pl.melterel.template;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Named serial queue: runs its tasks one at a time, in queue order, on the AsyncTask thread pool.
 * Every method is called on the UI thread; a finished task calls startNextTask from onPostExecute.
 * A destroyed queue takes no new tasks until renew().
 */
class AsyncTaskQueue {
    /**
     * One lazily made queue per kind of work. Tasks of different queues may run at the same time;
     * tasks within one queue never do. The getters are unsynchronised and rely on UI-thread-only
     * use.
     */
    private static AsyncTaskQueue pdfRender, bitmapRender, foundRender, previewLoad, load, database, helper, connect;

    private final LinkedList<TypedQueueAsyncTask<?>> tasks = new LinkedList<>();
    private final ArrayList<OnDestroyListener> destroyListeners = new ArrayList<>();
    private TypedQueueAsyncTask<?> runningTask;
    private boolean destroyed;

    private AsyncTaskQueue() {
    }

    /**
     * Creates any queue not yet made, so cancelAll and destroyAll always cover all eight.
     */
    private static AsyncTaskQueue[] getAll() {
        return new AsyncTaskQueue[]{getPdfRenderInstance(), getBitmapRenderInstance(), getFoundRenderInstance(),
                getPreviewLoadInstance(), getLoadInstance(), getDatabaseInstance(), getHelperInstance(),
                getConnectInstance()};
    }

    public static AsyncTaskQueue getPdfRenderInstance() {
        if (pdfRender == null) pdfRender = new AsyncTaskQueue();
        return pdfRender;
    }

    public static AsyncTaskQueue getBitmapRenderInstance() {
        if (bitmapRender == null) bitmapRender = new AsyncTaskQueue();
        return bitmapRender;
    }

    public static AsyncTaskQueue getFoundRenderInstance() {
        if (foundRender == null) foundRender = new AsyncTaskQueue();
        return foundRender;
    }

    public static AsyncTaskQueue getPreviewLoadInstance() {
        if (previewLoad == null) previewLoad = new AsyncTaskQueue();
        return previewLoad;
    }

    public static AsyncTaskQueue getLoadInstance() {
        if (load == null) load = new AsyncTaskQueue();
        return load;
    }

    public static AsyncTaskQueue getDatabaseInstance() {
        if (database == null) database = new AsyncTaskQueue();
        return database;
    }

    public static AsyncTaskQueue getHelperInstance() {
        if (helper == null) helper = new AsyncTaskQueue();
        return helper;
    }

    public static AsyncTaskQueue getConnectInstance() {
        if (connect == null) connect = new AsyncTaskQueue();
        return connect;
    }

    /**
     * Cancels every queued and running task through its own cancel(), so pending ones never run.
     */
    public static void cancelAll() {
        for (AsyncTaskQueue q : getAll()) {
            // Walks a copy, so the queue may change during cancel() without breaking the loop.
            ArrayList<TypedQueueAsyncTask<?>> all = new ArrayList<>(q.tasks);
            if (q.runningTask != null)
                all.add(q.runningTask);
            for (TypedQueueAsyncTask<?> t : all)
                t.cancel();
        }
    }

    /**
     * Destroys every queue and calls the listener once, when all of them are idle; the queues are
     * renewed just before, so the next session can use them.
     */
    public static void destroyAll(final OnDestroyListener listener) {
        final AsyncTaskQueue[] all = getAll();
        // Held in an array so the listener below can count down. destroy may call it at once for
        // an idle queue, and the eighth call ends at zero.
        final int[] left = {all.length};
        for (AsyncTaskQueue q : all) {
            q.destroy(new OnDestroyListener() {
                @Override
                public void destroyed() {
                    if (--left[0] == 0) {
                        // The queues are renewed only once all are idle; a queue that went idle
                        // early refuses tasks until then.
                        for (AsyncTaskQueue queue : all)
                            queue.renew();
                        listener.destroyed();
                    }
                }
            });
        }
    }

    /**
     * With first set the task goes to the head of the queue.
     */
    public void addTask(TypedQueueAsyncTask<?> task, boolean first) {
        addTasks(new TypedQueueAsyncTask<?>[]{task}, first);
    }

    /**
     * Null entries are skipped. With first set the batch goes to the head of the queue, keeping its
     * order.
     */
    public void addTasks(TypedQueueAsyncTask<?>[] newTasks, boolean first) {
        if (destroyed)
            return;
        int pos = 0;
        for (TypedQueueAsyncTask<?> task : newTasks) {
            if (task != null) {
                task.setQueue(this);
                // With first, pos counts up from the head: batch [a, b] added before [x] gives [a,
                // b, x].
                tasks.add(first ? pos++ : tasks.size(), task);
            }
        }
        startNext();
    }

    /**
     * A pending task is dropped and never runs; the running task is left to finish.
     */
    public void removeTask(TypedQueueAsyncTask<?> task) {
        tasks.remove(task);
    }

    public boolean taskIsRunning(TypedQueueAsyncTask<?> task) {
        return task == runningTask;
    }

    public void startNextTask(TypedQueueAsyncTask<?> finished) {
        // Only the running task's end frees the slot and calls the destroy listeners. The
        // listeners are copied and cleared first, so each is called once. Any other call just
        // tries to start the next task.
        if (finished == runningTask) {
            runningTask = null;
            ArrayList<OnDestroyListener> listeners = new ArrayList<>(destroyListeners);
            destroyListeners.clear();
            for (OnDestroyListener l : listeners)
                l.destroyed();
        }
        startNext();
    }

    private void startNext() {
        if (runningTask == null && !tasks.isEmpty()) {
            runningTask = tasks.removeFirst();
            // The pool may run tasks in parallel; the order comes from this queue starting one at
            // a time.
            runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void renew() {
        destroyed = false;
    }

    /**
     * Drops the pending tasks and refuses new ones until renew(); the listener is called once the
     * running task, if any, has finished.
     */
    public void destroy(OnDestroyListener listener) {
        // The running task is not cancelled; it runs to its end.
        destroyed = true;
        tasks.clear();
        if (runningTask == null)
            listener.destroyed();
        else
            destroyListeners.add(listener);
    }
}
