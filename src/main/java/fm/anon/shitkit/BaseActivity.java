/*
 * An activity base that runs AppInitializer.initialize with itself on every creation.
 */
package fm.anon.shitkit;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInitializer.initialize(this);
	}
}
