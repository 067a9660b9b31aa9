/*
 * Runs in-app purchases through Google Play Billing, with a server check before each purchase and
 * server verification after it. A buy or restore first makes sure the billing client is connected.
 * It then downloads a check XML, and CheckParser reads a result code, a message and a token from
 * it. The restoringPurchase flag picks what happens next: a buy launches the Play purchase screen,
 * while a restore gathers the owned in-app and subscription purchases and posts them for
 * verification. Purchases reported by Play arrive in onPurchasesUpdated, are verified with
 * lastToken, are acknowledged and are then passed to the weakly held listener. Most instance
 * methods dereference client or context, which only init sets.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PurchaseManager implements PurchasesUpdatedListener {

    private static final String TAG = "PurchaseManager";
    /**
     * Joins several receipts, signatures or items into one string; receipts A and B become
     * "A#$#$#B".
     */
    private static final String itemSeparator = "#$#$#";

    /**
     * Shared instance, created lazily by getInstance; clear() nulls it, so the next getInstance
     * builds a fresh manager that needs init again.
     */
    private static PurchaseManager manager;

    private BillingClient client;
    private Context context;
    /**
     * Held weakly so the manager does not keep the listener alive; each use checks both the
     * reference and get() for null.
     */
    private WeakReference<PurchasesResultListener> purchasesResultListener;
    /**
     * Token from the most recent successfully parsed check response; onPurchasesUpdated sends it
     * as "seqtok" when verifying.
     */
    private String lastToken;
    /**
     * Set to false by the buy methods and to true by restore before the check runs;
     * processCheckAsync and the busy title in doCheckAsync read it.
     */
    private boolean restoringPurchase;
    /**
     * Directory that holds the downloaded check.xml and verify.xml responses.
     */
    private File tmpDir;

    public static PurchaseManager getInstance() {
        if (manager == null) {
            manager = new PurchaseManager();
        }
        return manager;
    }

    /**
     * Ends the billing connection if it is ready, then drops the singleton.
     */
    public static void clear() {
        if (manager != null) {
            manager.clearManager();
            manager = null;
        }
    }

    /**
     * True only after init has run on the current singleton, because context is set nowhere else.
     */
    public static boolean isInitialized() {
        return (manager != null && manager.context != null);
    }

    public void init() {
        if (!isInitialized()) {
            context = CustomApplication.getContext();

            tmpDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/tmp");
            // mkdir leaves an existing directory as it is, so repeated setups keep the same temp
            // folder.
            tmpDir.mkdir();

            // The billing library requires enablePendingPurchases before build; registering this
            // as listener routes purchase results to onPurchasesUpdated.
            client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        }
    }

    public void setPurchasesUpdatedListener(final PurchasesResultListener listener) {
        purchasesResultListener = new WeakReference<>(listener);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        final int responseCode = result.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            final ArrayList<Purchase> purchasesToVerify = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Pending purchases are left out, so only completed ones are sent for verification
                // and acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasesToVerify.add(purchase);
                }
            }

            // If every purchase is still pending, nothing is verified and no callback fires.
            if (purchasesToVerify.size() > 0) {
                // ignoreErrors is false, so a download failure or a non-zero verify result reaches
                // onPurchasesError instead of acknowledging.
                doVerifyAsync(getReceiptString(purchasesToVerify), getSignatureString(purchasesToVerify), lastToken, false, new TaskListener() {

                    // Runs only after the server accepts the receipts. Acknowledgments are sent
                    // asynchronously, so onPurchasesFinished below can fire before they complete.
                    public void onFinished() {
                        for (final Purchase purchase : purchasesToVerify) {
                            if (!purchase.isAcknowledged()) {
                                final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken()).build();

                                client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            if (purchasesResultListener != null && purchasesResultListener.get() != null) {
                                                // The first SKU of the purchase names the issue in
                                                // the failure message.
                                                String name = ProdManager.getInstance().getIssueNameBySku(purchase.getSkus().get(0));
                                                String str = String.format(context.getString(R.string.bill_acknowledgment_failure), name,
                                                        result.getResponseCode(), BillingResponseDesc.getDesc(context, result.getResponseCode()));

                                                purchasesResultListener.get().onPurchasesError(23, str);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        if (purchasesResultListener != null && purchasesResultListener.get() != null) {
                            // Passes the full list from Play, pending purchases included, not only
                            // the verified ones.
                            purchasesResultListener.get().onPurchasesFinished(BillingClient.BillingResponseCode.OK, purchases);
                        }
                    }

                    public void onError(int error, String msg) {
                        if (purchasesResultListener != null && purchasesResultListener.get() != null) {
                            purchasesResultListener.get().onPurchasesError(error, msg);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts a billing connection and reports once through the listener. The disconnect callback
     * is empty, so a dropped connection is only restored when ensureConnected next finds the
     * client not ready.
     */
    public void setup(final TaskListener listener) {
        client.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                boolean isOk = false;

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isOk = true;
                }

                if (listener != null) {
                    if (isOk) {
                        listener.onFinished();
                    } else {
                        // Error code 26 marks a billing setup failure, with the response
                        // description as the message.
                        listener.onError(26, BillingResponseDesc.getDesc(context, result.getResponseCode()));
                    }
                }
            }
        });
    }

    private void clearManager() {
        if (client.isReady()) {
            client.endConnection();
        }
        client = null;
    }

    /**
     * Each check request writes and reads this same path.
     */
    private String getCheckPath() {
        return tmpDir.getPath() + "/check.xml";
    }

    /**
     * Each verify request writes and reads this same path.
     */
    private String getVerifyPath() {
        return tmpDir.getPath() + "/verify.xml";
    }

    /**
     * Launches the Play purchase screen once connected. OK here only means the screen opened; the
     * actual purchase result arrives later in onPurchasesUpdated.
     */
    private void doPurchaseAsync(final Activity activity, final SkuDetails skuDetails, final String itemType, final String token, final TaskListener listener) {
        ensureConnected(new TaskListener() {

            public void onFinished() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                BillingResult result = client.launchBillingFlow(activity, billingFlowParams);

                if (listener != null) {
                    switch (result.getResponseCode()) {
                        case BillingClient.BillingResponseCode.OK:
                            listener.onFinished();
                            break;

                        // A user cancel is reported as onCanceled rather than as an error.
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            listener.onCanceled();
                            break;

                        default:
                            // Any other launch failure becomes error 23, the same code used for
                            // acknowledgment failures.
                            listener.onError(23, BillingResponseDesc.getDesc(context, result.getResponseCode()));
                    }
                }
            }

            public void onError(int error, String msg) {
                if (listener != null) {
                    listener.onError(error, msg);
                }
            }
        });
    }

    /**
     * Parses verify.xml on a worker thread and reports on the main thread in onPostExecute.
     */
    private void processVerifyAsync(final boolean ignoreErrors, final TaskListener listener) {
        new AsyncTask<Void, Void, Boolean>() {

            // Written on the worker thread and read in onPostExecute on the main thread.
            private volatile VerifyParser verifyParser = null;

            protected Boolean doInBackground(Void... params) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    verifyParser = new VerifyParser();

                    sp.parse(new File(getVerifyPath()), verifyParser);
                    return true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                }
                // A parser setup, XML or file error returns false, which becomes error 22 with the
                // bad-answer message even when ignoreErrors is set.
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result) {
                        // A res of 0 means verified; ignoreErrors turns a non-zero res into
                        // success too. If the XML has no res element, result stays 0 and counts as
                        // success.
                        if (verifyParser.getResult() == 0 || ignoreErrors) {
                            listener.onFinished();
                        } else {
                            listener.onError(22,
                                    context.getString(R.string.error_verify_failure));
                        }
                    } else {
                        String msg = context.getString(R.string.error_verify) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(22, msg);
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts receipt, signature and seqtok as a URL-encoded form to the verify URL, saves the
     * answer to verify.xml, then parses it.
     */
    private void doVerifyAsync(String dataSignature, String signature, String token, final boolean ignoreErrors, final TaskListener listener) {
        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("receipt", dataSignature));
        nameValuePairs.add(new BasicNameValuePair("signature", signature));
        nameValuePairs.add(new BasicNameValuePair("seqtok", token));

        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (final UnsupportedEncodingException e) {
            Utils.Busy.hide();
            return;
        }

        final FileLoadTask fileLoadTask = new FileLoadTask("POST", ProdManager.getInstance().getVerifyPurchaseUrl(), getVerifyPath(), entity, true);
        fileLoadTask.setFileLoadTaskListener(new TaskListener(listener) {

            @Override
            public void onFinished() {
                // The response file is now written, so it can be parsed.
                processVerifyAsync(ignoreErrors, listener);
            }

            @Override
            public void onError(final int i, final String s) {
                // With ignoreErrors, a failed download still counts as success; otherwise it
                // becomes error 22 with the connect message, and the original code and text are
                // dropped.
                if (ignoreErrors) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                } else {
                    final String msg = context.getString(R.string.error_connect);
                    if (listener != null) {
                        listener.onError(22, msg);
                    }
                }
            }
        });
        // Queued on the shared load queue rather than run directly.
        AsyncTaskQueue.getLoadInstance().addTask(fileLoadTask, false);
    }

    /**
     * Parses check.xml, stores the token and then either restores, buys or reports the server's
     * refusal.
     */
    private void processCheckAsync(final SkuDetails skuDetails, final String itemType, final Activity activity, final TaskListener listener) {
        new AsyncTask<Void, Void, Boolean>() {

            // Written on the worker thread and read on the main thread.
            private volatile CheckParser checkParser = null;

            protected Boolean doInBackground(Void... params) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    checkParser = new CheckParser();

                    sp.parse(new File(getCheckPath()), checkParser);
                    return true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    // The token is stored even when the check result is non-zero, and it replaces
                    // any earlier token.
                    lastToken = checkParser.getToken();
                    // The restore branch ignores the check result code and goes straight to
                    // gathering owned purchases.
                    if (restoringPurchase) {
                        List<Purchase> list = new ArrayList<>();

                        // In-app and subscription purchases are queried separately and merged; a
                        // failed query just adds nothing to the list.
                        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                            list.addAll(purchasesResult.getPurchasesList());
                        }

                        purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                            list.addAll(purchasesResult.getPurchasesList());
                        }

                        // Verifies the merged purchases with the fresh token; an empty list takes
                        // the support-info path in processPurchases.
                        processPurchases(list, checkParser.getToken(), listener);
                    } else if (checkParser.getResult() == 0) {
                        // Hides the busy indicator before the Play purchase screen appears.
                        Utils.Busy.hide();
                        doPurchaseAsync(activity, skuDetails, itemType, checkParser.getToken(), listener);
                    } else {
                        if (listener != null) {
                            // Error 18 carries the server's own msg text.
                            listener.onError(18, checkParser.getMessage());
                        }
                    }
                } else {
                    if (listener != null) {
                        // Error 19 means the check response could not be parsed.
                        listener.onError(19, context.getString(R.string.server_bad_answer));
                    }
                }
            }
        }.execute();
    }

    /**
     * Requests the check for one SKU with a GET to the check URL plus "?productId=" and the
     * encoded SKU; the restore placeholder gives "?productId=nothing". The answer is saved to
     * check.xml.
     */
    private void doCheckAsync(final SkuDetails skuDetails, final String itemType, final Activity activity, final boolean showBusy, final TaskListener listener) {
        if (showBusy) {
            // The title depends on restoringPurchase, so the callers set the flag before calling
            // here.
            Utils.Busy.show(activity, context.getString(restoringPurchase ? R.string.busy_title_restore_purchase : R.string.busy_title_check_purchase));
        }

        final String url = ProdManager.getInstance().getCheckPurchaseUrl() + "?productId=" + URLEncoder.encode(skuDetails.getSku());
        final FileLoadTask fileLoadTask = new FileLoadTask("GET", url, getCheckPath(), null, true);
        fileLoadTask.setFileLoadTaskListener(new TaskListener(listener) {

            @Override
            public void onFinished() {
                // Wraps the listener so the busy indicator is hidden on both outcomes before the
                // result is forwarded.
                processCheckAsync(skuDetails, itemType, activity, new TaskListener(listener) {

                    @Override
                    public void onFinished() {
                        Utils.Busy.hide();
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Utils.Busy.hide();
                        if (listener != null) {
                            listener.onError(i, s);
                        }
                    }
                });
            }

            @Override
            public void onError(final int i, final String s) {
                // A failed check download becomes error 18 with the connect message; the original
                // code and text are dropped.
                Utils.Busy.hide();
                final String msg = context.getString(R.string.error_connect);
                if (listener != null) {
                    listener.onError(18, msg);
                }
            }
        });
        AsyncTaskQueue.getLoadInstance().addTask(fileLoadTask, false);
    }

    /**
     * Buys an in-app product: connect, then check with the server, then launch the purchase
     * screen.
     */
    public void buyIssueAsync(final SkuDetails skuDetails, final Activity activity, final TaskListener listener) {
        ensureConnected(new TaskListener(listener) {

            public void onFinished() {
                // Reset before the check so that processCheckAsync takes the buy branch rather
                // than the restore branch.
                restoringPurchase = false;

                doCheckAsync(skuDetails, BillingClient.SkuType.INAPP, activity, true, listener);
            }

            public void onError(int error, String msg) {
                if (listener != null) {
                    listener.onError(error, msg);
                }
            }
        });
    }

    /**
     * Subscription version of buyIssueAsync; the Play screen itself is built only from skuDetails.
     */
    public void buySubsAsync(final SkuDetails skuDetails, final Activity activity, final TaskListener listener) {
        ensureConnected(new TaskListener(listener) {

            public void onFinished() {
                restoringPurchase = false;

                doCheckAsync(skuDetails, BillingClient.SkuType.SUBS, activity, true, listener);
            }

            public void onError(int error, String msg) {
                if (listener != null) {
                    listener.onError(error, msg);
                }
            }
        });
    }

    /**
     * Restores purchases: connect, run a check to get a fresh token, then verify every owned
     * purchase.
     */
    public void restorePurchaseAsync(final Activity activity, final boolean showBusy, final TaskListener listener) {
        ensureConnected(new TaskListener(listener) {

            public void onFinished() {
                restoringPurchase = true;

                try {
                    // placeholder product, only needed to run the check request
                    JSONObject fake = new JSONObject();
                    // doCheckAsync needs a SkuDetails for its productId, so a minimal JSON with a
                    // placeholder id is built.
                    fake.put("productId", "nothing");

                    doCheckAsync(new SkuDetails(fake.toString()), BillingClient.SkuType.INAPP, activity, showBusy, listener);
                } catch (JSONException e) {
                    // ignore
                }
            }

            public void onError(int error, String msg) {
                if (listener != null) {
                    listener.onError(error, msg);
                }
            }
        });
    }

    /**
     * If the client is ready, the listener is called immediately on the caller's thread; otherwise
     * it is called from setup's connection callback.
     */
    private void ensureConnected(final TaskListener listener) {
        if (client.isReady()) {
            if (listener != null) {
                listener.onFinished();
            }
        } else {
            setup(listener);
        }
    }

    /**
     * With no purchases, device and support info is sent as the receipt with an empty signature
     * and ignoreErrors true. A failed download or a non-zero res then still succeeds, but an
     * unparseable answer still errors.
     */
    public void processPurchases(final List<Purchase> purchases, final String token, final TaskListener listener) {
        if (purchases.size() > 0) {
            doVerifyAsync(getReceiptString(purchases), getSignatureString(purchases), token, false, listener);
        } else {
            doVerifyAsync(getEmptyReceiptInfo(), "", token, true, listener);
        }
    }

    /**
     * Joins the original JSON of each purchase in list order, matching getSignatureString so that
     * entries pair by position; an empty list gives "".
     */
    private String getReceiptString(final List<Purchase> purchasesToVerify) {
        StringBuilder receipt = new StringBuilder();

        if (purchasesToVerify.size() > 0) {
            receipt.append(purchasesToVerify.get(0).getOriginalJson());

            for (int i = 1; i < purchasesToVerify.size(); i++) {
                receipt.append(itemSeparator).append(purchasesToVerify.get(i).getOriginalJson());
            }
        }
        return receipt.toString();
    }

    /**
     * Joins signatures in the same order as getReceiptString; an empty list gives "".
     */
    private String getSignatureString(final List<Purchase> purchasesToVerify) {
        StringBuilder signature = new StringBuilder();

        if (purchasesToVerify.size() > 0) {
            signature.append(purchasesToVerify.get(0).getSignature());

            for (int i = 1; i < purchasesToVerify.size(); i++) {
                signature.append(itemSeparator).append(purchasesToVerify.get(i).getSignature());
            }
        }
        return signature.toString();
    }

    /**
     * Joins strings with itemSeparator; ["a","b"] becomes "a#$#$#b", and an empty list gives "".
     */
    private String getItemsAsString(ArrayList<String> list) {
        StringBuilder venSkusStr = new StringBuilder();

        if (list.size() > 0) {
            venSkusStr.append(list.get(0));

            for (int i = 1; i < list.size(); i++) {
                venSkusStr.append(itemSeparator).append(list.get(i));
            }
        }
        return venSkusStr.toString();
    }

    /**
     * Fetches SkuDetails for the given SKUs and type once connected.
     */
    public void getPricesAsync(final ArrayList<String> skus, final String type, final GetPricesListener listener) {
        ensureConnected(new TaskListener() {

            public void onFinished() {
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
                client.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {

                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        if (listener != null) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                listener.onFinished(list);
                            } else {
                                // A non-OK result or a null list becomes error 27.
                                listener.onError(27, BillingResponseDesc.getDesc(context, result.getResponseCode()));
                            }
                        }
                    }
                });
            }

            public void onError(int error, String msg) {
                if (listener != null) {
                    listener.onError(error, msg);
                }
            }
        });
    }

    /**
     * Appends support details as newline-separated "label: value" lines, ending with the user
     * line.
     */
    void getInfo(StringBuilder str) {
        str.append("\n" + context.getString(R.string.support_date) + ": " + new Date().toGMTString());
        str.append("\n" + context.getString(R.string.support_program_name) + ": " + AppConfig.getAppName());
        str.append("\n" + context.getString(R.string.support_program_version) + ": " + Utils.getFullVersion(context));
        str.append("\n" + context.getString(R.string.support_system_version) + ": " + Build.VERSION.RELEASE);
        str.append("\n" + context.getString(R.string.support_device) + ": " + Build.MANUFACTURER + " " + Build.MODEL);
        str.append("\n" + context.getString(R.string.support_indentifier) + ": " + AppPref.getInstance().getUdid());
        str.append("\n");

        String email = AppPref.getInstance().getEmail();

        // An empty stored email selects the not-logged-in line instead of the user line.
        if (email.equals("")) {
            str.append(context.getString(R.string.support_not_logged_in));
        } else {
            str.append(context.getString(R.string.support_user) + ": " + email);
        }
    }

    /**
     * Builds the receipt sent when there are no purchases: the no-purchases text followed by the
     * getInfo block.
     */
    private String getEmptyReceiptInfo() {
        final StringBuilder str = new StringBuilder(500);

        str.append(context.getString(R.string.no_purchases));

        getInfo(str);
        return str.toString();
    }

    public String getLastToken() {
        return lastToken;
    }

    /**
     * Collects each element's text and stores res, msg and tok when their closing tags arrive;
     * other tags are ignored.
     */
    private class CheckParser extends DefaultHandler {

        private String message;
        private String token;
        private int result;
        private StringBuilder valBuild = new StringBuilder(300);

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The buffer is cleared at every start tag, so for a leaf element it holds only that
            // element's text.
            valBuild.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String val = valBuild.toString().trim();

            switch (qName) {
                case "res":
                    // res is parsed as an integer; 0 means the check passed.
                    result = Integer.valueOf(val);
                    break;
                case "msg":
                    message = val;
                    break;
                case "tok":
                    token = val;
                    break;
            }
        }

        public int getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Reads only the res element of the verify response; all other tags are ignored.
     */
    private class VerifyParser extends DefaultHandler {

        private int result;
        private StringBuilder valBuild = new StringBuilder(300);

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            valBuild.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String val = valBuild.toString().trim();

            switch (qName) {
                case "res":
                    // 0 means the purchases were verified; processVerifyAsync treats any other
                    // value as a failure unless errors are ignored.
                    result = Integer.valueOf(val);
            }
        }

        public int getResult() {
            return result;
        }
    }
}
