/*
 * Fetches a remote file's size by sending an HTTP HEAD request on a background thread and passing
 * the Content-Length value to a TypedTaskListener<Integer>. doInBackground builds the client,
 * switching to an https scheme registry when secure is set. It leaves either size with success, or
 * an error message, in volatile fields. onPostExecute reads those fields on the UI thread and
 * calls onFinished or onError. cancel marks the task and, if the queue is not running it, tells
 * the listener at once.
 */
package pl.melterel.template;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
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

public class FileSizeTask extends QueueAsyncTask
{
/**
 * Volatile because doInBackground writes these on a worker thread while onPostExecute and cancel
 * read them on the UI thread.
 */
private volatile String url;
private volatile String errorDescription;
private volatile boolean secure;
private volatile HttpRequestBase requestBase;
private volatile boolean canceled;
private volatile boolean success;
private volatile int size;

private volatile TypedTaskListener<Integer> listener;

private static final int bufSize = 0x10000;
private static final int timeout = 60000;
private ByteBuffer buf;

private static CookieStore cookieStore = new BasicCookieStore();
private static HttpContext localContext = new BasicHttpContext();

public FileSizeTask(String url, boolean secure)
{
	super();
    this.url = url; this.secure = secure;
}

public void setTaskListener (TypedTaskListener<Integer> listener)
{
	this.listener = listener;
}

@Override
protected Void doInBackground (Void... params)
{
	try
	{
		String actualUrl = url;
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			if (secure)
			{
				actualUrl = url.replace("http://", "https://");
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory((KeyStore) null);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				HttpParams httpParams = client.getParams();
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));
				// The new client reuses the first client's params but sends port 80 through plain
				// sockets and port 443 through the SSL factory.
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);
				client = new DefaultHttpClient(manager, httpParams);
			}
		}
		catch (NoSuchAlgorithmException e) {}
		catch (KeyManagementException e) {}
		catch (KeyStoreException e) {}
		catch (UnrecoverableKeyException e) {}

		// Connect and read timeouts of 60000 ms each are set on the request, not on the client.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		requestBase = new HttpHead(actualUrl);
		requestBase.setParams(httpParameters);
		// localContext is static, so every FileSizeTask runs with the same HTTP context.
		HttpResponse response = client.execute(requestBase, localContext);

		int code = response.getStatusLine().getStatusCode();
		// Codes of 400 and up become an exception that is caught below, so a 404 gives the
		// description "Server error. Status code: 404"; 3xx codes go on to the header read.
		if (code >= 400) throw new FileLoadTask.LoadTaskException(String.format("Server error. Status code: %d", code));

		// A missing header leaves the array empty, so index 0 throws. A value past
		// Integer.MAX_VALUE, such as 3000000000, throws NumberFormatException. Both end in the
		// catch below.
		size = Integer.valueOf(response.getHeaders("Content-Length")[0].getValue());
		// Set only after size has parsed, so onFinished is only reached with a parsed size.
		success = true;
	}
	catch (Exception e)
	{
		errorDescription = e.getMessage();
	}

	return null;
}

@Override
protected void onProgressUpdate (Integer... values)
{
	// Expects at least two values and forwards the first two to onProgress.
	if (listener != null) listener.onProgress(values[0], values[1]);
}

@Override
protected void onPostExecute (Void aVoid)
{
	// Any result that did not succeed, canceled or not, is sent as error 14.
	if (listener != null)
	{
		if (success)
		{
			listener.onFinished(size);
		}
		else
		{
			listener.onError(14, errorDescription);
		}
	}

	super.onPostExecute(aVoid);
}

@Override
protected void cancel ()
{
	canceled = true;
	// Only a task the queue is not running gets onCanceled from here.
	if (!queue.taskIsRunning(this) && listener != null) listener.onCanceled();
	super.cancel();
}
}
