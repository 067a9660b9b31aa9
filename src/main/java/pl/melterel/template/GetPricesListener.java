/*
 * Callback that receives Play Billing SKU details with prices, or an error code and description.
 */
package pl.melterel.template;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface GetPricesListener
{
void onFinished (List<SkuDetails> prices);
void onError (int code, String description);
}
