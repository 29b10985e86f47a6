/*
 * Draws a round avatar: a filled circle fitting the square centered in the bounds, then either a
 * circle-clipped copy of a bitmap or one character on an inner circle. onBoundsChange derives the
 * square, the inset inner circle, the text size and height, and rebuilds the clipped bitmap.
 * setBitmap and setInitial refresh the cached bitmap and text height, so they may be called before
 * or after bounds are set. A separate overlay filter, when set, replaces the general color filter
 * on the image paints only.
 */
package epic.mychart.android.library.customobjects;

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

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A simple drawable that draws a circle in a specified color, an initial,
 * or a user-specifed image clipped to the bounds of a circle.
 *
 */
@SuppressWarnings("WeakerAccess")
public class AvatarDrawable extends Drawable {
    /**
     * Largest square centered in the drawable's bounds; half its height is the outer circle's
     * radius.
     */
    private final RectF bounds = new RectF();
    private final Paint circlePaint;
    private final Paint imagePaint;
    private final Paint textPaint;
    private final Paint bitmapPaint;
    /**
     * Two dp in pixels, the smallest inset of the inner circle when no border width is set.
     */
    private final float minPadding;

    /**
     * One-element array so drawText and getTextBounds can take it with offset 0 and count 1; a
     * space means no initial is drawn.
     */
    private char[] initialChars = new char[] {' '};
    private Bitmap bitmap;
    /**
     * Cached result of createCircleBitmap, sized to circleRect; when present it is drawn instead
     * of the initial.
     */
    private Bitmap circleBitmap;
    private ColorFilter colorFilter = null;
    private ColorFilter overlayFilter = null;
    private RectF circleRect = new RectF();
    /**
     * Pixel height of the initial's glyph bounds, used to center it vertically.
     */
    private int textHeight;
    /**
     * Border width in pixels; zero selects the percentage padding rule in onBoundsChange.
     */
    private int borderWidth;

