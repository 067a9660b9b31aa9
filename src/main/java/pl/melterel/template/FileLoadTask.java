/*
 * Queued background task that sends an HTTP GET or POST and writes the response either into a
 * caller's byte stream or into a file at a path. Gzip responses are unpacked, progress is reported
 * about every half percent of maxProgress, and cancellation is checked after every read. In file
 * mode a tiny reply containing "disconnected" makes it ask ProdManager on the main thread to
 * reconnect, block until that finishes, and retry. At most three requests are made. onPostExecute
 * returns the shared buffer to its pool, deletes the file after a failure or cancel, and reports
 * finish, cancel or error code 14 to the listener.
 */
package pl.melterel.template;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class FileLoadTask extends QueueAsyncTask
{
    private static final String TAG = "FileLoadTask";
    /**
     * Milliseconds, used for both the connect and the socket read timeout.
     */
    private static final int timeout = 60000;
    private static final int bufSize = 65536;

    /**
     * Replies of at most this many bytes are read back and checked for the disconnected marker.
     */
    private static final int startLength = 20;

    /**
     * Fields are volatile because they are set on the calling thread and read on the background
     * thread, or the reverse.
     */
    private volatile String method;
    private volatile String url;
    private volatile HttpEntity content;
    private volatile boolean disconnected;
    private volatile boolean canceled;
    private volatile boolean success;
    private volatile String errorDescription;
    private volatile TaskListener listener;
    private volatile int maxProgress;
    private volatile String path;
    private volatile HttpRequestBase requestBase;
    private volatile ByteArrayOutputStream stream;
    private volatile boolean secure;
    private volatile Handler handler;

    /**
     * Passed to ProdManager.connect; the background thread waits on it until reconnection is
     * signalled.
     */
    private final Object lock = new Object();

    /**
     * Static, so every task shares one cookie store; cookies set by one response are sent with
     * later requests.
     */
    static private CookieStore cookieStore = new BasicCookieStore();
    static private HttpContext localContext;

    private ByteBuffer buf;

    static {
        localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    /**
     * Memory mode: the response is appended to stream and path stays null.
     */
    public FileLoadTask(String method, String url, ByteArrayOutputStream stream, HttpEntity content, boolean secure) {
        disconnected = false;

        this.method = method;
        this.url = url;
        this.stream = stream;
        this.content = content;
        this.secure = secure;

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * File mode: the response is written to path, which enables the disconnected check and the
     * retry loop.
     */
    public FileLoadTask(String method, String url, String path, HttpEntity content, boolean secure) {
        disconnected = false;

        this.method = method;
        this.url = url;
        this.path = path;
        this.content = content;
        this.secure = secure;

        handler = new Handler(Looper.getMainLooper());
    }

    public void setFileLoadTaskListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        int tryNo = 0;

        try {
            int count;
            DefaultHttpClient client = new DefaultHttpClient();
            String targetUrl = url;

            if (secure) {
                targetUrl = url.replace("http://", "https://");

                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = client.getParams();

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));

                ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, registry);

                client = new DefaultHttpClient(mgr, params);
            }

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            // The request asks for gzip. When the response says it is gzip-encoded, its entity is
            // wrapped so later reads get the unpacked bytes.
            client.addResponseInterceptor(new HttpResponseInterceptor() {
                public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                    HttpEntity entity = response.getEntity();
                    Header contentEncoding = entity.getContentEncoding();

                    if (contentEncoding != null) {
                        HeaderElement[] codecs = contentEncoding.getElements();

                        for (HeaderElement codec : codecs) {
                            if (codec.getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(new GzipDecompressingEntity(entity));
                                return;
                            }
                        }
                    }
                }
            });

            // Method names are matched without case; anything but GET or POST fails at once with a
            // LoadTaskException.
            if (method.toUpperCase().equals("GET"))
                requestBase = new HttpGet(targetUrl);
            else if (method.toUpperCase().equals("POST")) {
                requestBase = new HttpPost(targetUrl);

                if (content != null)
                    ((HttpPost)requestBase).setEntity(content);
            } else
                throw new LoadTaskException("Nieznana metoda: " + method);

            requestBase.setParams(httpParameters);
            requestBase.setHeader("Accept-Encoding", "gzip");

            // Buffer borrowed from ByteBufferBag; onPostExecute gives it back.
            buf = ByteBufferBag.getInstance().getBuffer(bufSize);
            int succ;

            do {
                succ = 0;
                HttpResponse response = client.execute(requestBase, localContext);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode < 400) {
                    // Progress is published once at least maxProgress / 200 new bytes are read,
                    // i.e. about every 0.5%. For maxProgress 1,000,000 that is every 5,000 bytes.
                    // Below 200 the step is 0, so every read is published.
                    int oneProc = maxProgress / 200;
                    int total = 0;
                    int progress = 0;
                    int oldProg = 0;

                    rbc = Channels.newChannel(response.getEntity().getContent());

                    if (path == null) {
                        while ((count = rbc.read(this.buf)) != -1) {
                            ((Buffer) buf).flip();
                            // After flip the data starts at index 0, so the first count bytes of
                            // the backing array are the ones just read.
                            this.stream.write(this.buf.array(), 0, count);
                            ((Buffer) this.buf).clear();
                            if (maxProgress > 0) {
                                progress += count;
                                if (progress - oldProg >= oneProc) {
                                    publishProgress(progress, maxProgress);
                                    oldProg = progress;
                                }
                            }

                            total += count;

                            if (canceled)
                                throw new LoadTaskException("Canceled");
                        }
                    } else {
                        fos = new FileOutputStream(path);

                        FileChannel fc = fos.getChannel();

                        while ((count = rbc.read(buf)) != -1) {
                            ((Buffer) buf).flip();
                            fc.write(buf);
                            ((Buffer) buf).clear();

                            if (maxProgress > 0) {
                                progress += count;
                                if (progress - oldProg >= oneProc) {
                                    publishProgress(progress, maxProgress);
                                    oldProg = progress;
                                }
                            }

                            total += count;

                            if (canceled)
                                throw new LoadTaskException("Canceled");
                        }

                        fos.close();
                        fos = null;
                    }

                    // An empty body is treated as a failure even with a success status.
                    if (total == 0)
                        throw new LoadTaskException("Brak danych");

                    // Only file mode checks for the disconnected marker; in memory mode
                    // disconnected keeps its constructor value false.
                    if (path != null)
                        if (total <= startLength) {
                            char[] buffer = new char[startLength];
                            Charset set = Charset.forName("UTF-8");
                            InputStreamReader reader = new InputStreamReader(new FileInputStream(path), set);
                            int charCount = reader.read(buffer);
                            reader.close();
                            disconnected = new String(buffer, 0, charCount).contains("disconnected");
                        } else
                            disconnected = false;

                    if (disconnected) {
                        // connect runs on the main looper while this thread blocks in lock.wait
                        // until something notifies lock.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ProdManager.getInstance().connect(lock);
                            }
                        });

                        synchronized (lock) {
                            lock.wait();
                        }
                    }

                    tryNo++;
                    // Tries 1 and 2 give succ 1 and the loop may repeat; the third gives succ 2
                    // and ends it. So a reply still disconnected after three requests becomes an
                    // error below.
                    succ = tryNo > 2 ? 2 : 1;
                } else
                    throw new LoadTaskException(String.format("Server error. Status code: %d", statusCode));
            } while (disconnected && tryNo <= 2);


            if (disconnected) {
                if (succ != 1)
                    throw new LoadTaskException("Nie można połączyć się z serwerem");
            }

            success = true;
        } catch (Exception e) {
            errorDescription = e.getMessage();
        }

        // The file and the channel are closed on every path; close errors are ignored.
        try {
            if (fos != null)
                fos.close();
            if (rbc != null)
                rbc.close();
        } catch (IOException e) {
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (listener != null) {
            // progress[0] is bytes read so far and progress[1] is maxProgress, as passed to
            // publishProgress.
            listener.onProgress(progress[0], progress[1]);
        }
    }

    @Override
    protected void onPostExecute(Void nothing) {
        if (buf != null)
            ByteBufferBag.getInstance().putBuffer(buf);

        if (listener != null) {
            if (success)
                listener.onFinished();
            else
                if (canceled) {
                    // A canceled or failed download may leave a partial file, so it is deleted
                    // before the listener is told.
                    if (path != null)
                        new File(path).delete();

                    listener.onCanceled();
                } else {
                    if (path != null)
                        new File(path).delete();

                    listener.onError(14, errorDescription);
                }
        }

        super.onPostExecute(nothing);
    }

    /**
     * Marks the task canceled once; later calls do nothing. If the queue reports the task is not
     * running, the listener is told here at once. A running task sees the flag after its next read
     * instead.
     */
    @Override
    protected void cancel() {
        if (!canceled) {
            canceled = true;

            if (queue != null)
                if (!queue.taskIsRunning(this) && listener != null) {
                    listener.onCanceled();
                }

            super.cancel();
        }
    }

    /**
     * Carries the text that becomes errorDescription and is handed to the listener's onError.
     */
    public static class LoadTaskException extends Exception {
        static final long serialVersionUID = 7771410248830800135L;

        public LoadTaskException(String desc) {
            super(desc);
        }
    }
}
