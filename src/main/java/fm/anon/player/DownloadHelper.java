package fm.anon.player;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

public class DownloadHelper {

	/**
	 * Saves url in the public Downloads folder under its file name, shown in the notification shade.
	 */
	public static void download(String url, Object downloadService) {
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) downloadService).enqueue(request);
	}
}
