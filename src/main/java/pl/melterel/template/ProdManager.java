/*
 * Singleton that runs the app's startup exchange with the publication server and Google Play. It
 * posts a connect request and parses the XML reply, which supplies the URLs for later calls; it
 * then downloads and parses the issue list, the subscription list and the push registration reply,
 * and fetches store prices. Each download writes a file through a FileLoadTask on an
 * AsyncTaskQueue, and a matching process method parses that file with SAX on an AsyncTask and
 * reports to a TaskListener. SequenceLoader chains these steps in a fixed order, posting each next
 * step through the shared Handler and stopping on cancel or when a step passes an error on. init
 * must run first, since it sets the context, handler, directories and UDID the steps read, and the
 * connect step must come before any step that reads connectParser.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProdManager {

    private static final String TAG = "ProdManager";

    /**
     * Sole instance, created lazily by getInstance and dropped by clear.
     */
    private static ProdManager manager;

	/**
	 * Base for the fixed connect endpoint; the other server URLs used here come from the connect
	 * reply held by connectParser.
	 */
	private final String serverRoot = "http://app.publisher.example/iGazetyServer";
	private final String connectUrl = serverRoot + "/Android/User/Connect?application=[app]&version=[ver]&udid=[udid]&content=1";
	/**
	 * Target of the connect POST in loadConnectAsync; application, udid and version travel in the
	 * form body, not the query.
	 */
	private final String postConnectUrl = serverRoot + "/Android/User/Connect";

	/**
	 * The path helpers join these names to issuesDir, except notifyName, which goes under
	 * filesDir.
	 */
	private final String connectName = "connect.xml";
	/**
	 * Copy of the previous connect reply, kept so a start without a server can fall back to it.
	 */
	private final String backupConnectName = "backupConnect.xml";
	private final String issueListName = "issueList.xml";
	private final String refreshIssueListName = "refIssueList.xml";
	private final String purchaseListName = "purchaseList.xml";
	private final String notifyName = "notify.xml";

	/**
	 * Set by init; isInitialized treats a null context as not initialized.
	 */
	private Context context;
	/**
	 * Replaced by the installed version name in init and sent with every connect request.
	 */
	private String appVersion = "1.0";

	private File filesDir;

	private File issuesDir, favPrevDir;
	/**
	 * Created in init, so it posts to the looper of the thread that called init; SequenceLoader
	 * runs each step and each preview through it.
	 */
	private Handler handler;

	/**
	 * Reply of the latest connect parse; null until the first parse runs, which is why the URL
	 * getters fall back to an empty string.
	 */
	private ConnectParser connectParser;
	/**
	 * Registration that arrived before any connect reply existed; the lsSendRegistration step
	 * sends it and then clears it.
	 */
	private RegistrationRequest waitingRegistrationRequest;
	/**
	 * Null until a subscription list parses, and reset to null when a parse fails.
	 */
	private PurchaseListParser purchaseListParser;
	private BannerData bannerData;
	private Resources resources;
	/**
	 * Set true only after the connect POST succeeds; set false after a failed POST or, when a
	 * listener is present, a reply whose lg value is not 1. While false, issue list steps reuse
	 * files already on disk.
	 */
	private boolean connected;
	/**
	 * Replaced wholesale on the AsyncTask worker thread by processIssueListAsync; volatile so the
	 * main thread sees the new list.
	 */
	private volatile ArrayList<IssueManager> issueList;
	/**
	 * Extra observers of a full load, told about its outcome before the caller's own listener.
	 */
	private ArrayList<ServerTaskListener> fullLoadListeners = new ArrayList<ServerTaskListener>();
	/**
	 * Non-null only while a full load runs; each of the three outcome callbacks in loadFullAsync
	 * clears it.
	 */
	private SequenceLoader fullLoader;
	/**
	 * Rebuilt from issueList on each issue list parse, one provider per kept issue in list order.
	 */
	private ArrayList<IssueListProvider> issueListProviders = new ArrayList<IssueListProvider>();
	/**
	 * Weak, so registering here does not keep the listener alive; once it is collected,
	 * notifyStatusChanged does nothing.
	 */
	private WeakReference<IssueStatusChangedListener> issueStatusListener;


 // Singleton design pattern /////////////////////////////

	private ProdManager()
	{
	}

	/**
	 * Lazily creates the singleton; the instance stays bare until init runs.
	 */
	public static ProdManager getInstance()
	{
		if (manager == null)
			manager = new ProdManager();
		return manager;
	}

	/**
	 * Drops the singleton so the next getInstance starts from scratch; a SequenceLoader already
	 * running still refers to the old instance.
	 */
	public static void clear() {
		manager = null;
	}

	/**
	 * Needs both an instance and a context, so calling getInstance alone does not count as
	 * initialized.
	 */
	public static boolean isInitialized() {
		return manager != null && manager.context != null;
	}


 // Public  Methods //////////////////////////////////////

	// init
	public void init()
	{
		// Repeated init calls are no-ops until clear drops the instance.
		if(!isInitialized()) {
			context = CustomApplication.getContext();
			handler = new Handler();
			filesDir = context.getApplicationContext().getFilesDir();

			issuesDir = new File(filesDir.getPath() + "/issues");
			// The mkdir result is ignored; it is false when the directory already exists, the
			// usual case after the first launch.
			issuesDir.mkdir();

			favPrevDir = new File(filesDir.getPath() + "/favprev");
			favPrevDir.mkdir();

			appVersion = Utils.getVersionName(context);

			bannerData = new BannerData(this);
			resources = context.getResources();

		   // The UDID is created once and kept in AppPref, so later launches reuse the same value
		   // instead of reading device ids again.
		   if(AppPref.getInstance().getUdid().equals("")) {
			   // no UDID yet, get one of the two methods

			   // UDID is used for storing registrationId, authorization, access token etc.
			   // first try the device id
			   String udid = Utils.getDeviceId();
			   if(udid.equals("")) {
				   // fall back to the android id
				   udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			   }
				AppPref.getInstance().setUdid(udid);
			}
		}
	}

   // load
	private String getConnectPath()
	{
		// Downloaded server replies live in issuesDir; each load method writes to one of these
		// paths and the matching process method parses the same path.
		return issuesDir.getPath() + "/" + connectName;
	}

	private String getBackupConnectPath()
	{
		return issuesDir.getPath() + "/" + backupConnectName;
	}

	private String getIssueListPath()
	{
		return issuesDir.getPath() + "/" + issueListName;
	}

	private String getRefreshIssueListPath()
	{
		return issuesDir.getPath() + "/" + refreshIssueListName;
	}

	private String getPurchasePath()
	{
		return issuesDir.getPath() + "/" + purchaseListName;
	}

	private String getNotifyPath()
	{
		// The registration reply is stored in filesDir, not in issuesDir.
		return filesDir.getPath() + "/" + notifyName;
	}

	/**
	 * Starts the loader and returns it at once; results come only through listener, and the
	 * returned loader is what cancel acts on.
	 */
	private SequenceLoader loadSequenceAsync(LoadStep[] steps, Activity activity, ServerTaskListener listener)
	{
		SequenceLoader loader = new SequenceLoader(steps);
		loader.load(activity, listener);
		return loader;
	}

	/**
	 * Order matters: connect, pending registration, both banners, purchase restore, issue list,
	 * store prices, previews. The issue list step needs the URL from the connect reply, and the
	 * prices and previews steps walk the issueList that step builds.
	 */
	public void loadFullAsync(Activity activity, final ServerTaskListener listener)
	{
		fullLoader = loadSequenceAsync(new LoadStep[] {LoadStep.lsConnect, LoadStep.lsSendRegistration,
										 LoadStep.lsHorBanner, LoadStep.lsVertBanner, LoadStep.lsRestorePurchases,
										 LoadStep.lsIssueList, LoadStep.lsPrices, LoadStep.lsPreview }, activity,
			 new ServerTaskListener(listener) {
					// Only success marks app data as loaded; the error and cancel paths clear
					// fullLoader but leave that flag untouched.
					@Override
					public void onFinished() {
						fullLoader = null;
						CustomApplication.setDataLoaded(true);
						for(ServerTaskListener fullLoadListener : fullLoadListeners)
							fullLoadListener.onFinished();
						if(listener != null)
							listener.onFinished();
					}

					@Override
					public void onError(int code, String error) {
						fullLoader = null;
						for(ServerTaskListener fullLoadListener : fullLoadListeners)
							fullLoadListener.onError(code, error);
						if(listener != null)
							listener.onError(code, error);
					}

					@Override
					public void onCanceled() {
						fullLoader = null;
						for(ServerTaskListener fullLoadListener : fullLoadListeners)
							fullLoadListener.onCanceled();
						if(listener != null)
							listener.onCanceled();
					}
			 });
	}

	/**
	 * Sets the loader's cancel flag only; the step in progress is not interrupted, and onCanceled
	 * is reported at the next step or preview boundary.
	 */
	public void cancelFullLoading()
	{
		if(fullLoader != null)
			fullLoader.cancel();
	}

	/**
	 * A null issueList is skipped, so this can run before any issue list exists.
	 */
	public void cancelAll()
	{
		cancelFullLoading();
		if(issueList != null)
			for(IssueManager issue : issueList)
				issue.cancelAll();
	}

	/**
	 * Reconnects, then re-reads subscription flags for known issues; without a connection the
	 * refresh step is skipped and the chain still finishes. No Activity is passed because neither
	 * step needs one.
	 */
	public void refreshSubscriptionsAsync(final ServerTaskListener listener)
	{
		loadSequenceAsync(new LoadStep[] {LoadStep.lsConnect, LoadStep.lsRefreshSubscriptions }, null, listener);
	}

	/**
	 * Downloads and parses the subscription product list, then asks Google Play for subscription
	 * prices and copies each matching price and SkuDetails onto the SubsData with the same id.
	 */
	public void loadAvailableSubscriptionsAsync(final ServerTaskListener listener)
	{
		loadSequenceAsync(new LoadStep[] {LoadStep.lsSubscriptions}, null,
			 new ServerTaskListener(listener) {
				 @Override
				 public void onFinished() {
					 final ArrayList<SubsData> list = getPurchaseList();
					 // A null list means no purchase list was parsed, and the listener finishes
					 // without prices.
					 if (list != null) {
						 ArrayList<String> prodIds = new ArrayList<String>();
						 for (SubsData data : list)
							 prodIds.add(data.id);

						 // getting prices from Google Play
						 PurchaseManager.getInstance().getPricesAsync(prodIds, BillingClient.SkuType.SUBS,
								 new GetPricesListener() {
									 @Override
									 public void onFinished(List<SkuDetails> skuDetails) {
										 // Matches every product against every returned SKU; a SKU
										 // with no product is ignored, and a product with no SKU
										 // keeps the price parsed from the server list.
										 for (SubsData subsData : list)
											 for (SkuDetails skuDet : skuDetails)
												 if (skuDet.getSku().equals(subsData.id)) {
													 subsData.price = skuDet.getPrice();
													 subsData.skuDetails = skuDet;
												 }
										 if (listener != null)
											 listener.onFinished();
									 }

									 @Override
									 public void onError(int code, String error) {
										 if (listener != null)
											 listener.onError(code, error);
									 }
								 });

					 } else if (listener != null)
						 listener.onFinished();
				 }

				 @Override
				 public void onError(int code, String error) {
					 if (listener != null)
						 listener.onError(code, error);
				 }
			 });
	}

	/**
	 * For a caller that blocks on lock: a thread waiting on that monitor is woken with notify on
	 * finish, error or cancel alike, so the waiter has to read the connection state itself
	 * afterwards.
	 */
	public void connect(final Object lock)
	{
		loadSequenceAsync(new LoadStep[] {LoadStep.lsConnect}, null,
						new ServerTaskListener() {
							@Override
							public void onFinished() {
								synchronized (lock) {
									lock.notify();
								}
							}
							@Override
							public void onError(int code, String error) {
								synchronized (lock) {
									lock.notify();
								}
							}
							@Override
							public void onCanceled() {
								synchronized (lock) {
									lock.notify();
								}
							}
						});
	}

	// connect
	public void loadConnectAsync(final TaskListener listener)
	{
		// Returns without calling the listener once the application is terminating.
		if(CustomApplication.isTerminating())
			return;
			
		try
		{
			// checking if connect.xml exists
			File saveConnect = new File(getConnectPath());
			// The backup is taken before the POST because the download writes to the same connect
			// path.
			if(saveConnect.exists())
				Utils.CopyFile(getConnectPath(), getBackupConnectPath()); // copy connect.xml to backupConnect.xml

			//do connect with server
			String udid = AppPref.getInstance().getUdid();
			// Form body: application from AppConfig, the stored UDID, and the version read in
			// init.
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("application", AppConfig.getServerApp()));
			params.add(new BasicNameValuePair("udid", udid));
			params.add(new BasicNameValuePair("version", appVersion));
			FileLoadTask loadTask = new FileLoadTask("POST", postConnectUrl, getConnectPath(),
													new UrlEncodedFormEntity(params, "UTF-8"), true);
			loadTask.setFileLoadTaskListener(new TaskListener(listener)
			{
				@Override
				public void onFinished() {
					// This is the only place connected becomes true.
					connected = true; // online
					if(listener != null)
						listener.onFinished();
				}
	
				@Override
				public void onError(int code, String error) {
					// Restoring the backup over connect.xml and reporting success lets
					// processConnectAsync parse the cached reply, while connected stays false so
					// later steps read cached files.
					connected = false; // offline
					//check backupConnect.xml
					File saveBackupConnect = new File(getBackupConnectPath());
					if(saveBackupConnect.exists())
					{
						try {
							// A failed copy is ignored and still reported as finished; the parse
							// step then meets whatever connect.xml holds.
							Utils.CopyFile(getBackupConnectPath(), getConnectPath());
						} catch (IOException ignored) { }
						
						if(listener != null)
							listener.onFinished();
						return;
					}
	
					// if backupConnect.xml doesn't exist then send info to listener
					String errText = resources.getString(R.string.error_connect);
					// Code 1 here; the same code is used when the request cannot be built and when
					// the server rejects the connect.
					if(listener != null)
						listener.onError(1, errText);
				}
			});
	
			// Connect downloads use their own queue instance, separate from the load queue used
			// for lists and registration.
			AsyncTaskQueue.getConnectInstance().addTask(loadTask, false);
		}
		catch (IOException e)
		{
			// Reached when copying the current reply to the backup or encoding the form body
			// throws.
			if(listener != null)
				listener.onError(1, resources.getString(R.string.error_server_connect));
		}
	}
	
	// process connect
	private void processConnectAsync(final TaskListener listener)
	{
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... arg)
			{
				try
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					// connectParser is replaced before parsing, so after a failed parse it holds a
					// partly filled or empty reply and every URL getter reads from that.
					connectParser = new ConnectParser();
					sp.parse(new File(getConnectPath()), connectParser);
					return true;
				}
				catch (ParserConfigurationException ignored) { }
				catch (SAXException ignored) { }
				catch (IOException ignored) { }
	
				return false;
			}
	
			@Override
			protected void onPostExecute(Boolean success)
			{
				// With a null listener the outcome is dropped and connected is left as it was.
				if(listener != null) {
					if(success) {
						if(connectParser.getConnected() == 1) {
							listener.onFinished();
						}
						else
						{
							connected = false;
							String error = resources.getString(R.string.error_server_connect);
							// Example: a reply with lg 0 and info text X yields the connect error
							// string, a newline, then X.
							error += "\n" + connectParser.getInfo();
							listener.onError(1, error);
						}
					}
					else
					{
						connected = false;
						String error = resources.getString(R.string.error_server_connect);
						error += "\n" + resources.getString(R.string.server_bad_answer);
						listener.onError(3, error);
					}
				}
			}
		};
	
		asyncTask.execute();
	}

	// banner
	private void loadBannerAsync(boolean horBan, final TaskListener listener)
	{
		if(CustomApplication.isTerminating())
			return;
			
		bannerData.getBannerAsync(horBan, listener);
	}

	// issue list
	private void loadIssueListAsync(final TaskListener listener, String path)
	{
		if(CustomApplication.isTerminating())
			return;
			
		if(connected) {
			FileLoadTask loadTask = new FileLoadTask("GET", connectParser.getIssueListUrl(), path, null, true);
			loadTask.setFileLoadTaskListener(new TaskListener(listener)
			{
				@Override
				public void onFinished() {
					if (listener != null)
						listener.onFinished();
				}

				@Override
				public void onError(int code, String error) {

					//if no connection then send info to listener
					String errText = resources.getString(R.string.error_connect);
					if (listener != null)
						listener.onError(4, errText);
				}
			});

			AsyncTaskQueue.getLoadInstance().addTask(loadTask, false);
		}
		else
		{
			if(listener != null) {
				File issueList = new File(path);
				if(issueList.exists())
					listener.onFinished();
				else
					listener.onError(4, resources.getString(R.string.error_issue_list));
			}
		}
	}
	
	// process issue list
	private void processIssueListAsync(final TaskListener listener)
	{
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... arg)
			{
				try
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					IssueListParser issueListParser = new IssueListParser();
					sp.parse(new File(getIssueListPath()), issueListParser);
					issueList = issueListParser.getIssueList();

					// Walks backwards so a removal does not shift entries still to be checked;
					// e.g. with five issues, removing index 3 leaves index 2 next and unchanged.
					for(int i = issueList.size()-1; i>=0; i--) {
						if(issueList.get(i).ePubFormat == null && issueList.get(i).pdfFormat == null)
							issueList.remove(i);
					}

					FilesDatabase.getInstance().addIssues(issueList);
					FilesDatabase.getInstance().getDownloadedIssues(context, issueList);

					// Cleared first so the providers match the filtered list one to one.
					issueListProviders.clear();
					for(IssueManager issue : issueList) {
						issueListProviders.add(issue.getListProvider());
						issue.computeCurrentStatus();
					}

					return true;
				}
				catch (ParserConfigurationException ignored) { }
				catch (SAXException ignored) { }
				catch (IOException ignored) { }

				return false;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				if(listener != null) {
					if(success) {
						listener.onFinished();
					}
					else
					{
						String error = resources.getString(R.string.error_issue_list);
						error += "\n" + resources.getString(R.string.server_bad_answer);
						// Code 5 covers any parse failure of the issue list, including a missing
						// file.
						listener.onError(5, error);
					}
				}
			}
		};

		asyncTask.execute();
	}

	// process refresh issue list
	private void processRefreshIssueListAsync(final TaskListener listener)
	{
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... arg)
			{
				try
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					RefreshIssueListParser refreshIssueListParser = new RefreshIssueListParser();
					sp.parse(new File(getRefreshIssueListPath()), refreshIssueListParser);
					return true;
				}
				catch (ParserConfigurationException ignored) { }
				catch (SAXException ignored) { }
				catch (IOException ignored) { }

				return false;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				if(listener != null) {
					if(success) {
						listener.onFinished();
					}
					else
					{
						String error = resources.getString(R.string.error_issue_list);
						error += "\n" + resources.getString(R.string.server_bad_answer);
						listener.onError(5, error);
					}
				}
			}
		};

		asyncTask.execute();
	}

	// purchase list
	private void loadSubscriptionListAsync(final TaskListener listener)
	{
		FileLoadTask loadTask = new FileLoadTask("GET", connectParser.getPurchaseListUrl(), getPurchasePath(), null, true);
		loadTask.setFileLoadTaskListener(new TaskListener(listener)
		{
			// Only onError is overridden; finishing is left to the TaskListener built around
			// listener.
			@Override
			public void onError(int code, String error) {

				//if no connection then send info to listener
				String errText = resources.getString(R.string.error_connect);
				if(listener != null)
					listener.onError(10, errText);
			}
		});

		AsyncTaskQueue.getLoadInstance().addTask(loadTask, false);
	}

	// process subscription list
	private void processSubscriptionListAsync(final TaskListener listener)
	{
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... arg)
			{
				try
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					purchaseListParser = new PurchaseListParser();
					sp.parse(new File(getPurchasePath()), purchaseListParser);
					return true;
				}
				catch (ParserConfigurationException ignored) { }
				catch (SAXException ignored) { }
				catch (IOException ignored) { }

				purchaseListParser = null;
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				if(listener != null) {
					if(success) {
						listener.onFinished();
					}
					else
					{
						String error = resources.getString(R.string.error_purchase_list);
						error += "\n" + resources.getString(R.string.server_bad_answer);
						listener.onError(11, error);
					}
				}
			}
		};

		asyncTask.execute();
	}

	/**
	 * Collects the non-empty product ids of all issues and asks Google Play for in-app prices;
	 * matched prices and SkuDetails go onto the issues, and FilesDatabase saves them and then
	 * reports to listener.
	 */
	public void loadIssuesPricesAsync(final ServerTaskListener listener)
	{
		ArrayList<String> prodIds = new ArrayList<String>();
		// issueList must already exist; in the full load the lsIssueList step runs before
		// lsPrices.
		for(IssueManager issue : issueList)
			if(!issue.productId.equals(""))
				prodIds.add(issue.productId);

		// getting issue prices from Google Play
		PurchaseManager.getInstance().getPricesAsync(prodIds, BillingClient.SkuType.INAPP, new GetPricesListener()
				{
					@Override
					public void onFinished(List<SkuDetails> skuDetails) {
						// Keyed by productId, so when several issues share an id only the last one
						// in the list receives the price.
						Hashtable<String, IssueManager> productIssueHash = new Hashtable<String, IssueManager>();
						for(IssueManager issue : issueList) {
							productIssueHash.put(issue.productId, issue);
						}

						for(SkuDetails skuDet : skuDetails)
							if(productIssueHash.containsKey(skuDet.getSku())) {
								IssueManager issue = productIssueHash.get(skuDet.getSku());
								issue.storePrice = skuDet.getPrice();
								issue.skuDetails = skuDet;
							}

						// saves issue list with store prices to database
						FilesDatabase.getInstance().saveStorePricesAsync(issueList, listener);
					}

					@Override
					public void onError(int code, String error) {
						// A failed lookup is reported as finished, so the full load goes on and
						// issues keep no store price.
						if(listener != null)
							listener.onFinished();
					}
		});
	}

	// notify
	public void sendRegistrationIdAsync(final Context context, final String registrationId, final TaskListener listener)
	{
		if(CustomApplication.isTerminating())
			return;

		if(connectParser != null) {
			sendRegistrationAsync(context, registrationId, new TaskListener(listener) {
				@Override
				public void onFinished() {
					// After a successful POST, the reply file is parsed to decide whether the id
					// counts as sent.
					processRegistrationAsync(listener);
				}

				@Override
				public void onError(int code, String error) {
					if(listener != null)
						listener.onError(code, error);
				}
			});
		}
		else {
			waitingRegistrationRequest = new RegistrationRequest(context, registrationId, listener);
		}
	}

	private void sendRegistrationAsync(final Context context, final String registrationId, final TaskListener listener)
	{
		// An empty notify URL from the connect reply takes the else branch with code 16.
		if(connectParser.getNotifyUrl().length() > 0) {

			// send registration data to server
			String udid = AppPref.getInstance().getUdid();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("platform", "Android"));
			params.add(new BasicNameValuePair("application", AppConfig.getServerApp()));
			params.add(new BasicNameValuePair("udid", udid));
			params.add(new BasicNameValuePair("token", registrationId));

			try {
				FileLoadTask loadTask = new FileLoadTask("POST", connectParser.getNotifyUrl(), getNotifyPath(),
						new UrlEncodedFormEntity(params, "UTF-8"), true);
				loadTask.setFileLoadTaskListener(new TaskListener(listener) {
					@Override
					public void onError(int code, String error) {
						String errText = context.getString(R.string.error_connect);
						if (listener != null)
							listener.onError(16, errText);
					}
				});

				AsyncTaskQueue.getLoadInstance().addTask(loadTask, false);

			}
			catch (UnsupportedEncodingException e) {
			}
		}
		else if (listener != null)
			// the server takes no registration, so it can't be sent
			listener.onError(16, context.getString(R.string.error_notify));
	}

	/**
	 * Parses the registration reply and stores whether it was accepted; any parsable file counts
	 * as success for the listener, and only a parse failure gives code 17.
	 */
	private void processRegistrationAsync(final TaskListener listener)
	{
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... arg)
			{
				try
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					RegistrationParser registrationParser = new RegistrationParser();
					sp.parse(new File(getNotifyPath()), registrationParser);
					// Only a res value of 0 marks the id as sent; a reply lacking res keeps the
					// parser's default of 1 and is stored as not sent.
					AppPref.getInstance().setRegistrationIdSent(registrationParser.getResult() == 0);
					return true;
				}
				catch (ParserConfigurationException ignored) { }
				catch (SAXException ignored) { }
				catch (IOException ignored) { }

				return false;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				if(listener != null) {
					if(success) {
						listener.onFinished();
					}
					else
					{
						String error = context.getString(R.string.error_notify);
						error += "\n" + context.getString(R.string.server_bad_answer);
						listener.onError(17, error);
					}
				}
			}
		};

		asyncTask.execute();
	}

