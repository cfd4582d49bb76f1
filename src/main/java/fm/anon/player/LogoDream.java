/*
 * Screensaver that shows a LogoView asked to use stroke style. It runs full screen and
 * non-interactive, with the same dimming, immersive and cutout window setup as the logo activity.
 */
package fm.anon.player;

import android.graphics.Paint;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class LogoDream extends DreamService{

	private LogoView logoView;
	@Override
	@SuppressWarnings("deprecation")
	public void onAttachedToWindow() {
		// The dream's window exists only from here on, so all window setup happens in this
		// callback.
		super.onAttachedToWindow();
		// Non-interactive, so any touch ends the dream instead of reaching the view.
		setInteractive(false);
		setFullscreen(true);

		Window w=getWindow();
	      // One try covers every step, so a throw in one step skips the steps after it; the cutout
	      // line is last, so on older platforms the earlier flags are already applied.
	      try
	      {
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
			        w.getAttributes().layoutInDisplayCutoutMode = 
			        	    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	      }catch(Throwable e) {}
	      logoView=new LogoView(this);
	      // Set before the view is attached, so the first frame already uses the stroke style.
	      logoView.setStyle(Paint.Style.STROKE);
	      setContentView(logoView);
	}
}
