/*
 * Draws a rounded button with upper-case text and an optional tinted icon. It animates between
 * full width and a circle whose diameter equals the button height. One progress value from 0 to 1
 * drives the bounds, corner rounding, text alpha and text/icon positions. updateButtonSize turns
 * that value into _buttonBounds and the offsets, and onDraw, the outline provider and touch
 * hit-testing all read them. Scroll listeners on a RecyclerView, ScrollView or ListView call
 * expandButton or shrinkButton. TalkBack blocks those listeners, so the button then stays
 * expanded.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A bottom button with text and an optional icon, which can shrink and expand in an animation as an attached view scrolls.
 */
public class BottomButton extends View {
    private TextPaint _textPaint;
    private float _textWidth;
    private float _textOffsetY;
    private float _textCenterOffsetY;
    /**
     * Starts empty so that measuring and drawing work before any text is set.
     */
    private String _text = "";
    /**
     * The text actually drawn. It is _text, or an ellipsized copy when _text can't fit even at
     * MIN_TEXT_SIZE.
     */
    private String _visibleText;
    private Drawable _iconDrawable;
    private int _iconOffsetY;

    private Paint _backgroundPaint;
    @ColorInt private int _backgroundColor;
    @ColorInt private int _backgroundPressedColor;
    @ColorInt private int _backgroundDisabledColor;

    private int _buttonMargin;
    /**
     * Includes a margin above and below the visible button; updateButtonSize subtracts both
     * margins again.
     */
    private int _buttonHeight;
    private int _buttonCornerRadius;
    private boolean _isRtl;
    private boolean _expanded;

    /**
     * 0 means fully shrunk into a circle and 1 means fully expanded.
     */
    private float _animationProgress;
    private float _buttonRounding;
    private RectF _buttonBounds;
    private Rect _textViewBounds;

    private int _iconSize;
    private int _iconMargin;

    /**
     * Sizes in sp, turned into pixels in updateButtonSize.
     */
    private static final float MAX_TEXT_SIZE = 16;
    private static final float MIN_TEXT_SIZE = 8;

    private ObjectAnimator _currentAnimator;

    public BottomButton(Context context) {
        this(context, null);
    }

    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public void setText(String text) {
        Rect textRect = new Rect();
        setContentDescription(text);
        // Bounds measured here use the paint's current size; updateButtonSize then measures again
        // at the fitted size.
        _text = text.toUpperCase();
        _textPaint.getTextBounds(_text, 0, _text.length(), textRect);
        _textWidth = textRect.width();
        _textCenterOffsetY = textRect.exactCenterY();
        updateButtonSize();
        invalidate();
    }

    public void setText(@StringRes int resourceId) {
        setText((String)getContext().getText(resourceId));
    }

    private void updateTextOffsetY() {
        _textOffsetY = _buttonBounds.centerY() - _textCenterOffsetY;
    }

