/*
 * Turns a billing client response code into a text from string resources, looked up through the
 * given context. Each listed code has its own string, and any other code gets billing_unknown. The
 * class has only this static method, and its private constructor keeps it from being instantiated.
 */
package pl.melterel.template;

import android.content.Context;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * User-readable text for a billing client response code.
 */
class BillingResponseDesc {

    private BillingResponseDesc() {
    }

    public static String getDesc(Context context, int billingResponseCode) {
        int id;
        switch (billingResponseCode) {
            case BillingResponseCode.SERVICE_TIMEOUT: id = R.string.billing_service_timeout; break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: id = R.string.billing_feature_not_supported; break;
            case BillingResponseCode.SERVICE_DISCONNECTED: id = R.string.billing_service_disconnected; break;
            case BillingResponseCode.OK: id = R.string.billing_ok; break;
            case BillingResponseCode.USER_CANCELED: id = R.string.billing_user_canceled; break;
            case BillingResponseCode.SERVICE_UNAVAILABLE: id = R.string.billing_service_unavailable; break;
            case BillingResponseCode.BILLING_UNAVAILABLE: id = R.string.billing_billing_unavailable; break;
            case BillingResponseCode.ITEM_UNAVAILABLE: id = R.string.billing_item_unavailable; break;
            case BillingResponseCode.DEVELOPER_ERROR: id = R.string.billing_developer_error; break;
            case BillingResponseCode.ERROR: id = R.string.billing_error; break;
            case BillingResponseCode.ITEM_ALREADY_OWNED: id = R.string.billing_item_already_owned; break;
            case BillingResponseCode.ITEM_NOT_OWNED: id = R.string.billing_item_not_owned; break;
            // Any code not listed above, including unexpected values, gets the generic unknown
            // text.
            default: id = R.string.billing_unknown; break;
        }
        return context.getString(id);
    }
}
