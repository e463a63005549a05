/*
 * Builds and posts the app's ongoing status notifications for the sensor service, switching text,
 * icon, sound, vibration and light as the user sits, takes a break, gets an alarm or sleeps. Every
 * notification starts from one builder that makes it ongoing and opens MainActivity when tapped;
 * alarm variants then add sound, vibration and light as far as the default shared preferences
 * allow. Updates are posted under the id one below the stored next-notification id, which is also
 * the id the service starts in the foreground with, so each update replaces the visible
 * notification instead of adding another.
 */
package fi.landalor.sittingbreaktimer.functionality;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import fi.landalor.sittingbreaktimer.MainActivity;
import fi.landalor.sittingbreaktimer.R;

public class NotificationHelper {

    /**
     * A pattern with only a zero start delay and no on-periods, set when the user has turned
     * vibration off.
     */
    private static final long[] NO_VIBRATION_PATTERN = {0};
    SensorService parent;

    /**
     * Vibration patterns read as a start delay followed by alternating on and off times in
     * milliseconds: the break alarm buzzes 1000, 500 and 1000 ms with 500 ms gaps, and the OK
     * alarm gives four 400 ms pulses with 400 ms gaps.
     */
    private final static long[] BREAK_ALARM_VIBRATOR_INSTRUCTIONS = {0, 1000, 500, 500, 500, 1000};
    private static final long[] OK_ALARM_VIBRATOR_INSTRUCTIONS = {0, 400, 400, 400, 400, 400, 400, 400};

    public NotificationHelper(SensorService parent){
        this.parent = parent;
    }

    /**
     * Returns rather than posts the notification, for use with startForeground; manualWalking only
     * picks the walking icon over the sitting one, and the text is the same.
     */
    public Notification getRunningNotification(boolean manualWalking){
        Notification notification;
        if(manualWalking){
            notification = getNotification(
                    parent.getResources().getString(R.string.app_name),
                    "Timer is running",
                    R.drawable.walking);
        }else{
            notification = getNotification(
                    parent.getResources().getString(R.string.app_name),
                    "Timer is running",
                    R.drawable.sitting);
        }
        return notification;
    }

    /**
     * Posts the break alarm with the break vibration pattern, the pimpom sound resource, the alarm
     * icon and the light when enabled.
     */
    public void updateToSittingAlarm() {
        Notification notification =
                getNotification(
                        parent.getResources().getString(R.string.app_name),
                        "Time for a break!",
                        BREAK_ALARM_VIBRATOR_INSTRUCTIONS,
                        R.raw.pimpom,
                        R.drawable.sitting_alarm,
                        true);
        updateCurrentNotification(notification);
    }

