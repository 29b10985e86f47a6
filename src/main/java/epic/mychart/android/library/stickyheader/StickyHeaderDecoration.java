package epic.mychart.android.library.stickyheader;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Decoration to handle logic for showing a sticky header on a recycler.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    @Nullable private StickyHeaderCallbacks callbacks;

    StickyHeaderDecoration(@Nullable StickyHeaderCallbacks callbacks) {
        super();
        this.callbacks = callbacks;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                           @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if (callbacks == null) {
            return;
        }

        // Every early exit below clears the sticky header, so no stale header or touch handling
        // stays active.
        View topView = findTopChild(parent);
        if (topView == null) {
            callbacks.clearStickyHeader();
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topView);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            callbacks.clearStickyHeader();
            return;
        }

        int sectionIndex = callbacks.getSectionIndex(topChildPosition);
        if (sectionIndex == RecyclerView.NO_POSITION) {
            callbacks.clearStickyHeader();
            return;
        }
        
        // This takes a section index, not a row position.
        boolean needSticky = callbacks.hasSectionHeader(sectionIndex);
        if (!needSticky) {
            callbacks.clearStickyHeader();
            return;
        }

        View stickyView = createStickyView(sectionIndex, parent);
        if (stickyView == null) {
            callbacks.clearStickyHeader();
            return;
        }

        layoutHeader(parent, stickyView);

        View nextSectionView = findNextSectionView(parent, sectionIndex);
        if (nextSectionView == null) {
            drawStickyHeader(canvas, stickyView, sectionIndex);
        }
        else {
            // The header needs pushing only when its bottom goes past the top of the next
            // section's first visible row. If they just touch, it is drawn in place.
            boolean dist = stickyView.getBottom() > nextSectionView.getTop();
            if (dist) {
                drawPushedHeader(canvas, stickyView, nextSectionView, sectionIndex);
            }
            else {
                drawStickyHeader(canvas, stickyView, sectionIndex);
            }
        }
    }

    /**
     * Gets the header view and binds its data to the new position using the StickyHeaderCallbacks.
     *
     * @param section the position to create and bind
     * @param parent the RecyclerView for our context
     * @return the bound header view
     */
    @Nullable
    private View createStickyView(int section, @NonNull RecyclerView parent) {
        if (callbacks == null) {
            return null;
        }
        View stickyView = callbacks.getHeaderView(parent.getContext(), section);
        if (stickyView == null) {
            return null;
        }
        callbacks.bindHeaderView(stickyView, section);
        return stickyView;
    }

    /**
     * Called to interpret which row is at the top of the list.
     *
     * @param parent the RecyclerView the children of which are involved
     * @return the child which currently sits at the top-most position
     */
    @Nullable
    private View findTopChild(@NonNull RecyclerView parent) {
        View topChild = null;
        for (int i=0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            // The top child is the first child in child order that covers y = 0. A child whose top
            // is exactly 0 counts, but one whose bottom is exactly 0 does not.
            if (child.getTop() <= 0 && child.getBottom() > 0) {
                topChild = child;
                break;
            }
        }
        return topChild;
    }

    /**
     * Looks for the top-most child that belongs to a section after the current one.
     *
     * @param parent the RecyclerView the children of which are involved
     * @param currentHeaderPosition section for which we would want the next section's view
     * @return the top-most child of a later section, or null if there is none
     */
    @Nullable
    private View findNextSectionView(@NonNull RecyclerView parent, int currentHeaderPosition) {
        if (callbacks == null) {
            return null;
        }

        View closestChild = null; // of all of our children, the one we want the most
        for (int i=0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            int adapterPosition = parent.getChildAdapterPosition(child);
            if (adapterPosition == RecyclerView.NO_POSITION) {
                continue;
            }
            int sectionIndex = callbacks.getSectionIndex(adapterPosition);
            if (sectionIndex == RecyclerView.NO_POSITION) {
                continue;
            }
            // Only sections with a greater index can push the header. Rows of this section or
            // earlier ones are skipped, as are rows with no section.
            if (sectionIndex <= currentHeaderPosition) {
                // not a section further along
                continue;
            }

            // there might be several children of later sections; keep the one with the smallest top
            if (closestChild == null || child.getTop() < closestChild.getTop()) {
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Display a sticky header on the view at the top. Updates the sticky header callbacks.
     *
     * @param canvas holds the drawing portion of the call
     * @param header the sticky header view that can be drawn at the top of the view
     */
    private void drawStickyHeader(@NonNull Canvas canvas, @NonNull View header, int section) {
        canvas.save();
        // A zero translation keeps the header at the recycler's top edge.
        canvas.translate(0, 0);
        header.draw(canvas);
        canvas.restore();
        if (callbacks != null) {
            callbacks.showStickyHeader(section, header.getHeight(), header);
        }
    }

    /**
     * Display the sticky header pushed up by the next section. Updates the sticky header callbacks.
     *
     * @param canvas holds the drawing portion of the call
     * @param header the sticky header view that can be drawn at the top of the view
     * @param nextHeader the top view of the next section, which pushes the header up
     */
    private void drawPushedHeader(@NonNull Canvas canvas, @NonNull View header,
                                  @NonNull View nextHeader, int section) {
        // This is zero or negative whenever the header is pushed. For example, a header 60 tall
        // with the next section's row at top 40 gives an offset of -20, so the header is drawn
        // from -20 to 40.
        int offset = nextHeader.getTop() - header.getHeight();
        canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restore();
        if (callbacks != null) {
            // With the same numbers, this reports 60 + (-20) = 40 as the visible header height.
            callbacks.showStickyHeader(section, header.getHeight() + offset, header);
        }
    }

    /**
     * Measures the header view to make sure its size is greater than 0 and will be drawn
     *
     * @param recyclerView the recycler over which the sticky header should be placed
     * @param header the view to position at the top of the recyclerView
     */
    private void layoutHeader(@NonNull RecyclerView recyclerView, @NonNull View header) {
        // The width is fixed to the recycler's width. The height is left unspecified so the header
        // takes its natural height. Recycler padding is subtracted from both by
        // getChildMeasureSpec.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // The width and height of the layout params are read below, so a view without params gets
        // match-parent width and wrap-content height.
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                recyclerView.getPaddingLeft() + recyclerView.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                recyclerView.getPaddingTop() + recyclerView.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidth, childHeight);

        // The header is laid out at the origin. Its on-screen position comes only from the canvas
        // translation when it is drawn.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
