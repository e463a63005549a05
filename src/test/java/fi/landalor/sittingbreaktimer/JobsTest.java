/*
 * Runs each user-facing job of the app end to end on top of AppTestBase: opening, starting and
 * restarting, stopping, sleep, manual mode, movement and stillness, the sitting alarm, saved
 * sessions, settings, the full-version purchase, power-saving naps, boot start and the
 * notification tone. A test typically opens the app, clicks a button and runs the service that
 * click started, feeds accelerometer phases and moves the looper ahead. It then checks views,
 * preferences, notifications, scheduled alarms, wake locks and dialogs. Where the app restarts its
 * service, the test hands the new start intent to the same controller with the next start id.
 */
package fi.landalor.sittingbreaktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.landalor.sittingbreaktimer.functionality.SensorService;
import fi.landalor.sittingbreaktimer.model.Session;
import fi.landalor.sittingbreaktimer.service.SessionService;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test a job of shared/JOBS.md, through the app as it joins itself. */
public class JobsTest extends AppTestBase {

	@Test
	public void openingShowsProgressThenThreeTitledPagesAndAsksTheStore() throws Exception {
		// Opened without load(), so the FragmentLoader has not finished yet and the progress views
		// still show.
		activity = Launch.open(store);
		assertEquals(View.VISIBLE, visibility(R.id.mainProgressBar));
		assertEquals(View.VISIBLE, visibility(R.id.mainProgressText));
		Launch.load(activity);
		assertEquals(View.INVISIBLE, visibility(R.id.mainProgressBar));
		FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
		assertTrue(pages.getItem(0) instanceof MainFragment);
		assertTrue(pages.getItem(1) instanceof StatisticsFragment);
		assertTrue(pages.getItem(2) instanceof SettingsFragment);
		assertEquals("Timer Statistics Settings", pages.getPageTitle(0) + " " + pages.getPageTitle(1) + " " + pages.getPageTitle(2));
		PagerTabStrip strip = (PagerTabStrip) activity.findViewById(R.id.pager_header);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// Child 1 of the strip is the current page's title, between the previous and next titles.
		assertEquals("Timer", ((TextView) strip.getChildAt(1)).getText().toString());
		assertNotNull(activity.mService);
		// The store reported no purchase, so the flag is written as false rather than left out;
		// contains() tells the two apart.
		assertTrue(prefs.contains(MainActivity.HAS_FULL_VERSION));
		assertFalse(prefs.getBoolean(MainActivity.HAS_FULL_VERSION, true));
	}