    /**
     * Builds an alarm notification; the given sound and vibration are applied only as far as the
     * user's settings allow.
     */
    private Notification getNotification( String title, String text, long[] vibratorInstructions, int soundResource, int iconResource, boolean showLight ){
        NotificationCompat.Builder mBuilder = getNotificationBuilder(title,text);
        // The stored tone is a URI string, falling back to the system default notification sound
        // when none is saved.
        Uri soundUri = Uri.parse(parent.getSharedPreferences().getString("notification_tone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        // A stored value of "SILENT" means no sound is set at all.
        if( !soundUri.toString().equals("SILENT") ) {
            mBuilder.setSound(soundUri);
        }
        mBuilder.setSmallIcon(iconResource);
        // Vibration is on unless the user turned it off; when off, an explicit no-vibration
        // pattern is set rather than leaving the field unset.
        if( parent.getSharedPreferences().getBoolean("notification_vibrate",true) ) {
            mBuilder.setVibrate(vibratorInstructions);
        }else{
            mBuilder.setVibrate(NO_VIBRATION_PATTERN);
        }
        // Lights need both the caller's flag and the setting; the walking alarms in this class
        // pass false, so only the break alarm can blink.
        if( showLight && parent.getSharedPreferences().getBoolean("notification_light",true) ) {
            mBuilder.setLights(0xFFFFFF, 1000, 1000); // White light blinking slowly
        }
        return mBuilder.build();
    }

    /**
     * alarm selects an audible, vibrating success notice with the pompim sound; otherwise a silent
     * break notice is shown, both with the walking icon.
     */
    public void updateToWalkingNotification(boolean alarm) {
        Notification notification;
        if(alarm) {
            notification =
                    getNotification(parent.getResources().getString(R.string.app_name),
                            "Break successful! You may sit down again",
                            OK_ALARM_VIBRATOR_INSTRUCTIONS,
                            R.raw.pompim,
                            R.drawable.walking,
                            false);
        }else {
            notification = getNotification(
                        parent.getResources().getString(R.string.app_name),
                        "You are on a break",
                        R.drawable.walking);
        }
        updateCurrentNotification(notification);
    }

    /**
     * Same choice as updateToWalkingNotification, but with the "Timer is on again" text in both
     * cases.
     */
    public void updateToWalkingNotificationFromSleep(boolean alarm) {
        Notification notification;
        if(alarm) {
            notification =
                    getNotification(parent.getResources().getString(R.string.app_name),
                            "Timer is on again",
                            OK_ALARM_VIBRATOR_INSTRUCTIONS,
                            R.raw.pompim,
                            R.drawable.walking,
                            false);
        }else {
            notification = getNotification(
                    parent.getResources().getString(R.string.app_name),
                    "Timer is on again",
                    R.drawable.walking);
        }
        updateCurrentNotification(notification);
    }

    /**
     * Plain notification with only an icon, so this class sets no sound, vibration or light on it.
     */
    private Notification getNotification(String title, String text, int iconResource) {
        NotificationCompat.Builder mBuilder = getNotificationBuilder(title,text);
        mBuilder.setSmallIcon(iconResource);
        return mBuilder.build();
    }

    /**
     * Cancels the notification under the current id, the same id that updateCurrentNotification
     * and the service's foreground notification use.
     */
    void removeLatestNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(getNextNotificationId()-1);
    }

    /**
     * notify with an id that is already posted replaces that notification in place; with no stored
     * counter getNextNotificationId returns 2, so the id used is 1.
     */
    private void updateCurrentNotification(Notification notification) {
        NotificationManager mNotificationManager =
                (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(getNextNotificationId()-1, notification);
    }

    private Notification getNotification( String title, String text ){
        NotificationCompat.Builder mBuilder = getNotificationBuilder(title,text);
        return mBuilder.build();
    }

    /**
     * Every notification is ongoing so the user can't swipe it away, and tapping it opens
     * MainActivity with its parent stack so Back navigation works.
     */
    private NotificationCompat.Builder getNotificationBuilder(String title, String text) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(parent)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text)
                        .setOngoing(true);
        Intent resultIntent = new Intent(parent, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(parent);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps reusing one PendingIntent, updating it
        // each time rather than creating a new one.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder;
    }

    /**
     * Reads a named preferences file, separate from the default preferences used for settings; the
     * default of 2 keeps the current id at 1 until saveNextNotificationId is called.
     */
    public int getNextNotificationId(){
        SharedPreferences mPrefs = parent.getSharedPreferences("sittingBreakTimerPreferences", Context.MODE_PRIVATE);
        return mPrefs.getInt("nextNotificationId", 2);
    }

    /**
     * Increments the stored counter and commits synchronously; after one call the next id is 3 and
     * the current id becomes 2, so a notification posted earlier under 1 is no longer updated or
     * cancelled here.
     */
    public void saveNextNotificationId(){
        SharedPreferences mPrefs = parent.getSharedPreferences("sittingBreakTimerPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("nextNotificationId",getNextNotificationId()+1);
        editor.commit();
    }

    public void updateToSittingNotification() {
        Notification notification =
                getNotification(
                        parent.getResources().getString(R.string.app_name),
                        "You are now sitting again",
                        R.drawable.sitting
                );
        updateCurrentNotification(notification);
    }

    public Notification getSleepNotification() {
        Notification notification =
                getNotification(
                        parent.getResources().getString(R.string.app_name),
                        "The timer is sleeping",
                        R.drawable.sleeping
                );
        return notification;
    }

    /**
     * Posts a plain "Sitting" notice with the sitting icon, replacing any alarm notification under
     * the current id.
     */
    public void changeBackToAlarmlessSitting() {
        Notification notification =
                getNotification(
                        parent.getResources().getString(R.string.app_name),
                        "Sitting",
                        R.drawable.sitting
                );
        updateCurrentNotification(notification);
    }
}
