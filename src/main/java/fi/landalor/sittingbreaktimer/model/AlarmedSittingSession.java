/*
 * Follows a sitting session after its sitting limit has passed, repeating the sitting alarm until
 * a set number of reminders has been sent. Each new phase is classified through the Session
 * helpers and added to the shared interference counters. Six consecutive break phases end the
 * session through the parent service and start a SittingBreak. Before reminders can fire,
 * lastNotificationTime must be set, either by the three-argument constructor or by the setter.
 */
package fi.landalor.sittingbreaktimer.model;

import fi.landalor.sittingbreaktimer.R;
import fi.landalor.sittingbreaktimer.functionality.NotificationHelper;
import fi.landalor.sittingbreaktimer.functionality.SensorService;

import org.joda.time.DateTime;

public class AlarmedSittingSession extends Session {

    private DateTime lastNotificationTime;
    protected int numberOfRemindersLaunched;

    public AlarmedSittingSession(SensorService parent, NotificationHelper notificationHelper) {
        super(parent, notificationHelper);
        // Starting at one means that with the default of three reminders this constructor sends
        // only two more alarms: the count goes 1→2, then 2→3, then stops.
        numberOfRemindersLaunched = 1;
    }

    @Override
    public void informAboutNewPhase(SensorPhase previousPhase) {
        // The in-hand test runs first, so a phase that is both in hand and break-like counts only
        // as an in-hand interference. Manual phases add nothing.
        if (phaseIsAnInHandPhase(previousPhase) && !previousPhase.isManualPhase()) {
            addInHandInterference(previousPhase);
        } else if (phaseIsABreakPhase(previousPhase) && !previousPhase.isManualPhase()) {
            addInterference(previousPhase);
        }
        // The count must be exactly six. True tells the walking notification that an alarm was
        // active.
        if (subsequentBreakInterferences == 6) {
            notificationHelper.updateToWalkingNotification(true);
            parent.setCurrentSession(this, new SittingBreak(parent, notificationHelper));
        } else if (numberOfRemindersLaunched < getNumberOfReminders()) {
            DateTime currentTime = new DateTime(previousPhase.getSystemTime());
            // Example: with a 120 s interval and the last alarm at 10:00:00, a phase stamped
            // 10:02:01 fires, but one at exactly 10:02:00 does not, because isAfter is strict.
            if (currentTime.isAfter(lastNotificationTime.plusSeconds(getReminderIntervalInSeconds()))) {
                notificationHelper.updateToSittingAlarm();
                lastNotificationTime = new DateTime(previousPhase.getSystemTime());
                numberOfRemindersLaunched++;
            }
        }
    }

    @Override
    public String getName() {
        return "Alarmed sitting session";
    }

    @Override
    public String getType() {
        return "ALARMED_SITTING";
    }

    @Override
    public int getChartColor() {
        return R.color.chart_red;
    }

    private int getReminderIntervalInSeconds()
    {
        // Both settings are read from shared preferences on every call, so changes apply to the
        // next phase.
        return parent.getSharedPreferences().getInt("reminder_interval", 120);
    }

    private int getNumberOfReminders()
    {
        return parent.getSharedPreferences().getInt("reminder_number", 3);
    }

    /**
     * Leaves parent, helper and times null. informAboutNewPhase dereferences them, so they must be
     * set before it is called.
     */
    public AlarmedSittingSession() { }

    public AlarmedSittingSession(SensorService parent, NotificationHelper notificationHelper, DateTime lastNotificationTime) {
        super(parent, notificationHelper);
        this.lastNotificationTime = lastNotificationTime;
    }

    public DateTime getLastNotificationTime() {
        return lastNotificationTime;
    }

    public void setLastNotificationTime(DateTime lastNotificationTime) {
        this.lastNotificationTime = lastNotificationTime;
    }

    public int getNumberOfRemindersLaunched() {
        return numberOfRemindersLaunched;
    }

    public void setNumberOfRemindersLaunched(int numberOfRemondersLaunched) {
        this.numberOfRemindersLaunched = numberOfRemondersLaunched;
    }
}
