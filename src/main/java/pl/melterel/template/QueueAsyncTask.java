package pl.melterel.template;

/**
 * A queued task with no result value. When it finishes, it hands control to the queue, which
 * starts the next task.
 */
public abstract class QueueAsyncTask extends TypedQueueAsyncTask<Void> {

    protected AsyncTaskQueue queue;

    public void setQueue(AsyncTaskQueue queue) {
        this.queue = queue;
    }

    @Override
    protected void onPostExecute(final Void t) {
        // queue must be set before the task runs, or this throws a NullPointerException.
        queue.startNextTask(this);
    }

    /**
     * This only takes the task off its queue, if it has one.
     */
    protected void cancel() {
        if (queue != null) {
            queue.removeTask(this);
        }
    }
}
