/*
 * Shows a cancelable about dialog whose layout, window size and close control depend on
 * Utils.isTablet. Tablets get a window of fixed width and content height with a close button, and
 * phones get a full-screen window with a toolbar whose navigation icon closes it. After the layout
 * is set, it fills in the app name with the full version and the license text from ProdManager.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

class AboutDialog extends Dialog {
	public AboutDialog(Context context) {
		super(context);
	}

	private Button btnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A transparent window background leaves only what the layout draws visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(Utils.isTablet ? R.layout.about_tablet : R.layout.about_phone);

		WindowManager.LayoutParams p = getWindow().getAttributes();
		// On tablets the width is the aboutDialogWidth dimension converted to pixels. On phones
		// both sides fill the parent.
		p.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.aboutDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
		p.height = Utils.isTablet ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p);

		setCancelable(true);

		// Each branch looks up a view that exists only in its own layout, so the condition must
		// match the layout chosen above.
		if(Utils.isTablet) {
			btnClose = findViewById(R.id.btnAboutClose);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			Toolbar t = findViewById(R.id.toolbarAbout);
			t.setNavigationIcon(R.drawable.cancel);
			t.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			t.setTitle(getContext().getString(R.string.pref_about_title));
		}

		TextView txt = findViewById(R.id.labAboutAppName);
		txt.setText(AppConfig.getAppName() + " " + Utils.getFullVersion(getContext()));

		txt = findViewById(R.id.labAboutText);
		txt.setText(ProdManager.getInstance().getLicText());
	}

	private static final String TAG = "AboutDialog";
}
