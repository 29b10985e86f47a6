package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * CaterpillarView draws a rounded bar made of equally wide segments. Each segment is positive,
 * negative, or default. Adjacent segments of the same type are drawn as a single rounded range.
 */

public class CaterpillarView extends View {
    //region Enums
    /**
     * Segment representations for the CaterpillarView
     */
    public enum SegmentType {
        /**
         * Signifies a positive value at this index
         */
        POSITIVE,
        /**
         * Signifies a negative value at this index
         */
        NEGATIVE,
        /**
         * Signifies the default value at this index
         */
        DEFAULT
    }
    //endregion

    //region Variables
    private Paint positivePaint;
    /**
     * One Paint per segment type. Each is created in readAttributes before any color is set, and
     * its color is the one the public getters report.
     */
    private Paint negativePaint;
    private Paint defaultPaint;

    private float cornerRadius;

    /**
     * Segment indices per type. refreshData fills them in ascending order, and buildRangeRects
     * relies on that order to merge runs.
     */
    private ArrayList<Integer> defaultIndices = new ArrayList<>();
    private ArrayList<Integer> positiveIndices = new ArrayList<>();
    private ArrayList<Integer> negativeIndices = new ArrayList<>();

    /**
     * One rect per run of consecutive positive or negative indices, in view pixels. Both lists are
     * rebuilt whenever the data or the size changes. Default runs need no list because default
     * segments are drawn as the background.
     */
    private ArrayList<RectF> positiveRects = new ArrayList<>();
    private ArrayList<RectF> negativeRects = new ArrayList<>();

    /**
     * Segment count from the provider, 0 when none is set. Every segment gets 1/itemCount of the
     * width.
     */
    private int itemCount;
    //endregion

    /**
     * Returns this CaterpillarView's default color.
     *
     * @return An int that represents the default color of CaterpillarView. Default segments will be
     * this color.
     */
    @ColorInt
    public int getDefaultColor() {
        return defaultPaint.getColor();
    }

    /**
     * Returns this CaterpillarView's negative color
     *
     * @return An int that represents the negative color of CaterpillarView. Negative segments will be
     * this color.
     */
    @ColorInt
    public int getNegativeColor() {
        return negativePaint.getColor();
    }

    /**
     * Returns this CaterpillarView's positive color
     *
     * @return An int that represents the positive color of CaterpillarView. Positive segments will be
     * this color.
     */
    @ColorInt
    public int getPositiveColor() {
        return positivePaint.getColor();
    }

