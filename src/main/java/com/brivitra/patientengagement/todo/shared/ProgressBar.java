/*
 * Draws a rounded bar in three colours and fills it to the share set by setPercent. Both setters
 * call invalidate, so the next onDraw uses the new values.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A flat horizontal bar filled to a percentage: a track, a light fill band at the leading edge
 * of the fill and the fill itself.
 */
public class ProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lightFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Kept between 0 and 1 by setPercent; it starts at 0, so a new bar shows only the track.
     */
    private float percent;

    public ProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setColors(Color.LTGRAY, Color.GRAY, Color.DKGRAY);
    }

    /**
     * @param trackColor The colour of the unfilled bar.
     * @param lightFillColor The colour of the band at the end of the fill.
     * @param fillColor The colour of the fill.
     */
    public void setColors(int trackColor, int lightFillColor, int fillColor) {
        trackPaint.setColor(trackColor);
        lightFillPaint.setColor(lightFillColor);
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * @param percent The filled share, from 0 to 1; values outside are clamped.
     */
    public void setPercent(float percent) {
        this.percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the height as corner radius gives fully rounded ends.
        float radius = height / 2f;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        if (percent > 0f) {
            float fillWidth = width * percent;
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // In right-to-left layouts the fill grows from the right edge, so it starts fillWidth
            // short of the right end.
            float start = rtl ? left + width - fillWidth : left;
            rect.set(start, top, start + fillWidth, top + height);
            canvas.drawRoundRect(rect, radius, radius, lightFillPaint);
            // The dark fill is drawn over the light one but stops band pixels short of the leading
            // edge, which leaves a light band there. With width 200, height 10 and percent 0.5,
            // fillWidth is 100, band is 10 and the dark fill covers the first 90 pixels.
            float band = Math.min(fillWidth, height);
            rect.set(rtl ? start + band : start, top, rtl ? start + fillWidth : start + fillWidth - band, top + height);
            // When the fill is no wider than the bar is tall, band equals fillWidth and the dark
            // rect is empty, so only the light fill shows.
            if (rect.width() > 0) {
                canvas.drawRoundRect(rect, radius, radius, fillPaint);
            }
        }
    }
}
