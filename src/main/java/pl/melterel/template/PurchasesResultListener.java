/*
 * Callbacks through which PurchaseManager reports purchases from Play, or an error code with a
 * message.
 */
package pl.melterel.template;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultListener {

    void onPurchasesFinished(int responseCode, List<Purchase> purchases);

    void onPurchasesError(int errorCode, String errorMsg);
}
