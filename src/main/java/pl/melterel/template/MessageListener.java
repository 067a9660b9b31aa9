/*
 * Callback for an object that receives an android.os.Message to handle.
 */
package pl.melterel.template;

import android.os.Message;

interface MessageListener {
    void handleMessage(Message message);
}
