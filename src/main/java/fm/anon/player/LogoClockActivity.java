/*
 * Full-screen activity that draws a LogoView over an 80%-opaque black, dimmed window. It hides the
 * status and navigation bars in sticky immersive mode and lets content extend into display cutouts
 * on the short edges.
 */
package fm.anon.player;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import fm.anon.shitkit.BaseActivity;

@SuppressWarnings("deprecation")
public class LogoClockActivity extends BaseActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Window w=getWindow();
      // Must run before setContentView adds any content, or the platform rejects the request.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // ARGB: alpha 0xcc is 204/255, about 80% opaque black.
      w.setBackgroundDrawable(new ColorDrawable(0xcc000000));
      // Passing the same value as mask and flags turns on exactly these three bits and leaves the
      // others unchanged.
      w.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_FULLSCREEN);
      w.setDimAmount(0.8f);
      View v=w.getDecorView();
      v.setSystemUiVisibility(
          	  View.SYSTEM_UI_FLAG_LOW_PROFILE
          	|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		 	|View.SYSTEM_UI_FLAG_FULLSCREEN
		 	|View.SYSTEM_UI_FLAG_IMMERSIVE
		 	|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		 	|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		 	|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          	);
      try
      {
	    	// The cutout field exists only on newer platform levels; on older ones the access
	    	// throws an error, which the catch swallows.
	    	w.getAttributes().layoutInDisplayCutoutMode = 
	        	    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
      catch(Throwable t) {}
      setContentView(new LogoView(this));
    }

}
