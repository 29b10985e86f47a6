/*
 * Draws a progress ring in onDraw from a stroke width and text sizes fixed in the constructor,
 * plus the colours, percentage and bottom text given through setters. Each setter calls invalidate
 * so the view redraws. The ring fits a square sized to the smaller padded dimension, centred
 * horizontally and pinned to the top padding.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * An open ring (270 degrees, gap at the bottom) filled clockwise to a percentage, with the
 * percentage in the middle and a short text in the gap.
 */
public class ArcProgress extends View {

    /**
     * Sweep of the whole ring; the remaining 90 degrees form the gap.
     */
    private static final float ARC_ANGLE = 270f;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;
    private String bottomText = "";

    /**
     * The only constructor takes attributes so the view can be inflated from layout XML; the
     * attributes go to the superclass and are not read here.
     */
    public ArcProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float stroke = dp(8);
        for (Paint paint : new Paint[]{finishedPaint, unfinishedPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        finishedPaint.setColor(Color.WHITE);
        unfinishedPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(sp(32));
        textPaint.setColor(Color.WHITE);
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);
        bottomTextPaint.setTextSize(sp(14));
        bottomTextPaint.setColor(Color.WHITE);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the colour of the percentage and of the bottom text.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        bottomTextPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    public void setBottomText(String text) {
        bottomText = text != null ? text : "";
        invalidate();
    }

    /**
     * @param progress The percentage, from 0 to 100; values outside are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = finishedPaint.getStrokeWidth();
        // Side of the square: the smaller of the padded width and height.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + stroke / 2f;
        // Inset by half the stroke on each side so the stroke, drawn centred on the oval, stays
        // inside the square.
        rect.set(left, top, left + size - stroke, top + size - stroke);
        // 270 - 135 = 135 degrees, measured clockwise from 3 o'clock, is the lower left. Sweeping
        // 270 clockwise from there ends at 45 degrees, the lower right, which leaves the gap at
        // the bottom.
        float startAngle = 270f - ARC_ANGLE / 2f;
        canvas.drawArc(rect, startAngle, ARC_ANGLE, false, unfinishedPaint);
        if (progress > 0f) {
            // At 50 percent the sweep is 135 degrees, ending straight up; the round cap draws
            // slightly past the exact angle.
            canvas.drawArc(rect, startAngle, ARC_ANGLE * progress / 100f, false, finishedPaint);
        }
        // Rounded half up, so 99.5 shows as 100%.
        String text = Math.round(progress) + "%";
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs on the ring's centre.
        float textY = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, rect.centerX(), textY, textPaint);
        if (!bottomText.isEmpty()) {
            // The baseline is raised by the descent so the text's lowest point sits on the bottom
            // edge of the ring's bounds, inside the gap.
            canvas.drawText(bottomText, rect.centerX(), rect.bottom - bottomTextPaint.descent(), bottomTextPaint);
        }
    }
}
