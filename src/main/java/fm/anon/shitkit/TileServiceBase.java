/*
 * A quick settings tile base that runs AppInitializer.initialize when created.
 */
package fm.anon.shitkit;

import android.service.quicksettings.TileService;

public class TileServiceBase extends TileService {

	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.initialize(this);
	}
}
