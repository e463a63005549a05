/*
 * Settings screen that inflates the preference XML, binds four list preferences, a checkbox and a
 * ringtone picker, and keeps each list's chosen value in the default SharedPreferences under the
 * public keys below, while the list widgets live under separate display keys. onCreate reads the
 * stored values, pushes them into the widgets and writes readable summaries. onPreferenceChange
 * stores a new choice and refreshes its summary. It refuses sitting limits above the free maximum
 * unless a "has_full_version" flag is set, offering a purchase through MainActivity instead. A
 * shared-preference listener refreshes the ringtone summary; it is registered in onCreate and
 * onResume and unregistered in onDetach.
 */
package fi.landalor.sittingbreaktimer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v4.preference.PreferenceFragment;

import fi.landalor.sittingbreaktimer.model.PowerPlan;

public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Keys under which chosen values are stored for the rest of the app; the reminder interval,
	 * reminder count and sitting limit are stored as ints, and the power plan as a PowerPlan name.
	 */
	public static final String REMINDER_INTERVAL_IN_SECONDS = "reminder_interval";
	public static final String NUMBER_OF_REMINDERS = "reminder_number";
	public static final String MAX_SITTING_MINUTES = "max_sitting_minutes";
	public static final String NOTIFICATION_TONE= "notification_tone";

	public static final String STANDING_DETECTOR = "standing_detector";
	
	public static final String POWER_PLAN = "power_plan";
	
	/**
	 * Keys of the list widgets in the XML; their own string values are kept apart from the int
	 * values above and are refilled from them on every onCreate.
	 */
	private static final String TRACKER_MAX_SITTING_DISPLAY = "tracker_max_sitting_display";
	private static final String REMINDER_INTERVAL_IN_SECONDS_DISPLAY = "reminder_interval_display";
	private static final String NUMBER_OF_REMINDERS_DISPLAY = "reminder_number_display";
	private static final String POWER_PLAN_DISPLAY = "power_plan_display";
	
	/**
	 * Sitting limits above this many minutes need the "has_full_version" flag; anything up to 15
	 * is accepted freely.
	 */
	private static final int MAXIMUM_FREE_VERSION_MINUTES = 15;
	public static final String ARG_PAGE = "ARG_PAGE";
	
	private ListPreference maxSittingTimeList;
	private ListPreference numberOfReminders;
	private ListPreference reminderInterval;
	private CheckBoxPreference standingDetector;
	private RingtonePreference soundPreference;
	private ListPreference powerPlan;
	 
	/**
	 * Creates the fragment with its page index stored in the arguments under ARG_PAGE.
	 */
	public static SettingsFragment create(int pageIndex) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageIndex);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, or the lookups below find nothing to cast.
		addPreferencesFromResource(R.xml.preferences);

		maxSittingTimeList  = ((ListPreference) this.findPreference(TRACKER_MAX_SITTING_DISPLAY));
		numberOfReminders   = ((ListPreference) this.findPreference(NUMBER_OF_REMINDERS_DISPLAY));
		reminderInterval    = ((ListPreference) this.findPreference(REMINDER_INTERVAL_IN_SECONDS_DISPLAY));
		powerPlan    = ((ListPreference) this.findPreference(POWER_PLAN_DISPLAY));

		standingDetector = (CheckBoxPreference) this.findPreference(STANDING_DETECTOR);
		standingDetector.setOnPreferenceChangeListener(this);
		
		soundPreference = (RingtonePreference) findPreference(NOTIFICATION_TONE);
		setSoundPreferenceSummary();
		
		setMaxSittingTimeStuff();
		setReminderStuff();
		setPowerPlanStuff();
		
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	private void setSoundPreferenceSummary() {
		// With no stored tone the default notification URI is used; the literal "SILENT" is
		// handled apart, because it names no ringtone to look up.
		Uri value = Uri.parse(getSharedPreferences().getString(NOTIFICATION_TONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		if(value.toString().equals("SILENT")) {
			soundPreference.setSummary("Silent");
		} else {
			Ringtone sound = RingtoneManager.getRingtone(getActivity(), value);
			soundPreference.setOnPreferenceChangeListener(this);
			String name = sound.getTitle(getActivity());
			soundPreference.setSummary(name);
		}
	}

	private void setReminderStuff() {
		numberOfReminders.setOnPreferenceChangeListener(this);
		// Falls back to 3 when nothing is stored; ListPreference values are strings, so the int is
		// converted, e.g. stored 2 gives value "2" and summary "2 reminders".
		int defaultAmount = getSharedPreferences().getInt(NUMBER_OF_REMINDERS, 3);
		String defaultAmountString = "" + defaultAmount;
		numberOfReminders.setDefaultValue(defaultAmountString);
		numberOfReminders.setValue(defaultAmountString);
		numberOfReminders.setSummary(getDisplayNumberOfRemindersOption(defaultAmount));
		setReminderIntervalStuff();
	}
	
	private void setReminderIntervalStuff() {
		reminderInterval.setOnPreferenceChangeListener(this);
		// Falls back to 120 seconds, which the display helper turns into "2 minutes".
		int defaultSeconds = getSharedPreferences().getInt(REMINDER_INTERVAL_IN_SECONDS, 2 * 60);
		String defaultSecondsString = "" + defaultSeconds;
		reminderInterval.setDefaultValue(defaultSecondsString);
		reminderInterval.setValue(defaultSecondsString);
		reminderInterval.setSummary(getDisplayReminderIntevalOption(defaultSeconds));
	}

	private void setPowerPlanStuff() {
        powerPlan.setOnPreferenceChangeListener(this);
		// Stored name is mapped back to a PowerPlan, defaulting to BEST_PERFORMANCE, and its
		// name() becomes the list value so entry and enum match.
		PowerPlan defaultPowerPlan = PowerPlan.forName(getSharedPreferences().getString(POWER_PLAN, "BEST_PERFORMANCE"));
		powerPlan.setDefaultValue(defaultPowerPlan.name());
		powerPlan.setValue(defaultPowerPlan.name());
		powerPlan.setSummary(getDisplayPowerPlanOption(defaultPowerPlan));
		
	}
	
	private CharSequence getDisplayPowerPlanOption(PowerPlan defaultPowerPlan) {
		// Any plan other than the two named here is shown as "Balanced".
		return defaultPowerPlan.equals(PowerPlan.BEST_PERFORMANCE) ? "Best Performance" :
			defaultPowerPlan.equals(PowerPlan.BATTERY_SAVER) ? "Battery Saver" :
			"Balanced";
	}

	private String getDisplayReminderIntevalOption(int defaultSeconds) {
		// Under a minute shows seconds; above it divides by 60 with integer division, so 150
		// seconds shows "2 minutes".
		return defaultSeconds < 60 ? "" + defaultSeconds + " seconds" :
			defaultSeconds == 60 ? "1 minute" :
			"" + (defaultSeconds / 60) + " minutes";
	}

	private String getDisplayNumberOfRemindersOption(int defaultAmount) {
		// 0 shows "No reminders", 1 the singular form, and any other count e.g. 4 shows "4
		// reminders".
		return defaultAmount == 0 ? "No reminders" :
			defaultAmount == 1 ? "1 reminder" :
			"" + defaultAmount + " reminders";
	}
	
	private void setMaxSittingTimeStuff() {
		maxSittingTimeList.setOnPreferenceChangeListener(this);
		// Falls back to 15 minutes, the same as the free maximum.
		int defaultMinuteAmount = getSharedPreferences().getInt(MAX_SITTING_MINUTES, 15);
		String defaultMinuteString = "" + defaultMinuteAmount;
		maxSittingTimeList.setDefaultValue(defaultMinuteString);
		maxSittingTimeList.setValue(defaultMinuteString);
		maxSittingTimeList.setSummary(getDisplayMinutesOption(defaultMinuteAmount));
	}

	private String getDisplayMinutesOption(int minutes) {
		return "" + minutes + " minutes";
	}

	public SharedPreferences getSharedPreferences()
	{
		// Needs the fragment attached to an activity, since getActivity supplies the context.
		Context ctx = getActivity().getApplicationContext();
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	private int parseNumber(String string) {
		// Throws NumberFormatException on text that is not a plain integer; list entry values are
		// expected to be numeric.
		return Integer.parseInt(string);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework save newValue into the widget; returning false leaves
		// the widget on its old value.
		if (preference.equals(maxSittingTimeList)) {
			// E.g. choosing "30" without the flag: 30 > 15, so the dialog is shown, nothing is
			// written and the list keeps its previous choice.
			if(parseNumber((String) newValue) > MAXIMUM_FREE_VERSION_MINUTES &&
				!getSharedPreferences().getBoolean("has_full_version", false))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Times over " + MAXIMUM_FREE_VERSION_MINUTES + " minutes are available only in the full version. Would you like to get it now?").setTitle("Sorry!");

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {           
				    public void onClick(DialogInterface dialog, int id) {
				    	try {
				    		// Asks the billing service held by MainActivity for a purchase intent
				    		// for in-app product "full_version"; the result returns to
				    		// MainActivity under request code 1001.
				    		Bundle buyIntentBundle = getMainActivity().mService.getBuyIntent(3, getMainActivity().getPackageName(), 
				    				"full_version", "inapp", "");
					    	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				    		getMainActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 
				    	                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), 
				    	                Integer.valueOf(0));
				    	}
				    	catch(Exception e) {
				    		// Any failure while fetching or launching the purchase, such as a
				    		// missing BUY_INTENT, ends here with a generic message.
				    		alert("Sorry!", "There was an unknown error");
				    		e.printStackTrace();
				    	}
					     dialog.dismiss();
				    }
				});

				builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				         dialog.dismiss();
				    }
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				return false;
			}
			getSharedPreferences().edit().putInt(MAX_SITTING_MINUTES, parseNumber((String) newValue)).commit();
			// Reads back the value just saved with commit(), which writes before returning, so the
			// summary shows what is actually stored.
			String defaultMinutes = getDisplayMinutesOption(getSharedPreferences().getInt(MAX_SITTING_MINUTES, 30));
			preference.setSummary(defaultMinutes);

		} else if (preference.equals(numberOfReminders)) {
			getSharedPreferences().edit().putInt(NUMBER_OF_REMINDERS, parseNumber((String) newValue)).commit();
			String amountDisplayString = getDisplayNumberOfRemindersOption(getSharedPreferences().getInt(NUMBER_OF_REMINDERS, 3));
			preference.setSummary(amountDisplayString);
		}
		else if (preference.equals(reminderInterval)) {
			// Stored in seconds, e.g. "120" becomes 120 and the summary "2 minutes".
			getSharedPreferences().edit().putInt(REMINDER_INTERVAL_IN_SECONDS, parseSeconds((String) newValue)).commit();
			String amountDisplayString = getDisplayReminderIntevalOption(getSharedPreferences().getInt(REMINDER_INTERVAL_IN_SECONDS, 60 * 2));
			preference.setSummary(amountDisplayString);
		}
		else if (preference.equals(standingDetector)) {
	   		// Only switching the detector on shows the warning; the change is accepted either way.
	   		if((Boolean) newValue) {
				alert("Warning!", "This is recommended only if you keep your device in a front pocket while you are standing.");
	   		}
        }
		else if (preference.equals(soundPreference)) {
			// Runs before the framework saves the new tone, so it reads the old one;
			// onSharedPreferenceChanged updates the summary again once NOTIFICATION_TONE is
			// written.
			setSoundPreferenceSummary();
		}
		else if (preference.equals(powerPlan)) {
			getSharedPreferences().edit().putString(POWER_PLAN, (String) newValue).commit();
			// Re-reads the saved name and updates the listener, widget value and summary in one
			// pass.
			setPowerPlanStuff();
		}
		return true;
	}
	
	/**
	 * Shows a message with a single OK button that only dismisses it.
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
	
	private MainActivity getMainActivity() {
		// Cast throws if the fragment is hosted by any other activity.
		return (MainActivity) this.getActivity();
	}

	private int parseSeconds(String newValue) {
		// Converts a list value to seconds; "30" and any other numeric string both yield their
		// integer value.
		return newValue.equals("30") ? 30 : Integer.parseInt(newValue);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the tone key is handled here; the other keys get their summaries updated directly
		// in onPreferenceChange.
		if(key.equals(NOTIFICATION_TONE)) {
			setSoundPreferenceSummary();
		}
	}

	@Override
	public void onDetach() {
		// Removes the listener registered in onCreate and onResume so no callbacks arrive after
		// the fragment leaves its activity.
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registers the listener again on each resume, so tone changes saved while the picker was
		// open reach the summary.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

}
