/*
 * Represents a sleep session that only watches for break-like movement. In-hand phases are not
 * counted at all. Six consecutive non-manual break phases update the walking notification with
 * alarmLaunched and hand over to a new SittingBreak.
 */
package fi.landalor.sittingbreaktimer.model;

import fi.landalor.sittingbreaktimer.R;
import fi.landalor.sittingbreaktimer.functionality.NotificationHelper;
import fi.landalor.sittingbreaktimer.functionality.SensorService;

public class SleepSession extends Session {

    private boolean alarmLaunched;

    public SleepSession(SensorService parent, NotificationHelper notificationHelper) {
        super(parent, notificationHelper);
    }

    @Override
    public void informAboutNewPhase(SensorPhase previousPhase) {
        // Without an in-hand branch, a handled phone counts only if its motion also passes the
        // break test.
        if (phaseIsABreakPhase(previousPhase) && !previousPhase.isManualPhase()) {
            addInterference(previousPhase);
        }
        if (subsequentBreakInterferences == 6) {
            notificationHelper.updateToWalkingNotification(alarmLaunched);
            parent.setCurrentSession(this, new SittingBreak(parent, notificationHelper));
        }
    }

    @Override
    public String getName() {
        return "Sleep session";
    }

    @Override
    public String getType() {
        return "SLEEP";
    }

    @Override
    public int getChartColor() {
        return R.color.chart_grey;
    }

    public SleepSession() { }
}
