/*
 * Represents plain sitting. Each phase is classified, and six consecutive break phases switch to a
 * SittingBreak. Otherwise, once the configured maximum sitting time has passed since startTime,
 * the sitting alarm is shown and broadcast, and an AlarmedSittingSession takes over. The two
 * outcomes are exclusive on any one phase, with the break switch checked first.
 */
package fi.landalor.sittingbreaktimer.model;

import fi.landalor.sittingbreaktimer.R;
import fi.landalor.sittingbreaktimer.functionality.NotificationHelper;
import fi.landalor.sittingbreaktimer.functionality.SensorService;

import org.joda.time.DateTime;

public class SittingSession extends Session {

    public SittingSession(SensorService parent, NotificationHelper notificationHelper) {
        super(parent, notificationHelper);
    }

    @Override
    public void informAboutNewPhase(SensorPhase previousPhase) {
        if (phaseIsAnInHandPhase(previousPhase) && !previousPhase.isManualPhase()) {
            addInHandInterference(previousPhase);
        } else if (phaseIsABreakPhase(previousPhase) && !previousPhase.isManualPhase()){
            addInterference(previousPhase);
        }
        if (subsequentBreakInterferences == 6) {
            notificationHelper.updateToWalkingNotification(false);
            parent.setCurrentSession(this, new SittingBreak(parent, notificationHelper));
        } else {
            // Example: with the default 15 minutes and a start at 09:00:00, a phase stamped
            // 09:15:01 raises the alarm, while 09:15:00 does not, because isAfter is strict.
            DateTime currentTime = new DateTime(previousPhase.getSystemTime());
            if (currentTime.isAfter(startTime.plusMinutes(getMaximumSittingMinutes()))) {
                notificationHelper.updateToSittingAlarm();
                parent.broadcastSittingAlarm(true);
                // Passing the phase time as the last notification means the first reminder comes
                // one reminder interval after this alarm.
                parent.setCurrentSession(this, new AlarmedSittingSession(parent, notificationHelper, previousPhase.getSystemTime()));
            }
        }
    }

    private int getMaximumSittingMinutes() {
        // Read from shared preferences on every phase, so a changed limit applies to the current
        // session at once.
        return parent.getSharedPreferences().getInt("max_sitting_minutes", 15);
    }

    @Override
    public String getName() {
        return "Sitting session";
    }

    @Override
    public String getType() {
        return "SITTING";
    }

    @Override
    public int getChartColor() {
        return R.color.chart_yellow;
    }

    public SittingSession() { }
}
