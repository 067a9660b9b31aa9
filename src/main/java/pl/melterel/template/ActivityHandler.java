/*
 * Passes each delivered message to the listener given to setTarget, and drops messages that arrive
 * while no listener is set.
 */
package pl.melterel.template;

import android.os.Handler;
import android.os.Message;

class ActivityHandler extends Handler {
	private MessageListener l;

	public void setTarget(MessageListener l) {
		this.l = l;
	}

	@Override
	public void handleMessage(Message msg) {
		if(l != null)
			l.handleMessage(msg);
	}
}
