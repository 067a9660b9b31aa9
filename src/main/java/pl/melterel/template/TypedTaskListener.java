/*
 * Same as TaskListener, except that onFinished carries a Result. Each default method passes the
 * event, with any result, to an optional parent listener. A listener can therefore wrap another,
 * handle some events itself and pass the rest upward unchanged.
 */
package pl.melterel.template;

public class TypedTaskListener<Result> {
    protected TypedTaskListener<Result> parentListener;

    public TypedTaskListener() {
    }

    public TypedTaskListener(TypedTaskListener<Result> r) {
        parentListener = r;
    }

    public void onFinished(Result result) {
        if (parentListener != null) {
            parentListener.onFinished(result);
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
