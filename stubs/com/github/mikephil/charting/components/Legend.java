/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no reachable
 * registry serves: only the members that the app calls, drawn for real by PieChart.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
