/*
 * Shows the activity_microphone layout and does nothing else.
 */
package fm.anon.player;

import android.app.Activity;
import android.os.Bundle;

public class Microphone extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microphone);
	}

}
