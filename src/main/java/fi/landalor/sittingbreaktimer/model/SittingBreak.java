/*
 * Represents a break from sitting. It counts consecutive non-break sensor phases and, after six,
 * shows the sitting notification and hands over to a new SittingSession.
 */
package fi.landalor.sittingbreaktimer.model;

import fi.landalor.sittingbreaktimer.R;
import fi.landalor.sittingbreaktimer.functionality.NotificationHelper;
import fi.landalor.sittingbreaktimer.functionality.SensorService;

public class SittingBreak extends Session {

    public SittingBreak(SensorService parent, NotificationHelper notificationHelper) {
        super(parent, notificationHelper);
    }

    @Override
    public void informAboutNewPhase(SensorPhase previousPhase) {
        // This test has no manual-phase guard, but a manual phase's zero Z range never passes
        // couldBeInHand. The interference here is the inverse case: a phase that does not look
        // like a break.
        if (phaseIsAnInHandPhase(previousPhase)) {
            addInHandInterference(previousPhase);
        } else if (!phaseIsABreakPhase(previousPhase) && !previousPhase.isManualPhase()) {
            addInterference(previousPhase);
        }
        if (subsequentBreakInterferences == 6) {
            notificationHelper.updateToSittingNotification();
            parent.setCurrentSession(this, new SittingSession(parent, notificationHelper));
        }
    }

    @Override
    public String getName() {
        return "Sitting break";
    }

    @Override
    public String getType() {
        return "BREAK";
    }

    @Override
    public int getChartColor() {
        return R.color.chart_green;
    }

    public SittingBreak() { }
}
