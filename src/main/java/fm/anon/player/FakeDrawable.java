/*
 * A bitmap drawable whose draw fills the canvas with a fixed colour, then draws the wrapped
 * drawable when one is set.
 */
package fm.anon.player;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class FakeDrawable extends BitmapDrawable{
	protected Drawable drawable;
	public TextView parent;
	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(0xFF0000);
		if(drawable!=null)
			drawable.draw(canvas);
	}
}
