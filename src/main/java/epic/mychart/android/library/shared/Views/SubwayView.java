/*
 * Stacks a list of caller-supplied views vertically, each wrapped in a stop row with a circle
 * marker and a connecting line, so they read as stops on one line. setStops rebuilds all rows on
 * every call, adding each with its line shown and then hiding the line of the last row so nothing
 * trails below the final stop. SubwayStopView owns the inflated row layout, its styling and its
 * content container.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that displays a vertical subway sign with elements stacked with links between them
 */
public class SubwayView extends LinearLayout
{
    public SubwayView(Context context)
    {
        super(context);
        initViews();
    }

    public SubwayView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public SubwayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        setOrientation(VERTICAL);
    }

    /**
     * Updates the displayed views to match the given data
     * @param viewModels The views to display
     */
    public void setStops(@NonNull List<View> viewModels)
    {
        // Previous stops are discarded on every call, so the list passed here is the whole set
        // shown.
        removeAllViews();
        for (View model : viewModels)
        {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Every stop starts with its line visible. Each passed view becomes a child of a
            // stop's container, so it must not already have a parent, since addView throws
            // IllegalStateException in that case.
            View stopView = createStopView(model, false);
            addView(stopView, params);
        }

        // Hide the line below the last stop
        SubwayStopView lastStopView = getLastSubwayStopView();
        // With an empty list there are no children, the lookup returns null and nothing is hidden.
        if (lastStopView != null)
        {
            lastStopView.setLineHidden(true);
        }
    }

    @NonNull
    private List<SubwayStopView> getSubwayViews()
    {
        List<SubwayStopView> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof SubwayStopView)
            {
                views.add(((SubwayStopView) child));
            }
        }

        return views;
    }

    @NonNull
    private SubwayStopView createStopView(@NonNull View childView, boolean isLineHidden)
    {
        return new SubwayStopView(getContext(), childView, isLineHidden);
    }

    @Nullable
    private SubwayStopView getLastSubwayStopView()
    {
        // Only the final child is checked. An empty layout gives null, and so does a final child
        // that is not a stop row.
        int index = getChildCount();
        if (index <= 0)
        {
            return null;
        }

        int lastIndex = index - 1;
        View lastView = getChildAt(lastIndex);
        if (lastView instanceof SubwayStopView)
        {
            return (SubwayStopView) lastView;
        }

        return null;
    }

    /**
     * A non-static inner class, so each instance is tied to its SubwayView; each one shows a
     * single stop with its content.
     */
    private class SubwayStopView extends ConstraintLayout
    {
        private View circleView;
        private View lineView;
        private FrameLayout contentContainer;

        public SubwayStopView(@NonNull Context context, @NonNull View content, boolean isLineHidden)
        {
            super(context);
            initViews();
            setContent(content, isLineHidden);
        }

        private void initViews()
        {
            inflate(getContext(), R.layout.wp_shared_subway_stop, this);
            circleView = findViewById(R.id.wp_subway_circle_stop_view);
            lineView = findViewById(R.id.wp_subway_line_view);
            contentContainer = findViewById(R.id.wp_content_container);

            styleViews();
        }

        private void styleViews()
        {
            // The line is filled with server colour 8, while the circle's background drawable goes
            // through the shared tint helper.
            int color = SessionStore.getServerColor8();
            ViewUtil.tintDrawable(circleView.getBackground());
            lineView.setBackgroundColor(color);
        }

        public void setContent(@NonNull View content, boolean isLineHidden)
        {
            // Any earlier content is removed first, so the container holds exactly one view,
            // stretched to the row's width.
            contentContainer.removeAllViews();
            contentContainer.addView(content, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            setLineHidden(isLineHidden);
        }

        public void setLineHidden(boolean isHidden)
        {
            lineView.setVisibility(isHidden ? View.GONE : View.VISIBLE);
        }
    }
}
