/*
 * Draws an analog clock face into a 100 by 100 bitmap and sets it on every instance of this
 * widget. Each update schedules an alarm that broadcasts the next update just after the following
 * minute begins, and tapping the image broadcasts an immediate update. The bitmap and canvas are
 * created on the first update and reused by this provider instance.
 */
package fm.anon.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Date;

public class Clock extends AppWidgetProvider {
    AppWidgetManager gwm;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	private static final String ACTION_CLICK = "ACTION_CLICK";

	@Override
	public void onUpdate(Context ctx, AppWidgetManager wm,
			final int[] ids) {
		this.gwm=wm;
		if(me==null)me=new ComponentName(ctx,Clock.class);
		if(dial==null)
		{
			dial=Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			canvas=new Canvas(dial);
		}
		String pack=ctx.getPackageName();
		// Draws for each widget id registered to this provider, not only for the ids passed in.
		for (int widgetId : wm.getAppWidgetIds(me)) {
			
			Date now=new Date();
			int minutes=now.getMinutes();
			int hours=now.getHours();
			AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			Intent uintent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			uintent.setClass(ctx, getClass());
			uintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			// Request code 0 keeps this alarm intent apart from the click intent below, which has
			// the same action and class; cancel-current replaces the alarm set by the previous
			// update.
			PendingIntent pi=PendingIntent.getBroadcast(ctx,0,uintent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Schedule the next redraw shortly after the next minute starts
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+61000-
					now.getSeconds()*1000,pi);
			RemoteViews remoteViews = new RemoteViews(pack,R.layout.clock_layout);
			Paint white=new Paint();
			white.setColor(Color.WHITE);
			white.setStrokeWidth(3);
			int wc=100;
			int hc=100;
			int xc=wc/2;
			int yc=hc/2;
			int nr=wc*2/5;
			int nx,ny;
			double angl;
			canvas.drawColor(Color.TRANSPARENT);
			for(int q=0;q<12;q++)
			{
				nx=(int)(xc+Math.sin(q/6.0*Math.PI)*nr);
				ny=(int)(yc+Math.cos(q/6.0*Math.PI)*nr);
				canvas.drawCircle(nx,ny,2,white);
			}
			// 1000/28 is 35 in integer arithmetic. Angles run clockwise from twelve because y
			// subtracts the cosine, so 15 minutes gives pi/2 and points right.
			nr=1000/28;
			angl=minutes/30.0*Math.PI;
			canvas.drawLine(xc,yc,(int)(xc+Math.sin(angl)*nr),(int)(yc-Math.cos(angl)*nr),white);
			nr=xc/2;
			// getHours runs 0 to 23; 15:30 gives 15.5/6 pi, which points the same way as 3:30.
			angl=(hours+minutes/60.0)/6.0*Math.PI;
			canvas.drawLine(xc,yc,(int)(xc+Math.sin(angl)*nr),(int)(yc-Math.cos(angl)*nr),white);
			remoteViews.setImageViewBitmap(R.id.clockImage,dial);

			// Register an onClickListener
			Intent intent = new Intent(ctx, Clock.class);			
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,1,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.clockImage, pendingIntent);
			
			wm.updateAppWidget(widgetId, remoteViews);
		}
	}
	ComponentName me=null;
	Bitmap dial=null;
	Canvas canvas=null;
	

}
