package fm.anon.player;

import android.content.Context;
import android.content.Intent;

/**
 * Announces the current tag to other apps with the usual music metadata broadcast.
 */
public class ABW {

	Context context;

	/**
	 * Probe like RL's: the broadcast needs nothing beyond the base API, so it is always available.
	 */
	public static void isAvailable() {
	}

	public ABW(Context context) {
		this.context = context;
	}

	public void setTags(String tag) {
		Intent i = new Intent("com.android.music.metachanged");
		i.putExtra("track", tag);
		i.putExtra("playing", true);
		context.sendBroadcast(i);
	}
}
