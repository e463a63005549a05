/*
 * Main screen of the sitting-break timer: it shows whether the user is sitting, on a break or
 * sleeping, with an elapsed-time counter, and lets them start, stop, restart or sleep the
 * SensorService, or mark sitting and walking themselves in manual mode. State lives in the default
 * shared preferences ("isSitting", "sleep", "manual_mode", "sitting_alarm", session start times),
 * which updateViewsAndTimer reads to rebuild the views. Live changes arrive as "SESSION_CHANGED"
 * broadcasts, whose extras set startTime, header and image. A Handler-driven runnable redraws the
 * counter from startTime twice a second. onResume rebuilds views and registers the receiver, and
 * onPause unregisters it and halts the ticks.
 */
package fi.landalor.sittingbreaktimer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fi.landalor.sittingbreaktimer.functionality.SensorService;
import fi.landalor.sittingbreaktimer.model.SensorMoment;
import fi.landalor.sittingbreaktimer.model.SensorPhase;

import java.util.List;

import org.joda.time.DateTime;

import sheetrock.panda.changelog.ChangeLog;

/**
 * Acts as the click listener for every control button and as the change listener for the
 * manual-mode switch, so one instance routes all user input.
 */
public class MainFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Bundle key under which create stores the page number.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";
	/**
	 * Default-preference flag set after the sleep-mode alert has been shown once.
	 */
	public static final String SLEEP_MODE_INFO_SHOWN = "is_sleep_info_shown";
	public static final String AUTOMATIC_MODE_INFO_SHOWN = "is_auto_mode_info_shown";

	SensorManager sensorManager;
	View startButton;
	View stopButton;
	TextView timer;
	/**
	 * Runs timerRunnable on the thread that created the fragment, which is where the timer
	 * TextView is updated.
	 */
	Handler timerHandler = new Handler();
	List<SensorMoment> moments;
	List<SensorPhase> phases;
	boolean monitoring;
	DateTime lastSavingTime;
	private SwitchCompat manualSwitch;
	private View startButtonLayout;
	private View sleepButtonLayout;
	private View restartButtonLayout;
	private View manualSittingButtonLayout;
	private View manualWalkingButtonLayout;
	View sleepButton;
	View restartButton;
	TextView timerHeader;
	View manualSittingButton;
	View manualWalkingButton;
	ImageView phaseImageView;
	TextView automaticDetectionWarningText;
	/**
	 * Builds a fragment whose arguments carry the page number under ARG_PAGE.
	 */
	public static MainFragment create(int pageNumber) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		MainFragment fragment = new MainFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.main_activity, container,
				false);

        // The changelog dialog appears only when ChangeLog reports a first run.
        ChangeLog cl = new ChangeLog(getActivity());
        if (cl.firstRun())
            cl.getLogDialog().show();

        showInstructionsIfNecessary();

		timerHeader = (TextView) contentView.findViewById(R.id.timerHeader);
		timer = (TextView) contentView.findViewById(R.id.timer);
		automaticDetectionWarningText = (TextView) contentView.findViewById(R.id.automaticDetectionWarning);
		startButtonLayout = contentView.findViewById(R.id.startButtonLayout);
        sleepButtonLayout = contentView.findViewById(R.id.sleepButtonLayout);
        restartButtonLayout = contentView.findViewById(R.id.restartButtonLayout);
        manualSittingButtonLayout = contentView.findViewById(R.id.manualSittingButtonLayout);
        manualWalkingButtonLayout = contentView.findViewById(R.id.manualWalkingButtonLayout);
		startButton = contentView.findViewById(R.id.startButton);
		stopButton = contentView.findViewById(R.id.stopButton);
        restartButton = contentView.findViewById(R.id.restartButton);
		sleepButton = contentView.findViewById(R.id.sleepButton);
        manualSittingButton = contentView.findViewById(R.id.manualSittingButton);
        manualWalkingButton = contentView.findViewById(R.id.manualWalkingButton);
		phaseImageView = (ImageView) contentView
				.findViewById(R.id.current_phase_image);

		manualSwitch = (SwitchCompat) contentView
				.findViewById(R.id.manualModeSwitch);
		// The stored mode is applied before the listener is attached, so restoring it does not
		// fire onCheckedChanged, which would stop the timer.
		manualSwitch.setChecked(isInManualMode());
		manualSwitch.setOnCheckedChangeListener(this);

		startButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
		sleepButton.setOnClickListener(this);
        manualSittingButton.setOnClickListener(this);
        manualWalkingButton.setOnClickListener(this);
		monitoring = false;
		// Whether tracking is on is decided by asking the system if SensorService is running, not
		// by a stored flag.
		boolean trackingOn = isMyServiceRunning();
		updateViewsAndTimer(trackingOn, areYouSleeping());

        // The service is restarted automatically on view creation unless the last stop came from
        // the Stop button or a mode switch, both of which set "stoppedByUser" to true.
        if (!trackingOn) {
            boolean stoppedByUser = getSharedPreferences().getBoolean(
                    "stoppedByUser", false);
            if (!stoppedByUser) {
                Intent service = new Intent(getActivity(), SensorService.class);
                getActivity().startService(service);
            }
        }
		return contentView;
	}

	/**
	 * Picks the large status image. Tracking off wins over everything, sleeping wins over sitting,
	 * and sitting shows the alarm image only when the sitting alarm is on. For example, tracking
	 * on, sitting true, sleeping false, alarm true gives sitting_alarm_big.
	 */
	private void setPhaseImage(boolean trackingOn, boolean sitting, boolean areYouSleeping, boolean sittingAlarm) {

			if (!trackingOn) {
				phaseImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.iconbw));
			} else
            if (areYouSleeping) {
                phaseImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.sleeping_big));
            } else if (sitting) {
                if(sittingAlarm) {
                    phaseImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.sitting_alarm_big));
                }
                else {
                    phaseImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.sitting_big));
                }
            }
            else {
                phaseImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.walking_big));
            }
	}

	private void showInstructionsIfNecessary() {
		boolean keepShowingInstructions = getSharedPreferences().getBoolean(PreferenceKey.KEEP_SHOWING_INSTRUCTIONS, true);

		if (keepShowingInstructions) {
			getParent().showInstructionsDialog(true);
		}
	}

	public MainActivity getParent() {
		while (!isAdded()) {
			System.out.println("Fragment is not added yet");
		}
		return (MainActivity) getActivity();
	}

    /**
     * Header priority differs from the image: sitting is checked before sleeping, so sitting=true
     * with sleeping=true reads "Sitting". With sitting=true and the alarm on it reads "Time for a
     * break!".
     */
    private void setTimerHeaderText(boolean trackingOn, boolean sitting, boolean sleeping, boolean sittingAlarm) {
        if(trackingOn) {
            if(sitting && sittingAlarm) {
                timerHeader.setText("Time for a break!");
            }
            else if(sitting) {
                timerHeader.setText("Sitting");
            }
            else if(sleeping) {
                timerHeader.setText("Sleeping");
            }
            else {
                timerHeader.setText("Taking a break");
            }
        }
        else {
            timerHeader.setText("Timer is off");
        }
    }

    /**
     * Resets the text to 0:00 and removes any queued tick, so the counter stays frozen until
     * startTimer posts the runnable again.
     */
    private void stopTimer() {
        timer.setText(String.format("%d:%02d", 0, 0));
        timerHandler.removeCallbacks(timerRunnable);
        setTimerTextColorGrey();
    }

    private void setTimerTextColorGrey() {
        timer.setTextColor(getResources().getColor(R.color.grey_text));
    }

    private void startTimer() {
        setTimerTextColorBlack();
        // A zero delay makes the first tick draw at once, and the runnable then reschedules
        // itself.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void setTimerTextColorBlack() {
        timer.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Rebuilds the whole screen from stored preferences plus the given tracking and sleep state.
     * Missing "isSitting" and "sitting_alarm" count as true.
     */
    private void updateViewsAndTimer(boolean trackingOn, boolean sleeping) {
        boolean isSitting = getSharedPreferences().getBoolean("isSitting", true);
        boolean sittingAlarmOn = getSharedPreferences().getBoolean("sitting_alarm", true);
		boolean manualMode = isInManualMode();

		// With the same value as the switch already holds, setChecked does not call
		// onCheckedChanged, so this only updates the switch to match storage.
		manualSwitch.setChecked(manualMode);
        setControlButtonsVisibilities(manualMode);
        setWarningTextVisibility(manualMode, trackingOn);
        setPhaseImage(trackingOn, isSitting, sleeping, sittingAlarmOn);

		if (trackingOn) {
            setTimerHeaderText(true, isSitting, areYouSleeping(), sittingAlarmOn);
            setTimerTextColorBlack();
			// The counter runs from the sitting-session start when the sitting alarm is on,
			// otherwise from the general session start. If the key is absent, startTime becomes
			// -1.
			if (!sleeping) {
                if(sittingAlarmOn) {
                    startTime = getSharedPreferences().getLong("sittingSessionStartTime", -1);
                }
                else {
                    startTime = getSharedPreferences().getLong("sessionStartTime", -1);
                }
				timerHandler.postDelayed(timerRunnable, 0);
			} else {
                stopTimer();
			}
			registerSensorServiceReciever();
		} else {
            setTimerHeaderText(false, isSitting, areYouSleeping(), sittingAlarmOn);
            setTimerTextColorGrey();
            stopTimer();
		}
	}

    /**
     * The automatic-detection warning shows only while automatic mode is tracking. It uses
     * INVISIBLE, so the layout space stays reserved.
     */
    private void setWarningTextVisibility(boolean manualMode, boolean trackingOn) {
        if(manualMode || !trackingOn) {
            automaticDetectionWarningText.setVisibility(View.INVISIBLE);
        }
        else {
            automaticDetectionWarningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Automatic mode offers start, restart and sleep. Manual mode replaces them with sitting and
     * walking buttons, using GONE so the hidden ones take no space.
     */
    private void setControlButtonsVisibilities(boolean manualMode) {

        if(manualMode) {
            startButtonLayout.setVisibility(View.GONE);
            restartButtonLayout.setVisibility(View.GONE);
            sleepButtonLayout.setVisibility(View.GONE);
            manualSittingButtonLayout.setVisibility(View.VISIBLE);
            manualWalkingButtonLayout.setVisibility(View.VISIBLE);
        }
        else {
            startButtonLayout.setVisibility(View.VISIBLE);
            restartButtonLayout.setVisibility(View.VISIBLE);
            sleepButtonLayout.setVisibility(View.VISIBLE);
            manualSittingButtonLayout.setVisibility(View.GONE);
            manualWalkingButtonLayout.setVisibility(View.GONE);
        }
    }

    private boolean isInManualMode() {
		return getSharedPreferences().getBoolean("manual_mode", false);
	}

	/**
	 * Listens only for the "SESSION_CHANGED" action, which is handled by receiver.
	 */
	private void registerSensorServiceReciever() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SESSION_CHANGED");
		getActivity().registerReceiver(receiver, intentFilter);
	}

	/**
	 * Every read goes through the application context's default preferences, so the values are
	 * shared with any other component using the same defaults.
	 */
	public SharedPreferences getSharedPreferences() {

		Context appContext = getActivity().getApplicationContext();
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public SharedPreferences.Editor getSharedPreferencesEditor() {

		Context appContext = getActivity().getApplicationContext();
		return PreferenceManager.getDefaultSharedPreferences(appContext)
				.edit();
	}

	/**
	 * Reads from a separate named preference file, not from the default preferences used elsewhere
	 * here. The first value is 1.
	 */
	public int getNextNotificationId() {
		return getActivity().getSharedPreferences("sittingBreakTimerPreferences", Context.MODE_PRIVATE)
				.getInt("nextNotificationId", 1);
	}

	public void saveNextNotificationId() {
		SharedPreferences preferences = getActivity().getSharedPreferences("sittingBreakTimerPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the current value plus one, for example 1 becomes 2, and commit writes it
		// synchronously.
		editor.putInt("nextNotificationId", getNextNotificationId() + 1);
		editor.commit();
	}

	/**
	 * Applies a session change pushed by the service. A broadcast with no extras is ignored.
	 * Missing booleans read as false and missing start times as 0.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				boolean sitting = extras
						.getBoolean("isSitting");
				boolean sleeping = extras.getBoolean("sleep");
                boolean sittingAlarm = extras.getBoolean("sitting_alarm");

				// With the sitting alarm on, the counter switches to the sitting-session start
				// without clearing its text. Otherwise it shows 0:00 at once, before the next tick
				// redraws it.
				if (sittingAlarm) {
					startTime = extras.getLong(
							"sittingSessionStartTime", 0);

				} else {
					startTime = extras.getLong(
							"sessionStartTime", 0);
					resetTimer();
				}
                // Header and image take the stored "sleep" preference, while the start-or-stop
                // choice below uses the broadcast's own "sleep" extra.
                setTimerHeaderText(true, sitting, areYouSleeping(), sittingAlarm);
                setPhaseImage(true, sitting, areYouSleeping(), sittingAlarm);
				if (!sleeping) {
					startTimer();
				} else {
					stopTimer();
				}
			}
		}

		private void resetTimer() {
			timer.setText(String.format("%d:%02d", 0, 0));
		}

	};
	/**
	 * Epoch milliseconds that the counter measures from. It is set by the receiver, by
	 * updateViewsAndTimer and by the start-type button handlers.
	 */
	long startTime;

	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {

			// Elapsed time becomes whole minutes and zero-padded seconds. For example, 125000 ms
			// gives 125 s, which is 2 minutes and 5 seconds, shown as "2:05". Minutes are not
			// wrapped into hours.
			long millis = System.currentTimeMillis() - startTime;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			timer.setText(String.format("%d:%02d", minutes, seconds));

			// Reposting every 500 ms keeps the displayed second within half a second of the true
			// value. The loop ends only when removeCallbacks is called.
			timerHandler.postDelayed(this, 500);
		}
	};

	@Override
	public void onPause() {

		// onResume always registers the receiver, so there is a registration to remove here.
		// Removing the callbacks stops the counter loop while the fragment is not visible.
		getActivity().unregisterReceiver(receiver);
		timerHandler.removeCallbacks(timerRunnable);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The screen is rebuilt on every resume, because the service may have changed state in the
		// stored preferences while the fragment was paused.
		updateViewsAndTimer(isMyServiceRunning(), areYouSleeping());
		registerSensorServiceReciever();

		if (!areYouSleeping() && isMyServiceRunning()) {
			startTimer();
		}
		super.onResume();
	}

	private boolean areYouSleeping() {

		return getSharedPreferences().getBoolean("sleep", false);
	}

	/**
	 * Scans every running service and returns true on the first one whose class name matches
	 * SensorService. No match returns false.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (SensorService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each start-type handler follows the same order: bump "serviceId", stop the running service,
	 * commit the new flags, then start a fresh service and restart the counter from now.
	 */
	public void onStartButtonClick(View view) {
        increaseServiceId();
        getActivity().stopService(new Intent(getActivity(), SensorService.class));

		SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(
				"stoppedByUser", false);
        editor.putBoolean("sleep", false);
        editor.putBoolean("manual_walking", false);
        // commit writes synchronously, so the new flags are already stored when startService runs
        // below.
        editor.commit();

        showInstructionsIfNecessary();
        setWarningTextVisibility(getSharedPreferences().getBoolean("manual_mode", false), true);
		Intent service = new Intent(getActivity(), SensorService.class);
		getActivity().startService(service);
		startTime = System.currentTimeMillis();
		startTimer();
		registerSensorServiceReciever();
	}

    public void onManualSittingButtonClick(View view) {
        increaseServiceId();
        // Same restart sequence as onStartButtonClick, but without the instructions check and
        // warning update, with "manual_walking" cleared to mark sitting.
        getActivity().stopService(new Intent(getActivity(), SensorService.class));

        SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(
                "stoppedByUser", false);
        editor.putBoolean("sleep", false);
        editor.putBoolean("manual_walking", false);
        editor.commit();

        Intent service = new Intent(getActivity(), SensorService.class);
        getActivity().startService(service);
        startTime = System.currentTimeMillis();
        startTimer();
        registerSensorServiceReciever();
    }

    public void onManualWalkingButtonClick(View view) {
        increaseServiceId();
        getActivity().stopService(new Intent(getActivity(), SensorService.class));

        SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(
                "stoppedByUser", false);
        editor.putBoolean("sleep", false);
        // Setting "manual_walking" to true is the only difference from the manual sitting handler.
        editor.putBoolean("manual_walking", true);
        editor.commit();

        Intent service = new Intent(getActivity(), SensorService.class);
        getActivity().startService(service);
        startTime = System.currentTimeMillis();
        startTimer();
        registerSensorServiceReciever();
    }

    /**
     * Adds one to the stored "serviceId". With no stored value the default is 1, so the first call
     * stores 2.
     */
    private void increaseServiceId(){
        SharedPreferences prefs = getSharedPreferences();
        int currentServiceId = prefs.getInt("serviceId", 1);
        getSharedPreferencesEditor().putInt("serviceId", ++currentServiceId).commit();
    }

	/**
	 * Restarts the service with "sleep" set to true and freezes the counter at 0:00. The
	 * explanatory alert appears only the first time, then is flagged as shown.
	 */
	public void onSleepButtonClick(View view) {
        increaseServiceId();
        getActivity().stopService(new Intent(getActivity(), SensorService.class));

		SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(
				"stoppedByUser", false);
		editor.putBoolean("sleep", true);
        editor.putBoolean("manual_walking", false);
		editor.commit();

		Intent service = new Intent(getActivity(), SensorService.class);

        setWarningTextVisibility(getSharedPreferences().getBoolean("manual_mode", false), true);
		getActivity().startService(service);
		stopTimer();
		registerSensorServiceReciever();
		if (!isSleepInfoAlreadyShown()) {
			showSleepInfo();
            setSleepInfoAsShown();
		}
	}

	private void showAutomaticModeInfo() {
		alert("Automatic mode", "The timer is now stopped. It will wake up"
				+ " automatically once you start walking with the phone again.");
	}

	private void showSleepInfo() {
		alert("Sleep mode", "The timer is now stopped. It will wake up"
				+ " automatically once you start walking with the phone again.");
	}

	private boolean isSleepInfoAlreadyShown() {
		return getSharedPreferences().getBoolean(
				SLEEP_MODE_INFO_SHOWN, false);
	}

	private void setSleepInfoAsShown() {
        getSharedPreferencesEditor().putBoolean(SLEEP_MODE_INFO_SHOWN, true).commit();
	}

	private boolean isAutomaticInfoAlreadyShown() {
		return getSharedPreferences().getBoolean(
                MainFragment.AUTOMATIC_MODE_INFO_SHOWN, false);
	}

	private void setAutomaticInfoAsShown() {
        getSharedPreferencesEditor().putBoolean(
				MainFragment.AUTOMATIC_MODE_INFO_SHOWN, true).commit();
	}

	/**
	 * Stops the service and records "stoppedByUser" as true, so onCreateView will not restart it
	 * automatically. The sleep and manual-walking flags are cleared.
	 */
	public void onStopButtonClick(View view) {

		monitoring = false;
        increaseServiceId();
        getActivity().stopService(new Intent(getActivity(), SensorService.class));
		SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean("stoppedByUser", true);
        editor.putBoolean("sleep", false);
        editor.putBoolean("manual_walking", false);
		editor.commit();
        // Passing false, false redraws the screen in its off state regardless of whether the
        // service has finished stopping.
        updateViewsAndTimer(false, false);
        Toast.makeText(getActivity(), "Timer is off", Toast.LENGTH_SHORT).show();
		stopTimer();
	}


    /**
     * Same sequence as onStartButtonClick, without the instructions check, restarting the session
     * and counter from now.
     */
    public void onRestartButtonClick(View view) {
        increaseServiceId();
        getActivity().stopService(new Intent(getActivity(), SensorService.class));
        SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(
                "stoppedByUser", false);
        editor.putBoolean("sleep", false);
        editor.putBoolean("manual_walking", false);
        editor.commit();
        Intent service = new Intent(getActivity(), SensorService.class);
        setWarningTextVisibility(getSharedPreferences().getBoolean("manual_mode", false), true);
        getActivity().startService(service);
        startTime = System.currentTimeMillis();
        startTimer();
        registerSensorServiceReciever();
    }

	@Override
	public void onClick(View view) {

		// Dispatches on the clicked view's id. Ids with no case are ignored.
		switch (view.getId()) {

            case R.id.manualSittingButton:
                onManualSittingButtonClick(view);
                break;
            case R.id.manualWalkingButton:
                onManualWalkingButtonClick(view);
                break;
            case R.id.startButton:
                onStartButtonClick(view);
                break;
            case R.id.stopButton:
                onStopButtonClick(view);
                break;
            case R.id.restartButton:
                onRestartButtonClick(view);
                break;
            case R.id.sleepButton:
                onSleepButtonClick(view);
                break;
		}
	}

	/**
	 * Shows a simple dialog whose only OK button dismisses it.
	 */
	private void alert(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching mode saves it, then turns tracking off exactly like the Stop button. Unlike
        // that path, it leaves "manual_walking" unchanged.
        getSharedPreferences().edit().putBoolean("manual_mode", isChecked).commit();
        showModeSwitchToast(isChecked);
        // Switching mode turns the timer off
        monitoring = false;
        increaseServiceId();
        getActivity().stopService(new Intent(getActivity(), SensorService.class));
        SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean("stoppedByUser", true);
        editor.putBoolean("sleep", false);
        editor.commit();
        updateViewsAndTimer(false, false);
        Toast.makeText(getActivity(), "Timer is off", Toast.LENGTH_SHORT).show();
        stopTimer();
	}

    private void showModeSwitchToast(boolean manualMode) {
        if(manualMode) {
            Toast.makeText(getActivity(), "Manual mode is on", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getActivity(), "Manual mode is off", Toast.LENGTH_SHORT).show();
        }
    }
}