    //region Constructors
    public CaterpillarView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public CaterpillarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CaterpillarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public CaterpillarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }
    //endregion

    //region Overrides
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Painting order matters. The background goes first and the runs are drawn on top,
        // negatives last so they cover anything beneath them.
        if (isAllPositive()) {
            drawBackground(canvas, positivePaint);
        } else if (isAllDefault()) {
            drawBackground(canvas, defaultPaint);
        } else {
            // With default segments present, default fills the bar and positive runs are drawn
            // over it. Without any, every segment that is not negative is positive, so a positive
            // background replaces the positive runs and they are not drawn.
            if (hasDefaultSegments()) {
                drawBackground(canvas, defaultPaint);
                drawRects(canvas, positiveRects, positivePaint);
            } else {
                drawBackground(canvas, positivePaint);
            }
            drawRects(canvas, negativeRects, negativePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Half the height makes the ends fully round, e.g. a 24 px tall bar gets a 12 px
            // radius. A non-zero radius also lets buildRangeRects run, since it skips work while
            // the radius is still 0.
            cornerRadius = getMeasuredHeight() / 2.0f;

            // Rect coordinates are in pixels, so both lists are rebuilt for the new size.
            buildRangeRects(positiveIndices, positiveRects);
            buildRangeRects(negativeIndices, negativeRects);
        }
    }

    private void readAttributes(Context context, @Nullable AttributeSet attrs) {
        //aquire custom attribute values, if present
        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CaterpillarView, 0, 0);

        // The paints must exist before the color setters below, which write into them.
        positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        try {
            setPositiveColor(ta.getColor(R.styleable.CaterpillarView_positive_color, Color.rgb(0, 255, 0)));
            setNegativeColor(ta.getColor(R.styleable.CaterpillarView_negative_color, Color.rgb(127, 0, 127)));
            setDefaultColor(ta.getColor(R.styleable.CaterpillarView_default_color, Color.rgb(217, 217, 217)));
        } finally {
            // The TypedArray is recycled even if reading a color throws.
            ta.recycle();
        }

        // Clipping to a pill-shaped outline rounds the outer ends of everything drawn, including
        // the square background from drawBackground. cornerRadius is read when the outline is
        // requested, so it reflects the latest onSizeChanged.
        setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int left = 0;
                        int top = 0;
                        int right = getMeasuredWidth();
                        int bottom = getMeasuredHeight();
                        outline.setRoundRect(left, top, right, bottom, cornerRadius);
                    }
                });
        setClipToOutline(true);

        // In the layout editor, fixed sample data is shown so the view is not blank.
        if (isInEditMode()) {
            applySampleData();
        }
    }
    //endregion

    //region SampleData
    private void applySampleData() {
        // Eight segments: index 0 is default, 1, 2, 5 and 7 are positive, and 3, 4 and 6 are
        // negative.
        setDataProvider(new SegmentDataProvider() {
            @Override
            public int getSegmentCount() {
                return 8;
            }

            @Override
            public SegmentType getSegmentType(int atIndex) {
                switch (atIndex) {
                    case 3:
                    case 4:
                    case 6:
                        return SegmentType.NEGATIVE;
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                        return SegmentType.POSITIVE;
                    default:
                        return SegmentType.DEFAULT;
                }
            }
        });
    }
    //endregion

    //region Helper methods
    private void drawBackground(Canvas canvas, Paint paint) {
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    private void drawRects(Canvas canvas, ArrayList<RectF> rects, Paint paint) {
        for (RectF r : rects) {
            // Each run uses the same radius as the bar, so its ends are rounded where it meets
            // neighbouring segments.
            canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Returns the rect at index and grows the list when needed. RectF objects already in the list
     * are reused rather than reallocated.
     */
    private RectF getRectAt(ArrayList<RectF> rects, int index) {
        if (index < rects.size()) {
            return rects.get(index);
        }
        else {
            resizeRects(rects, index + 1);
            return rects.get(index);
        }
    }

    private void setSegmentRect(RectF rect, float start, float end) {
        float top = 0;
        float bottom = getMeasuredHeight();
        // Worked example: 800 px wide with 8 segments gives 100 px per segment, so a run from 1 to
        // 2 spans 100 to 300 px. end is inclusive, hence end + 1.
        float width = ((float) getMeasuredWidth()) / itemCount;
        rect.set(start * width, top, (end + 1) * width, bottom);
    }

    /**
     * Merges ascending indices into runs of consecutive values and writes one rect per run into
     * dest. For [1, 2, 5, 7] this yields three rects: 1 to 2, 5 to 5 and 7 to 7.
     */
    private void buildRangeRects(ArrayList<Integer> source, ArrayList<RectF> dest) {
        // An empty source clears dest even before the view has a size.
        if (source.size() == 0) {
            dest.clear();
            return;
        }
        if (cornerRadius <= 0) {
            // Occurs if not notified of size yet
            return;
        }

        int destIndex = 0;
        Iterator<Integer> i = source.iterator();

        // source is not empty here, so the first next() cannot fail.
        int last = i.next();
        int start = last;

        while (i.hasNext()) {
            int curr = i.next();
            // A gap closes the current run.
            if (curr != last + 1) {
                setSegmentRect(getRectAt(dest, destIndex), start, last);
                ++destIndex;
                start = curr;
            }
            last = curr;
        }

        // The last run is still open after the loop.
        setSegmentRect(getRectAt(dest, destIndex), start, last);
        ++destIndex;

        // Trims rects left over from an earlier build that had more runs.
        resizeRects(dest, destIndex);
    }

    private void refreshData() {
        // Resetting first means a null provider leaves the view with no segments.
        itemCount = 0;
        defaultIndices.clear();
        positiveIndices.clear();
        negativeIndices.clear();

        if (dataProvider == null) {
            return;
        }

        itemCount = dataProvider.getSegmentCount();
        int index = 0;

        // getSegmentType is called once per index in ascending order, so each index list comes out
        // sorted, as buildRangeRects requires.
        while (index < itemCount) {
            ArrayList<Integer> arrayList;
            switch (dataProvider.getSegmentType(index)) {
                case DEFAULT:
                    arrayList = defaultIndices;
                    break;
                case POSITIVE:
                    arrayList = positiveIndices;
                    break;
                case NEGATIVE:
                    arrayList = negativeIndices;
                    break;
                default:
                    /// Unknown segment type, skip it.
                    ++index;
                    continue;
            }
            arrayList.add(index);
            ++index;
        }

        // Rects are only built here once the size is known. Otherwise onSizeChanged builds them
        // later.
        buildRangeRects(positiveIndices, positiveRects);
        buildRangeRects(negativeIndices, negativeRects);
        invalidate();
    }

    private void resizeRects(ArrayList<RectF> rects, int newSize) {
        // Grows or trims the list to the given size, reusing the RectF objects already in it
        if (rects.size() < newSize) {
            int missing = newSize - rects.size();
            for (int i = 0; i < missing; ++i) {
                rects.add(new RectF());
            }
        } else if (rects.size() > newSize) {
            int excess = rects.size() - newSize;
            for (int i = 0; i < excess; ++i) {
                rects.remove(rects.size() - 1);
            }
        }
    }

    private boolean isAllPositive() {
        // With 0 segments this is false and isAllDefault is true.
        return (itemCount > 0 && itemCount == positiveIndices.size());
    }

    private boolean isAllDefault() {
        return (itemCount == defaultIndices.size());
    }

    private boolean hasDefaultSegments() {
        return (defaultIndices.size() != 0);
    }
    //endregion

    //region Setters
    /**
     * Sets the data source for this CaterpillarView
     * @param dataProvider Provides the number of segments of the CaterpillarView and the type of
     *                     each segment.
     */
    public void setDataProvider(SegmentDataProvider dataProvider) {
        // The provider is read only here, so a change in its data shows only after it is set
        // again.
        this.dataProvider = dataProvider;

        refreshData();
    }

    private SegmentDataProvider dataProvider = null;

    /**
     * Sets this CaterpillarView's default color
     * @param color An int representation of the default color
     */
    public void setDefaultColor(@ColorInt int color) {
        defaultPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets this CaterpillarView's negative color
     * @param color An int representation of the negative color
     */
    public void setNegativeColor(@ColorInt int color) {
        negativePaint.setColor(color);
        invalidate();
    }

    /**
     * Sets this CaterpillarView's positive color
     * @param color An int representation of the positive color
     */
    public void setPositiveColor(@ColorInt int color) {
        positivePaint.setColor(color);
        invalidate();
    }
    //endregion

    /**
     * CaterpillarView data source
     */
    public interface SegmentDataProvider {
        /**
         * Get how many segments the caterpillar will have.
         *
         * @return an int representation of the number of segments.
         */
        public int getSegmentCount();
        /**
         * Defines what type of segment should be at the given index.
         *
         * @param atIndex the index of the segment type
         * @return one of the enum {@link SegmentType}.
         */
        public SegmentType getSegmentType(int atIndex);
    }
}
