/*
 * Draws a full-size colored view clipped to a rounded button inset by margins, holding uppercase
 * text and an icon, and animates between a full-width button and a small round one as progress
 * goes from 1 to 0. show and hide start an ObjectAnimator whose property feeds setAnimation and
 * applyProgress, which set the text alpha, rerun updateLayout and redraw the view and its clipping
 * outline. updateLayout derives button bounds, corner radius, text size, icon position and
 * baseline from the measured size and progress, so it runs on measure, on text change and on every
 * frame. Scroll listeners hide the button after scrolling down past a threshold and show it at the
 * top; touches inside the button change its color and fire the click.
 */
package epic.mychart.android.library.customviews;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A custom button which is pinned to the bottom of the screen.
 */
public class BottomButton extends View {

    /**
     * buttonHeight is the view's desired size including a margin on both sides; cornerRadius is
     * the radius when fully expanded.
     */
    private int buttonHeight, cornerRadius, margin;
    /**
     * Radius interpolated by progress; read by the outline provider.
     */
    private float currentCornerRadius;
    /**
     * The button's rectangle inside the view, used for text and icon placement, the outline and
     * hit testing.
     */
    private RectF buttonBounds;
    private Rect textBounds;
    /**
     * textCenterY is the center of the text bounds relative to the baseline, negative for glyphs
     * above it.
     */
    private float textWidth, textCenterY;
    private int iconSize, iconPadding, iconTop;

    @ColorInt
    private int buttonColor;
    @ColorInt
    private int pressedColor;
    private Paint buttonPaint;
    private TextPaint textPaint;

    /**
     * The text as drawn, possibly ellipsized by updateLayout.
     */
    private String displayText;
    private String text = "";
    private Drawable icon;
    private float textBaseline;

    /**
     * 0 is collapsed and round, 1 is expanded; it also drives text alpha.
     */
    private float progress;
    /**
     * shown is the target state, set before any animation ends so repeated show or hide calls
     * return early.
     */
    private boolean shown, rightToLeft;
    private ObjectAnimator animator;

    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setText(String text) {
        Rect bounds = new Rect();
        // The content description keeps the original casing; only the drawn text is uppercased.
        setContentDescription(text);

        this.text = text.toUpperCase();
        textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
        textWidth = bounds.width();
        textCenterY = bounds.exactCenterY();

        // Refreshes displayText, width and baseline; before the first measure onMeasure
        // recomputes them later.
        updateLayout();

        invalidate();
    }

    public void setText(@StringRes int stringResId) {
        String text = getContext().getString(stringResId);
        setText(text);
    }

    private void updateTextBaseline() {
        // With a center of 50 and textCenterY of -6, the baseline is 56, centering the glyph box
        // in the button.
        textBaseline = buttonBounds.centerY() - textCenterY;
    }

    public void setDrawable(@DrawableRes int drawableId) {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(drawableId);
        if (drawable != null) {
            // The icon is rescaled to an iconSize square and tinted with the button text color, so
            // any source size renders the same.
            icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(drawable.getBitmap(), iconSize, iconSize, true));
            // The theme-aware getColor overload exists from API 23 on; older versions use the
            // deprecated one.
            @ColorInt int iconColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? getResources().getColor(R.color.Branding_BottomButtonTextColor, null)
                    : getResources().getColor(R.color.Branding_BottomButtonTextColor);

            ViewUtil.tintDrawableColor(icon, iconColor);
        } else {
            icon = null;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Decides which side the button is anchored to and which of icon and text comes first.
        rightToLeft = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        margin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        // Adds the margin twice so the view's desired size leaves room around the button.
        buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + margin * 2;
        iconPadding = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        iconSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);

        buttonBounds = new RectF();
        textBounds = new Rect();

        buttonColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonColor);
        pressedColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonPressedColor);

        buttonPaint = new Paint();
        buttonPaint.setColor(buttonColor);
        buttonPaint.setAntiAlias(true);

        textPaint = ViewUtil.createTextPaint(getContext(), R.style.WP_Text_Button_Big);

        // Clipping to this outline limits the full-view rectangle drawn in onDraw to the current
        // rounded button shape.
        @SuppressLint({"NewApi", "LocalSuppress"})
        ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect((int) buttonBounds.left, (int) buttonBounds.top, (int) buttonBounds.right, (int) buttonBounds.bottom, currentCornerRadius);
            }
        };
        setOutlineProvider(outlineProvider);
        setClipToOutline(true);
        setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        if (attrs != null) {
            // Reads android:src as a resource id, 0 when absent.
            int drawableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

            // Reads android:text from the XML attributes.
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            String text = styledAttrs.getText(0).toString();
            setText(text);
            setDrawable(drawableId);
        }

        shown = true;
        // Starts expanded without animation; redrawing is skipped because nothing is shown yet.
        applyProgress(1, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // buttonHeight is the desired size in both directions: an exact spec uses the parent's
        // size, an at-most spec the smaller of the two.
        int width = resolveSizeAndState(buttonHeight, widthMeasureSpec, 1);
        int height = resolveSizeAndState(buttonHeight, heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
        // Must follow setMeasuredDimension, since updateLayout reads the measured sizes.
        updateLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole view is filled, but the outline clip shows only the button.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), buttonPaint);

        int textX, iconX;
        if (rightToLeft) {
            textX = (int) (buttonBounds.left + (buttonBounds.width() - (textWidth + (iconSize + iconPadding) * progress)) / 2);
            iconX = (int) (buttonBounds.left + (buttonBounds.width() - (iconSize + (iconPadding + textWidth) * progress)) / 2);

            // Shifts the icon past the text and padding, so the icon ends up right of the text.
            iconX += (textWidth + iconPadding) * progress;
        } else {
            // Both start from the left of the centered icon-plus-text group: with a button 0 to
            // 300 wide, text 100, icon 24, padding 8 and progress 1, both are 84, then the text
            // moves to 116, leaving the icon at 84 to 108 and the text from 116.
            textX = (int) (buttonBounds.left + (buttonBounds.width() - (textWidth + (iconSize + iconPadding) * progress)) / 2);
            iconX = (int) (buttonBounds.left + (buttonBounds.width() - (iconSize + (iconPadding + textWidth) * progress)) / 2);

            // Normally, we would have to set the text to be drawn from the right,
            // but as we only apply this operation to x-coordinates, we can instead
            // add the width to the condition instead.
            textX += (iconSize + iconPadding) * progress;
        }

        // Drawn at the baseline computed in updateLayout for the final text size.
        canvas.drawText(displayText, textX, textBaseline, textPaint);
        // iconTop centers the icon vertically in the button.
        icon.setBounds(iconX, iconTop, iconX + iconSize, iconTop + iconSize);
        icon.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled button consumes no touches.
            return false;
        }

        boolean processed = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press counts only inside buttonBounds, which excludes the margins and, when
            // collapsed, the area beside the round button.
            if (buttonBounds.contains(event.getX(), event.getY())) {
                buttonPaint.setColor(pressedColor);
                invalidate();

                processed = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The click fires only if the finger lifts inside the button; the color resets on
            // every lift.
            if (buttonBounds.contains(event.getX(), event.getY())) {
                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
                processed = true;
            }

            buttonPaint.setColor(buttonColor);
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture restores the normal color without a click.
            buttonPaint.setColor(buttonColor);
            invalidate();

            processed = true;
        }

        // Returning false on a down outside the button means the rest of that gesture is not
        // delivered to this view.
        return processed;
    }

    public void show() {
        if (shown) {
            return;
        }

        shown = true;
        // Starts from the current progress, so reversing mid-animation continues from where the
        // button is.
        animateProgress(progress, 1);
    }

    public void hide() {
        if (!shown) {
            return;
        }

        shown = false;
        animateProgress(progress, 0);
    }

    private void animateProgress(float startProgress, float endProgress) {
        // Equal endpoints need no animation.
        if (startProgress == endProgress) {
            return;
        }
        // A running animator is cancelled so two animators do not set progress at once.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // The "animation" property calls setAnimation directly, which @Keep stops the code
        // shrinker from removing or renaming.
        animator = ObjectAnimator.ofFloat(this, new Property<BottomButton, Float>(Float.class, "animation") {
            @Override
            public Float get(BottomButton button) {
                return button.progress;
            }

            @Override
            public void set(BottomButton button, Float value) {
                button.setAnimation(value);
            }
        }, startProgress, endProgress);
        // 300 ms of easing after a 50 ms delay.
        animator.setDuration(300);
        animator.setStartDelay(50);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Keep
    private void setAnimation(float progress) {
        // Passing true makes every frame redraw the view and recompute its outline.
        applyProgress(progress, true);
    }

    private void applyProgress(float progress, boolean animating) {
        this.progress = progress;
        // Text fades with progress: 0.5 gives alpha 127.
        textPaint.setAlpha((int) (progress * 255));
        updateLayout();

        if (animating) {
            invalidate();
            invalidateOutline();
        }
    }

    private void updateLayout() {
        // Measured sizes are 0 before the first measure, so geometry set earlier is recomputed by
        // onMeasure.
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int virtualWidth = height - margin * 2;
        int desiredWidth = width - margin * 2;
        // The width interpolates from the collapsed width, equal to the button's height, to the
        // full width: height 80, margin 8 and width 400 give 64 and 384, and progress 0.5 gives
        // 224.
        desiredWidth = (int) (virtualWidth + progress * (desiredWidth - virtualWidth));

        float buttonLeft, buttonRight;
        // The button is anchored to the left margin in right-to-left layouts, otherwise to the
        // right margin, growing toward the other side.
        if (rightToLeft) {
            buttonLeft = margin;
            buttonRight = margin + desiredWidth;
        } else {
            buttonLeft = width - (desiredWidth + margin);
            buttonRight = width - margin;
        }

        buttonBounds.set(buttonLeft, margin, buttonRight, height - margin);

        int halfHeight = virtualWidth / 2;
        // The radius goes from half the height, a circle, to cornerRadius: half height 32,
        // cornerRadius 4 and progress 0.5 give 18.
        currentCornerRadius = halfHeight + progress * (cornerRadius - halfHeight);

        // Text may use the button width minus the icon, its padding and a margin on each side.
        float maxTextWidth = buttonBounds.width() - iconSize - iconPadding - margin * 2;
        float textSize = 16;

        displayText = text;
        // Measures at least once, then steps down 1 sp at a time while the text is too wide; the
        // last size tried is 8 sp, since reaching 7 ends the loop.
        do {
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            textWidth = textBounds.width();
            textSize--;

            // textSize < 8sp is pretty impossible to read
        } while (textWidth > maxTextWidth && textSize >= 8);

        // Text still too wide at 8 sp is ellipsized at the end to the available width.
        if (textWidth > maxTextWidth) {
            CharSequence ellipsized = TextUtils.ellipsize(text, textPaint, maxTextWidth, TextUtils.TruncateAt.END);
            displayText = ellipsized.toString();
            textWidth = maxTextWidth;
        }

        // Taken from the last measurement, so the baseline matches the final text size.
        textCenterY = textBounds.exactCenterY();

        iconTop = (int) (buttonBounds.centerY() - iconSize / 2);

        updateTextBaseline();
    }

    /**
     * Apply the appropriate scroll listener so the animations can be triggered properly
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // We want to trigger based off the scroll offset, not the amount we've scrolled
                int scrollOffset = recyclerView.computeVerticalScrollOffset();
                // A positive dy means the list scrolled toward later content.
                handleScroll(dy, scrollOffset);
            }
        });
    }

    public void setScrollView(final ScrollView scrollView) {
        if (scrollView == null) {
            return;
        }

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The scroll position is passed as both delta and offset, so any offset away from
                // the top counts as a downward scroll.
                handleScroll(scrollView.getScrollY(), scrollView.getScrollY());
            }
        });
    }

    private void handleScroll(int scrollYDelta, int scrollY) {
        // At the very top the button is shown; scrolling up elsewhere leaves it as it is.
        if (scrollY == 0) {
            show();
        } else if (scrollYDelta > 0) {
            int threshold = getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold);
            // Hiding waits until the offset passes the threshold dimension, so small scrolls keep
            // the button.
            if (scrollY > threshold) {
                hide();
            }
        }
    }
}
