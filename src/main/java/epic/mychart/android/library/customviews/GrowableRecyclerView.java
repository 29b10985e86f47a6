/*
 * Watches every scroll of a list and reports two things to one listener. It reports whether
 * content lies above the top, which turns pull-to-refresh on or off, and when the last visible row
 * comes within five rows of the end, which asks for the next page. The item count at the last
 * request is remembered, so each list length triggers only one page request, and reset clears it
 * for a list that starts over. Paging needs a LinearLayoutManager, which init supplies when none
 * is set.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that asks for more items when the user scrolls near its end, and tells whether
 * pull-to-refresh may start (only while the list is scrolled to its top).
 */
public class GrowableRecyclerView extends RecyclerView
{
    /**
     * How many items from the end the next page is asked for.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;

    /**
     * Receives the list's paging and refresh events.
     */
    public interface Listener
    {
        /**
         * Called when the user has scrolled near the end of the list.
         */
        void onLoadMore();

        /**
         * Called when the list is at its top, so pull-to-refresh may start.
         */
        void onEnableRefresh();

        /**
         * Called when the list has left its top.
         */
        void onDisableRefresh();
    }

    private Listener listener;
    /**
     * Adapter item count at the last onLoadMore, or -1 when none has been made, so a first check
     * with any positive count can trigger.
     */
    private int lastRequestedCount = -1;

    public GrowableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // A layout manager already given through the constructor's attributes is kept.
        if (getLayoutManager() == null)
        {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }

        addOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                checkPosition();
            }
        });
    }

    /**
     * Sets the listener for the paging and refresh events.
     */
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Forgets which page was last asked for, for a list that starts over.
     */
    public void reset()
    {
        lastRequestedCount = -1;
    }

    private void checkPosition()
    {
        if (listener == null)
        {
            return;
        }

        // This runs on every scroll, so the listener gets repeated enable or disable calls, not
        // only changes.
        if (canScrollVertically(-1))
        {
            listener.onDisableRefresh();
        }
        else
        {
            listener.onEnableRefresh();
        }

        LayoutManager layoutManager = getLayoutManager();
        Adapter adapter = getAdapter();
        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null)
        {
            return;
        }

        int count = adapter.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // Each list length asks for its next page once.
        if (count > 0 && lastVisible >= count - LOAD_MORE_THRESHOLD && count != lastRequestedCount)
        {
            lastRequestedCount = count;
            listener.onLoadMore();
        }
    }
}
