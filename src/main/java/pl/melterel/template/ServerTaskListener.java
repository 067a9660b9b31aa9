/*
 * A TaskListener that also reports finished load steps, forwarding each step to its parent
 * listener, if one is set, as a ServerTaskListener.
 */
package pl.melterel.template;

public class ServerTaskListener extends TaskListener {

    public ServerTaskListener() {

    }

    public ServerTaskListener(ServerTaskListener parentListener) {
        super(parentListener);
    }

    public void onLoadStepFinished(LoadStep step) {
        if(parentListener != null)
            ((ServerTaskListener) parentListener).onLoadStepFinished(step);
    }
}
