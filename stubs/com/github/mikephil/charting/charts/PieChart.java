/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no reachable
 * registry serves: only the members that the app calls, drawn for real by PieChart.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * A pie chart: each entry is a slice whose sweep is its share of the total, in order and
 * clockwise from 12 o'clock, with a hole in the middle that holds the centre text.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Legend legend = new Legend();
    private PieData data;
    private int holeColor = Color.WHITE;
    private float holeRadiusPercent = 50f;
    private String centerText = "";
    private int centerTextColor = Color.BLACK;
    private String noDataText = "No chart data available.";
    private String description = "Description";
    private boolean touchEnabled = true;
    private boolean drawSliceText = true;
    private float phase = 1f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** The hole's radius in percent of the chart's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setCenterText(String text) {
        centerText = text;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Grows the chart from nothing over the longer of the two durations. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Unlike MPAndroidChart, which runs separate X and Y animations, each for its own
        // duration, this stub drives a single phase that scales the radius.
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float textHeight = paint.getFontSpacing();
        if (data == null) {
            paint.setColor(centerTextColor);
            canvas.drawText(noDataText, cx, cy, paint);
            return;
        }
        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getEntries();
        List<String> xVals = data.getXVals();
        float total = 0;
        for (Entry entry : entries) {
            total += entry.getVal();
        }
        float radius = Math.min(cx, cy) * phase;
        box.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = -90f;
        for (int i = 0; total > 0 && i < entries.size(); i++) {
            float sweep = 360f * entries.get(i).getVal() / total;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(box, angle, sweep, true, paint);
            String label = (drawSliceText ? xVals.get(entries.get(i).getXIndex()) + " " : "")
                    + (data.isDrawValuesEnabled() ? String.valueOf(entries.get(i).getVal()) : "");
            if (!label.isEmpty()) {
                double middle = Math.toRadians(angle + sweep / 2);
                float labelRadius = radius * (1 + holeRadiusPercent / 100f) / 2;
                paint.setColor(Color.BLACK);
                canvas.drawText(label.trim(), cx + (float) Math.cos(middle) * labelRadius,
                        cy + (float) Math.sin(middle) * labelRadius, paint);
            }
            angle += sweep;
        }
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);

        paint.setColor(centerTextColor);
        String[] lines = centerText.split("\n");
        float y = cy - textHeight * (lines.length - 1) / 2;
        for (String line : lines) {
            canvas.drawText(line, cx, y, paint);
            y += textHeight;
        }
        if (!description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth(), getHeight() - textHeight / 2, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        if (legend.isEnabled()) {
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < entries.size(); i++) {
                float top = textHeight * i;
                paint.setColor(dataSet.getColor(i));
                canvas.drawRect(0, top, textHeight * 0.8f, top + textHeight * 0.8f, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(xVals.get(entries.get(i).getXIndex()), textHeight, top + textHeight * 0.8f, paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
