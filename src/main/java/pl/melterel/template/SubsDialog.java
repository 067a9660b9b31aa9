/*
 * Shows the available subscriptions in a dialog and starts a purchase when one is picked. onCreate
 * chooses a tablet or phone layout and sizes the window. It then posts setPurchases if ProdManager
 * already holds a purchase list, or loadPurchases otherwise, which fetches the list and then calls
 * setPurchases. Each row is a SubsItemView whose click comes back to onSubsClick, which passes the
 * row's SKU details and the activity given to setActivity to PurchaseManager. After the dialog
 * closes, the caller can read isPurchaseDone to learn whether a purchase finished.
 */
package pl.melterel.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class SubsDialog  extends Dialog implements View.OnClickListener, SubsItemView.OnSubsClickListener {
    private static final String TAG = "SubsDialog";

    /**
     * Stays null until ProdManager returns a list; setPurchases iterates it without a null check,
     * so it must only run once this is set.
     */
    private ArrayList<SubsData> subscriptionList;
    /**
     * Set only by a successful buySubsAsync, just before dismiss, so dismiss listeners already see
     * true.
     */
    private boolean purchaseDone;

    /**
     * Passed to buySubsAsync as the host activity, so setActivity has to be called before the user
     * can tap a row.
     */
    private Activity activity;

    private LinearLayout layItems;
    private Button btnClose;
    private TextView labRenew, labTitle;

    public SubsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(Utils.isTablet ? R.layout.subs_tablet : R.layout.subs_phone);

        // The phone layout fills the whole screen; the tablet layout gets a fixed width from a
        // dimension resource and wraps its height.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (!Utils.isTablet) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = getContext().getResources().getDimensionPixelSize(R.dimen.subsDialogWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        getWindow().setAttributes(params);

        // Each layout holds only its own close control: a title and close button on tablets, a
        // toolbar whose navigation icon dismisses the dialog on phones.
        if (Utils.isTablet) {
            labTitle = findViewById(R.id.labSubsTitle);
            labTitle.setTypeface(Fonts.robotoRegular);

            btnClose = findViewById(R.id.btnSubsClose);
            btnClose.setTypeface(Fonts.robotoMedium);
            btnClose.setOnClickListener(this);
        } else {
            Toolbar tb = findViewById(R.id.toolbarSubs);
            tb.setNavigationIcon(R.drawable.cancel);
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            tb.setTitle(getContext().getString(R.string.subscription));
        }

        layItems = findViewById(R.id.laySubsItems);

        labRenew = findViewById(R.id.labSubsRenew);
        labRenew.setTypeface(Fonts.robotoRegular);
        // INVISIBLE keeps its space in the layout; setPurchases shows it only when at least one
        // row was added.
        labRenew.setVisibility(View.INVISIBLE);

        subscriptionList = ProdManager.getInstance().getPurchaseList();

        // Either path is posted, so it runs after onCreate returns and the dialog is showing,
        // before any busy indicator or alert appears over it.
        if (subscriptionList != null) {
            layItems.post(new Runnable() {
                @Override
                public void run() {
                    setPurchases();
                }
            });
        } else {
            layItems.post(new Runnable() {
                @Override
                public void run() {
                    loadPurchases();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    /**
     * Without a connection it shows an error, and closing that alert closes this dialog. With a
     * connection the dialog is made non-cancelable while the busy indicator is up, and each of the
     * three callbacks hides the indicator and makes it cancelable again.
     */
    private void loadPurchases() {
        if (Utils.hasConnection(getContext())) {

            setCancelable(false);
            Utils.Busy.show(getContext(), getContext().getString(R.string.busy_title_load_purchases));

            ProdManager.getInstance().loadAvailableSubscriptionsAsync(new ServerTaskListener() {
                @Override
                public void onFinished() {
                    Utils.Busy.hide();

                    // The list is read again from ProdManager because the load stores it there,
                    // not in this callback.
                    subscriptionList = ProdManager.getInstance().getPurchaseList();
                    setPurchases();

                    setCancelable(true);
                }

                @Override
                public void onError(int error, String text) {
                    Utils.Busy.hide();

                    // After a load error, closing the alert also closes this dialog.
                    CustomAlert.showError(getContext(), text)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dismiss();
                                }
                            });
                    setCancelable(true);
                }

                @Override
                public void onCanceled() {
                    // On cancel the dialog stays open but no rows are added.
                    Utils.Busy.hide();
                    setCancelable(true);
                }
            });
        } else {
            CustomAlert.showError(getContext(), getContext().getString(R.string.error_no_network))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismiss();
                        }
                    });
        }
    }

    /**
     * Adds one row per SubsData in list order, each with a top margin, and then reveals the
     * renewal label. An empty list shows an alert instead, and closing it dismisses the dialog.
     */
    private void setPurchases() {
        if (subscriptionList.size() > 0) {
            for (SubsData data : subscriptionList) {
                SubsItemView itemView = new SubsItemView(getContext());
                itemView.setData(data);
                itemView.setOnSubsClickListener(this);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.subsItemMargin);
                layItems.addView(itemView, lp);
            }
            labRenew.setVisibility(View.VISIBLE);
        } else {
            CustomAlert.showError(getContext(), getContext().getString(R.string.no_subscriptions))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismiss();
                        }
                    });
        }
    }

    @Override
    public void onSubsClick(SubsData data) {
        // Rows without SKU details cannot be bought; an error is shown and the dialog stays open.
        if (data.skuDetails != null) {
            PurchaseManager.getInstance().buySubsAsync(data.skuDetails, activity, new TaskListener() {
                @Override
                public void onFinished() {
                    purchaseDone = true;
                    dismiss();
                }

                @Override
                public void onError(int error, String text) {
                    // A purchase error leaves the dialog open, so another row can be tried.
                    CustomAlert.showError(getContext(), text);
                }
            });
        } else {
            CustomAlert.showError(getContext(), getContext().getString(R.string.bill_noSkuDetails));
        }
    }

    public boolean isPurchaseDone() {
        return purchaseDone;
    }
}
