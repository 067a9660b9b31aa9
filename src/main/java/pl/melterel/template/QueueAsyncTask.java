/*
 * Void-result queued task whose cancel removes it from its queue, if it has one.
 */
package pl.melterel.template;

public abstract class QueueAsyncTask extends TypedQueueAsyncTask<Void> {

    protected void cancel() {
        if (queue != null) {
            queue.removeTask(this);
        }
    }
}