    public AvatarDrawable(Context context, @ColorInt int drawableColor, @ColorInt int imageColor) {
        circlePaint = new Paint();
        circlePaint.setColor(drawableColor);
        circlePaint.setAntiAlias(true);

        imagePaint = new Paint();
        imagePaint.setColor(imageColor);
        imagePaint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xeeffffff);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // SRC_ATOP keeps the bitmap's pixels only where the canvas already has content, here the
        // outer circle just drawn.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        minPadding = ViewUtil.dipToPixels(context, 2);
    }

    @Override
    public void draw(Canvas canvas) {
        float halfBoundsHeight = bounds.height() / 2;
        float halfCircleBoundsHeight = circleRect.height() / 2;
        // The outer circle is drawn on every call, under the bitmap or the initial.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), halfBoundsHeight, circlePaint);

        if (circleBitmap != null) {
            canvas.drawBitmap(circleBitmap, circleRect.left, circleRect.top, bitmapPaint);
        } else if (initialChars[0] != ' ') {
            // The inner circle uses the same paint as the outer one.
            canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), halfCircleBoundsHeight, circlePaint);
            // Horizontal centering comes from the CENTER text alignment; moving the baseline down
            // by half the glyph height centers the glyph box vertically.
            canvas.drawText(initialChars, 0, 1, bounds.centerX(), bounds.centerY() + textHeight / 2.0f, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        imagePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        // Reported as opaque whatever alpha has been set.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Non-square bounds are reduced to the centered square: for 0,0,100,60, newLeft is 20,
        // newRight 80, newTop -20 clamped to 0, newBottom 80 clamped to 60, giving 20,0,80,60.
        if (bounds.width() != bounds.height()) {
            float newLeft = (bounds.right + bounds.left - (bounds.bottom - bounds.top)) / 2.0f;
            float newRight = (bounds.right + bounds.left + (bounds.bottom - bounds.top)) / 2.0f;
            float newTop = (bounds.bottom + bounds.top - (bounds.right - bounds.left)) / 2.0f;
            float newBottom = (bounds.bottom + bounds.top + (bounds.right - bounds.left)) / 2.0f;
            this.bounds.set(
                    Math.max(bounds.left, newLeft),
                    Math.max(bounds.top, newTop),
                    Math.min(bounds.right, newRight),
                    Math.min(bounds.bottom, newBottom));
        } else {
            this.bounds.set(bounds);
        }

        float radius;
        float halfDrawHeight = this.bounds.height() / 2;

        // A border shrinks the radius by exactly its width.
        if (borderWidth > 0) {
            radius = halfDrawHeight - borderWidth;
        } else {
            // Otherwise the inset is 5% of the half height, at least minPadding: a half height of
            // 100 gives padding 5 and radius 95 when minPadding is smaller.
            float padding = Math.max(halfDrawHeight * 0.05f, minPadding);
            radius = halfDrawHeight - padding;
        }

        float circleTop = this.bounds.centerY() - radius;
        float circleBottom = this.bounds.centerY() + radius;
        float circleLeft = this.bounds.centerX() - radius;
        float circleRight = this.bounds.centerX() + radius;

        circleRect.set(circleLeft, circleTop, circleRight, circleBottom);
        // Text size equals half the square's side.
        textPaint.setTextSize(halfDrawHeight);
        // Text height depends on the size set just above, and the circle bitmap on circleRect, so
        // both updates must follow them.
        updateTextHeight();
        updateCircleBitmap();
    }

    private void updateTextHeight() {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(initialChars, 0, 1, textBounds);
        textHeight = textBounds.height();
    }

    private void updateCircleBitmap() {
        // Skips work until both the bitmap and non-empty bounds exist, since zero-size bitmaps
        // cannot be created; a bitmap set earlier is processed here on the next bounds change.
        if (bitmap != null && bounds.width() > 0 && bounds.height() > 0 && circleRect.width() > 0 && circleRect.height() > 0) {
            circleBitmap = createCircleBitmap(bitmap, circleRect, imagePaint);
        }
    }

    private static Bitmap createCircleBitmap(Bitmap source, RectF boundsRect, Paint circlePaint){
        // Center-crops and scales the source to the circle's width and height.
        Bitmap sourceBmp = ThumbnailUtils.extractThumbnail(source, (int) boundsRect.width(), (int) boundsRect.height());
        Bitmap output = Bitmap.createBitmap((int) boundsRect.width(), (int) boundsRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float radius =  boundsRect.height() / 2;
        // The circle drawn in the given paint acts as a mask; the SRC_ATOP paint below keeps the
        // thumbnail only inside it. Height serves as diameter because circleRect is square.
        canvas.drawCircle(radius, radius, radius, circlePaint);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(sourceBmp, 0, 0, paint);

        return output;
    }

    /**
     * Sets a new bitmap to be displayed.
     * @param bitmap The new bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateCircleBitmap();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setInitial(char initial) {
        this.initialChars[0] = initial;
        // The glyph changed, so its measured height must be refreshed for draw to center it.
        updateTextHeight();
    }

    public static AvatarDrawable createWithInitial(Context context, Bitmap bitmap, char initial) {
        final int backgroundColor = CompatUtils.getContextColor(context, R.color.wp_portrait_default_background);
        // The same themed color fills both the circle paint and the image mask paint.
        AvatarDrawable drawable = new AvatarDrawable(context, backgroundColor, backgroundColor);
        drawable.setBitmap(bitmap);
        drawable.setInitial(initial);
        return drawable;
    }

    public static AvatarDrawable createWithName(Context context, Bitmap bitmap, String name) {
        // grab the first character of the name using a naive approach
        char initial = !StringUtils.isNullOrWhiteSpace(name) ? name.charAt(0) : ' ';
        // A null or whitespace-only name yields a space, which draw treats as no initial.
        return createWithInitial(context, bitmap, initial);
    }

    /**
     * Sets the color filter of this drawable and its children.
     * @param colorFilter The color filter to apply to this drawable and it's contents.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        applyColorFilter();
    }

    /**
     * Sets a filter that only applies to the image overlay of this class.
     * @param colorFilter The overlay color filter
     */
    @SuppressWarnings("unused")
    public void setOverlayFilter(ColorFilter colorFilter) {
        overlayFilter = colorFilter;
        applyColorFilter();
    }

    public void applyColorFilter() {
        // A non-null overlay filter wins for the image paints; setting it back to null falls back
        // to the general filter, which always applies to the circle and text paints.
        ColorFilter imageFilter = (overlayFilter == null) ? colorFilter : overlayFilter;

        imagePaint.setColorFilter(imageFilter);
        bitmapPaint.setColorFilter(imageFilter);
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    /**
     * Sets the thickness of the border around the drawable.
     * @param dp The width of the border in dp.
     */
    public void setBorderWidth(Context context, int dp) {
        // Only read in onBoundsChange, so the new width takes effect at the next bounds change.
        borderWidth = (int) ViewUtil.dipToPixels(context, (float) dp);
    }
}