	@Test
	public void firstRunShowsTheChangeLogAndInstructionsUntilToldNotTo() throws Exception {
		open();
		// Any shown dialog that is not the instructions is taken as the change log.
		InstructionsDialog instructions = null;
		AlertDialog changeLog = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof InstructionsDialog) {
				instructions = (InstructionsDialog) dialog;
			} else {
				changeLog = (AlertDialog) dialog;
			}
		}
		assertTrue(shadowOf(changeLog).getMessage().toString().startsWith("1.0"));
		assertTrue(((ImageView) instructions.findViewById(R.id.instruction_image)).getDrawable() instanceof AnimationDrawable);
		// Ticking the box and then pressing OK closes the dialog and writes false to
		// KEEP_SHOWING_INSTRUCTIONS.
		instructions.findViewById(R.id.next_time_checkbox).performClick();
		instructions.findViewById(R.id.ok_button).performClick();
		assertFalse(instructions.isShowing());
		assertFalse(prefs.getBoolean(PreferenceKey.KEEP_SHOWING_INSTRUCTIONS, true));

		// Clears the list of shown dialogs so the second opening is judged on its own; neither the
		// change log nor the instructions come back.
		ShadowDialog.reset();
		open();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void startAndRestartTrackAutomatically() throws Exception {
		open();
		// Opening alone leaves the service marked as running.
		assertTrue(prefs.getBoolean(SensorService.SERVICE_RUNNING, false));
		// serviceId reads as 1 when absent; each start and restart below raises it by one.
		int serviceId = prefs.getInt("serviceId", 1);
		clickAndRunService(R.id.startButton);
		assertEquals(serviceId + 1, prefs.getInt("serviceId", 1));
		// 65.5 s of sitting shows as 1:05, in m:ss with whole seconds only.
		idle(Duration.ofMillis(65500));
		assertEquals("Sitting", text(R.id.timerHeader));
		assertEquals("1:05", text(R.id.timer));
		assertEquals(app.getColor(R.color.black), ((TextView) activity.findViewById(R.id.timer)).getCurrentTextColor());
		assertEquals(View.VISIBLE, visibility(R.id.automaticDetectionWarning));
		// In automatic mode the running service listens to the accelerometer.
		assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(service.get()));
		assertEquals("Timer is running", notificationText());

		clickAndRunService(R.id.restartButton);
		assertEquals(serviceId + 2, prefs.getInt("serviceId", 1));
		// Restart begins a new count from zero.
		assertEquals("0:00", text(R.id.timer));
	}

	@Test
	public void stopTurnsEverythingOffAndKeepsItOff() throws Exception {
		// The balanced plan is chosen before opening so that six still phases schedule a nap
		// alarm, which stop must then cancel.
		prefs.edit().putString(SettingsFragment.POWER_PLAN, "BALANCED").commit();
		open();
		phases(6, 0);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		// Stop asks Android to stop the service; destroy() then runs its onDestroy as Android
		// would.
		activity.findViewById(R.id.stopButton).performClick();
		assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertTrue(prefs.getBoolean("stoppedByUser", false));
		assertEquals("Timer is off", ShadowToast.getTextOfLatestToast());
		assertEquals("Timer is off", text(R.id.timerHeader));
		assertEquals("0:00", text(R.id.timer));
		assertEquals(app.getColor(R.color.grey_text), ((TextView) activity.findViewById(R.id.timer)).getCurrentTextColor());
		assertEquals(R.drawable.iconbw, phaseImage());
		assertNull(notificationText());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// With no running services listed and stoppedByUser stored, a fresh opening starts no
		// SensorService, so load returns null.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		assertNull(Launch.load(Launch.open(store)));
	}

	@Test
	public void sleepStopsTheTimerUntilMovementWakesIt() throws Exception {
		open();
		// The first sleep press shows the sleep-mode dialog.
		clickAndRunService(R.id.sleepButton);
		assertEquals("Sleep mode", alertTitle());
		assertEquals("Sleeping", text(R.id.timerHeader));
		assertEquals(R.drawable.sleeping_big, phaseImage());
		// Thirty seconds later the timer still reads 0:00, so it does not count during sleep.
		idle(Duration.ofSeconds(30));
		assertEquals("0:00", text(R.id.timer));
		// Six moving phases, 12.6 s in all, end sleep in a break.
		phases(6, 10);
		assertEquals("Taking a break", text(R.id.timerHeader));
		assertEquals("You are on a break", notificationText());

		// Clears the latest dialog so the test can see that a second sleep press shows none.
		ShadowAlertDialog.reset();
		clickAndRunService(R.id.sleepButton);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void manualModeSwapsTheButtonsAndCutsPhasesByItsOwnTimer() throws Exception {
		open();
		((SwitchCompat) activity.findViewById(R.id.manualModeSwitch)).setChecked(true);
		// Checking the switch stores MANUAL_MODE, leaves the timer off and swaps start, restart
		// and sleep for the manual sitting and walking buttons.
		assertTrue(prefs.getBoolean(SensorService.MANUAL_MODE, false));
		assertTrue(ShadowToast.showedToast("Manual mode is on"));
		assertEquals("Timer is off", text(R.id.timerHeader));
		assertEquals(View.GONE, visibility(R.id.startButtonLayout));
		assertEquals(View.GONE, visibility(R.id.restartButtonLayout));
		assertEquals(View.GONE, visibility(R.id.sleepButtonLayout));
		assertEquals(View.VISIBLE, visibility(R.id.manualSittingButtonLayout));
		assertEquals(View.VISIBLE, visibility(R.id.manualWalkingButtonLayout));

		clickAndRunService(R.id.manualWalkingButton);
		assertTrue(prefs.getBoolean(SensorService.MANUAL_WALKING, false));
		assertEquals("Taking a break", text(R.id.timerHeader));
		clickAndRunService(R.id.manualSittingButton);
		assertEquals("Sitting", text(R.id.timerHeader));
		// In manual mode the service has no accelerometer listener, so only the buttons and the
		// passing time change the phase.
		assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(service.get()));
		// Sixteen minutes pass the 15-minute default sitting limit, so the alarm comes without any
		// sensor reading.
		idle(Duration.ofMinutes(16));
		assertEquals("Time for a break!", text(R.id.timerHeader));

		// A nap stops the timer; the alarm's restart runs it again
		prefs.edit().putString(SettingsFragment.POWER_PLAN, "BATTERY_SAVER").commit();
		// Four seconds after battery saver is chosen, a nap alarm is scheduled.
		idle(Duration.ofSeconds(4));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// Forty seconds on, the alarm is still the same one: nothing reschedules it during the
		// nap.
		idle(Duration.ofSeconds(40));
		assertEquals(alarm.triggerAtTime, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		// The alarm's intent, delivered to the receiver, starts the service again; startCommand
		// with start id 2 runs it on the same controller.
		new BatterySaverTimerReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		idle(Duration.ofSeconds(40));
		// After the restart a new nap is scheduled, more than 40 s later than the first.
		assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime + 40000);
	}

	@Test
	public void movementStartsABreakAndStillnessEndsIt() throws Exception {
		open();
		// Twelve swings half a second apart, 6 s in all, leave the header at Sitting.
		events(12, 10, 500);
		assertEquals("Sitting", text(R.id.timerHeader));
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// With the screen on, six moving phases count as handling and start no break.
		shadowOf(power).setIsInteractive(true);
		phases(6, 10);
		assertEquals("Sitting", text(R.id.timerHeader));
		shadowOf(power).setIsInteractive(false);
		// The same phases with the screen off start the break.
		phases(6, 10);
		assertEquals("Taking a break", text(R.id.timerHeader));
		assertEquals(R.drawable.walking_big, phaseImage());
		assertEquals("You are on a break", notificationText());
		// Six still phases end the break, and sitting resumes.
		phases(6, 0);
		assertEquals("Sitting", text(R.id.timerHeader));
		assertEquals("You are now sitting again", notificationText());
	}

	@Test
	public void sittingTooLongRaisesTheAlarmUntilABreak() throws Exception {
		open();
		// 460 still phases of 2.1 s make 966 s, that is 16 min 6 s, past the 15-minute default, so
		// the timer starts with 16:.
		phases(460, 0);
		assertEquals("Time for a break!", text(R.id.timerHeader));
		assertEquals("Time for a break!", notificationText());
		assertEquals(R.drawable.sitting_alarm_big, phaseImage());
		assertTrue(text(R.id.timer), text(R.id.timer).startsWith("16:"));
		// Movement while the alarm is up counts as a successful break.
		phases(6, 10);
		assertEquals("Break successful! You may sit down again", notificationText());
		assertEquals("Taking a break", text(R.id.timerHeader));
	}

	@Test
	public void endedSessionsAreSavedAndReadBackByDay() throws Exception {
		open();
		// Start of the sitting session, read before the break.
		long start = prefs.getLong(SensorService.SESSION_START_TIME, 0);
		// Six moving phases end the sitting session, which is then stored.
		phases(6, 10);
		List<Session> saved = new SessionService(app).loadAll(new LocalDate(TEN_O_CLOCK));
		assertEquals(1, saved.size());
		assertEquals("SITTING", saved.get(0).getType());
		assertEquals(start, saved.get(0).getStartTime().getMillis());
		// The saved sitting ends at the new session start that the break stored.
		assertEquals(prefs.getLong(SensorService.SESSION_START_TIME, 0), saved.get(0).getEndTime().getMillis());
		assertTrue(app.getDatabasePath("SittingTimer.db").exists());
	}

	@Test
	public void settingsStoreTheListsWithTheirSummaries() throws Exception {
		open();
		// Fifteen minutes is the default limit.
		assertEquals("15 minutes", preference("tracker_max_sitting_display").getSummary());
		// Each display list stores its choice as a number under its own key, as the reads after
		// each change show.
		assertChanged("tracker_max_sitting_display", "10", "10 minutes");
		assertEquals(10, prefs.getInt(SettingsFragment.MAX_SITTING_MINUTES, 0));
		assertChanged("reminder_number_display", "1", "1 reminder");
		assertEquals(1, prefs.getInt(SettingsFragment.NUMBER_OF_REMINDERS, 0));
		// Sixty seconds is worded as 1 minute.
		assertChanged("reminder_interval_display", "60", "1 minute");
		assertEquals(60, prefs.getInt(SettingsFragment.REMINDER_INTERVAL_IN_SECONDS, 0));
		assertChanged("power_plan_display", "BATTERY_SAVER", "Battery Saver");
		assertEquals("BATTERY_SAVER", prefs.getString(SettingsFragment.POWER_PLAN, null));
		// Turning the standing detector on shows a warning first.
		change("standing_detector", true);
		assertEquals("Warning!", alertTitle());
		// The summary follows a tone written straight to prefs, without the listener.
		prefs.edit().putString(SettingsFragment.NOTIFICATION_TONE, "SILENT").commit();
		assertEquals("Silent", preference(SettingsFragment.NOTIFICATION_TONE).getSummary());
		// These three boxes are checked by default.
		for (String box : new String[] { "notification_vibrate", "notification_light", "start_on_boot" }) {
			assertTrue(((CheckBoxPreference) preference(box)).isChecked());
		}
	}

	@Test
	public void longerTimesNeedTheFullVersion() throws Exception {
		open();
		// Without the full version a 30-minute limit is refused, and a Sorry dialog offers the
		// purchase.
		assertFalse(change("tracker_max_sitting_display", "30"));
		assertEquals("Sorry!", alertTitle());
		// The positive button goes to the store; idling lets its reply arrive, which here ends in
		// the unknown-error message with no limit stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(Duration.ZERO);
		assertEquals("There was an unknown error", alertMessage());
		assertFalse(prefs.contains(SettingsFragment.MAX_SITTING_MINUTES));

		// A result with request code 1001, RESULT_OK and purchase data naming full_version unlocks
		// the longer limits.
		activity.onActivityResult(1001, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"full_version\"}"));
		assertTrue(prefs.getBoolean(MainActivity.HAS_FULL_VERSION, false));
		assertEquals("Congratulations!", alertTitle());
		assertTrue(change("tracker_max_sitting_display", "30"));
		assertEquals(30, prefs.getInt(SettingsFragment.MAX_SITTING_MINUTES, 0));
	}

	@Test
	public void anOwnedFullVersionIsFoundOnOpening() throws Exception {
		// A purchase the store already holds is found when the app opens.
		store.recordPurchase(MainActivity.FULL_VERSION_PRODUCT_CODE);
		open();
		assertTrue(prefs.getBoolean(MainActivity.HAS_FULL_VERSION, false));
	}

	@Test
	public void powerSavingNapsThenCarriesOnTheSameSession() throws Exception {
		// The balanced plan lets the service nap after stillness.
		prefs.edit().putString(SettingsFragment.POWER_PLAN, "BALANCED").commit();
		open();
		long sessionStart = prefs.getLong(SensorService.SESSION_START_TIME, 0);
		phases(6, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// After six still phases the service sleeps for 20 s: a wakeup alarm on elapsed time, the
		// wake lock released and the accelerometer listener removed.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 20000, alarm.triggerAtTime);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sensors).hasListener(service.get()));

		// The alarm's pending intent is handed to the receiver as Android would deliver it.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new BatterySaverTimerReceiver().onReceive(app, fired);
		// The restarted service listens again, holds the wake lock and keeps the same session
		// start, so the nap does not split the sitting session.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(sensors).hasListener(service.get()));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(sessionStart, prefs.getLong(SensorService.SESSION_START_TIME, 0));
		assertEquals("Sitting", text(R.id.timerHeader));
		phases(6, 0);
		Intent napAction = new Intent("fi.miniminn.sittingbreaktimer");
		// One receiver for the nap action, even after the restart.
		assertEquals(1, shadowOf(app).getReceiversForIntent(napAction).size());

		// Once serviceId has moved on, the old alarm's intent starts nothing.
		prefs.edit().putInt("serviceId", 99).commit();
		new BatterySaverTimerReceiver().onReceive(app, fired);
		assertNull(shadowOf(app).getNextStartedService());
		// Destroying the service removes its receiver.
		service.destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(napAction).isEmpty());
	}

	@Test
	public void bootStartsTheServiceUnlessSwitchedOff() {
		// The boot receiver starts SensorService without the app being opened.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(Duration.ZERO);
		assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Setting start_on_boot to false stops that.
		prefs.edit().putBoolean("start_on_boot", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(Duration.ZERO);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aPickedToneIsStoredAndNamedAndNoneIsSilent() throws Exception {
		open();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The picked tone gets media info, so the ringtone can be read for its title.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo());
		// Request code 2 carries the ringtone picker's result.
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs.getString(SettingsFragment.NOTIFICATION_TONE, null));
		assertEquals(RingtoneManager.getRingtone(app, tone).getTitle(app), preference(SettingsFragment.NOTIFICATION_TONE).getSummary());
		// Picking no tone stores SILENT.
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
		assertEquals("SILENT", prefs.getString(SettingsFragment.NOTIFICATION_TONE, null));
		assertEquals("Silent", preference(SettingsFragment.NOTIFICATION_TONE).getSummary());
	}

	private int phaseImage() {
		// The resource id that the phase image's drawable was created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.current_phase_image)).getDrawable()).getCreatedFromResId();
	}
}
