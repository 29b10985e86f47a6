package epic.mychart.android.library.stickyheader;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Provide updates to a custom sticky header decoration.
 */
public interface StickyHeaderCallbacks {
    /**
     * Return the index of the section that [position] in the list of recycler rows belongs to,
     * or -1 if there is none.
     */
    int getSectionIndex(int position);

    /**
     * Return the header view for [position] in the list of recycler rows, or null if there is none.
     */
    @Nullable View getHeaderView(@NonNull Context context, int position);

    /**
     * Provide data to [header] to represent the section at [position] in the list of recycler rows.
     */
    void bindHeaderView(@NonNull View headerView, int headerPosition);

    /**
     * Called internally when the recycler has scrolled so there should be no sticky header,
     * stop tracking the sticky header.
     */
    void clearStickyHeader();

    /**
     * Called internally when the recycler has scrolled into a new sticky header state. This informs
     * the container that the sticky header is now present and sets click handlers for it.
     */
    void showStickyHeader(int position, int headerHeight, @NonNull View header);

    /**
     * Return true if the section at [position] has a header.
     */
    boolean hasSectionHeader(int position);
}
