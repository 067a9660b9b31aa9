/*
 * A lazily created singleton that reads and writes app settings in several SharedPreferences
 * files: the default preferences plus "GCM", "Banner", "Default", "Authorization", "SentLogs" and
 * "Global". init must run before any getter or setter, because each of them uses the stored
 * context. clear drops the instance, so the next getInstance builds a new one that needs init
 * again. Setters save with commit, and the e-mail is stored encrypted under a key built from the
 * stored Udid.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPref {
	private static final String TAG = "AppPref";

	private static AppPref prefs;
	private Context context;

	public static AppPref getInstance() {
		if(prefs == null) {
			prefs = new AppPref();
		}
		return prefs;
	}

	public static void clear() {
		prefs = null;
	}

	public static boolean isInitialized() {
		// True only when an instance exists and init has given it a context.
		return (prefs != null && prefs.context != null);
	}

	private AppPref() {
		// do nothing
	}

	public void init() {
		// The check goes through the static singleton, so a repeated init keeps the context from
		// the first call.
		if(!isInitialized())
			context = CustomApplication.getContext();
	}

	public boolean getSendLogs() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Both logs and statistics default to true while the user has never set them.
		return p.getBoolean("PREF_LOGS", true);
	}

    public boolean getSendStat() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("PREF_STAT", true);
    }

	public void setRegistrationIdSent(boolean sent) {
		SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		// commit writes to disk synchronously and blocks the calling thread. Its result is
		// ignored.
		prefs.edit().putBoolean("RegistrationIdSent", sent).commit();
	}

	public boolean getRegistrationIdSent() {
		SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		return prefs.getBoolean("RegistrationIdSent", false);
	}

	public void setRegistrationId(String registrationId) {
		SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		prefs.edit().putString("RegistrationId", registrationId).commit();
	}

	public String getRegistrationId() {
		SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		// Returns "" when no registration id has been stored.
		return prefs.getString("RegistrationId", "");
	}

	/**
	 * horizontal picks the "Hor" keys and otherwise the "Vert" keys. The setters use the same
	 * mapping.
	 */
	public String getBannerUrl(boolean horizontal) {
		SharedPreferences prefs = context.getSharedPreferences("Banner", Context.MODE_PRIVATE);

		// The horizontal and vertical banners keep separate URL and loaded keys in the same
		// "Banner" file.
		return prefs.getString(horizontal ? "HorBannerUrl" : "VertBannerUrl", "");
	}

	public void setBannerUrl(String url, boolean horizontal) {
		SharedPreferences prefs = context.getSharedPreferences("Banner", Context.MODE_PRIVATE);
		prefs.edit().putString(horizontal ? "HorBannerUrl" : "VertBannerUrl", url).commit();
	}

	public boolean getBannerLoaded(boolean horizontal) {
		SharedPreferences prefs = context.getSharedPreferences("Banner", Context.MODE_PRIVATE);

		return prefs.getBoolean(horizontal ? "HorBannerLoaded" : "VertBannerLoaded", false);
	}

	public void setBannerLoaded(boolean val, boolean horizontal) {
		SharedPreferences prefs = context.getSharedPreferences("Banner", Context.MODE_PRIVATE);
		prefs.edit().putBoolean(horizontal ? "HorBannerLoaded" : "VertBannerLoaded", val).commit();
	}

	public boolean getNeedRefresh() {
		SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		// NeedRefresh shares the "GCM" file with the registration values and is false until set.
		return prefs.getBoolean("NeedRefresh", false);
	}

	public void setNeedRefresh(boolean needRefresh) {
		SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("NeedRefresh", needRefresh).commit();
	}

	public int getTextSize() {
		SharedPreferences prefs = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
		// Returns 2 when no text size has been saved.
		return prefs.getInt("TextSize", 2);
	}

	public void setTextSize(int textSize) {
		SharedPreferences prefs = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
		prefs.edit().putInt("TextSize", textSize).commit();
	}

	public boolean getFirstStart() {
		SharedPreferences prefs = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
		// Stays true until setFirstStart(false) has been stored.
		return prefs.getBoolean("FirstStart", true);
	}

	public void setFirstStart(boolean firstStart) {
		SharedPreferences prefs = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("FirstStart", firstStart).commit();
	}

	private String getKey() {
		// The key is rebuilt from the stored Udid on every call. Encryption and decryption
		// therefore use the same key only while Udid stays unchanged.
		return getUdid() + "ala";
	}

	public String getEmail() {
		try {
			SharedPreferences prefs = context.getSharedPreferences("Authorization", Context.MODE_PRIVATE);
			String val = prefs.getString("AuthEmail", "");
			// An empty stored value is returned without decrypting. Any exception, including one
			// from Crypto, makes the result "".
			return !val.equals("") ? Crypto.decrypt(getKey(), val) : val;
		} catch(Exception e) {
			return "";
		}
	}

	public void setEmail(String email) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("Authorization", Context.MODE_PRIVATE);
			// An empty e-mail is stored as "" without encrypting, which getEmail reads back as no
			// e-mail. A null e-mail or a failed encryption throws into the catch block, so nothing
			// is written.
			prefs.edit().putString("AuthEmail", !email.equals("") ? Crypto.encrypt(getKey(), email) : email).commit();
		} catch(Exception e) {
			return;
		}
	}

	public boolean getLogFileSent(String fileName) {
		// Each log file name is its own key, which reads false until setLogFileSent marks it.
		// Nothing here sets a key back to false.
		SharedPreferences prefs = context.getSharedPreferences("SentLogs", Context.MODE_PRIVATE);
		return prefs.getBoolean(fileName, false);
	}

	public void setLogFileSent(String fileName) {
		SharedPreferences prefs = context.getSharedPreferences("SentLogs", Context.MODE_PRIVATE);
		prefs.edit().putBoolean(fileName, true).commit();
	}

	public String getUdid() {
		SharedPreferences prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);

		return prefs.getString("Udid", "");
	}

	public void setUdid(String val) {
		SharedPreferences prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
		prefs.edit().putString("Udid", val).commit();
	}

	public boolean getDeleteThumbs() {
		SharedPreferences prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
		// Defaults to true when never set.
		return prefs.getBoolean("DeleteThumbs", true);
	}

	public void setDeleteThumbs(boolean val) {
		SharedPreferences prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("DeleteThumbs", val).commit();
	}

	public String getCurrentIssueGuid() {
		SharedPreferences prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
		// Unlike the other string getters, this returns null rather than "" when nothing is
		// stored.
		return prefs.getString("CurrentGuid", null);
	}

	public void setCurrentIssueGuid(String val) {
		SharedPreferences prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
		prefs.edit().putString("CurrentGuid", val).commit();
	}

}
