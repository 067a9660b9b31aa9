/*
 * Background task that returns a Result and runs inside an AsyncTaskQueue. When it finishes,
 * onPostExecute asks the queue to start the next task, so subclasses that override it must call
 * super. cancel sets a flag and removes the task from its queue.
 */
package pl.melterel.template;

import android.os.AsyncTask;

public abstract class TypedQueueAsyncTask<Result> extends AsyncTask<Void, Integer, Result> {
    protected static String TAG = "TypedQueueAsyncTask";

    protected boolean canceled;
    protected AsyncTaskQueue queue;

    public void setQueue(AsyncTaskQueue q) {
        queue = q;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Uses queue without a null check, so setQueue has to be called before the task completes.
        queue.startNextTask(this);
    }

    protected void cancel() {
        canceled = true;
        if (queue != null)
            queue.removeTask(this);
    }

    public boolean isCanceled() {
        return canceled;
    }
}
