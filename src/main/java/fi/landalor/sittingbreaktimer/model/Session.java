/*
 * Base for the session kinds of the sitting-break state machine. It holds the parent service, the
 * notification helper, the start and end times, and two chains of consecutive interferences.
 * Subclasses pass each finished phase to informAboutNewPhase, classify it with phaseIsABreakPhase
 * or phaseIsAnInHandPhase, and add interferences. When subsequentBreakInterferences reaches six
 * they ask the parent to replace them. Durations and sort order come from the start and end times.
 */
package fi.landalor.sittingbreaktimer.model;

import android.provider.BaseColumns;

import fi.landalor.sittingbreaktimer.functionality.NotificationHelper;
import fi.landalor.sittingbreaktimer.functionality.SensorService;
import fi.landalor.sittingbreaktimer.service.SessionService;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public abstract class Session implements Comparable<Session> {

    SensorService parent;
    NotificationHelper notificationHelper;

    private SessionService sessionService;

    Long id;
    DateTime startTime;
    DateTime endTime;

    // Interferences count as subsequent only while each phase directly follows the previous one.
    DateTime latestBreakInterferenceEndTime;

    private int subsequentInHandInterferences;

    private DateTime latestInHandInterferenceEndTime;

    /**
     * Package-private so that subclasses can compare it with their switch count of six.
     */
    int subsequentBreakInterferences;

    public Session(SensorService parent, NotificationHelper notificationHelper) {
        this.parent = parent;
        this.notificationHelper = notificationHelper;

        // The start time is the construction time, and SittingSession measures its sitting limit
        // from it.
        startTime = new DateTime(System.currentTimeMillis());

        sessionService = new SessionService(parent);
    }

    public Session() { }

    public abstract void informAboutNewPhase(SensorPhase phase);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * Same chaining rule as addInterference, kept in a separate counter and end time, so in-hand
     * phases neither extend nor break the break chain.
     */
    void addInHandInterference(SensorPhase phase) {

        if (latestInHandInterferenceEndTime == null ||
                (phase.getLastPhaseTime() != null && !latestInHandInterferenceEndTime.isEqual(phase.getLastPhaseTime()))) {
            subsequentInHandInterferences = 0;
        }
        subsequentInHandInterferences++;
        latestInHandInterferenceEndTime = phase.getSystemTime();
    }

    /**
     * The chain restarts when there is no earlier interference or when this phase's predecessor is
     * not the last interfering phase. Example: an interference stamped t1, then a phase whose
     * lastPhaseTime is t1, gives 2. If a quiet phase came in between, lastPhaseTime differs from
     * t1 and the count resets to 1. A null lastPhaseTime continues the chain.
     */
    void addInterference(SensorPhase phase) {
        if (latestBreakInterferenceEndTime == null ||
                (phase.getLastPhaseTime() != null && !latestBreakInterferenceEndTime.isEqual(phase.getLastPhaseTime()))) {
            subsequentBreakInterferences = 0;
        }
        subsequentBreakInterferences++;
        latestBreakInterferenceEndTime = phase.getSystemTime();
    }

    protected boolean phaseIsABreakPhase(SensorPhase currentPhase) {
        // Movement on two axes is enough on its own. Otherwise the standing test applies only
        // while the standing_detector preference is on, which is the default.
        return currentPhase.hasAccelerationDeltaAboveThresold(SensorService.SITTING_THERSOLD) ? true :
                isStandingDetectorOn()
                        ? currentPhase.seemsToBeAStandingPhase(SensorService.STANDING_THERSOLD_UPPER_LIMIT,
                                                        SensorService.SITTING_THERSOLD) : false;
    }

    protected boolean phaseIsAnInHandPhase(SensorPhase currentPhase) {
        // Needs the parent's screen state, so a detached session cannot call this.
        return currentPhase.couldBeInHand() && parent.isScreenOn();
    }

    private boolean isStandingDetectorOn(){
        return parent.getSharedPreferences().getBoolean("standing_detector", true);
    }

    public abstract String getName();
    public abstract String getType();
    public abstract int getChartColor();

    public static abstract class SessionEntry implements BaseColumns {
        public static final String TABLE_NAME = "session";
        public static final String _ID = "sessionId";
        public static final String COLUMN_START_TIME = "startTime";
        public static final String COLUMN_END_TIME = "endTime";
        public static final String COLUMN_TYPE = "type";
    }

    /**
     * Both times must be set, otherwise a NullPointerException is thrown. The result is in
     * milliseconds.
     */
    public long getDuration() {
        return this.endTime.getMillis() - this.startTime.getMillis();
    }

    // Sessions without a start time sort last
    @Override
    public int compareTo(Session other) {
        if (startTime == null && other.getStartTime() == null) {
            return 0;
        } else if (startTime == null && other.getStartTime() != null) {
            return 1;
        } else if (startTime != null && other.getStartTime() == null) {
            return -1;
        } else {
            // Joda compares instants, so sessions starting at the same moment in different zones
            // count as equal.
            return this.getStartTime().compareTo(other.getStartTime());
        }
    }

    /**
     * Clips the session to the given day in the default time zone. Example: a session from 22:00
     * to 02:00 the next day, asked for the first day, gives 23:59:59.999 minus 22:00, which is
     * 7,199,999 ms. A session that misses the day gives a negative value.
     */
    public long getDuration(LocalDate date) {
        DateTime dateStart = date.toDateTimeAtStartOfDay();
        DateTime dateEnd = date.toDateTime(new LocalTime(23, 59, 59, 999));

        long startOfTheDay = Math.max(startTime.getMillis(), dateStart.getMillis());
        long endOfTheDay = Math.min(endTime.getMillis(), dateEnd.getMillis());

        return endOfTheDay - startOfTheDay;
    }
}
