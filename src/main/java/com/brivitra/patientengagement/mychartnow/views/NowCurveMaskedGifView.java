/*
 * Clips the inherited GIF drawing to a shape whose bottom edge curves downward toward the centre.
 * init converts 50 dp into the pixel value curveDepth and allocates the Rect and Path that are
 * reused on every update. onSizeChanged rebuilds the path from the visible bounds and the measured
 * height, and onDraw clips the canvas to that path, or draws unclipped while the path is empty.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.ui.GifView;

/**
 * A version of the GifView that can be masked with a curved shape.  For example, we can have
 * our background image look like this:
 * <code>
 * ====================
 *  ==================
 *    ==============
 *      ==========
 * </code>
 *
 */
public class NowCurveMaskedGifView extends GifView {

    /**
     * The curve depth, 50 dp.
     */
    private float curveDepth = 0.0f;
    private Rect bounds;
    private Path maskPath;

    public NowCurveMaskedGifView(Context context) {
        super(context);
        init(context);
    }

    public NowCurveMaskedGifView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NowCurveMaskedGifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = metrics.densityDpi;
        // densityDpi / 160 is the dp-to-pixel scale, so at 480 dpi the depth is 3 * 50 = 150 px.
        curveDepth = (dpi / 160f) * 50f;

        bounds = new Rect();
        maskPath = new Path();
    }

    protected void updateMaskPath() {
        Path path = getMaskPath();
        path.reset();

        // When no part of the view is visible, the path stays reset and empty, so onDraw skips
        // clipping.
        if (!getLocalVisibleRect(bounds)) {
            return;
        }

        int left = bounds.left;
        int right = bounds.right;
        int height = getMeasuredHeight();

        path.moveTo(left, 0);
        path.lineTo(left, height - curveDepth);

        int midX = (left + right) / 2;
        // With the control point at full height, the curve's lowest point is height - curveDepth /
        // 2; for a height of 600 and a depth of 150, the sides end at 450 and the middle reaches
        // 525.
        path.quadTo(midX, height, right, height - curveDepth);

        path.lineTo(right, 0);
        path.close();
    }

    public final Path getMaskPath() {
        return maskPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }

        // Saving and restoring keeps the clip from affecting later drawing on the same canvas.
        int count = canvas.save();
        canvas.clipPath(maskPath);

        super.onDraw(canvas);

        canvas.restoreToCount(count);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path depends on the measured height and the bounds, so it must be rebuilt after each
        // size change.
        updateMaskPath();
    }
}
