/*
 * Starts the app under Robolectric. open points the billing bind at the given store, gives
 * ShadowMediaPlayer the default notification sound, adds an accelerometer if the device has none
 * and builds MainActivity through setup. load waits for the pages and runs the first SensorService
 * the app started, and runService lists SensorService as running, then creates and starts it. The
 * test classes reuse these three methods. launch() itself runs at the host's current time, lets
 * the timer run, saves the three pages as pictures under target/screens and prints the timer's
 * text.
 */
package fi.landalor.sittingbreaktimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import fi.landalor.sittingbreaktimer.functionality.SensorService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start on this host: Robolectric plays Android's part. Run it with
 * mvn -q test -Dtest=Launch -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// The host's current time, unlike the tests' fixed time, so the timer and statistics pages
		// reflect the real time of day.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		MainActivity activity = open(new StandInBillingService());
		load(activity);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// Five seconds of timer running before the first picture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		File screens = new File("target/screens");
		screens.mkdirs();
		String[] names = { "timer", "statistics", "settings" };
		for (int page = 0; page < names.length; page++) {
			pager.setCurrentItem(page, false);
			// Lets the page settle before it is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			save(activity.getWindow().getDecorView(), new File(screens, names[page] + ".png"));
		}
		System.out.println("Timer page: " + text(activity, R.id.timerHeader) + " " + text(activity, R.id.timer));
		System.out.println("Pictures of the three pages: " + screens.getAbsolutePath());
	}

	/** Opens MainActivity as Android would, with the store answering its billing bind intent. */
	static MainActivity open(StandInBillingService store) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The bind intent resolves to the store, which Robolectric hands to the app's
		// ServiceConnection.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// ShadowMediaPlayer needs media info for a data source before it will play it, so the
		// default notification sound is registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo());
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// open can run several times in one test, so the accelerometer is added only once.
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Lets the FragmentLoader finish, then runs the SensorService that the app starts, if it
	 * starts one, on a device with an accelerometer.
	 */
	static ServiceController<SensorService> load(MainActivity activity) throws InterruptedException {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// Up to 100 tries of 50 ms, about 5 s in all. Each real sleep gives the loader's
		// background work time, and idle() runs what that work posted to the main looper. If the
		// adapter is still missing, the method goes on anyway.
		for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Robolectric lists the billing bind intent among the started services too
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			// Only the SensorService start has a component; the billing bind intent has none, so
			// it is skipped.
			if (started.getComponent() != null) {
				return runService(started);
			}
		}
		// No service was started, as when the user stopped it before.
		return null;
	}

	/** Runs SensorService as Android would and lists it among the running services. */
	static ServiceController<SensorService> runService(Intent intent) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), SensorService.class);
		ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// The list replaces any earlier one, so ActivityManager reports SensorService as its only
		// running service.
		shadowOf(activityManager).setServices(Collections.singletonList(info));
		// Start id 1; restarts on the same controller pass later ids.
		ServiceController<SensorService> service = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
		// Runs what the service posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void save(View view, File file) throws Exception {
		// The view must be laid out first, because createBitmap fails on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
