/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no reachable
 * registry serves: only the members that the app calls, drawn for real by PieChart.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

public class PieDataSet {

    private final List<Entry> entries;
    private int[] colors = { 0xFF8CEAFF };

    /** The label names the set in MPAndroidChart's legend; a pie's legend names its slices. */
    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /** Takes colour resource ids and resolves them. */
    public void setColors(int[] colorResourceIds, Context context) {
        colors = new int[colorResourceIds.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = context.getResources().getColor(colorResourceIds[i]);
        }
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
