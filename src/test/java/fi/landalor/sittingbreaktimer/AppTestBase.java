/*
 * Drives the whole app under Robolectric for its subclasses. Before each test the clock is set to
 * TEN_O_CLOCK and the screen is made non-interactive; open() then starts MainActivity and the
 * SensorService it launches, through Launch. The helpers feed accelerometer readings through the
 * shadow SensorManager, move the main looper's clock ahead, and read views, the ongoing
 * notification, the latest alert dialog and the settings page. Tests call open() before any helper
 * that reads activity. phases and events share lastValue, so each call carries on the wave where
 * the previous call left it.
 */
package fi.landalor.sittingbreaktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import fi.landalor.sittingbreaktimer.functionality.SensorService;

import java.time.Duration;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens the app as the start does, at 10:00 on a fixed day, with the screen off. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Every subclass counts from this day and hour: StatisticsTest places sessions by hours after
	 * this day's midnight, and JobsTest loads saved sessions for its date.
	 */
	static final DateTime TEN_O_CLOCK = new DateTime(2026, 12, 10, 10, 0);

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's default preferences, the same store the app reads and writes, so a test can preset
	 * a setting before open() or check what the app saved.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Answers the app's billing bind in Launch.open; a purchase recorded on it before open() is
	 * found when the app starts.
	 */
	final StandInBillingService store = new StandInBillingService();
	MainActivity activity;
	/**
	 * Controller of the running SensorService; it stays null when Launch.load found no started
	 * service, as after a user stop.
	 */
	ServiceController<SensorService> service;
	/**
	 * The value last sent on all three axes; it starts at 0.
	 */
	private float lastValue;

	@Before
	public void setClockAndScreen() {
		// Sets the emulated clock that SystemClock readings and the looper's idle times go on
		// from.
		SystemClock.setCurrentTimeMillis(TEN_O_CLOCK.getMillis());
		// With the screen on, movement is taken as the phone in hand and starts no break, so tests
		// begin with it off.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
	}

	void open() throws InterruptedException {
		activity = Launch.open(store);
		// Waits for the pages, then runs the service the activity started, leaving service null
		// when none was started.
		service = Launch.load(activity);
	}

	/** Clicks a view, then runs the service that the click started once the old one has stopped. */
	void clickAndRunService(int id) {
		activity.findViewById(id).performClick();
		// The old controller is destroyed first, so its sensor listener and receivers are gone
		// before the new service registers its own.
		if (service != null) {
			service.destroy();
		}
		// Takes the next queued start intent, so the clicked view must have started a service.
		service = Launch.runService(shadowOf(app).getNextStartedService());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	static void idle(Duration duration) {
		// Moves the main looper's clock ahead by the duration and runs each task due by then;
		// Duration.ZERO runs only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Sends n 2.1-second accelerometer phases that swing by the amplitude on every axis (0: still). */
	void phases(int n, float amplitude) {
		// Example: phases(3, 10) from a last value of 0 sends 0, then 10, 0, 10 at 2.1 s steps;
		// phases(6, 0) sends the last value seven times.
		events(n, amplitude, 2100);
	}

	void events(int n, float amplitude, long millisApart) {
		// The leading reading repeats the last value at the current time, so the series goes on
		// from the level the previous call ended at.
		send(lastValue);
		for (int i = 0; i < n; i++) {
			idle(Duration.ofMillis(millisApart));
			// A non-zero amplitude flips between 0 and the amplitude at each step; amplitude 0
			// repeats the last value, which means stillness at whatever level was last sent.
			send(amplitude == 0 ? lastValue : lastValue == 0 ? amplitude : 0);
		}
		// Runs what the listener posted for the final reading.
		idle(Duration.ZERO);
	}

	private void send(float value) {
		lastValue = value;
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The timestamp comes from elapsedRealtimeNanos, so readings sent across idle() calls lie
		// as far apart as the durations idled.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setTimestamp(SystemClock.elapsedRealtimeNanos())
				.setValues(new float[] { value, value, value }).build());
	}

	/** The text of the service's ongoing notification, or null when there is none. */
	String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's ongoing notification is read from id 1.
		Notification notification = shadowOf(manager).getNotification(1);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	Preference preference(String key) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		return ((SettingsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2)).findPreference(key);
	}

	/** Chooses a value as the settings list would. */
	boolean change(String key, Object value) {
		Preference preference = preference(key);
		// Only the listener runs, so the Preference itself stores nothing; any value a test then
		// reads from prefs was written by the listener, and false means the choice was refused.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	void assertChanged(String key, String value, String summary) {
		assertTrue(change(key, value));
		assertEquals(summary, preference(key).getSummary());
	}
}
