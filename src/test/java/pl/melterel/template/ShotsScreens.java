package pl.melterel.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** THROWAWAY: screenshots for the screens helper's own inspection. Deleted at the end. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsScreens extends TestHost {
	static String dir = System.getProperty("shots.dir", "/tmp/screens-target/shots");

	static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	static void shot(String name, Activity a, Dialog d) throws Exception {
		new File(dir).mkdirs();
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		decor.draw(c);
		System.out.println("SHOT " + name + " decor " + decor.getWidth() + "x" + decor.getHeight());
		if (d != null) for (Dialog dd : ShadowDialog.getShownDialogs()) if (dd.isShowing()) {
			View dv = dd.getWindow().getDecorView();
			System.out.println("  dialog " + dv.getWidth() + "x" + dv.getHeight());
			c.drawColor(0x66000000);
			c.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			print(dv, "  ");
			c.translate(-(decor.getWidth() - dv.getWidth()) / 2f, -(decor.getHeight() - dv.getHeight()) / 2f);
		}
		if (d == null) print(decor, "  ");
		try (FileOutputStream out = new FileOutputStream(dir + "/" + name + ".png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void print(View v, String ind) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind);
		} else if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println(ind + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "' " + v.getWidth() + "x" + v.getHeight());
	}

	void run(String dev) throws Exception {
		IssueListActivity list = startApp();
		pause(3000);
		IssueManager ep = ProdManager.getInstance().findIssueByGuid("issue-epub");
		System.out.println("EPUB prevFileOK " + ep.prevFileOK + " " + new File(ep.getPrevData().getPath()).length() + " failed " + ep.getPrevData().getFailed()
			+ " url " + ep.serverPrevUrl);
		for (File f : ep.getIssuePrevDir().listFiles()) System.out.println("  prev " + f + " " + f.length());
		shot(dev + "-01-list", list, null);
		DrawerLayout drawer = list.findViewById(R.id.drawerIssue);
		drawer.openDrawer(list.findViewById(R.id.layDrawerContent), false);
		pause(300);
		shot(dev + "-02-drawer", list, null);
		drawer.closeDrawer(list.findViewById(R.id.layDrawerContent), false);
		pause(300);

		for (String g : new String[]{"issue-pdf", "issue-both", "issue-epub"}) {
			list.onCoverClick(g);
			pause(1500);
			Dialog d = ShadowDialog.getLatestDialog();
			shot(dev + "-03-dialog-" + g, list, d);
			d.dismiss();
			pause(100);
		}

		list.findViewById(R.id.miIssueListSubscription).performClick();
		pause(1500);
		Dialog subs = ShadowDialog.getLatestDialog();
		shot(dev + "-04-subs", list, subs);
		ShadowDialog.getLatestDialog().dismiss();
		pause(300);
		list.findViewById(R.id.miIssueListSubscription).performClick();
		pause(1500);
		subs = ShadowDialog.getLatestDialog();
		shot(dev + "-04-subs2", list, subs);
		subs.findViewById(R.id.btnSubsItemBuy).performClick();
		pause(500);
		shot(dev + "-04-subs3-buy", list, ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().dismiss();
		subs.dismiss();

		Utils.Busy.show(list, list.getString(R.string.busy_title_load_purchases));
		pause(300);
		shot(dev + "-05-busy", list, ShadowDialog.getLatestDialog());
		android.widget.ProgressBar pb = ShadowDialog.getLatestDialog().findViewById(R.id.pbBusyWheel);
		System.out.println("WHEEL " + pb.getIndeterminateDrawable() + " " + pb.isIndeterminate() + " " + pb.getWidth() + "x" + pb.getHeight() + " shown " + pb.isShown()
			+ " anim " + (pb.getIndeterminateDrawable() instanceof android.graphics.drawable.Animatable ? ((android.graphics.drawable.Animatable) pb.getIndeterminateDrawable()).isRunning() : "-"));
		Utils.Busy.hide();

		WebDlg web = new WebDlg(list);
		web.show(AppConfig.getPrivacyPolicyUrl());
		pause(300);
		shot(dev + "-06-web", list, web);
		web.dismiss();

		new AboutDialog(list).show();
		pause(300);
		shot(dev + "-07-about", list, ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().dismiss();

		// favourites: empty, then with the pdf issue's page
		list.findViewById(R.id.miIssueListFavorites).performClick();
		Activity fav = next(FavoriteViewActivity.class);
		pause(500);
		shot(dev + "-08-favourites-empty", fav, null);
		fav.finish();

		IssueManager im = ProdManager.getInstance().findIssueByGuid("issue-pdf");
		list.onButtonUniClick(im.guid, 0);
		waitUntil(() -> im.pdfFormat.getStatus() == IssueFormatStatus.fstDownloaded);
		list.onButtonUniClick(im.guid, 0);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		PdfViewActivity pdf = next(PdfViewActivity.class);
		pause(2000);
		java.lang.reflect.Method m = PdfViewActivity.class.getDeclaredMethod("showBars", boolean.class);
		m.setAccessible(true);
		m.invoke(pdf, true);
		pause(300);
		shot(dev + "-09-pdf-bars", pdf, null);
		SeekBar seek = pdf.findViewById(R.id.seekScrub);
		java.lang.reflect.Method pc = ScrubberView.class.getDeclaredMethod("onProgressChanged", SeekBar.class, int.class, boolean.class);
		pc.invoke(pdf.findViewById(R.id.scrubPdf), seek, 1, true);
		pause(1500);
		shot(dev + "-10-scrubber", pdf, null);

		final boolean[] done = {false};
		FavoriteManager.getInstance().addToFavoritesAsync(im.pdfFormat, 1, null, new TaskListener() {
			@Override
			public void onFinished() {
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
		pause(2000);
		Intent fi = new Intent(RuntimeEnvironment.getApplication(), FavoriteViewActivity.class);
		Activity fav2 = Robolectric.buildActivity(FavoriteViewActivity.class, fi).setup().get();
		pause(2500);
		shot(dev + "-11-favourites", fav2, null);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchViewActivity.class);
		intent.putExtra("issueGuid", im.guid);
		intent.putIntegerArrayListExtra("indexes", im.pdfFormat.getIndexList());
		intent.putExtra("format", "PDF");
		Activity search = Robolectric.buildActivity(SearchViewActivity.class, intent).setup().get();
		pause(300);
		shot(dev + "-12-search-empty", search, null);
		EditText ed = search.findViewById(R.id.edSearch);
		ed.setText("Boats");
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		pause(3000);
		shot(dev + "-13-search", search, null);
	}

	@Test
	@Config(qualifiers = "w360dp-h720dp")
	public void phone() throws Exception {
		run("phone");
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xlarge")
	public void tablet() throws Exception {
		run("tablet");
	}
}
