/*
 * Downloads the listing off the UI thread and hashes it with MD5. If the hex digest differs from
 * the one stored under Updater.lastSumPrefKey, it keeps the digest in Updater.lastSum and shows a
 * three-button dialog whose clicks all go to Updater.instance.
 */
package fm.anon.shitkit;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.math.BigInteger;
import java.security.MessageDigest;

import fm.anon.player.Utils;

/**
 * Fetches the update listing and offers it when it differs from the one last dismissed.
 */
public class UpdateCheckTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		return Utils.makeGETRequest(urls[0]);
	}

	@Override
	protected void onPostExecute(String listing) {
		// A null result, a response starting with error: or a missing Updater context ends the
		// check with no dialog.
		if (listing == null || listing.startsWith("error: ") || Updater.appContext == null) return;
		String sum;
		try {
			// BigInteger with signum 1 reads the digest as a positive number, so its hex form has
			// no sign.
			sum = new BigInteger(1, MessageDigest.getInstance("MD5").digest(listing.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			return;
		}
		if (sum.equals(Updater.prefs.getString(Updater.lastSumPrefKey, ""))) return;
		Updater.lastSum = sum;
		AlertDialog.Builder builder = new AlertDialog.Builder(Updater.appContext);
		builder.setTitle("Есть обновления");
		builder.setMessage("Вышли новые выпуски плеера. Посмотреть?");
		builder.setPositiveButton("Посмотреть", Updater.instance);
		builder.setNeutralButton("Список", Updater.instance);
		builder.setNegativeButton("Не сейчас", Updater.instance);
		Updater.updateDialog = builder.create();
		Updater.updateDialog.show();
	}
}
