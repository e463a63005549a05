/*
 * Condenses a list of accelerometer samples into a per-axis range and mean absolute Y and Z
 * values, stamped with the creation time and the previous phase's time. Session subclasses use its
 * tests to decide whether a phase looks like movement, standing or handling the phone. Manual
 * phases keep only timestamps and flags, so every statistic stays zero. PhaseEntry holds the phase
 * table's name and column names.
 */
package fi.landalor.sittingbreaktimer.model;

import android.provider.BaseColumns;

import java.util.List;

import org.joda.time.DateTime;

public final class SensorPhase {

    private float avgLightness;

    private float maxXAccelerationDelta;
    private float maxYAccelerationDelta;
    private float maxZAccelerationDelta;

    /**
     * Both are means of absolute values, so readings of opposite sign add up instead of
     * cancelling.
     */
    private float averageZ;
    private float averageY;

    private boolean manualPhase;

    private DateTime systemTime;
    /**
     * Session compares this with its latest interference time to decide whether interferences are
     * consecutive. It stays null when there was no earlier phase.
     */
    private DateTime lastPhaseTime;

    public float getMaxXAccelerationDelta() {
        return maxXAccelerationDelta;
    }

    public void setMaxXAccelerationDelta(float maxXAccelerationDelta) {
        this.maxXAccelerationDelta = maxXAccelerationDelta;
    }

    public float getMaxYAccelerationDelta() {
        return maxYAccelerationDelta;
    }

    public void setMaxYAccelerationDelta(float maxYAccelerationDelta) {
        this.maxYAccelerationDelta = maxYAccelerationDelta;
    }

    public float getMaxZAccelerationDelta() {
        return maxZAccelerationDelta;
    }

    public void setMaxZAccelerationDelta(float maxZAccelerationDelta) {
        this.maxZAccelerationDelta = maxZAccelerationDelta;
    }

    public boolean isManualPhase() {
        return manualPhase;
    }

    public void setManualPhase(boolean manualPhase) {
        this.manualPhase = manualPhase;
    }

    public DateTime getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(DateTime systemTime) {
        this.systemTime = systemTime;
    }

    /**
     * moments must not be empty, even in manual mode, because get(0) runs before the manual check
     * and would throw IndexOutOfBoundsException.
     */
    public SensorPhase(List<SensorMoment> moments, SensorPhase phaseBeforeCurrent, boolean manualMode) {
        manualPhase = manualMode;
        SensorMoment firstMoment = moments.get(0);
        int numberOfMoments = moments.size();
        SensorMoment lastMoment = moments.get(numberOfMoments - 1);

        // The stamp is the construction time, not a sample time, and it becomes the next phase's
        // lastPhaseTime.
        systemTime = new DateTime(System.currentTimeMillis());
        if (phaseBeforeCurrent != null) {
            lastPhaseTime = phaseBeforeCurrent.getSystemTime();
        }

        // Manual phases carry no sensor statistics
        if (!manualPhase) {

            // Seeding minimum and maximum from the first sample keeps the ranges right when every
            // reading is negative or every reading is positive.
            float minX = firstMoment.getX();
            float minY = firstMoment.getY();
            float minZ = firstMoment.getZ();
            float maxX = firstMoment.getX();
            float maxY = firstMoment.getY();
            float maxZ = firstMoment.getZ();

            float totalZ = 0F;
            float totalY = 0F;

            for (SensorMoment moment : moments) {
                float currentX = moment.getX();
                float currentY = moment.getY();
                float currentZ = moment.getZ();

                totalZ = totalZ + Math.abs(currentZ);
                totalY = totalY + Math.abs(currentY);

                if (currentX < minX) {
                    minX = currentX;
                }
                if (currentY < minY) {
                    minY = currentY;
                }
                if (currentZ < minZ) {
                    minZ = currentZ;
                }
                if (currentX > maxX) {
                    maxX = currentX;
                }
                if (currentY > maxY) {
                    maxY = currentY;
                }
                if (currentZ > maxZ) {
                    maxZ = currentZ;
                }

                // These are rewritten on every pass, so after the loop they hold each axis's full
                // range. Example: X readings 1.0, -0.5 and 2.0 give 2.5.
                maxXAccelerationDelta = maxX - minX;
                maxYAccelerationDelta = maxY - minY;
                maxZAccelerationDelta = maxZ - minZ;
            }

            averageZ = moments.isEmpty() ? 0 : totalZ / numberOfMoments;
            averageY = moments.isEmpty() ? 0 : totalY / numberOfMoments;
        }
    }

    /**
     * At least two of the three axis ranges must strictly exceed the threshold. Example with 0.5:
     * ranges 0.6, 0.7, 0.1 give true, while 0.6, 0.1, 0.1 give false.
     */
    public boolean hasAccelerationDeltaAboveThresold(float sittingThresold) {
        int acceptableAxisCount = 0;
        if (maxXAccelerationDelta > sittingThresold) {
            acceptableAxisCount++;
        }
        if (maxYAccelerationDelta > sittingThresold) {
            acceptableAxisCount++;
        }
        if (maxZAccelerationDelta > sittingThresold) {
            acceptableAxisCount++;
        }

        return acceptableAxisCount >= 2;
    }

    /**
     * All three conditions must hold. A manual phase has a Y mean of zero, so it never qualifies.
     */
    public boolean seemsToBeAStandingPhase(float standingThresold, float sittingThresold) {
        return averageY > 8 && averageZ < standingThresold
                && maxZAccelerationDelta < sittingThresold;
    }

    public DateTime getLastPhaseTime() {
        return lastPhaseTime;
    }

    public void setLastPhaseTime(DateTime lastPhaseTime) {
        this.lastPhaseTime = lastPhaseTime;
    }

    /**
     * Any Z range above 0.1 qualifies. Session also requires the screen to be on, and a manual
     * phase's zero range never qualifies.
     */
    public boolean couldBeInHand() {
        return maxZAccelerationDelta > 0.1;
    }

    /**
     * Holds the phase table and column names for database code. BaseColumns adds the standard _ID
     * and _COUNT names.
     */
    public static abstract class PhaseEntry implements BaseColumns {
        public static final String TABLE_NAME = "phaseEntry";
        public static final String COLUMN_NAME_ENTRY_ID = "phaseEntryId";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SUBTITLE = "subtitle";
    }
}
