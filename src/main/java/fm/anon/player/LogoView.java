/*
 * Draws the current hours and minutes centred in the view, with the station name below, and
 * schedules its own redraw a second later, so the time keeps updating.
 */
package fm.anon.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Date;

/**
 * The logo clock: the current time, large, and the station's name, redrawn each second.
 */
public class LogoView extends View {

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LogoView(Context context) {
		super(context);
		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setStyle(Paint.Style style) {
		paint.setStyle(style);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Date d = new Date();
		float x = getWidth() / 2f, y = getHeight() / 2f;
		// Text sizes follow the width: on a 480 px wide view the time is 120 px tall and the name
		// 40 px, set 60 px below the centre.
		paint.setTextSize(getWidth() / 4f);
		canvas.drawText(String.format("%02d:%02d", d.getHours(), d.getMinutes()), x, y, paint);
		paint.setTextSize(getWidth() / 12f);
		canvas.drawText("Radio Anonymous", x, y + getWidth() / 8f, paint);
		postInvalidateDelayed(1000);
	}
}
