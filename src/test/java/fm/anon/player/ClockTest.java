/*
 * Checks the Clock widget through the app widget and alarm shadows. Creating a widget draws the
 * dial bitmap into its image and schedules an alarm for the next minute, and both a click and the
 * alarm firing redraw and schedule again.
 */
package fm.anon.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    @Test
    public void updateDrawsDialAndSchedulesNextMinute() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = wm.createWidget(Clock.class, R.layout.clock_layout);
        ImageView image = wm.getViewFor(id).findViewById(R.id.clockImage);
        Bitmap dial = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The dial is checked by pixel: the top dot is white, some pixel among the nine at the
        // centre is not transparent, and the corner is transparent.
        assertEquals(Color.WHITE, dial.getPixel(50, 10));   // the top dot
        int centre = 0;   // the hands meet there; which pixels they cover depends on the hour
        for (int x = 49; x <= 51; x++) for (int y = 49; y <= 51; y++) centre = Math.max(centre, Color.alpha(dial.getPixel(x, y)));
        assertTrue(centre > 0);
        assertEquals(0, Color.alpha(dial.getPixel(2, 2)));

        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
        // The alarm should fire at the next whole minute. At second 20, toMinute is 40000 ms, and
        // the test accepts a delay above 39000 and up to 42000 ms, allowing for the clock moving
        // between scheduling and checking.
        long toMinute = 60000 - Calendar.getInstance().get(Calendar.SECOND) * 1000;
        long in = next.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(in + " " + toMinute, in > toMinute - 1000 && in <= toMinute + 2000);

        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(next.operation);
        // Cancelling leaves no alarm, so the single alarm after the click must come from the
        // click.
        assertEquals(0, am.getScheduledAlarms().size());
        image.performClick();   // the click updates again, which schedules the next one
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, am.getScheduledAlarms().size());
    }

    @Test
    public void minuteAlarmRedrawsAndSchedulesTheNext() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = wm.createWidget(Clock.class, R.layout.clock_layout);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The alarm is cancelled and the drawable cleared first, so a drawable and one alarm
        // afterwards can only come from sending the operation.
        am.cancel(alarm.operation);
        ((ImageView) wm.getViewFor(id).findViewById(R.id.clockImage)).setImageDrawable(null);
        alarm.operation.send();   // the alarm goes off
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) wm.getViewFor(id).findViewById(R.id.clockImage)).getDrawable());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void everyWidgetsClickUpdates() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(ctx));
        // Two widgets are created, every alarm is cancelled, and only the first widget is clicked.
        int first = wm.createWidgets(Clock.class, R.layout.clock_layout, 2)[0];
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) am.cancel(alarm.operation);
        wm.getViewFor(first).findViewById(R.id.clockImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(am).getScheduledAlarms().size() > 0);
    }
}
