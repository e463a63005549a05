/*
 * Shows one day's activity as a midnight-to-midnight pie chart, with per-type totals and a center
 * text of total sitting. Stored sessions for the day are loaded from SessionService, and a live
 * current session is rebuilt from shared preferences and appended to them. getDayPieData fills the
 * time between sessions with white "Off" slices, so the slices follow clock time. A
 * "SESSION_CHANGED" broadcast and a 10-second timer, which runs only while SensorService is
 * running, keep the chart current. The receiver and timer start in onResume and stop in onPause,
 * and the chart stays invisible until animate() is called.
 */
package fi.landalor.sittingbreaktimer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import fi.landalor.sittingbreaktimer.functionality.SensorService;
import fi.landalor.sittingbreaktimer.model.AlarmedSittingSession;
import fi.landalor.sittingbreaktimer.model.Session;
import fi.landalor.sittingbreaktimer.model.SittingBreak;
import fi.landalor.sittingbreaktimer.model.SittingSession;
import fi.landalor.sittingbreaktimer.model.SleepSession;
import fi.landalor.sittingbreaktimer.service.SessionService;
import fi.landalor.sittingbreaktimer.ui.TotalTimeContainer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class StatisticsFragment extends Fragment {
	public static final String ARG_PAGE = "ARG_PAGE";

	private PieChart pieChart;
	private LinearLayout totalTimesLayout;
	/**
	 * False until animate() first runs; while false the chart is hidden and data updates skip
	 * invalidate().
	 */
	private boolean animated;

	private TotalTimeContainer totalSittingContainer;
	private TotalTimeContainer totalExcessiveSittingContainer;
	private TotalTimeContainer totalBreakContainer;
	private TotalTimeContainer totalSleepContainer;

	private TextView clock12;
	private TextView clock3;
	private TextView clock6;
	private TextView clock9;
	private TextView dateText;
	
	private SessionService sessionService;
	private List<Session> sessions;
	private Session currentSession;
	/**
	 * Read from "sessionStartTime" in milliseconds; a missing value gives 0, so the current
	 * session starts at the epoch.
	 */
	long startTime;

	/**
	 * Set only when getDayPieData builds non-empty data; the timer compares it with today to
	 * notice that midnight has passed.
	 */
	private LocalDate chartDate;

	/*
	 * We use a timer to update our currentSession every 10 seconds to make the
	 * pie chart to follow the time without too much waste of resources by
	 * calculating the time all the time.
	 */
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposts itself before doing the work so the 10-second cycle keeps going; only
			// stopTimer() ends it.
			timerHandler.postDelayed(this, 10000);

			if (isMyServiceRunning()) {
				if (currentSession == null) {
					updateCurrentSession();
				}
				// Moves the live session's end to now so its slice grows on every tick.
				currentSession.setEndTime(new DateTime(System.currentTimeMillis()));
				// When the date has changed since the last build, the new day's sessions are
				// reloaded; otherwise the cached list is reused with the extended current session.
				updateChartAndLegend(!chartDate.isEqual(new LocalDate()), new LocalDate());
				if (!chartDate.isEqual(new LocalDate())) {
					setDateText(new LocalDate());

				}
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts without extras are ignored; any other broadcast rebuilds the current
			// session from preferences and reloads today's sessions.
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				updateCurrentSession();
				// The chart update needs an attached activity, because the colors are resolved
				// through it.
				if (getActivity() != null) {
					updateChartAndLegend(true, new LocalDate());
				}
			}

		}
	};
	/**
	 * Replaces currentSession with a new object built from the four saved flags; see
	 * getCurrentSession for which type wins.
	 */
	private void updateCurrentSession() {
		startTime = getSharedPreferences().getLong("sessionStartTime", 0);
		boolean sitting = getSharedPreferences().getBoolean("isSitting", false);
		boolean sleeping = getSharedPreferences().getBoolean("sleep", false);
		boolean sittingAlarm = getSharedPreferences().getBoolean("sitting_alarm", false);

		currentSession = getCurrentSession(startTime, sleeping, sitting, sittingAlarm);
	}

	/**
	 * Needs the fragment to be attached, since it goes through getActivity().
	 */
	public SharedPreferences getSharedPreferences() {
		Context ctx = getActivity().getApplicationContext();
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	private void stopTimer() {
		timerHandler.removeCallbacks(timerRunnable);
	}

	private void startTimer() {
		timerHandler.postDelayed(timerRunnable, 0);
	}

	/**
	 * Stores the page number under ARG_PAGE; this class never reads it back.
	 */
	public static StatisticsFragment create(int pageNumber) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		StatisticsFragment fragment = new StatisticsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.statistics, container, false);

		pieChart = (PieChart) view.findViewById(R.id.pieChart);
		totalTimesLayout = (LinearLayout) view.findViewById(R.id.totalTimesLayout);
		totalSittingContainer = new TotalTimeContainer((LinearLayout) view.findViewById(R.id.totalSittingLayout), 0);
		totalExcessiveSittingContainer = new TotalTimeContainer(
				(LinearLayout) view.findViewById(R.id.totalAlarmedSittingLayout), 0);
		totalBreakContainer = new TotalTimeContainer((LinearLayout) view.findViewById(R.id.totalBreakLayout), 0);
		totalSleepContainer = new TotalTimeContainer((LinearLayout) view.findViewById(R.id.totalSleepLayout), 0);

		dateText = (TextView) view.findViewById(R.id.date);
		clock12 = (TextView) view.findViewById(R.id.clock12);
		clock3 = (TextView) view.findViewById(R.id.clock3);
		clock6 = (TextView) view.findViewById(R.id.clock6);
		clock9 = (TextView) view.findViewById(R.id.clock9);

		// Must exist before initPieChart(), which loads sessions through it.
		sessionService = new SessionService(getActivity());

		animated = false;
		// Kept hidden until animate() reveals it with its entry animation.
		pieChart.setVisibility(View.INVISIBLE);

		initPieChart();
		registerSensorServiceReciever();
		setDateText(new LocalDate());
		setClockTexts();
		return view;
	}

	private void setDateText(LocalDate localDate) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		dateText.setText(dateFormat.format(localDate.toDate()));
	}

	private void setClockTexts() {
		// The day chart spans 24 hours, so these labels mark 00:00, 06:00, 12:00 and 18:00 of
		// today in the user's time format.
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		clock12.setText(dateFormat.format(getDate(0)));
		clock3.setText(dateFormat.format(getDate(6)));
		clock6.setText(dateFormat.format(getDate(12)));
		clock9.setText(dateFormat.format(getDate(18)));
	}

	private Date getDate(int hour) {
		Calendar calendar = Calendar.getInstance();
		// Only hour and minute are set; seconds and milliseconds keep the current values, which
		// the time format does not show.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		return calendar.getTime();
	}

	@Override
	public void onPause() {
		// Stops broadcasts and timer ticks while the fragment is not in the foreground; onResume
		// restarts both.
		getActivity().unregisterReceiver(receiver);
		stopTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		registerSensorServiceReciever();
		// Reloads today's sessions, then rebuilds the current session and starts the timer with
		// zero delay, so its first tick runs right away.
		updateChartAndLegend(true, new LocalDate());

		updateCurrentSession();
		startTimer();
		super.onResume();
	}

	private void initPieChart() {
		initDayPieChart(new LocalDate());
	}

	private void initDayPieChart(LocalDate date) {
		sessions = sessionService.loadAll(date);
		// The current session must exist before it is appended, since addCurrentSessionToSessions
		// adds whatever currentSession holds.
		updateCurrentSession();
		addCurrentSessionToSessions();
		PieData data = getDayPieData(date, sessions);

		pieChart.setData(data);
		pieChart.setHoleColor(getResources().getColor(R.color.white_background));
		initLegendAndCenterText(sessions, date);

		setChartAppearance();
	}

	private void updateChartAndLegend(boolean loadAllSessions, LocalDate date) {
		// true reloads the date's sessions from storage; false reuses the cached list. In both
		// cases the current session is appended if it is missing.
		if (loadAllSessions) {
			sessions = sessionService.loadAll(date);
			addCurrentSessionToSessions();
			PieData data = getDayPieData(date, sessions);
			pieChart.setData(data);
		} else {
			addCurrentSessionToSessions();
			PieData data = getDayPieData(date, sessions);
			pieChart.setData(data);
		}
		if (animated) {
			pieChart.invalidate();
		}
		initLegendAndCenterText(sessions, date);
	}

	private void addCurrentSessionToSessions() {
		// Prevents repeated timer ticks from adding the same current session twice.
		if (!sessions.contains(currentSession)) {
			sessions.add(currentSession);
		}
	}

	/**
	 * Sums each type's duration for the given day; types other than the four listed are skipped.
	 * The center text adds normal and alarmed sitting, so 2 h SITTING plus 30 min ALARMED_SITTING
	 * shows 2 h 30 min.
	 */
	private void initLegendAndCenterText(List<Session> sessions, LocalDate day) {
		long sittingTimes = 0;
		long excessiveSittingTimes = 0;
		long breakTimes = 0;
		long sleepingTimes = 0;
		for (Session session : sessions) {
			long duration = session.getDuration(day);

			if (session.getType().equals("SITTING")) {
				sittingTimes += duration;
			} else if (session.getType().equals("ALARMED_SITTING")) {
				excessiveSittingTimes += duration;
			} else if (session.getType().equals("BREAK")) {
				breakTimes += duration;
			} else if (session.getType().equals("SLEEP")) {
				sleepingTimes += duration;
			} else {
				continue;
			}
		}
		
		totalSittingContainer.updateTimeText(sittingTimes);
		totalExcessiveSittingContainer.updateTimeText(excessiveSittingTimes);
		totalBreakContainer.updateTimeText(breakTimes);
		totalSleepContainer.updateTimeText(sleepingTimes);
		
		updateCenterText(sittingTimes + excessiveSittingTimes);

	}

	private void updateCenterText(long time) {
		// The center text is set only on API levels above GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			pieChart.setCenterText("Total sitting:\n" + TotalTimeContainer.getTimeText(time));
		}
	}

	private void setChartAppearance() {
		pieChart.setNoDataText("No data for this day");

		Legend legend = pieChart.getLegend();
		if (legend != null) {
			legend.setEnabled(false);
		}

		pieChart.setTouchEnabled(false);
		pieChart.setDrawSliceText(false);
		pieChart.setDescription("");
		
		// The hole takes 61.8 percent of the chart radius, leaving a ring for the slices.
		pieChart.setHoleRadius(61.8f);
		pieChart.setCenterTextColor(getResources().getColor(R.color.dark_grey_text));
		pieChart.setHoleColor(getResources().getColor(R.color.white_background));
	}

	@Deprecated
	private PieData getTotalTimesPieData() {
		List<Session> sessions = sessionService.loadAll(new LocalDate());
		long sittingTimes = 0;
		long breakTimes = 0;
		long sleepingTimes = 0;
		for (Session session : sessions) {
			long duration = session.getDuration();

			if (session.getType().equals("SITTING")) {
				sittingTimes += duration;
			} else if (session.getType().equals("BREAK")) {
				breakTimes += duration;
			} else if (session.getType().equals("SLEEP")) {
				sleepingTimes += duration;
			} else {
				continue;
			}
		}

		ArrayList<Entry> values = new ArrayList<Entry>();

		values.add(new Entry(sittingTimes, 0));
		values.add(new Entry(breakTimes, 1));
		values.add(new Entry(sleepingTimes, 2));

		PieDataSet dataSet = new PieDataSet(values, "emt");

		ArrayList<String> xVals = new ArrayList<String>();

		xVals.add("Standing");
		xVals.add("Sitting");
		xVals.add("Sleeping");

		PieData data = new PieData(xVals, dataSet);

		dataSet.setColors(ColorTemplate.PASTEL_COLORS);

		return data;
	}

	/**
	 * Walks the sessions in sorted order with a clock cursor that starts at midnight. Each session
	 * starting at or before the cursor becomes a slice; otherwise a white "Off" gap slice fills
	 * the time up to its start. Example: sitting 08:00–10:00 and a break 10:30–11:00 give Off 8 h,
	 * sitting 2 h, Off 30 min, break 30 min, and Off for the rest of the day. Returns null for an
	 * empty list, so the chart shows its no-data text.
	 */
	private PieData getDayPieData(LocalDate date, List<Session> sessions) {
		DateTime dateStart = date.toDateTimeAtStartOfDay();

		long clockTime = dateStart.getMillis();
		DateTime dateEnd = date.toDateTime(new LocalTime(23, 59, 59, 999));

		List<Integer> colorsList = new ArrayList<Integer>();

		ArrayList<Entry> values = new ArrayList<Entry>();
		ArrayList<String> xVals = new ArrayList<String>();

		PieData data;
		if (sessions.isEmpty()) {
			data = null;
		} else {

			Collections.sort(sessions);

			int i = 0;
			int sessionsListIndex = 0;
			// Stops when the cursor reaches the end of the day, so sessions after that point get
			// no slice.
			while (sessionsListIndex < sessions.size() && clockTime < dateEnd.getMillis()) {
				// Holds a color resource ID, not a color value; setColors(colors, getActivity())
				// resolves it.
				int color = R.color.chart_white;

				Session session = sessions.get(sessionsListIndex);
				if (session.getStartTime().getMillis() <= clockTime) {
					// The part of the session that runs past 23:59:59.999. Subtracting it keeps
					// the cursor inside the day: a session ending at 00:30 the next day leaves the
					// cursor at dateEnd.
					long timeFromDateEnd = Math.max(0, (session.getEndTime().getMillis() - dateEnd.getMillis()));

					xVals.add(session.getName());
					values.add(new Entry(session.getDuration(date), i));
					color = session.getChartColor();

					i += 1;
					sessionsListIndex += 1;
					clockTime = session.getEndTime().getMillis() - timeFromDateEnd;
				} else {

					// The index is not advanced, so the same session is placed on the next pass,
					// once the cursor has reached its start.
					long gapTime = session.getStartTime().getMillis() - clockTime;
					values.add(new Entry(gapTime, i));
					xVals.add("Off");
					i += 1;
					clockTime += gapTime;

				}

				colorsList.add(color);
			}

			// At this point 1. All the sessions are handled or 2. Day is over
			// but still some gaps left
			if (clockTime < dateEnd.getMillis()) {

				long gapTime = dateEnd.getMillis() - clockTime;
				values.add(new Entry(gapTime, i));
				xVals.add("Off");
				colorsList.add(R.color.chart_white);
			}
			PieDataSet dataSet = new PieDataSet(values, "emt");

			int[] colors = toIntArray(colorsList);

			dataSet.setColors(colors, getActivity());

			data = new PieData(xVals, dataSet);
			// Hides the millisecond values on the slices.
			data.setDrawValues(false);

			chartDate = date;
		}

		return data;
	}

	/**
	 * Runs only once: reveals the chart and animates both axes for 1750 ms.
	 */
	public void animate() {
		if (!animated) {
			pieChart.setVisibility(View.VISIBLE);
			pieChart.animateXY(1750, 1750);
			animated = true;
		}
	}

	/**
	 * Unboxes the colors list into the int array that PieDataSet.setColors expects.
	 */
	public static int[] toIntArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	private Session getCurrentSession(long startTime, boolean sleeping, boolean sitting, boolean sittingAlarm) {
		Session currentSession;
		// Sitting takes precedence over sleeping: alarmed sitting first, then sitting, then sleep;
		// with no flag set the session is a break. The session spans from the stored start until
		// now.
		if (sitting && sittingAlarm) {
			currentSession = new AlarmedSittingSession();
		} else if (sitting) {
			currentSession = new SittingSession();
		} else if (sleeping) {
			currentSession = new SleepSession();
		} else {
			currentSession = new SittingBreak();
		}

		currentSession.setStartTime(new DateTime(startTime));
		currentSession.setEndTime(new DateTime(System.currentTimeMillis()));
		return currentSession;
	}

	private void registerSensorServiceReciever() {
		IntentFilter filter = new IntentFilter();
		// Listens only for the "SESSION_CHANGED" action; onPause unregisters the receiver.
		filter.addAction("SESSION_CHANGED");
		getActivity().registerReceiver(receiver, filter);

	}

	/**
	 * Looks for SensorService by class name among the running services; the timer refreshes the
	 * chart only when it is found.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SensorService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
