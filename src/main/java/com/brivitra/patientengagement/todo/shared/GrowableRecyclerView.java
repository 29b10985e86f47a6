/*
 * Lets a RecyclerView lay out all of its rows when its parent sets no height limit, and hands the
 * scrolling to that parent.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that grows to the full height of its rows when its parent leaves the height
 * open, as a scrolling parent does, so that all rows show and the parent scrolls them.
 */
public class GrowableRecyclerView extends RecyclerView {

    public GrowableRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            // Measured as tall as the rows need; the scrolling parent does the scrolling.
            setNestedScrollingEnabled(false);
            // A measure spec keeps its size in the low 30 bits, so MAX_VALUE >> 2 is about the
            // largest height that fits. AT_MOST lets the list shrink to what its rows need.
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
