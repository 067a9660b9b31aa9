/*
 * Callback base for async work with finished, canceled, progress and error events. Each default
 * method passes the event to an optional parent listener. A subclass can therefore override only
 * the events it handles and let the others go up a chain of listeners.
 */
package pl.melterel.template;

public class TaskListener {
    protected TaskListener parentListener;

    public TaskListener() {
    }

    public TaskListener(TaskListener r) {
        parentListener = r;
    }

    public void onFinished() {
        if (parentListener != null) {
            parentListener.onFinished();
        }
    }
    public void onCanceled() {
        if (parentListener != null) {
            parentListener.onCanceled();
        }
    }
    public void onProgress(int count, int total) {
        if (parentListener != null) {
            parentListener.onProgress(count, total);
        }
    }
    public void onError(int error, String text) {
        if (parentListener != null) {
            parentListener.onError(error, text);
        }
    }

}
