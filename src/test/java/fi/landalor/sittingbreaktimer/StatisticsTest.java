/*
 * Saves four sessions for the test day through SessionService before the app opens. It then shows
 * the statistics page, lets the current sitting run for a while and draws the pie chart into a
 * bitmap with native graphics. Colours are read at points near the rim for given hours of the day.
 * The totals and the chart's centre text are checked against the saved times plus the running
 * session.
 */
package fi.landalor.sittingbreaktimer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import fi.landalor.sittingbreaktimer.model.AlarmedSittingSession;
import fi.landalor.sittingbreaktimer.model.Session;
import fi.landalor.sittingbreaktimer.model.SittingBreak;
import fi.landalor.sittingbreaktimer.model.SittingSession;
import fi.landalor.sittingbreaktimer.model.SleepSession;
import fi.landalor.sittingbreaktimer.service.SessionService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The statistics page draws today's sessions from the database, clockwise from midnight. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest extends AppTestBase {

	@Test
	public void chartsTodaysSessionsInTimeOrderWithTotals() throws Exception {
		// Running from -2 to 6 begins at 22:00 the day before, so only the 6 hours after midnight
		// count toward today's sleep.
		save(new SleepSession(), -2, 6);
		save(new SittingSession(), 8, 9);
		save(new AlarmedSittingSession(), 9, 9.5);
		save(new SittingBreak(), 9.5, 9.75);
		open();
		PieChart chart = (PieChart) activity.findViewById(R.id.pieChart);
		// The chart shows only once page 1 is current.
		assertEquals(View.INVISIBLE, chart.getVisibility());
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
		assertEquals(View.VISIBLE, chart.getVisibility());
		// 615 s is 10 min 15 s of sitting since 10:00. With the 60 min from 8 to 9 it makes the 1h
		// 10min total, and adding the 30 alarmed minutes gives 1h 40min in the centre.
		idle(Duration.ofSeconds(615));

		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		assertColorAt(bitmap, 3, R.color.chart_grey);
		// Hours with no session are white: 7, the 15 minutes from 9.75 to 10, and 18, which is
		// still ahead.
		assertColorAt(bitmap, 7, R.color.chart_white);
		assertColorAt(bitmap, 8.5, R.color.chart_yellow);
		assertColorAt(bitmap, 9.25, R.color.chart_red);
		assertColorAt(bitmap, 9.6, R.color.chart_green);
		assertColorAt(bitmap, 9.9, R.color.chart_white);
		// 10.1 falls in the sitting that began at opening.
		assertColorAt(bitmap, 10.1, R.color.chart_yellow);
		assertColorAt(bitmap, 18, R.color.chart_white);

		assertEquals("1h 10min", total(R.id.totalSittingLayout));
		assertEquals("30min", total(R.id.totalAlarmedSittingLayout));
		assertEquals("15min", total(R.id.totalBreakLayout));
		assertEquals("6h 0min", total(R.id.totalSleepLayout));
		// PieChart keeps its centre text in a private field, so it is read here by reflection.
		java.lang.reflect.Field centerText = PieChart.class.getDeclaredField("centerText");
		centerText.setAccessible(true);
		assertEquals("Total sitting:\n1h 40min", centerText.get(chart));
	}

	private void save(Session session, double fromHour, double toHour) {
		// Minutes after this day's midnight; -2 gives -120, which lands on the day before.
		session.setStartTime(TEN_O_CLOCK.withTimeAtStartOfDay().plusMinutes((int) (fromHour * 60)));
		session.setEndTime(TEN_O_CLOCK.withTimeAtStartOfDay().plusMinutes((int) (toHour * 60)));
		new SessionService(app).saveSession(session);
	}

	/** The day runs clockwise from 12 o'clock: an hour is 15 degrees. */
	private void assertColorAt(Bitmap bitmap, double hour, int colorId) {
		// Example: hour 0 gives -90 degrees, straight up because screen y grows downward; hour 6
		// gives 0 degrees, to the right.
		double angle = Math.toRadians(hour * 15 - 90);
		float radius = bitmap.getWidth() / 2f;
		// Taking 0.9 of the radius keeps the point inside the ring, away from its edge.
		int x = (int) (radius + Math.cos(angle) * radius * 0.9);
		int y = (int) (bitmap.getHeight() / 2f + Math.sin(angle) * radius * 0.9);
		// Compared as hex, so a failure shows both colours readably.
		assertEquals("at " + hour + " o'clock", Integer.toHexString(app.getColor(colorId)), Integer.toHexString(bitmap.getPixel(x, y)));
	}

	private String total(int layoutId) {
		// Each total layout holds its time text in a view tagged timeTextView.
		return ((TextView) activity.findViewById(layoutId).findViewWithTag("timeTextView")).getText().toString();
	}
}
