/*
 * Lists the power plans, each pairing whether sleeping is allowed with a sleep length in seconds.
 * forName turns a stored constant name back into its plan.
 */
package fi.landalor.sittingbreaktimer.model;

public enum PowerPlan {

    BEST_PERFORMANCE(false, 0),
    BALANCED(true, 20),
    BATTERY_SAVER(true, 45);

    private boolean allowsSleeping;
    private int sleepSeconds;

    PowerPlan(boolean allowsSleeping, int sleepSeconds)
    {
        this.allowsSleeping = allowsSleeping;
        this.sleepSeconds = sleepSeconds;
    }

    public boolean allowsSleeping() {
        return allowsSleeping;
    }

    public int getSleepSeconds() {
        return sleepSeconds;
    }

    /**
     * Names must match exactly, including case. An unknown name returns null instead of throwing,
     * and a null name throws NullPointerException.
     */
    public static PowerPlan forName(String name) {
        if (name.equals(BEST_PERFORMANCE.name())) {
            return BEST_PERFORMANCE;
        } else if (name.equals(BALANCED.name())) {
            return BALANCED;
        } else if (name.equals(BATTERY_SAVER.name())) {
            return BATTERY_SAVER;
        }
        return null;
    }
}
