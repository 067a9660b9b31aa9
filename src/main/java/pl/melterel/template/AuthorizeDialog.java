/*
 * Takes an e-mail and a password, checks that neither is empty and passes them to AuthorizeManager
 * behind a busy indicator. canSkip is read in onCreate, which runs when the dialog is first shown,
 * so showDialog sets it before calling show. The dialog closes on a successful log-in or, when
 * skipping is allowed, through the skip button, the close icon or back; callers then read
 * isLoggedIn.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

/**
 * Log-in dialog: full screen with a toolbar on phones, a fixed-width panel with a title and a skip
 * button on tablets. Only a successful log-in sets isLoggedIn.
 */
class AuthorizeDialog extends Dialog implements View.OnClickListener {
    private EditText edEmail, edPassword;
    private boolean canSkip;
    /**
     * Set only in the success callback; leaving the dialog in any other way keeps it false.
     */
    private boolean loggedIn;

    public AuthorizeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(Utils.isTablet ? R.layout.authorize_tablet : R.layout.authorize_phone);

        WindowManager.LayoutParams p = getWindow().getAttributes();
        // On tablets the panel has a fixed width and the height of its content; on phones it fills
        // the screen.
        p.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.aboutDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
        p.height = Utils.isTablet ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);

        // Without the skip choice the dialog is left only by logging in.
        setCancelable(canSkip);
        if (Utils.isTablet) {
            View btnSkip = findViewById(R.id.btnAuthorizeSkip);
            btnSkip.setVisibility(canSkip ? View.VISIBLE : View.GONE);
            // Both the skip button and the toolbar's close icon lead to onClick, which dismisses
            // without a log-in.
            btnSkip.setOnClickListener(this);
        } else {
            Toolbar t = findViewById(R.id.toolbarAuthorize);
            t.setTitle(getContext().getString(R.string.authorize_title));
            if (canSkip) {
                t.setNavigationIcon(R.drawable.cancel);
                t.setNavigationOnClickListener(this);
            }
        }

        edEmail = findViewById(R.id.edAuthorizeEmail);
        edPassword = findViewById(R.id.edAuthorizePassword);
        findViewById(R.id.btnAuthorizeLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btnAuthorizeReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password reset page opens in a web dialog over this one.
                new WebDlg(getContext()).show(AppConfig.getResetPassUrl());
            }
        });
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * canSkip offers leaving the dialog without an account (back, close icon or skip button).
     */
    public void showDialog(boolean canSkip) {
        this.canSkip = canSkip;
        show();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    private void login() {
        // Only the e-mail is trimmed, so spaces in the password count.
        String email = edEmail.getText().toString().trim();
        String password = edPassword.getText().toString();
        if (email.equals("") || password.equals("")) {
            CustomAlert.showError(getContext(), getContext().getString(R.string.authorize_empty));
            return;
        }

        Utils.Busy.show(getContext(), getContext().getString(R.string.busy_login));
        // On failure the dialog stays open with the server's text shown, so the user can try
        // again.
        AuthorizeManager.getInstance().authorizeAsync(email, password, new TaskListener() {
            @Override
            public void onFinished() {
                Utils.Busy.hide();
                loggedIn = true;
                dismiss();
            }

            @Override
            public void onError(int error, String text) {
                Utils.Busy.hide();
                CustomAlert.showError(getContext(), text);
            }
        });
    }
}
