/*
 * Logs the account in or out by posting a form to the server address from ProdManager. postAsync
 * downloads the reply on the load queue into authorize.xml in the issues directory, then parses
 * that file with ReplyParser and calls the caller's listener. init must run first, since the error
 * texts are read through the stored context. On success AppPref is updated before the caller's
 * onFinished runs.
 */
package pl.melterel.template;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Logs the account in and out on the server. The logged-in e-mail is kept in AppPref, and an
 * empty e-mail means logged out. The reply is <r><res>0</res><msg></msg></r>, res 0 = success.
 */
class AuthorizeManager {
    /**
     * Singleton; clear drops it, so the next getInstance builds one that needs init again.
     */
    private static AuthorizeManager manager;
    private Context context;

    static AuthorizeManager getInstance() {
        if (manager == null)
            manager = new AuthorizeManager();
        return manager;
    }

    static void clear() {
        manager = null;
    }

    static boolean isInitialized() {
        // Counts as initialized only once init has stored a context.
        return manager != null && manager.context != null;
    }

    void init() {
        if (!isInitialized())
            context = CustomApplication.getContext();
    }

    void authorizeAsync(final String email, String password, TaskListener listener) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        // The e-mail is stored only after the server answered res 0; super.onFinished then passes
        // the success to the caller's listener.
        postAsync(ProdManager.getInstance().getAuthorizeUrl(), params, new TaskListener(listener) {
            @Override
            public void onFinished() {
                AppPref.getInstance().setEmail(email);
                super.onFinished();
            }
        });
    }

    void deAuthorizeAsync(String email, TaskListener listener) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        postAsync(ProdManager.getInstance().getDeAuthorizeUrl(), params, new TaskListener(listener) {
            @Override
            public void onFinished() {
                // An empty e-mail is what marks the account as logged out.
                AppPref.getInstance().setEmail("");
                super.onFinished();
            }
        });
    }

    private void postAsync(String url, ArrayList<NameValuePair> params, final TaskListener listener) {
        // Every request writes to the same file, so each reply replaces the previous one.
        final String path = ProdManager.getInstance().getIssuesDir().getPath() + "/authorize.xml";
        try {
            // The form entity can throw on an unsupported encoding, which ends in the connect
            // error below.
            FileLoadTask task = new FileLoadTask("POST", url, path, new UrlEncodedFormEntity(params, "UTF-8"), true);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    ReplyParser reply = new ReplyParser();
                    try {
                        SAXParserFactory.newInstance().newSAXParser().parse(new File(path), reply);
                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        // Code 31 means a reply that could not be parsed; code 30 covers a refusal
                        // by the server and a failed connection.
                        listener.onError(31, context.getString(R.string.server_bad_answer));
                        return;
                    }

                    // A reply without res leaves result at 1 and fails: <res>2</res><msg>Wrong
                    // password</msg> gives onError(30, "Wrong password").
                    if (reply.result == 0)
                        listener.onFinished();
                    else
                        listener.onError(30, reply.msg);
                }

                @Override
                public void onError(int error, String text) {
                    // The download's own error code and text are replaced by the generic connect
                    // message.
                    listener.onError(30, context.getString(R.string.error_connect));
                }
            });

            // The load queue runs its tasks one at a time, so the request waits behind earlier
            // downloads.
            AsyncTaskQueue.getLoadInstance().addTask(task, false);
        } catch (IOException e) {
            listener.onError(30, context.getString(R.string.error_connect));
        }
    }

    private static class ReplyParser extends DefaultHandler {
        private StringBuilder valBuild = new StringBuilder();
        /**
         * Starts at 1 so that a reply without res counts as a failure.
         */
        private int result = 1;
        private String msg = "";

        @Override
        public void startElement(String uri, String local, String name, Attributes attributes) {
            // Clearing at each start tag gathers the text of each element on its own.
            valBuild.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String local, String name) {
            String val = valBuild.toString().trim();
            switch (name) {
                case "res":
                    result = Integer.valueOf(val);
                    break;
                case "msg":
                    msg = val;
                    break;
            }
        }
    }
}