    public void setDrawable(@DrawableRes int resourceId) {
        BitmapDrawable icon = null;
        if (resourceId != 0) {
            // The resource must be a BitmapDrawable, because its bitmap is rescaled.
            icon = (BitmapDrawable)getResources().getDrawable(resourceId);
        }

        if (icon != null) {
            _iconMargin = getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
            _iconSize = ((int)getResources().getDimension(R.dimen.wp_general_bottom_button_image_size));
            // Scales the bitmap to an _iconSize square and tints it with the button text color.
            _iconDrawable = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(icon.getBitmap(), _iconSize, _iconSize, true));
            //noinspection deprecation
            UiUtil.colorifyDrawable(_iconDrawable,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                getResources().getColor(R.color.Branding_BottomButtonTextColor, null) :
                getResources().getColor(R.color.Branding_BottomButtonTextColor));
        } else {
            // Zeroing the size and margin takes the icon's space out of the width and position
            // math.
            _iconDrawable = null;
            _iconMargin = 0;
            _iconSize = 0;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            _backgroundPaint.setColor(_backgroundColor);
        } else {
            _backgroundPaint.setColor(_backgroundDisabledColor);
        }
        invalidate();
    }

    private void initialize(Context context, AttributeSet attrs) {
        _isRtl = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        _buttonMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        _buttonCornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        // For example, a 48px button height and a 16px margin give 80.
        _buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height)
            + (_buttonMargin * 2);
        _iconMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        _iconSize = ((int)getResources().getDimension(R.dimen.wp_general_bottom_button_image_size));

        _buttonBounds = new RectF();
        _textViewBounds = new Rect();

        _backgroundColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonColor);
        _backgroundPressedColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonPressedColor);
        _backgroundDisabledColor = ContextCompat.getColor(context, R.color.wp_Grey69);

        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(_backgroundColor);
        _backgroundPaint.setAntiAlias(true);

        // Initialize text
        _textPaint = getPaintFromTextStyle(getContext(), R.style.WP_Text_Button_Big);

        // The outline follows the animated bounds and rounding, so clipping and elevation shadow
        // take the current shape.
        setOutlineProvider(new ViewOutlineProvider() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect((int)_buttonBounds.left,
                    (int)_buttonBounds.top,
                    (int)_buttonBounds.right,
                    (int)_buttonBounds.bottom,
                    _buttonRounding);
            }
        });
        setClipToOutline(true);

        setElevation(getContext().getResources()
            .getDimensionPixelSize(R.dimen.cardview_default_elevation));

        if (attrs != null) {
            // Reads android:src and android:text from XML. A src of 0 leaves the button without an
            // icon.
            int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            TypedArray typedAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            setText(typedAttrs.getText(0).toString());
            setDrawable(resourceId);
        }

        _expanded = true;
        // Starts fully expanded without invalidating, since the view isn't measured or drawn yet.
        setAnimation(1, false);
    }

    private static TextPaint getPaintFromTextStyle(Context context, @StyleRes int styleId) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        // The indexes 0, 1 and 2 below follow this array's order: size, style, color.
        TypedArray typedArray = context.obtainStyledAttributes(
            styleId, new int[] {
                android.R.attr.textSize,
                android.R.attr.textStyle,
                android.R.attr.textColor });

        paint.setTextSize(typedArray.getDimensionPixelSize(0, 0));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, typedArray.getInt(1, Typeface.NORMAL)));
        paint.setColor(typedArray.getColor(2, Color.BLACK));

        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions resolve from _buttonHeight, so the width only becomes wider than that
        // when the layout gives an exact size.
        setMeasuredDimension(resolveSizeAndState(_buttonHeight, widthMeasureSpec, 1), resolveSizeAndState(_buttonHeight, heightMeasureSpec, 1));
        updateButtonSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int scaledTextOffsetX, textOffsetX, iconOffsetX;

        // Fills the whole view; the outline clip cuts this down to the rounded button shape.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), _backgroundPaint);

        if (_isRtl) {
            scaledTextOffsetX = (int)(_buttonBounds.left + (_buttonBounds.width()
                - ((_animationProgress * (_iconSize + _iconMargin)) + _textWidth)) / 2);
            textOffsetX = (int) ((int) (_buttonBounds.left + (_buttonBounds.width()
                - (_iconSize + ((_textWidth + _iconMargin) * _animationProgress))) / 2)
                + ((_textWidth + _iconMargin) * _animationProgress));
            iconOffsetX = textOffsetX;
        } else {
            // Centers the group of progress-scaled icon and text. For example, with left 50,
            // bounds width 300, icon 24, margin 8, text 100 and progress 1, the result is 50 +
            // (300 - 132) / 2 = 134.
            textOffsetX = (int)(_buttonBounds.left + (_buttonBounds.width()
                - ((_animationProgress * (_iconSize + _iconMargin)) + _textWidth)) / 2);
            // Shifts the text past the icon by the progress fraction. In the same example 134 + 32
            // = 166, just after a 24px icon at 134 and its 8px margin.
            scaledTextOffsetX = (int) (textOffsetX
                + ((_iconSize + _iconMargin) * _animationProgress));
            // At progress 0 only the icon counts, so it is centered alone: 50 + (300 - 24) / 2 =
            // 188.
            iconOffsetX = (int) (_buttonBounds.left
                + (_buttonBounds.width() - (_iconSize + ((_textWidth + _iconMargin) * _animationProgress))) / 2);
        }

        // The paint's alpha follows the progress, so the text fades out as the button shrinks.
        canvas.drawText(_visibleText, scaledTextOffsetX, _textOffsetY, _textPaint);

        if (_iconDrawable != null) {
            _iconDrawable.setBounds(iconOffsetX, _iconOffsetY, iconOffsetX + _iconSize, _iconOffsetY + _iconSize);
            _iconDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press outside the visible bounds is ignored, since the shrunk button covers far
            // less than the view.
            if (_buttonBounds.contains(event.getX(), event.getY())) {
                _backgroundPaint.setColor(_backgroundPressedColor);
                invalidate();
            } else {
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean consumed = false;
            if (_buttonBounds.contains(event.getX(), event.getY())) {
                // The click fires only if the finger lifts inside the bounds. The pressed color is
                // reset either way.
                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
                consumed = true;
            }
            _backgroundPaint.setColor(_backgroundColor);
            invalidate();
            return consumed;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            _backgroundPaint.setColor(_backgroundColor);
            invalidate();
        } else {
            // Other actions, such as moves, are not handled.
            return false;
        }

        return true;
    }

    /**
     * Expands the button to its full width and visible text.
     */
    public void expandButton() {
        if (_expanded) {
            return;
        }

        _expanded = true;
        // Starts from the current progress, so reversing mid-animation continues from where the
        // button is.
        doAnimation(_animationProgress, 1);
    }

    /**
     * Shrinks the button to a diameter the size of the height and hides its text.
     */
    public void shrinkButton() {
        if (!_expanded) {
            return;
        }

        _expanded = false;
        doAnimation(_animationProgress, 0);
    }

    private void doAnimation(float animationProgress, float endProgress) {
        if (animationProgress == endProgress) {
            return;
        }

        // Cancels a running animation so that two animators don't fight over the progress.
        if (_currentAnimator != null && _currentAnimator.isRunning()) {
            _currentAnimator.cancel();
        }

        // The "animation" property calls setAnimation(float) directly.
        _currentAnimator = ObjectAnimator.ofFloat(this, new Property<BottomButton, Float>(Float.class, "animation") {
            @Override
            public Float get(BottomButton button) {
                return button._animationProgress;
            }

            @Override
            public void set(BottomButton button, Float value) {
                button.setAnimation(value);
            }
        }, animationProgress, endProgress);
        _currentAnimator.setDuration(300);
        _currentAnimator.setStartDelay(50);
        _currentAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _currentAnimator.start();
    }

    /**
     * Kept so that code shrinking can't strip the setter the animator property calls.
     */
    @Keep
    private void setAnimation(float progress) {
        setAnimation(progress, true);
    }

    private void setAnimation(float progress, boolean invalidate) {
        _animationProgress = progress;
        _textPaint.setAlpha((int) (255 * progress));
        updateButtonSize();
        if (invalidate) {
            invalidate();
            // Needed so the outline, and so the clip and shadow, follow the new bounds.
            invalidateOutline();
        }
    }

    /**
     * Updates the visible bounds and text/icon offsets for the current animation state.
     */
    private void updateButtonSize() {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // For example, height 100 and margin 16 give minWidth 68. Width 400 gives maxWidth 368,
        // and progress 0.5 gives desiredWidth 218.
        int minWidth = height - _buttonMargin * 2;
        int maxWidth = width - _buttonMargin * 2;
        int desiredWidth = (int) (minWidth + ((maxWidth - minWidth) * _animationProgress));

        float secondaryPosition, mainPosition;
        if (_isRtl) {
            mainPosition = _buttonMargin;
            secondaryPosition = _buttonMargin + desiredWidth;
        } else {
            // In left-to-right layouts the button is pinned to the right edge and grows leftward.
            // In the example the bounds run from 166 to 384.
            mainPosition = width - (desiredWidth + _buttonMargin);
            secondaryPosition = width - _buttonMargin;
        }
        _buttonBounds.set(mainPosition, _buttonMargin, secondaryPosition, height - _buttonMargin);

        // Moves from half the minimum width, which makes a circle at progress 0, to the corner
        // radius at 1. For example, 34 + 0.5 × (8 - 34) = 21.
        _buttonRounding = (minWidth / 2) + _animationProgress * (_buttonCornerRadius - ((minWidth / 2)));

        float availableTextWidth = _buttonBounds.width() - _iconSize - _iconMargin - (_buttonMargin * 2);
        float desiredTextSize = MAX_TEXT_SIZE;
        _visibleText = _text;
        // Starts at 16sp and steps down 1sp while the text is too wide. The last size tried is
        // 8sp, and the body runs at least once.
        do {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, desiredTextSize, getResources().getDisplayMetrics());
            _textPaint.setTextSize(px);
            _textPaint.getTextBounds(_text, 0, _text.length(), _textViewBounds);
            _textWidth = _textViewBounds.width();
            --desiredTextSize;
        } while (_textWidth > availableTextWidth && desiredTextSize >= MIN_TEXT_SIZE);

        if (_textWidth > availableTextWidth) {
            // Even at the smallest size the text is too wide, so it is cut with an ellipsis and
            // its width is taken as the available width.
            _visibleText = TextUtils.ellipsize(_text, _textPaint, availableTextWidth, TextUtils.TruncateAt.END).toString();
            _textWidth = availableTextWidth;
        }

        _textCenterOffsetY = _textViewBounds.exactCenterY();
        _iconOffsetY = (int) (_buttonBounds.centerY() - _iconSize / 2);
        updateTextOffsetY();
    }

    /**
     * Associates a scroll listener with the provided RecyclerView to shrink or expand the button on scroll.
     * @param recyclerView The RecyclerView the button should scroll with
     */
    public void setRecyclerView(final RecyclerView recyclerView) {
        // Returns without listening when TalkBack is on, so the button never shrinks for
        // screen-reader users.
        if (AccessibilityUtil.isTalkBackEnabled(getContext()) || recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                onViewScrolled(dy, view.computeVerticalScrollOffset());
            }
        });
    }

    /**
     * Associates a scroll listener with the provided ScrollView to shrink or expand the button on scroll.
     * @param scrollView The ScrollView the button should scroll with
     */
    public void setScrollView(final ScrollView scrollView) {
        if (AccessibilityUtil.isTalkBackEnabled(getContext()) || scrollView == null) {
            return;
        }
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The scroll position is passed as both arguments, so any position past the
                // threshold counts as scrolling down.
                onViewScrolled(scrollView.getScrollY(), scrollView.getScrollY());
            }
        });
    }

    private void onViewScrolled(int dy, int currentY) {
        // Back at the top it always expands. Scrolling up elsewhere leaves the current state as it
        // is.
        if (currentY == 0) {
            expandButton();
        } else if (dy > 0 && currentY > getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold)) {
            shrinkButton();
        }
    }

    /**
     * Associates a scroll listener with the provided ListView to shrink or expand the button on scroll.
     * The scroll position is approximated from the first visible item and the given cell height.
     * @param listView The ListView the button should scroll with
     * @param itemCellHeightPixels The approximate height of each cell in the listView, in pixels
     */
    @Deprecated
    public void setListView(final ListView listView, final int itemCellHeightPixels) {
        if (AccessibilityUtil.isTalkBackEnabled(getContext()) || listView == null) {
            return;
        }
        // A ListView keeps one scroll listener, so this replaces any listener already set.
        listView.setOnScrollListener(new ListViewScrollListener(itemCellHeightPixels));
    }

    /**
     * Associates a scroll listener with the provided ListView to shrink or expand the button on scroll.
     * The scroll position is approximated from the first visible item and the given cell height.
     * @param listView The ListView the button should scroll with
     * @param itemCellHeightPixels The approximate height of each cell in the listView, in pixels
     */
    @Deprecated
    public void setGrowableListView(final ListView listView, final int itemCellHeightPixels) {
        if (AccessibilityUtil.isTalkBackEnabled(getContext()) || listView == null) {
            return;
        }
        // Installs the same listener as setListView.
        listView.setOnScrollListener(new ListViewScrollListener(itemCellHeightPixels));
    }

    private class ListViewScrollListener implements AbsListView.OnScrollListener {
        private int _approxCellHeight;
        private int _lastY;

        ListViewScrollListener(int itemCellHeightPixels) {
            _approxCellHeight = itemCellHeightPixels;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Estimates position from the first visible row. For example, row 3 with 48px cells
            // gives 144; after 96, that is a dy of 48. _lastY starts at 0.
            int currentY = firstVisibleItem * _approxCellHeight;
            onViewScrolled(currentY - _lastY, currentY);
            _lastY = currentY;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
    }
}
