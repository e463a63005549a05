/*
 * Checks the model classes directly, without the activity. A SensorService is created at noon with
 * the screen off, and together with its NotificationHelper and the shared preferences it serves as
 * the context of each session. Sessions are fed SensorPhases built by phase(), which moves the
 * clock 2 s ahead and links each phase to the one before through lastPhase, so rules that depend
 * on time and on consecutive phases see a steady stream. Further tests cover day-clipped durations
 * and sorting, SessionService's day queries across midnight, alarm notification settings,
 * PowerPlan names and the total-time wording.
 */
package fi.landalor.sittingbreaktimer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import fi.landalor.sittingbreaktimer.functionality.NotificationHelper;
import fi.landalor.sittingbreaktimer.functionality.SensorService;
import fi.landalor.sittingbreaktimer.service.SessionService;
import fi.landalor.sittingbreaktimer.ui.TotalTimeContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that detection, alarms, history and the statistics rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	/**
	 * Noon leaves room for sessions on both sides of midnight.
	 */
	private static final DateTime TODAY_NOON = new DateTime(2026, 12, 10, 12, 0);

	/**
	 * The same preferences that the service and sessions write their state to.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private SensorService service;
	private NotificationHelper notifications;
	/**
	 * Previous phase for the next phase() call; null before the first.
	 */
	private SensorPhase lastPhase;

	@Before
	public void startService() {
		SystemClock.setCurrentTimeMillis(TODAY_NOON.getMillis());
		screenOn(false);
		// Created but never started, so no sensor listener runs; it only serves as the context.
		service = Robolectric.buildService(SensorService.class).create().get();
		notifications = new NotificationHelper(service);
	}

	@Test
	public void phasesMeasureDeltasStandingAndHandling() {
		// With threshold 4: a swing of 5 on two axes is above it, 5 on one axis is not, and 4 on
		// every axis is not.
		assertTrue(phase(0, 0, 0, 5, 5, 0).hasAccelerationDeltaAboveThresold(4));
		assertFalse(phase(0, 0, 0, 5, 0, 0).hasAccelerationDeltaAboveThresold(4));
		assertFalse(phase(0, 0, 0, 4, 4, 4).hasAccelerationDeltaAboveThresold(4));
		// Standing passes with y at 9.8 and z at 1; it fails with z at 5 or with y at 7.
		assertTrue(phase(0, 9.8f, 1, 0, 9.8f, 1).seemsToBeAStandingPhase(4, 4));
		assertFalse(phase(0, 9.8f, 5, 0, 9.8f, 5).seemsToBeAStandingPhase(4, 4));
		assertFalse(phase(0, 7, 1, 0, 7, 1).seemsToBeAStandingPhase(4, 4));
		// A change of 0.2 on z counts as possibly in hand; 0.05 does not.
		assertTrue(phase(0, 0, 0, 0, 0, 0.2f).couldBeInHand());
		assertFalse(phase(0, 0, 0, 0, 0, 0.05f).couldBeInHand());
		List<SensorMoment> moving = Arrays.asList(new SensorMoment(0, 0, 0, 0), new SensorMoment(9, 9, 9, 0));
		// With no previous phase and the third argument true, even a swing of 9 on every axis does
		// not count.
		assertFalse(new SensorPhase(moving, null, true).hasAccelerationDeltaAboveThresold(4));
	}

	@Test
	public void interferencesCountOnlyWhilePhasesFollowOneAnother() {
		SittingSession session = new SittingSession(service, notifications);
		SensorPhase first = breakPhase();
		session.informAboutNewPhase(first);
		session.informAboutNewPhase(breakPhase());
		// Two moving phases in a row make two interferences.
		assertEquals(2, session.subsequentBreakInterferences);
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 2000);
		// This phase is linked to first, 4 s back, instead of to the latest phase, so the run is
		// broken and counting starts again at 1.
		session.informAboutNewPhase(new SensorPhase(moments(0, 0, 0, 9, 9, 9), first, false));
		assertEquals(1, session.subsequentBreakInterferences);
		screenOn(true);
		// With the screen on, movement adds nothing.
		session.informAboutNewPhase(breakPhase());
		assertEquals(1, session.subsequentBreakInterferences);
	}

	@Test
	public void sittingTurnsIntoABreakOrAnAlarm() {
		// A 1-minute limit at 2 s per phase: 29 phases make 58 s and raise no alarm; by the 31st,
		// at 62 s, the alarm is set and the sitting start is kept for it.
		prefs.edit().putInt("max_sitting_minutes", 1).commit();
		SittingSession session = new SittingSession(service, notifications);
		for (int i = 0; i < 29; i++) {
			session.informAboutNewPhase(stillPhase());
		}
		assertFalse(prefs.getBoolean(SensorService.SITTING_ALARM, true));
		session.informAboutNewPhase(stillPhase());
		session.informAboutNewPhase(stillPhase());
		assertTrue(prefs.getBoolean(SensorService.SITTING_ALARM, false));
		assertEquals(session.getStartTime().getMillis(), prefs.getLong(SensorService.SITTING_SESSION_START_TIME, 0));

		// Six moving phases in a row end sitting in a break.
		SittingSession another = new SittingSession(service, notifications);
		for (int i = 0; i < 6; i++) {
			another.informAboutNewPhase(breakPhase());
		}
		assertFalse(prefs.getBoolean(SensorService.IS_SITTING, true));
	}

	@Test
	public void alarmedSittingRemindsAtIntervalsUpToTheirNumberUntilABreak() {
		// Phases come every 10 s here, 8 s set in the loop plus the 2 s in phase(), so 20 phases
		// run to 200 s; still only 2 reminders are sent, the last at 80 s.
		prefs.edit().putInt("reminder_number", 2).putInt("reminder_interval", 30).commit();
		AlarmedSittingSession session = new AlarmedSittingSession(service, notifications, new DateTime(SystemClock.uptimeMillis()));
		for (int i = 0; i < 20; i++) {
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 8000);
			session.informAboutNewPhase(stillPhase());
		}
		assertEquals(2, session.getNumberOfRemindersLaunched());
		assertEquals(TODAY_NOON.plusSeconds(80).getMillis(), session.getLastNotificationTime().getMillis());
		// Six moving phases end the alarmed sitting and clear both flags.
		for (int i = 0; i < 6; i++) {
			session.informAboutNewPhase(breakPhase());
		}
		assertFalse(prefs.getBoolean(SensorService.IS_SITTING, true));
		assertFalse(prefs.getBoolean(SensorService.SITTING_ALARM, true));
	}

	@Test
	public void breaksEndAfterSixStillPhasesButNotWhileInHand() {
		SittingBreak session = new SittingBreak(service, notifications);
		// With the screen on, a swing of 1 on z is taken as handling and adds no interference.
		screenOn(true);
		for (int i = 0; i < 6; i++) {
			session.informAboutNewPhase(phase(0, 0, 0, 0, 0, 1));
		}
		assertEquals(0, session.subsequentBreakInterferences);
		screenOn(false);
		// Six still phases with the screen off end the break.
		for (int i = 0; i < 6; i++) {
			session.informAboutNewPhase(stillPhase());
		}
		assertTrue(prefs.getBoolean(SensorService.IS_SITTING, false));
	}

	@Test
	public void sleepEndsOnlyOnMovementEvenWithTheScreenOn() {
		SleepSession session = new SleepSession(service, notifications);
		// Stillness does not disturb sleep.
		for (int i = 0; i < 6; i++) {
			session.informAboutNewPhase(stillPhase());
		}
		assertEquals(0, session.subsequentBreakInterferences);
		screenOn(true);
		// Movement ends sleep even with the screen on, and the session then becomes a break, not
		// sitting.
		for (int i = 0; i < 6; i++) {
			session.informAboutNewPhase(breakPhase());
		}
		assertFalse(prefs.getBoolean(SensorService.SLEEP, true));
		assertFalse(prefs.getBoolean(SensorService.IS_SITTING, true));
	}

	@Test
	public void durationsAreClippedToTheDayAndMissingStartsSortLast() {
		// From 23:00 the day before to 01:00, today's share is exactly 1 h and the day before's is
		// 1 h less 1 ms, since that day is counted to its last millisecond.
		Session overnight = session(new SittingSession(), TODAY_NOON.minusHours(13), TODAY_NOON.minusHours(11));
		assertEquals(3600000, overnight.getDuration(new LocalDate(TODAY_NOON)));
		assertEquals(3600000 - 1, overnight.getDuration(new LocalDate(TODAY_NOON).minusDays(1)));
		Session later = session(new SittingBreak(), TODAY_NOON, TODAY_NOON.plusHours(1));
		Session noStart = new SleepSession();
		List<Session> sessions = new ArrayList<Session>(Arrays.asList(noStart, later, overnight));
		Collections.sort(sessions);
		// Sorted by start time, with a session that has no start placed last.
		assertEquals(Arrays.asList(overnight, later, noStart), sessions);
	}

	@Test
	public void sessionsAreSavedAndReadBackByDayAcrossMidnight() {
		SessionService sessions = new SessionService(service);
		DateTime midnight = TODAY_NOON.withTimeAtStartOfDay();
		// Four sessions around midnight: 21:00 to 22:00 the day before, 23:00 crossing into 06:00
		// today, 08:00 to 09:00 today, and 23:00 today running into tomorrow.
		sessions.saveSession(session(new SittingSession(), midnight.minusHours(3), midnight.minusHours(2)));
		sessions.saveSession(session(new SleepSession(), midnight.minusHours(1), midnight.plusHours(6)));
		sessions.saveSession(session(new AlarmedSittingSession(), midnight.plusHours(8), midnight.plusHours(9)));
		sessions.saveSession(session(new SittingBreak(), midnight.plusHours(23), midnight.plusHours(25)));
		List<Session> today = sessions.loadAll(new LocalDate(TODAY_NOON));
		// Today's list holds the three sessions that touch today, latest start first.
		assertEquals(3, today.size());
		assertSame(SittingBreak.class, today.get(0).getClass());
		assertSame(AlarmedSittingSession.class, today.get(1).getClass());
		assertSame(SleepSession.class, today.get(2).getClass());
		// Loaded sessions keep their stored times, not clipped to the day.
		assertEquals(midnight.minusHours(1).getMillis(), today.get(2).getStartTime().getMillis());
		assertEquals(midnight.plusHours(6).getMillis(), today.get(2).getEndTime().getMillis());
		// The day before gets the sleep first and the 21:00 sitting second.
		assertSame(SittingSession.class, sessions.loadAll(new LocalDate(TODAY_NOON).minusDays(1)).get(1).getClass());
	}

	@Test
	public void alarmNotificationsFollowTheSettings() {
		notifications.updateToSittingAlarm();
		Notification alarm = latestNotification();
		// By default the alarm vibrates in a pattern and shows a white light.
		assertArrayEquals(new long[] { 0, 1000, 500, 500, 500, 1000 }, alarm.vibrate);
		assertEquals(0xFFFFFF, alarm.ledARGB);
		prefs.edit().putBoolean("notification_vibrate", false).putBoolean("notification_light", false)
				.putString("notification_tone", "content://media/internal/audio/media/3").commit();
		notifications.updateToSittingAlarm();
		alarm = latestNotification();
		// With vibration and light off, the pattern is a single 0 and the light colour is 0; a
		// stored tone string becomes the notification sound.
		assertArrayEquals(new long[] { 0 }, alarm.vibrate);
		assertEquals(0, alarm.ledARGB);
		assertEquals(Uri.parse("content://media/internal/audio/media/3"), alarm.sound);
	}

	@Test
	public void powerPlansAndTimeTextsAreNamedAsTheSettingsStoreThem() {
		assertSame(PowerPlan.BEST_PERFORMANCE, PowerPlan.forName("BEST_PERFORMANCE"));
		assertSame(PowerPlan.BALANCED, PowerPlan.forName("BALANCED"));
		assertSame(PowerPlan.BATTERY_SAVER, PowerPlan.forName("BATTERY_SAVER"));
		// Names must match the constant names exactly, so the display wording gives null.
		assertNull(PowerPlan.forName("Balanced"));
		assertEquals("0min", TotalTimeContainer.getTimeText(0));
		// Minutes are rounded down, so 59999 ms is still 0min; hours do not wrap at a day, so 1501
		// min reads 25h 1min.
		assertEquals("0min", TotalTimeContainer.getTimeText(59999));
		assertEquals("59min", TotalTimeContainer.getTimeText(59 * 60000));
		assertEquals("1h 0min", TotalTimeContainer.getTimeText(60 * 60000));
		assertEquals("25h 1min", TotalTimeContainer.getTimeText(1501 * 60000));
	}

	private Notification latestNotification() {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alarm notification is read from id 1.
		return shadowOf(manager).getNotification(1);
	}

	private void screenOn(boolean on) {
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	private static Session session(Session session, DateTime start, DateTime end) {
		session.setStartTime(start);
		session.setEndTime(end);
		return session;
	}

	private static List<SensorMoment> moments(float x1, float y1, float z1, float x2, float y2, float z2) {
		return Arrays.asList(new SensorMoment(x1, y1, z1, 0), new SensorMoment(x2, y2, z2, 0));
	}

	/** The next phase, 2 s after the last one, made of two moments. */
	private SensorPhase phase(float x1, float y1, float z1, float x2, float y2, float z2) {
		// Steps 2 s on from the current uptime.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 2000);
		// Each phase is linked to the one before it.
		lastPhase = new SensorPhase(moments(x1, y1, z1, x2, y2, z2), lastPhase, false);
		return lastPhase;
	}

	private SensorPhase breakPhase() {
		return phase(0, 0, 0, 9, 9, 9);
	}

	private SensorPhase stillPhase() {
		return phase(0, 0, 0, 0, 0, 0);
	}
}
