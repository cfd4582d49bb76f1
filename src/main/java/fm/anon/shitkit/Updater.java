/*
 * Opt-in update checking, plus a screen that lists downloadable builds. checkForUpdates stores the
 * caller's context in statics and asks for consent once, through a dialog whose listener is a
 * shared Updater instance. After consent and enabling are recorded, it runs UpdateCheckTask on
 * repoUrl. onClick(DialogInterface) tells the consent, update and download dialogs apart by
 * comparing the dialog with the static fields. As an activity, it renders each JSON entry as HTML,
 * marks the entry whose size matches the installed APK and asks before downloading a tapped entry.
 */
package fm.anon.shitkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Updater extends RemoteListActivity implements DialogInterface.OnClickListener {
	
	public static String pendingUpdate = null;
	public static String repoUrl = "https://updates.example/android/repo.js";
	public static String consentPrefKey = "skitkit_updater_consent";
	public static String enablePrefKey = "skitkit_updater_enable";
	public static String lastSumPrefKey = "skitkit_updater_lastsum";
	public static Updater instance = null; // Listener for the dialogs
	private static AlertDialog consentDialog;
	static AlertDialog updateDialog;
	private static AlertDialog downloadDialog;
	static SharedPreferences prefs;
	public static String lastSum = "";
	public static String currentSum = "";
	static Context appContext = null; // Context the update check was started from
	
	public static void checkForUpdates(Context c) {
		Updater.appContext = c;
		// The instance serves here only as the dialog click listener; it is created once and
		// reused until clearStatics.
		if (instance == null) instance = new Updater();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
		// consentPrefKey records only that the question was answered, and enablePrefKey holds the
		// answer. Cancelling the dialog calls no button listener, so the question comes back on
		// the next check.
		if (!prefs.getBoolean(consentPrefKey, false)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
			alertDialogBuilder.setTitle("Соглашение на обновления");
			alertDialogBuilder.setMessage("Если ты разрешишь мне, то я буду проверять обновления и уведомлять тебя о" +
						 " новых выпусках плеера!");
			alertDialogBuilder.setPositiveButton("Проверять", instance);
			alertDialogBuilder.setNegativeButton("Не проверять", instance);
			alertDialogBuilder.setCancelable(true);
			consentDialog = alertDialogBuilder.create();
			consentDialog.show();
		} else {
			if (prefs.getBoolean(enablePrefKey, false)) {
				new UpdateCheckTask().execute(repoUrl); // Check for updates, enabled
		}
		}
	}
	
	/**
	 * Nulling these makes the next checkForUpdates start fresh and stops the statics from holding
	 * a destroyed Context.
	 */
	static void clearStatics() {
		consentDialog = null;
		updateDialog = null;
		downloadDialog = null;
		prefs = null;
		appContext = null;
		instance = null;
	}
	
	@Override
	public String getSourceUrl() { return repoUrl; }
	
	@Override
	public String getItemHtml(int idx) throws JSONException {
		// Each entry is an array of seconds since the epoch, size in bytes and file name. The
		// seconds are multiplied by 1000L as a long, so large timestamps don't overflow an int.
		// The name is HTML-escaped, and the installed note appears only when the size equals
		// installedSize.
		JSONArray ja = this.entries.getJSONArray(idx);
		int extSize = ja.getInt(1);
		return "<font color='#996793'>" + TextUtils.htmlEncode(ja.getString(2)) + 
				"</font> <font color='#AAAAAA'>" + extSize +
				" байт веса</font><br><font color='#000000'>Дата обновления " + formatDate(new Date(ja.getInt(0) * 1000L)) +
				"</font>" + (extSize == this.installedSize ? "<br><font color='#FF0000'>Эта версия сейчас установлена</font>" : "");
	}
	
	/**
	 * 10 days × 86,400,000 ms per day = 864,000,000 ms.
	 */
	@Override // 10 days
	public long getRefreshInterval() { return 864000000L; }
	
	String pendingFileName;
	/**
	 * Stays -1 until onCreate reads the APK length, so before then no entry is marked as
	 * installed.
	 */
	int installedSize = -1;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Consent dialog
		if (dialog == consentDialog) {
			// Consent is recorded for either button, but only the positive button enables checks.
			// The repeated checkForUpdates call then either starts the task or does nothing.
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(consentPrefKey, true);
			if (which == AlertDialog.BUTTON_POSITIVE) {
				ed.putBoolean(enablePrefKey, true);
			} else {
				Toast.makeText(appContext, "Ну как хочешь, я еще вернусь!" +
						" Ты можешь потом включить это в настройках!", Toast.LENGTH_SHORT).show();
			}
			ed.commit();									// Apply consent setting
			checkForUpdates(appContext);					// Redo update check
		}
		
		// Update dialog
		if (dialog == updateDialog) {
			switch (which) {
			// Both the positive and neutral buttons open this activity's list.
			case AlertDialog.BUTTON_POSITIVE: // Open app
				appContext.startActivity(new Intent(appContext, Updater.class));
				break;
			case AlertDialog.BUTTON_NEUTRAL: // Open app
				appContext.startActivity(new Intent(appContext, Updater.class));
				break;
			case AlertDialog.BUTTON_NEGATIVE: // Not now
				dialog.dismiss();
				// Dismissing persists lastSum under lastSumPrefKey.
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString(lastSumPrefKey, lastSum);
				ed.commit();
				break;
			}
		}
				
		// Download dialog
		if (dialog == downloadDialog) {
			// The file name saved by onClick(View) is percent-encoded into the download path and
			// handed to DownloadHelper along with the system download service.
			Toast.makeText(this, "Начинаю скачивать файл " + pendingFileName + ", ищи его в шторке", Toast.LENGTH_LONG).show();
			fm.anon.player.DownloadHelper.download("https://updates.example/android/" + Uri.encode(pendingFileName), getSystemService(DOWNLOAD_SERVICE));
		}
		
	}

	@Override
	public void onClick(View v) {		
		try {		
			// The clicked view's id must be its index in entries; a JSONException means no dialog
			// is shown.
			int idx = v.getId();
			String fileName = ((JSONArray)this.entries.get(idx)).getString(2);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("А точно?");
			alertDialogBuilder.setMessage("Точно хочешь скачать " + fileName + "?");
			alertDialogBuilder.setPositiveButton("ДА", this);
			downloadDialog = alertDialogBuilder.create(); downloadDialog.show();
			// Set right after show, before any button press can reach the dialog handler that
			// reads it.
			pendingFileName = fileName;
		} catch (JSONException e) { }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String apkPath = getApplicationInfo().sourceDir;
		File f = new File(apkPath);
		// The APK size in bytes, cast to int, identifies the installed build by comparison with
		// each entry's size in getItemHtml.
		installedSize = (int)f.length();
		
    }
	
	@Override
	protected void onDestroy() {
		clearStatics(); super.onDestroy();
	}

}
