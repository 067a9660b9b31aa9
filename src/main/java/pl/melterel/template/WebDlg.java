/*
 * A full-screen dialog with a transparent background that shows a web page under a toolbar; its
 * close icon or the back key dismisses it. Pages are opened through show(url), which shows the
 * dialog first so that onCreate has found the WebView before the URL is loaded.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

public class WebDlg extends Dialog {
    private WebView wv;

    public WebDlg(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The window attributes are edited in place so the dialog fills the screen.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;

        Toolbar toolbar = findViewById(R.id.toolbarWeb);
        toolbar.setNavigationIcon(R.drawable.cancel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        wv = findViewById(R.id.wvWeb);

        setCancelable(true);
    }

    /**
     * super.show() must come first, because onCreate runs during it and assigns wv; loading before
     * that would hit a null view.
     */
    public void show(String url) {
        super.show();
        wv.loadUrl(url);
    }
}
