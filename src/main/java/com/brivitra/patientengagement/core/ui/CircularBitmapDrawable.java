/*
 * Draws a round avatar: a solid circle in the border color fills the largest centered square of
 * the bounds. Inside it sits a smaller circle, inset by the border width or by a padding, showing
 * either the source bitmap cropped to a circle or a background circle with one centered letter.
 * The constructor sets up four paints. onBoundsChange then works out the outer and inner squares,
 * resizes the letter and rebuilds the cropped bitmap, and draw only reads that cached state. Until
 * bounds of positive size arrive, no cropped bitmap exists, so draw falls back to the letter.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.UiUtil;

public class CircularBitmapDrawable extends Drawable {
    private final RectF _rect = new RectF();
    private final RectF _littleRect = new RectF();

    /**
     * Held as a one-element array because drawText and getTextBounds both take a char array with
     * an offset and a count.
     */
    private final char[] _letter;
    private final float _borderWidth;
    private final float _circlePaddingMinimum;
    @Nullable private final Bitmap _sourceBitmap;

    /**
     * The source bitmap center-cropped to the inner square, with transparent corners. It is
     * rebuilt on each bounds change and stays null while there is no source or no bounds of
     * positive size.
     */
    @Nullable private Bitmap _sizedBitmap;

    @NonNull private final Paint _backgroundPaint;
    @NonNull private final Paint _borderPaint;
    @NonNull private final Paint _sourcePaint;
    @NonNull private final Paint _textPaint;
    /**
     * Pixel height of the letter's measured bounds. draw moves the baseline down by half of it so
     * the glyph sits vertically centered.
     */
    private int _textHeight;

    private final static float CIRCLE_PADDING_PERCENTAGE = 0.05f;

    /**
     * @param context Application context, for getting DP to pixels conversion
     * @param bitmap Source bitmap
     * @param letter Letter to place over the bitmap
     * @param color Color for the letter background and the border
     * @param borderSizeDp If > 0, display a border with this size
     */
    public CircularBitmapDrawable(@NonNull Context context, @Nullable Bitmap bitmap, char letter,
                                  @ColorInt int color, float borderSizeDp) {
        // One color serves both the letter background and the border.
        this(context, bitmap, letter, color, color, borderSizeDp);
    }

    /**
     * @param context Application context, for getting DP to pixels conversion
     * @param bitmap Source bitmap
     * @param letter Letter to place over the bitmap
     * @param letterColor Color for the background behind the letter
     * @param borderColor Color for the border
     * @param borderSizeDp If > 0, display a border with this size
     */
    public CircularBitmapDrawable(@NonNull Context context, @Nullable Bitmap bitmap, char letter,
                                  @ColorInt int letterColor, @ColorInt int borderColor, float borderSizeDp) {
        _sourceBitmap = bitmap;
        _letter = new char[]{letter};
        _borderWidth = UiUtil.convertDPtoPX(context, borderSizeDp);

        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(letterColor);
        _backgroundPaint.setAntiAlias(true);
        _borderPaint = new Paint();
        _borderPaint.setColor(borderColor);
        _borderPaint.setAntiAlias(true);
        _sourcePaint = new Paint();
        _sourcePaint.setFilterBitmap(true);
        _sourcePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setColor(0xEEFFFFFF);
        _circlePaddingMinimum = UiUtil.convertDPtoPX(context, 2f);

        // Measures the letter at the default text size; onBoundsChange measures again once the
        // real size is set. setSizedBitmap does nothing yet, because _rect is still empty.
        adjustTextHeight();
        setSizedBitmap();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        float size = _rect.height() / 2f;
        float littleSize = _littleRect.height() / 2f;
        // The border paint keeps the default fill style, so this is a solid disc. The inner
        // content is drawn over it, leaving a ring of border color as wide as the gap between the
        // two radii.
        canvas.drawCircle(_rect.centerX(), _rect.centerY(), size, _borderPaint);
        // A space letter turns off the fallback, so with no sized bitmap only the border disc is
        // drawn.
        if (_sizedBitmap != null) {
            canvas.drawBitmap(_sizedBitmap, _littleRect.left, _littleRect.top, _sourcePaint);
        } else if (_letter[0] != ' ') {
            canvas.drawCircle(_littleRect.centerX(), _littleRect.centerY(), littleSize, _backgroundPaint);
            // CENTER alignment centers x on the point given. y is the baseline, set half the glyph
            // height below the center.
            canvas.drawText(_letter, 0, 1, _rect.centerX(), _rect.centerY() + _textHeight / 2f, _textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        _backgroundPaint.setAlpha(alpha);
        _borderPaint.setAlpha(alpha);
        _sourcePaint.setAlpha(alpha);
        _textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _backgroundPaint.setColorFilter(colorFilter);
        _borderPaint.setColorFilter(colorFilter);
        _sourcePaint.setColorFilter(colorFilter);
        _textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // A circle fits the smaller bounds dimension and is centered in the bounds
        if (bounds.width() != bounds.height()) {
            // These give the square of side equal to the other dimension, centered in the bounds,
            // and the max/min clamp keeps only the in-range edges. Example: bounds 0,0,100,60 give
            // left 20, right 80, top -20, bottom 80, which clamp to 20,0,80,60, a 60 by 60 square.
            float left = (bounds.right + bounds.left - (bounds.bottom - bounds.top)) / 2f;
            float right = (bounds.right + bounds.left + (bounds.bottom - bounds.top)) / 2f;
            float top = (bounds.bottom + bounds.top - (bounds.right - bounds.left)) / 2f;
            float bottom = (bounds.bottom + bounds.top + (bounds.right - bounds.left)) / 2f;
            _rect.set(
                Math.max(bounds.left, left),
                Math.max(bounds.top, top),
                Math.min(bounds.right, right),
                Math.min(bounds.bottom, bottom));
        } else {
            _rect.set(bounds);
        }

        float size = _rect.height() / 2f;
        float littleSize;
        // With a border, the inner circle shrinks by exactly the border width. Without one, it
        // shrinks by 5% of the radius or _circlePaddingMinimum, whichever is larger. Example:
        // radius 30 and a 4 px minimum give 30 - max(1.5, 4) = 26.
        if (_borderWidth > 0) {
            littleSize = size - _borderWidth;
        } else {
            littleSize = size - Math.max(size * CIRCLE_PADDING_PERCENTAGE, _circlePaddingMinimum);
        }
        float littleTop = _rect.centerY() - littleSize;
        float littleBottom = _rect.centerY() + littleSize;
        float littleLeft = _rect.centerX() - littleSize;
        float littleRight = _rect.centerX() + littleSize;

        _littleRect.set(littleLeft, littleTop, littleRight, littleBottom);

        // The letter's text size equals the outer radius, for example 30 px for a 60 px square,
        // and its height is measured again at that size.
        _textPaint.setTextSize(size); adjustTextHeight();
        setSizedBitmap();
    }

    private void adjustTextHeight() {
        Rect textBounds = new Rect();
        _textPaint.getTextBounds(_letter, 0, 1, textBounds);
        _textHeight = textBounds.height();
    }

    private void setSizedBitmap() {
        // Needs a source and a non-empty outer square. Otherwise the previous _sizedBitmap, if
        // any, is kept.
        if (_sourceBitmap != null && _rect.width() > 0 && _rect.height() > 0) {
            _sizedBitmap = sizeAndRoundBitmap(_sourceBitmap, _littleRect, _backgroundPaint);
        }
    }

    private static Bitmap sizeAndRoundBitmap(@NonNull Bitmap source, @NonNull RectF bounds,
                                      @NonNull Paint backgroundPaint) {
        // extractThumbnail scales and center-crops the source to the inner square's size,
        // truncated to whole pixels.
        Bitmap resized = ThumbnailUtils.extractThumbnail(
            source, (int) bounds.width(), (int) bounds.height());
        Bitmap output =
            Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float size = bounds.height() / 2;
        // The output starts fully transparent. The background circle makes the disc opaque, and
        // SRC_ATOP then keeps thumbnail pixels only where the disc is, so the corners stay
        // transparent.
        canvas.drawCircle(size, size, size, backgroundPaint);

        Paint circularPaint = new Paint();
        circularPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(resized, 0, 0, circularPaint);
        return output;
    }

}
