/*
 * Runs in the background to track whether the user is sitting, turning accelerometer readings, or
 * in manual mode a timer-driven stream of zeroed samples, into fixed-length phases that are passed
 * to the current session object. Sessions are swapped through setCurrentSession, which saves the
 * finished one to the database, mirrors the new state into the default shared preferences and
 * broadcasts SESSION_CHANGED. Under a power plan that allows sleeping, after six phases the
 * service schedules an alarm to a broadcast receiver, saves session state to preferences, releases
 * its wake lock and stops reading samples. onStartCommand restores that state when it is called
 * with recently_started set to false.
 */
package fi.landalor.sittingbreaktimer.functionality;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import fi.landalor.sittingbreaktimer.BatterySaverTimerReceiver;
import fi.landalor.sittingbreaktimer.model.AlarmedSittingSession;
import fi.landalor.sittingbreaktimer.model.PowerPlan;
import fi.landalor.sittingbreaktimer.model.SensorMoment;
import fi.landalor.sittingbreaktimer.model.SensorPhase;
import fi.landalor.sittingbreaktimer.model.Session;
import fi.landalor.sittingbreaktimer.model.SittingBreak;
import fi.landalor.sittingbreaktimer.model.SittingSession;
import fi.landalor.sittingbreaktimer.model.SleepSession;
import fi.landalor.sittingbreaktimer.service.SessionService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SensorService extends Service implements SensorEventListener {

    /**
     * Phase length in milliseconds, and also the period of the manual-mode timer.
     */
    private static final int PHASE_LENGTH = 2000;
    public static float SITTING_THERSOLD = 4;
    public static float STANDING_THERSOLD_UPPER_LIMIT = 4;
    public static final String IS_SITTING = "isSitting";
    public static final String SITTING_ALARM = "sitting_alarm";
    public static final String STOPPED_BY_USER = "stoppedByUser";
    public static final String SESSION_CHANGED = "SESSION_CHANGED";

    public static final String SESSION_START_TIME = "sessionStartTime";
    public static final String SITTING_SESSION_START_TIME = "sittingSessionStartTime";
    public static final String SLEEP = "sleep";
    public static final String SERVICE_RUNNING = "running";
    public static final String MANUAL_WALKING = "manual_walking";
    public static final String MANUAL_MODE = "manual_mode";

    /**
     * Session that receives every new phase; it is replaced only through setCurrentSession.
     */
    private Session currentSession;

    /**
     * Time of the moment that closed the last phase, paired with the elapsedRealtime clock at that
     * point; both start null and are set from the first moment handled.
     */
    DateTime lastSavingTime;
    private Long lastSavingSystemTime;
    boolean monitoring;
    long startTime;

    SensorManager sensorManager;

    SensorPhase lastPhase;
    /**
     * Samples collected since the last phase; after each phase only the last sample is kept, and
     * it starts the next phase.
     */
    List<SensorMoment> moments;
    /**
     * Phases since the last nap; cleared when a nap is scheduled, so its size counts toward the
     * six-phase limit.
     */
    List<SensorPhase> phases;
    TextView phasesView;
    private NotificationHelper notificationHelper;
    private boolean sleep;

    /**
     * Read from preferences at creation and on every start; onDestroy compares it with the stored
     * value to decide whether to tear down the notification and the alarm.
     */
    private int serviceId;

    private PowerManager.WakeLock wakeLock;

    private boolean manualMode;

    private SessionService sessionService;

    private BatterySaverTimerReceiver batterySaverTimerReceiver;

    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable(){
        @Override
        public void run() {
            timerHandler.postDelayed(this, PHASE_LENGTH);
            handleNewMoment(new SensorMoment(0,0,0, 1000 * (System.currentTimeMillis() * 1000)));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service; returning null means clients can't bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        moments = new ArrayList<SensorMoment>();
        phases = new ArrayList<SensorPhase>();
        monitoring = false;
        notificationHelper = new NotificationHelper(this);
        boolean isWalking = getSharedPreferences().getBoolean(MANUAL_WALKING,false);
        serviceId = getSharedPreferences().getInt("serviceId", 1);
        sessionService = new SessionService(this);
        // The initial session is chosen from stored flags: sleep wins over manual walking, and
        // sitting is the fallback; passing null as the old session means nothing is saved.
        if( currentSession == null ) {
            if (areYouSleeping()) {
                setCurrentSession(null,new SleepSession(this,notificationHelper));
            } else if (isWalking) {
                setCurrentSession(null, new SittingBreak(this, notificationHelper));
            } else {
                setCurrentSession(null, new SittingSession(this, notificationHelper));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        serviceId = getSharedPreferences().getInt("serviceId", 1);
        // A null intent, as when the system restarts the service, counts as a recent start.
        boolean isRecentlyStarted = true;
        if( intent != null ) {
            isRecentlyStarted = intent.getBooleanExtra("recently_started", true);
        }

        /* register the sensor listeners */
        manualMode = isInManualMode();
        // Manual mode drives phases from the timer; otherwise the first accelerometer, if there is
        // one, is registered at the normal rate, and with none no phases are produced.
        if( manualMode ){
            startTimer();
        }else {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (!list.isEmpty()) {
                Sensor sensor = list.get(0);
                sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // A partial wake lock keeps the CPU running with the screen off; it is acquired on each
        // start and released in getANap or onDestroy.
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        this.wakeLock.acquire();

        // Marks the service as running; onDestroy clears this flag only in its id-mismatch branch.
        SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(SERVICE_RUNNING,true);
        editor.commit();

        this.sleep = areYouSleeping();

        // On a fresh start the service goes foreground under the same id that NotificationHelper
        // updates, so later status changes replace this notification; the walking icon appears
        // only when manual mode and manual walking are both set.
        if( isRecentlyStarted ) {
            Notification notification;
            if (!sleep) {
                notification = notificationHelper.getRunningNotification(isInManualMode() && getSharedPreferences().getBoolean(MANUAL_WALKING, false));
            } else {
                notification = notificationHelper.getSleepNotification();
            }
            startForeground(notificationHelper.getNextNotificationId()-1, notification);
        }else{
            // Resuming after a nap restores the session start time saved by setCurrentSession,
            // falling back to now, and for alarmed sessions the reminder state saved by getANap,
            // where -1 marks no saved notification time.
            currentSession.setStartTime(new DateTime(getSharedPreferences().getLong(SESSION_START_TIME,System.currentTimeMillis())));
            if( currentSession instanceof AlarmedSittingSession ){
                long lastNotificationTime = getSharedPreferences().getLong("lastNotificationTime",-1);
                if( lastNotificationTime != -1 ) {
                    ((AlarmedSittingSession) currentSession).setLastNotificationTime(new DateTime(lastNotificationTime));
                }
                ((AlarmedSittingSession) currentSession).setNumberOfRemindersLaunched(getSharedPreferences().getInt("numberOfRemindersLaunched",0));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startTimer() {
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void stopTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    private boolean isInManualMode() {
        return getSharedPreferences().getBoolean(MANUAL_MODE,false);
    }

    @Override
    public void onDestroy() {
        // Closes the current session at the current time and saves it without starting a new one,
        // so preferences and broadcasts are not updated.
        setCurrentSession(currentSession,null);

        // Stops the input source chosen in onStartCommand, where manualMode and sensorManager were
        // set.
        if( !manualMode ) {
            sensorManager.unregisterListener(this);
        }else{
            stopTimer();
        }
        if (batterySaverTimerReceiver != null) {
            unregisterReceiver(batterySaverTimerReceiver);
        }

        // getANap may already have released the lock, hence the check.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        // Runs only when the stored serviceId differs from the one read at the last start; it then
        // removes the notification, clears the running flag and cancels the nap alarm, which
        // matches the one set in handleNewMoment because the request code and target class are the
        // same and extras are ignored in matching.
        if( serviceId != getSharedPreferences().getInt("serviceId", 1) ) {
            notificationHelper.removeLatestNotification();
            SharedPreferences.Editor editor = getSharedPreferencesEditor().putBoolean(SERVICE_RUNNING, false);
            editor.commit();
            Intent myAlarm = new Intent(getApplicationContext(), BatterySaverTimerReceiver.class);
            PendingIntent recurringAlarm = PendingIntent.getBroadcast(getApplicationContext(), 453780, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarms = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(recurringAlarm);
        }
        super.onDestroy();
    }
    /**
     * {@inheritDoc}
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    public void onSensorChanged(SensorEvent event) {
        // values[0] to values[2] are the accelerometer's x, y and z, and event.timestamp is in
        // nanoseconds.
        SensorMoment sensorMoment = new SensorMoment(event.values[0],event.values[1],event.values[2],event.timestamp);
        handleNewMoment(sensorMoment);
    }

    private void handleNewMoment(SensorMoment sensorMoment) {
        // The first moment seeds both clocks, so no phase is closed until more than PHASE_LENGTH
        // has passed after it.
        if( lastSavingTime == null )
            lastSavingTime = sensorMoment.getDateTime();
        if( lastSavingSystemTime == null )
            lastSavingSystemTime = SystemClock.elapsedRealtime();
        moments.add(sensorMoment);
        // A phase closes once the newest moment is more than 2000 ms past the last saved time:
        // saved at 10000, a moment at 12001 closes it, while one at 12000 does not.
        if (lastSavingTime.isBefore(sensorMoment.getDateTime().minusMillis(PHASE_LENGTH))) {
            // Information on this phase is sent
            SensorPhase sensorPhase = createNewSensorPhase();

            currentSession.informAboutNewPhase(sensorPhase);

            PowerPlan powerPlan = getPowerPlan();
            // Six phases of over 2000 ms each trigger a nap, but only when the power plan allows
            // sleeping.
            if (phases.size() >= 6 && powerPlan.allowsSleeping()) {

                // We flush old info on phases
                phases = new ArrayList<SensorPhase>();
                // The receiver is registered once per service instance and unregistered in
                // onDestroy.
                if (batterySaverTimerReceiver == null) {
                    batterySaverTimerReceiver = new BatterySaverTimerReceiver();
                    registerReceiver(batterySaverTimerReceiver, new IntentFilter("fi.miniminn.sittingbreaktimer"));
                }
                AlarmManager alarmMgr;
                PendingIntent alarmIntent;
                alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getApplicationContext(), BatterySaverTimerReceiver.class);
                intent.putExtra("serviceId", serviceId);

                // Request code 453780 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
                // scheduling again replaces the pending alarm instead of adding another.
                alarmIntent = PendingIntent.getBroadcast(this, 453780, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Wakes the device at the elapsed time of the last phase plus the plan's sleep
                // length: with 60 sleep seconds and a last phase at 500000 ms of uptime, the alarm
                // fires at 560000 ms.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, lastSavingSystemTime + powerPlan.getSleepSeconds() * 1000, alarmIntent);
                getANap();
            }
        }
    }

    private PowerPlan getPowerPlan() {
        return PowerPlan.forName(getSharedPreferences().getString("power_plan", "BEST_PERFORMANCE"));
    }

    private void getANap() {

        // Release can throw when the lock is not held, so a failure is only logged.
        if(wakeLock != null) {
            try {
                this.wakeLock.release();
                Log.i("Sitting timer", "WakeLock successfully released");
            }catch (Exception e){
                Log.w("Sitting timer", "WakeLock release failed");
            }
        }

        // Saves the session type and alarm state so onStartCommand can restore them when called
        // with recently_started false; -1 marks a session without alarm state.
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.putString("sessionType",currentSession.getName());
        if( currentSession instanceof AlarmedSittingSession ) {
            if (((AlarmedSittingSession) currentSession).getLastNotificationTime() != null){
                sharedPreferencesEditor.putLong("lastNotificationTime",((AlarmedSittingSession) currentSession).getLastNotificationTime().getMillis()).commit();
            }
            sharedPreferencesEditor.putInt("numberOfRemindersLaunched",((AlarmedSittingSession) currentSession).getNumberOfRemindersLaunched());
        }else{
            sharedPreferencesEditor.putLong("lastNotificationTime",-1);
        }
        sharedPreferencesEditor.commit();

        // Stops sample input, so nothing reaches handleNewMoment until onStartCommand registers
        // input again.
        if( !manualMode ) {
            sensorManager.unregisterListener(this);
        }else{
            stopTimer();
        }
    }

    private boolean areYouSleeping() {
        return getSharedPreferences().getBoolean(SLEEP,false);
    }

    private SensorPhase createNewSensorPhase() {
        SensorPhase sensorPhase = new SensorPhase(moments, lastPhase, manualMode);
        phases.add(sensorPhase);
        // Keeps only the newest moment so the next phase starts where this one ended, and moves
        // both saved clocks to that moment.
        SensorMoment lastMoment = moments.get(moments.size() - 1);
        moments.removeAll(moments);
        moments.add(lastMoment);
        lastSavingTime = lastMoment.getDateTime();
        lastSavingSystemTime = SystemClock.elapsedRealtime();
        lastPhase = sensorPhase;
        return sensorPhase;
    }

    public void setCurrentSession(Session oldSession, Session newSession) {
        if( oldSession != null ) {
            if (newSession != null) {
                // Adjacent sessions share a boundary, with the old one ending exactly when the new
                // one starts; with no successor it ends now.
                oldSession.setEndTime(newSession.getStartTime());
            } else {
                oldSession.setEndTime(new DateTime(System.currentTimeMillis()));
            }
            saveOldSession(oldSession);
        }

        if( newSession != null ) {
            currentSession = newSession;
            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            // Flags and start time go to preferences before the broadcast so readers of either see
            // the same state; the sitting start time is written only when the new session is a
            // SittingSession.
            editor.putBoolean(IS_SITTING,currentSession instanceof SittingSession || currentSession instanceof AlarmedSittingSession);
            editor.putBoolean(SLEEP,currentSession instanceof SleepSession);
            editor.putBoolean(SITTING_ALARM, currentSession instanceof AlarmedSittingSession);
            editor.putLong(SESSION_START_TIME,currentSession.getStartTime().getMillis());
            if( currentSession instanceof SittingSession )
                editor.putLong(SITTING_SESSION_START_TIME,currentSession.getStartTime().getMillis());
            editor.commit();

            Intent intent = new Intent();
            intent.setAction(SESSION_CHANGED);
            intent.putExtra(IS_SITTING,currentSession instanceof SittingSession || currentSession instanceof AlarmedSittingSession);
            intent.putExtra(SLEEP,currentSession instanceof SleepSession);
            intent.putExtra(SITTING_ALARM, currentSession instanceof AlarmedSittingSession);
            intent.putExtra(SESSION_START_TIME, newSession.getStartTime().getMillis());
            // Read back after the commit, so the broadcast carries the latest stored sitting
            // start, or 0 if none was ever stored.
            intent.putExtra(SITTING_SESSION_START_TIME, getSharedPreferences().getLong(SITTING_SESSION_START_TIME, 0));
            sendBroadcast(intent);
        }
    }

    public void saveOldSession(Session oldSession) {
        // Only sessions whose start is strictly before their end are stored, so zero-length or
        // reversed sessions are dropped.
        if( oldSession.getStartTime().compareTo(oldSession.getEndTime()) < 0 ) {
            sessionService.saveSession(oldSession);
        }
    }


    public SharedPreferences getSharedPreferences() {
        Context ctx = getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Each call returns a new editor, and its changes apply only when committed.
     */
    public SharedPreferences.Editor getSharedPreferencesEditor() {
        Context ctx = getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    }

    /**
     * Marks the state as sitting and broadcasts SESSION_CHANGED without replacing the session,
     * setting only the alarm flag from the argument while the start time stays the current
     * session's.
     */
    public void broadcastSittingAlarm(boolean sittingAlarm) {

        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(IS_SITTING, true);
        editor.putBoolean(SLEEP, false);
        editor.putBoolean(SITTING_ALARM, sittingAlarm);
        editor.putLong(SESSION_START_TIME, currentSession.getStartTime().getMillis());
        editor.commit();

        Intent intent = new Intent();
        intent.setAction(SESSION_CHANGED);
        intent.putExtra(IS_SITTING, true);
        intent.putExtra(SLEEP, false);
        intent.putExtra(SITTING_ALARM, sittingAlarm);
        intent.putExtra(SESSION_START_TIME, currentSession.getStartTime().getMillis());
        intent.putExtra(SITTING_SESSION_START_TIME, getSharedPreferences().getLong(SITTING_SESSION_START_TIME, 0));
        sendBroadcast(intent);
    }

    public boolean isScreenOn(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }
}