// getters ///////////////////////////////////////////////

	public String getIssueNameBySku(String sku) {
		// Only issues whose SkuDetails were filled by the prices step can match; returns an empty
		// string when none does.
		for(IssueManager issue : issueList) {
			if(issue.skuDetails != null && issue.skuDetails.getSku().equals(sku))
				return issue.issName;
		}

		return "";
	}

	public IssueManager findIssueByGuid(String guid) {
		int index = findIssueIndexByGuid(guid);
		return index >= 0 ? issueList.get(index) : null;
	}

	/**
	 * Linear scan returning the index of the first issue with an equal guid, or -1.
	 */
	public int findIssueIndexByGuid(String guid) {
		for(int i = 0; i < issueList.size(); i++)
			if(issueList.get(i).guid.equals(guid))
				return i;

		return -1;
	}

	public BannerData getBannerData() {
		return bannerData;
	}

	public File getFilesDir() {
		return filesDir;
	}

	public File getIssuesDir() {
		return issuesDir;
	}

	public File getFavPrevDir() {
		return favPrevDir;
	}

	/**
	 * These URL getters return an empty string until a connect reply has been parsed.
	 */
	public String getAuthorizeUrl() {
		return connectParser != null ? connectParser.getAuthorizeUrl() : "";
	}

	public String getDeAuthorizeUrl() {
		return connectParser != null ? connectParser.getDeauthorizeUrl() : "";
	}

	public String getCheckPurchaseUrl() {
		return connectParser != null ? connectParser.getCheckPurchseUrl() : "";
	}

	public String getVerifyPurchaseUrl() {
		return connectParser != null ? connectParser.getVerifyPurchaseUrl() : "";
	}

	public String getSaveUrl() {
		return connectParser != null ? connectParser.getSaveUrl() : "";
	}

	public String getCrashLogUrl() {
		return connectParser != null ? connectParser.getCrashLogUrl() : "";
	}

	/**
	 * Null until a purchase list parses successfully.
	 */
	public ArrayList<SubsData> getPurchaseList() {
		return purchaseListParser != null ? purchaseListParser.getPurchaseList() : null;
	}

	/**
	 * 0 when no connect reply has been parsed.
	 */
	public int getSubscriptionProducts() {
		return connectParser != null ? connectParser.getSubscriptionProducts() : 0;
	}

	public String getLicText() {
		return connectParser != null ? connectParser.getLicText() : "";
	}

	public String getBannerHorUrl() {
		return connectParser != null ? connectParser.getBannerHorUrl() : "";
	}

	public String getBannerVertUrl() {
		return connectParser != null ? connectParser.getBannerVertUrl() : "";
	}

	public String getBannerTapUrl() {
		return connectParser != null ? connectParser.getBannerTapUrl() : "";
	}

	/**
	 * True from the start of loadFullAsync until its finish, error or cancel callback.
	 */
	public boolean isFullLoading() {
		return fullLoader != null;
	}

	public ArrayList<IssueListProvider> getIssueListProviders() {
		return issueListProviders;
	}

	public Handler getHandler() {
		return handler;
	}

	public ArrayList<IssueManager> getIssueList() {
		return issueList;
	}

	public void setIssueStatusListener(IssueStatusChangedListener listener) {
		issueStatusListener = new WeakReference<IssueStatusChangedListener>(listener);
	}

	/**
	 * Does nothing if no listener was set or it has been collected.
	 */
	public void notifyStatusChanged(IssueManager issue, IssueStatus oldStatus) {
		if(issueStatusListener != null && issueStatusListener.get() != null)
			issueStatusListener.get().onStatusChanged(issue, oldStatus);
	}

	public String getApplicationShareUrl() {
		return connectParser != null ? connectParser.getApplicationShareUrl() : "";
	}

	public String getApplicationShareText() {
		return connectParser != null ? connectParser.getApplicationShareText() : "";
	}

	/**
	 * Needs a connect reply with both a non-empty share URL and non-empty share text.
	 */
	public boolean isSharingEnabled() {
		return connectParser != null && connectParser.getApplicationShareUrl().length() > 0 &&
				connectParser.getApplicationShareText().length() > 0;
	}

 // Private Classes ///////////////////////////////////////

	private class ConnectParser extends DefaultHandler
	{
		/**
		 * SAX handler for the connect reply: each element's trimmed text goes to the field its tag
		 * name selects, unknown tags are ignored, and fields whose tag never appears keep their
		 * defaults. The buffer is cleared at each start tag, so at an end tag it holds the text
		 * since the last element began.
		 */
		private StringBuilder valBuild = new StringBuilder();

		// values loaded from parsing
		private int connected;
		private String info;
		private String issueListUrl = "";
		private String authorizeUrl = "";
		private String deauthorizeUrl = "";
		private String checkPurchaseUrl = "";
		private String verifyPurchaseUrl = "";
		private String purchaseListUrl = "";
		private String daysToEnd = "";
		private String startDate = "";
		private String endDate = "";
		private String licText = "";
		private String buttonTitle = "";
		private String buttonSubtitle = "";
		private String buttonUrl = "";
		private String saveUrl = "";
		private String crashLogUrl = "";
		private String notifyUrl = "";
		private int subscriptionProducts;
		private String bannerHorUrl = "";
		private String bannerVertUrl = "";
		private String bannerTapUrl = "";

		/**
		 * Store-specific banner URLs; in the banner getters a non-empty Google Play one overrides
		 * the generic one.
		 */
		private String bannerGooglePlayHorUrl = "";
		private String bannerGooglePlayVertUrl = "";
		private String bannerGooglePlayTapUrl = "";

		private String bannerSamsungAppsHorUrl = "";
		private String bannerSamsungAppsVertUrl = "";
		private String bannerSamsungAppsTapUrl = "";

		private String applicationShareUrl = "";
		private String applicationShareText = "";

		@Override
		public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException
		{
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String local, String name) throws SAXException
		{
			String val = valBuild.toString().trim();
			
			switch (name) {
				case "lg":
					// This is the parser's own connected value, not the outer flag; it only feeds
					// getConnected.
					connected = Integer.valueOf(val);
					break;
				case "i":
					info = val;
					break;
				case "bil":
					issueListUrl = val;
					break;
				case "au":
					authorizeUrl = val;
					break;
				case "dau":
					deauthorizeUrl = val;
					break;
				case "cpcm":
					checkPurchaseUrl = val;
					break;
				case "vp":
					verifyPurchaseUrl = val;
					break;
				case "pl":
					purchaseListUrl = val;
					break;
				case "dte":
					daysToEnd = val;
					break;
				case "sta":
					startDate = val;
					break;
				case "sto":
					endDate = val;
					break;
				case "lic":
					licText = val;
					break;
				case "wbt":
					buttonTitle = val;
					break;
				case "wbst":
					buttonSubtitle = val;
					break;
				case "wbu":
					buttonUrl = val;
					break;
				case "st":
					saveUrl = val;
					break;
				case "cl":
					crashLogUrl = val;
					break;
				case "nut":
					notifyUrl = val;
					break;
				case "sp":
					subscriptionProducts = Integer.valueOf(val);
					break;
				case "bah":
					bannerHorUrl = val;
					break;
				case "bav":
					bannerVertUrl = val;
					break;
				case "bau":
					bannerTapUrl = val;
					break;
				case "bagph":
					bannerGooglePlayHorUrl = val;
					break;
				case "bagpv":
					bannerGooglePlayVertUrl = val;
					break;
				case "bagpu":
					bannerGooglePlayTapUrl = val;
					break;
				case "basah":
					bannerSamsungAppsHorUrl = val;
					break;
				case "basav":
					bannerSamsungAppsVertUrl = val;
					break;
				case "basau":
					bannerSamsungAppsTapUrl = val;
					break;
				case "al":
					applicationShareUrl = val;
					break;
				case "sm":
					applicationShareText = val;
					break;
			}

		}

// getters ///////////////////////////////////////////////

		public int getConnected() {
			return connected;
		}
		public String getInfo() {
			return info;
		}

		public String getIssueListUrl () {
			return issueListUrl;
		}

		public String getAuthorizeUrl () {
			return authorizeUrl;
		}

		public String getDeauthorizeUrl () {
			return deauthorizeUrl;
		}

		public String getCheckPurchseUrl() {
			return checkPurchaseUrl;
		}

		public String getVerifyPurchaseUrl() {
			return verifyPurchaseUrl;
		}

		public String getPurchaseListUrl() {
			return purchaseListUrl;
		}

		public int getDaysToEnd() {
			return Integer.valueOf(daysToEnd);
		}

		/**
		 * Keeps the first ten characters, or returns an empty string when the tag was absent or
		 * empty.
		 */
		public String getStartDate() {
			return startDate.length() > 0 ? startDate.substring(0, 10) : "";
		}

		public String getEndDate() {
			return endDate.length() > 0 ? endDate.substring(0, 10) : "";
		}

		public String getLicText() {
			return licText;
		}

		public String getButtonTitle() {
			return buttonTitle;
		}

		public String getButtonSubtitle() {
			return buttonSubtitle;
		}

		public String getButtonUrl() {
			return buttonUrl;
		}

		public String getSaveUrl() {
			return saveUrl;
		}

		public String getCrashLogUrl() {
			return crashLogUrl;
		}

		public String getNotifyUrl() {
			return notifyUrl;
		}

		public int getSubscriptionProducts() {
			return subscriptionProducts;
		}

		/**
		 * A non-empty Google Play URL wins; otherwise the generic URL, which may itself be empty.
		 */
		public String getBannerHorUrl() {
			return bannerGooglePlayHorUrl.length() > 0 ? bannerGooglePlayHorUrl : bannerHorUrl;
		}

		public String getBannerVertUrl() {
			return bannerGooglePlayVertUrl.length() > 0 ? bannerGooglePlayVertUrl : bannerVertUrl;
		}

		public String getBannerTapUrl() {
			return bannerGooglePlayTapUrl.length() > 0 ? bannerGooglePlayTapUrl : bannerTapUrl;
		}

		public String getApplicationShareUrl() {
			return applicationShareUrl;
		}

		public String getApplicationShareText() {
			return applicationShareText;
		}
	}

	private class IssueListParser extends DefaultHandler
	{
		/**
		 * Builds IssueManager objects: an i start tag opens a new issue that later child tags fill
		 * until the next i starts, and the i end tag calls init on it with the outer context.
		 */
		private StringBuilder valBuild = new StringBuilder(300);
		private ArrayList<IssueManager> issueList = new ArrayList<IssueManager>();
		private IssueManager currIssue;

		@Override
		public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException
		{
			if(name.equals("i"))
			{
				currIssue = new IssueManager();
				issueList.add(currIssue);
			}
			
			// The ep and pd start tags give the issue a format even when no modification date
			// follows.
			if(name.equals("ep"))
			{
				currIssue.ePubFormat = new IssueManager.EPubFormat(currIssue);
			}
			
			if(name.equals("pd"))
			{
				currIssue.pdfFormat = new IssueManager.PdfFormat(currIssue);
			}

			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String local, String name) throws SAXException
		{
			String val = valBuild.toString().trim();
			switch (name)
			{
				case "i":
					currIssue.init(context, null);
					break;

				case "g":
					currIssue.guid = val;
					break;

				case "d":
					// Only the first ten characters of the date are kept.
					currIssue.date = val.substring(0, 10);
					break;

				case "ds":
					currIssue.dateStr = val;
					break;

				case "n":
					currIssue.issName = val;
					break;

				case "de":
					currIssue.issDesc = val;
					break;

				case "ic":
					currIssue.icUrl = val;
					break;

				case "s":
					// Only the exact text 1 marks the issue as subscribed.
					currIssue.isSubscribed = val.equals("1");
					break;

				case "pr":
					currIssue.serverPrevUrl = val;
					break;

				case "spi":
					currIssue.productId = val;
					break;

				case "emd":
					// A format created here replaces any made earlier by an ep or pd start tag, so
					// the instance carrying the date is the one kept.
					currIssue.ePubFormat = new IssueManager.EPubFormat(currIssue);
					currIssue.ePubFormat.serverModDate = Utils.dateToUTC(val);
					break;

				case "pdmd":
					currIssue.pdfFormat = new IssueManager.PdfFormat(currIssue);
					currIssue.pdfFormat.serverModDate = Utils.dateToUTC(val);
					break;

				case "pc":
					currIssue.price = val;
					break;
			}
		}

		public ArrayList<IssueManager> getIssueList() {
			return issueList;
		}
	}

	private class RefreshIssueListParser extends DefaultHandler
	{
		private StringBuilder valBuild = new StringBuilder(300);
		/**
		 * Values from the g and s tags wait here until the i end tag applies them; they are not
		 * reset between items, so an item lacking either tag reuses the previous item's value.
		 */
		private String currGuid = "";
		private String currIsSubscribed = "";

		@Override
		public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException
		{
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String local, String name) throws SAXException
		{
			String val = valBuild.toString().trim();
			switch (name)
			{
				case "g":
					currGuid = val;
					break;

				case "s":
					currIsSubscribed = val;
					break;

				case "i": {
					// Unknown guids are skipped, and issues absent from the refresh list keep
					// their old flag.
					IssueManager currIssue = findIssueByGuid(currGuid);
					if(currIssue != null)
						currIssue.updateSubscribed(currIsSubscribed.equals("1"));
					break;
				}
			}
		}
	}

	private class PurchaseListParser extends DefaultHandler
	{
		private StringBuilder valBuild = new StringBuilder(300);
		/**
		 * An sp start tag opens a SubsData, child tags fill it and the sp end tag closes it;
		 * endDocument then orders the whole list through SubsData.sort.
		 */
		private ArrayList<SubsData> purchaseList = new ArrayList<SubsData>();
		private SubsData subsData;

		@Override
		public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException
		{
			if(name.equals("sp"))
			{
				subsData = new SubsData();
				purchaseList.add(subsData);
			}
			
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String local, String name) throws SAXException
		{
			String val = valBuild.toString().trim();
			switch (name)
			{
				case "sp":
					subsData = null;
					break;

				case "id":
					subsData.id = val;
					break;

				case "t":
					subsData.title = val;
					break;

				case "p":
					subsData.price = val;
					break;

				case "s":
					// The sort key is parsed as an integer.
					subsData.sort = Integer.valueOf(val);
					break;
			}
		}

		@Override
		public void endDocument() throws SAXException {
			SubsData.sort(purchaseList);
		}

		public ArrayList<SubsData> getPurchaseList() {
			return purchaseList;
		}
	}

	private class RegistrationParser extends DefaultHandler
	{
		private StringBuilder valBuild = new StringBuilder(300);
		private String msg = "";
		/**
		 * Starts at 1, so only an explicit res of 0 counts as accepted.
		 */
		private int result = 1;

		@Override
		public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException
		{
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String local, String name) throws SAXException
		{
			String val = valBuild.toString().trim();
			switch (name)
			{
				case "msg":
					msg = val;
					break;

				case "res":
					result = Integer.valueOf(val);
					break;
			}
		}

// getters //////////////////////////////////////////

		public String getMsg() {
			return msg;
		}

		public int getResult() {
			return result;
		}
	}

	/**
	 * Runs LoadStep values one at a time: each step's callback calls executeNextStep, which
	 * reports onLoadStepFinished, checks the cancel flag and posts the next step to the handler.
	 */
	private class SequenceLoader {
		private LoadStep[] steps;
		/**
		 * Position of the step in progress; -1 before the first step.
		 */
		private int index;
		/**
		 * Position in issueList during the preview step; -1 before the first preview.
		 */
		private int previewIndex;
		/**
		 * Set by cancel from any thread and read at each step and preview boundary.
		 */
		private volatile boolean canceled;
		/**
		 * Used only by the purchase restore step; cleared on every outcome so the loader stops
		 * referring to the Activity.
		 */
		private Activity activity;

		public SequenceLoader(LoadStep[] steps) {
			this.steps = steps;
		}

		public void load(Activity activity, final ServerTaskListener listener) {
			this.activity = activity;
			// Starting at -1 makes the first executeNextStep skip the step-finished report and
			// advance to index 0.
			index = -1;

			executeNextStep(new ServerTaskListener(listener) {
				@Override
				public void onFinished() {
					SequenceLoader.this.activity = null;
					if(listener != null)
						listener.onFinished();
				}

				@Override
				public void onError(int code, String error) {
					SequenceLoader.this.activity = null;
					if(listener != null)
						listener.onError(code, error);
				}

				@Override
				public void onCanceled() {
					SequenceLoader.this.activity = null;
					if(listener != null)
						listener.onCanceled();
				}

			});
		}

		public void cancel() {
			canceled = true;
		}

		private void executeLoadStep(final ServerTaskListener listener) {
			// A cancel that arrived before this step started reports onCanceled without running
			// it.
			if(canceled) {
				if(listener != null)
					listener.onCanceled();
			}
			else
				switch (steps[index])
				{
					case lsConnect:
						// Only onFinished is overridden here, to start parsing; a download error
						// is left to the ServerTaskListener built around listener.
						loadConnectAsync(new ServerTaskListener(listener) {
							@Override
							public void onFinished() {
								processConnectAsync(new ServerTaskListener(listener) {
									@Override
									public void onFinished() {
										executeNextStep(listener);
									}

									@Override
									public void onError(int code, String error) {
										if(listener != null)
											listener.onError(code, error);
									}
								});
							}
						});
						break;

					case lsSendRegistration:
						// Sends a registration parked before any connect reply; its own listener
						// is told of success, and the parked request is cleared before the chain
						// moves on.
						if(waitingRegistrationRequest != null) {
							sendRegistrationIdAsync(waitingRegistrationRequest.context, waitingRegistrationRequest.registrationId,
									new TaskListener(listener) {
										@Override
										public void onFinished() {
											if(waitingRegistrationRequest.listener != null)
												waitingRegistrationRequest.listener.onFinished();

											waitingRegistrationRequest = null;
											executeNextStep(listener);
										}
									});
						}
						else
							executeNextStep(listener);
						break;

					case lsHorBanner:
						loadBannerAsync(true, new ServerTaskListener(listener) {
							@Override
							public void onFinished() {
								executeNextStep(listener);
							}

							@Override
							public void onError(int code, String error) {
								if(listener != null)
									listener.onError(code, error);
							}
						});
						break;

					case lsVertBanner:
						loadBannerAsync(false, new ServerTaskListener(listener) {
							@Override
							public void onFinished() {
								executeNextStep(listener);
							}

							@Override
							public void onError(int code, String error) {
								if(listener != null)
									listener.onError(code, error);
							}
						});
						break;

					case lsRestorePurchases:
						// Restore failures are ignored: both outcomes continue the chain.
						PurchaseManager.getInstance().restorePurchaseAsync(activity, false, new TaskListener(listener) {
							@Override
							public void onFinished() {
								executeNextStep(listener);
							}

							@Override
							public void onError(int code, String error) {
								executeNextStep(listener);
							}
						});
						break;

					case lsRefreshSubscriptions:
						// Offline the refresh is skipped instead of reading an old refresh file.
						if(connected) {
							loadIssueListAsync(new ServerTaskListener(listener) {
								@Override
								public void onFinished() {
									processRefreshIssueListAsync(new ServerTaskListener(listener) {
										@Override
										public void onFinished() {
											executeNextStep(listener);
										}

										@Override
										public void onError(int code, String error) {
											if (listener != null)
												listener.onError(code, error);
										}
									});
								}

								@Override
								public void onError(int code, String error) {
									if (listener != null)
										listener.onError(code, error);
								}
							}, getRefreshIssueListPath());
						}
						else
							executeNextStep(listener);
						break;

					case lsSubscriptions:
						loadSubscriptionListAsync(new ServerTaskListener(listener) {
							@Override
							public void onFinished() {
								processSubscriptionListAsync(new ServerTaskListener(listener) {
									@Override
									public void onFinished() {
										executeNextStep(listener);
									}

									@Override
									public void onError(int code, String error) {
										if(listener != null)
											listener.onError(code, error);
									}
								});
							}

							@Override
							public void onError(int code, String error) {
								if(listener != null)
									listener.onError(code, error);
							}
						});
						break;

					case lsIssueList:
						loadIssueListAsync(new ServerTaskListener(listener) {
							@Override
							public void onFinished() {
								processIssueListAsync(new ServerTaskListener(listener) {
									@Override
									public void onFinished() {
										executeNextStep(listener);
									}

									@Override
									public void onError(int code, String error) {
										if(listener != null)
											listener.onError(code, error);
									}
								});
							}

							@Override
							public void onError(int code, String error) {
								if(listener != null)
									listener.onError(code, error);
							}
						}, getIssueListPath());
						break;

					case lsPrices:
						loadIssuesPricesAsync(new ServerTaskListener(listener) {
							@Override
							public void onFinished() {
								executeNextStep(listener);
							}

							@Override
							public void onError(int code, String error) {
								if(listener != null)
									listener.onError(code, error);
							}
						});
						break;

					case lsPreview:
						// Loads stored issue data, then previews one issue at a time; a preview
						// error moves on to the next issue, so only cancellation ends this step
						// early.
						previewIndex = -1;
						// loads stored issue data from database
						FilesDatabase.getInstance().loadIssuesAsync(issueList, new TaskListener()
						{
							@Override
							public void onFinished() {
								// loads preview images from server
								loadNextIssuePreview(new ServerTaskListener(listener) {
									@Override
									public void onFinished() {
										executeNextStep(listener);
									}

									@Override
									public void onError(int code, String error) {
										if(listener != null)
											listener.onError(code, error);
									}
								});
							}
						});
						break;
				}
		}

		/**
		 * Example with the eight full-load steps: after index 7 finishes, 7 is not less than 7, so
		 * listener.onFinished runs instead of posting another step. Posting runs the next step in
		 * a fresh message instead of deeper inside the previous step's callback.
		 */
		private void executeNextStep(final ServerTaskListener listener) {
			if(index >= 0 && listener != null)
				listener.onLoadStepFinished(steps[index]);

			if(canceled) {
				if(listener != null)
					listener.onCanceled();
			}
			else if(index < steps.length-1) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						index++;
						executeLoadStep(listener);
					}
				});
			}
			else
				if(listener != null)
					listener.onFinished();
		}

		private void loadIssuePreview(final ServerTaskListener listener) {
			if(canceled) {
				if(listener != null)
					listener.onCanceled();
			}
			else
				issueList.get(previewIndex).loadPreviewAsync(new ServerTaskListener(listener) {
					@Override
					public void onFinished() {
						loadNextIssuePreview(listener);
					}

					@Override
					public void onError(int code, String error) {
						loadNextIssuePreview(listener);
					}
				});
		}

		/**
		 * Example: three issues take previewIndex from -1 to 0, 1 and 2, then 2 is not less than 2
		 * and the step finishes; an empty list finishes at once, since -1 is not less than -1.
		 */
		private void loadNextIssuePreview(final ServerTaskListener listener) {
			if(canceled) {
				if(listener != null)
					listener.onCanceled();
			}
			else if(previewIndex < issueList.size()-1)
				handler.post(new Runnable() {
					@Override
					public void run() {
						previewIndex++;
						loadIssuePreview(listener);
					}
				});
			else
				if(listener != null)
					listener.onFinished();
		}
	}

	/**
	 * Holds the arguments of a registration request that arrived before the connect reply, for the
	 * lsSendRegistration step.
	 */
	private class RegistrationRequest {
		public Context context;
		public String registrationId;
		public TaskListener listener;

		public RegistrationRequest(Context context, String registrationId, TaskListener listener) {
			this.context = context;
			this.registrationId = registrationId;
			this.listener = listener;
		}
	}
}
