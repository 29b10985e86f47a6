/*
 * Builds a row of equally wide text segments from a list of titles and keeps one of them marked as
 * selected. setSegments rebuilds the row, setSelection and taps move the mark, and the colour
 * setters repaint. All of these go through applyColors, which restyles every segment from the
 * shared selection and colours. Only a tap on a segment other than the selected one reaches the
 * handler.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equal segments of which one is selected, drawn in a tint colour on an off colour.
 */
public class SegmentedControl extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the index of the segment the user picks.
     */
    public interface SegmentedControlListener {
        void onSegmentSelected(int segment);
    }

    private final List<TextView> segmentViews = new ArrayList<>();
    private SegmentedControlListener handler;
    private int tintColor = 0xFF000000;
    private int offColor = 0xFFFFFFFF;
    /**
     * An index into segmentViews. It stays 0 even when there are no segments, and then applyColors
     * has nothing to mark.
     */
    private int selection = 0;

    public SegmentedControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTintColor(int color) {
        tintColor = color;
        applyColors();
    }

    public void setOffColor(int color) {
        offColor = color;
        applyColors();
    }

    /**
     * Replaces the segments with one per title, in order. The first is selected.
     */
    public void setSegments(List<String> titles) {
        removeAllViews();
        segmentViews.clear();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < titles.size(); i++) {
            TextView segment = new TextView(getContext());
            segment.setText(titles.get(i));
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(padding, padding, padding, padding);
            // The tag holds the segment's index, which onClick reads back as the new selection.
            segment.setTag(i);
            segment.setOnClickListener(this);
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            segmentViews.add(segment);
        }
        // The selection goes back to the first segment because the old index may not exist in the
        // new list.
        selection = 0;
        applyColors();
    }

    /**
     * Selects the segment at the index without telling the handler.
     */
    public void setSelection(int index) {
        // Out-of-range indexes are ignored and leave the selection as it was; while the row is
        // empty, every index is out of range.
        if (index >= 0 && index < segmentViews.size()) {
            selection = index;
            applyColors();
        }
    }

    public void setHandler(SegmentedControlListener handler) {
        this.handler = handler;
    }

    public void enable() {
        setSegmentsEnabled(true);
    }

    public void disable() {
        setSegmentsEnabled(false);
    }

    private void setSegmentsEnabled(boolean enabled) {
        // Disabled segment views do not deliver clicks, so onClick stops firing; the half alpha
        // shows the disabled state.
        setEnabled(enabled);
        for (TextView segment : segmentViews) {
            segment.setEnabled(enabled);
        }
        setAlpha(enabled ? 1f : 0.5f);
    }

    private void applyColors() {
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        for (int i = 0; i < segmentViews.size(); i++) {
            TextView segment = segmentViews.get(i);
            boolean selected = i == selection;
            // Each segment gets a new drawable on every call, so no two segments share one
            // background.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(radius);
            background.setStroke(stroke, tintColor);
            // The selected segment is filled with the tint and lettered in the off colour, and the
            // others the other way round. Every segment keeps a tint outline.
            background.setColor(selected ? tintColor : offColor);
            segment.setBackground(background);
            segment.setTextColor(ColorStateList.valueOf(selected ? offColor : tintColor));
            segment.setSelected(selected);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        // A tap on the segment already selected is ignored, so the handler hears only of changes.
        if (index != selection) {
            selection = index;
            applyColors();
            if (handler != null) {
                handler.onSegmentSelected(index);
            }
        }
    }
}
