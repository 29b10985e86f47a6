package epic.mychart.android.library.stickyheader;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that groups data into sections. Each section may start with a header row, which
 * sticks to the top of the list while the section is scrolled.
 */
public abstract class StickyHeaderSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderCallbacks {
    // single view reused to draw every sticky header
    @NonNull private final View headerView;

    /**
     * Creates the view that is reused to draw the sticky header.
     */
    public StickyHeaderSectionAdapter(@NonNull Context context) {
        // This runs during construction, before the subclass's own fields are initialized, so an
        // override must not rely on them.
        headerView = createHeaderView(context);
    }

    //region sections

    private List<Section> sections = new ArrayList<>();
    @NonNull private final SectionRowCache rowCache = new SectionRowCache();
    
    final public void setSections(List<Section> sections) {
        this.sections = new ArrayList<>(sections);
        for (Section section : sections) {
            // Attaching lets each section forward its own changes to this adapter.
            section.attach(this);
        }

        // The cache must be rebuilt before notifying, because getItemCount() reads it.
        rowCache.rebuild();
        notifyDataSetChanged();
    }
    //endregion

    //region recycler binding
    @NonNull private WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    @NonNull private final StickyTouchListener touchListener = new StickyTouchListener(); // binds click events

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a weak reference is held. Once the recycler is gone, the section notifications do
        // nothing.
        recyclerViewRef = new WeakReference<>(recyclerView);

        recyclerView.addItemDecoration(new StickyHeaderDecoration(this));
        rowCache.rebuild();
        notifyDataSetChanged();
    }

    @Override
    final public int getItemCount() {
        return rowCache.getCount();
    }

    @Override
    final public int getItemViewType(int position) {
        return rowCache.getRow(position).viewType;
    }

    @Override
    final public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int rowPosition) {
        // Align this raw row to the section and row it targets
        SectionRowCache.CachedRow row = rowCache.getRow(rowPosition);
        // The row can name a section that no longer exists when the cache is stale. In that case
        // the holder is left unbound.
        if (row.sectionIndex >= sections.size()) {
            Log.e("MyChartError", "StickyHeaderSectionAdapter - item cache out of date");
            return;
        }

        Section section = sections.get(row.sectionIndex);
        if (row.isHeader) {
            section.bindHeaderHolder(holder);
        } else {
            section.bindItemViewHolder(holder, row.itemIndex);
        }
    }

    /**
     * Forward an insertion in a section to the adapter. Falls back to a full refresh if the
     * section is no longer in the adapter.
     */
    private void notifySectionInserted(Section section, int startPosition,
                                       int itemCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        // The work is posted rather than run at once. The row cache is rebuilt inside the
        // runnable, so it reflects the sections as they are when it runs.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                rowCache.rebuild();
                // This drops every recycled holder, so later rows get freshly created holders
                // rather than reused ones.
                recyclerView.getRecycledViewPool().clear();
                Integer sectionRow = getSectionPosition(section);
                if (sectionRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                // startPosition is relative to the section's first row, and callers have already
                // added one for a header row.
                notifyItemRangeInserted(sectionRow + startPosition, itemCount);
            }
        });
    }

    /**
     * Forward a removal in a section to the adapter. Falls back to a full refresh if the
     * section is no longer in the adapter.
     */
    private void notifySectionRemoved(Section section, int startPosition,
                                      int itemCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                rowCache.rebuild();
                recyclerView.getRecycledViewPool().clear();
                Integer sectionRow = getSectionPosition(section);
                if (sectionRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeRemoved(sectionRow + startPosition, itemCount);
            }
        });
    }

    /**
     * Forward a replacement of rows in a section to the adapter. Falls back to a full refresh if
     * the section is no longer in the adapter.
     */
    private void notifySectionUpdated(Section section, int startPosition, int removed,
                                      int inserted) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                rowCache.rebuild();
                recyclerView.getRecycledViewPool().clear();
                Integer sectionRow = getSectionPosition(section);
                if (sectionRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                int originalYOffset = recyclerView.computeVerticalScrollOffset(); // current scroll position
                // Removal comes before insertion, and both start at the same row. For example, a
                // section starting at row 5 with start 1, removed 2 and inserted 3 removes rows
                // 6–7 and then inserts rows 6–8.
                if(removed > 0)
                    notifyItemRangeRemoved(sectionRow + startPosition, removed);
                if(inserted > 0)
                    notifyItemRangeInserted(sectionRow + startPosition, inserted);

                // keep the list at the top if it was there before the update
                if(originalYOffset == 0)
                    recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Forward a change in a section to the adapter. Falls back to a full refresh if the
     * section is no longer in the adapter.
     */
    private void notifySectionChanged(Section section, int startPosition, int itemCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                rowCache.rebuild();
                recyclerView.getRecycledViewPool().clear();
                Integer sectionRow = getSectionPosition(section);
                if (sectionRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeChanged(sectionRow + startPosition, itemCount);
            }
        });
    }

    /**
     * Find the first row of the given section, or null if the section isn't in the adapter.
     */
    @Nullable
    private Integer getSectionPosition(Section targetSection) {
        int sectionIndex = sections.indexOf(targetSection);
        if (sectionIndex == -1) {
            return null;
        }

        return findFirstRowOfSection(sectionIndex);
    }

    /**
     * Get the first row of a given section index, or size if that section doesn't exist.
     */
    private int findFirstRowOfSection(int targetSectionIndex) {
        Integer rowPosition = null;
        for (int rowIndex = 0; rowIndex < rowCache.getCount(); rowIndex++) {
            SectionRowCache.CachedRow row = rowCache.getRow(rowIndex);
            // Empty sections have no rows, so ">=" falls through to the next later section. With
            // section row counts [2, 0, 3], section 1 maps to row 2. If no such row exists, the
            // row count is returned.
            if (row.sectionIndex >= targetSectionIndex) {
                rowPosition = rowIndex;
                break;
            }
        }

        if (rowPosition == null) {
            return rowCache.getCount();
        }
        return rowPosition;
    }

    /**
     * Section cache to quickly reverse engineer which row is targeted in a section, and whether
     * that row should be drawn with the header view.
     */
    private class SectionRowCache {
        private class CachedRow {
            int sectionIndex = -1;
            int itemIndex = -1;
            boolean isHeader = false;
            int viewType = -1;
        }

        @NonNull private List<CachedRow> rows = new ArrayList<>();

        int getCount() {
            return rows.size();
        }

        @NonNull
        CachedRow getRow(int rowPosition) {
            // An out-of-range position forces a rebuild. If it is still out of range afterwards,
            // get() throws IndexOutOfBoundsException.
            if (rowPosition >= rows.size()) {
                rebuild();
            }

            return rows.get(rowPosition);
        }

        /**
         * On layout change, recalculate what the raw rows actually mean for sections
         */
        private void rebuild() {
            rows.clear();
            for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
                Section section = sections.get(sectionIndex);
                boolean hasHeader = section.hasHeader();
                // getRowCount() is 0 for an empty section, so an empty section gets no header row
                // either.
                for (int rowIndex = 0; rowIndex < section.getRowCount(); rowIndex++) {
                    CachedRow row = new CachedRow();
                    row.sectionIndex = sectionIndex;
                    // For a section with a header and 3 items, the rows are the header (item -1)
                    // followed by items 0, 1 and 2. Without a header, rows map one-to-one to
                    // items.
                    row.isHeader = hasHeader && rowIndex == 0;

                    if (row.isHeader) {
                        row.viewType = section.getHeaderViewType();
                        row.itemIndex = -1;
                    } else {
                        row.itemIndex = hasHeader ? rowIndex -1 : rowIndex;
                        row.viewType = section.getRowViewType(row.itemIndex);
                    }

                    rows.add(row);
                }
            }
        }
    }
    //endregion

    //region header
    /**
     * Let the section at [section] bind its data to the sticky header view.
     */
    @Override
    final public void bindHeaderView(@NonNull View header, int section) {
        if (section < 0 || section >= sections.size()) {
            return;
        }
        sections.get(section).bindHeader(header);
    }

    @Override
    final public View getHeaderView(@NonNull Context context, int position) {
        // The same view is returned for every position. It is rebound before each draw.
        return headerView;
    }

    @Override
    final public boolean hasSectionHeader(int section) {
        if (section < 0 || section >= sections.size()) {
            return false;
        }
        return sections.get(section).hasHeader();
    }

    @Override
    final public int getSectionIndex(int position) {
        if (position < 0 || position >= rowCache.getCount()) {
            return -1;
        }

        SectionRowCache.CachedRow item = rowCache.getRow(position);
        return item.sectionIndex;
    }

    /**
     * Set the sticky header on top of the recycler view, and then get ready to track where
     * a touch happens to decide if we want to consume the event. If the user **finishes** a touch
     * over the sticky header consume the event and otherwise do not.
     */
    @Override
    final public void showStickyHeader(int position, int headerHeight, @NonNull View headerView) {
        // The listener is removed before it is added, so it is registered at most once. reset()
        // does not clear pendingTap.
        touchListener.reset();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
            touchListener.setHeader(position, headerHeight, headerView);
            recyclerView.addOnItemTouchListener(touchListener);
        }
    }

    /**
     * Given no sticky header is visible, reset any previously saved data and remove any touch
     * listeners we had added in order to forward those.
     */
    @Override
    final public void clearStickyHeader() {
        touchListener.reset();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
    }

    @NonNull
    abstract protected View createHeaderView(Context context);

    abstract protected void onBindHeaderAt(int sectionIndex, @NonNull View view);
    //endregion

    /**
     * Touch listener that consumes taps on the sticky header, so the rows drawn beneath it are
     * not selected. The RecyclerView allows stacking several OnItemTouchListeners.
     */
    private class StickyTouchListener implements RecyclerView.OnItemTouchListener {
        private boolean pendingTap = false; // whether a down event landed on the header
        private int headerHeight = 0;
        /**
         * This holds the section index passed to showStickyHeader, not an adapter row.
         */
        private int headerPosition = RecyclerView.NO_POSITION;
        private View stickyView;

        void setHeader(int headerPosition, int headerHeight, View stickyView) {
            this.headerHeight = headerHeight;
            this.headerPosition = headerPosition;
            this.stickyView = stickyView;
        }

        void reset() {
            this.stickyView = null;
            this.headerPosition = RecyclerView.NO_POSITION;
            this.headerHeight = 0;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

        /**
         * We want to handle the situation where a header is tapped on, but not click-dragged to
         * another location (for scrolling in the list). For this reason, we need to see both a
         * down and an up.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            boolean intercept = false;

            switch ( e.getAction() ) {
                case MotionEvent.ACTION_DOWN: {
                    // On DOWN, start tracking the click event in the top element. If the touch
                    // stays within the confines of the header, we'll fire the event on pointer UP
                    boolean tappedHeader = e.getY() < headerHeight;
                    if (tappedHeader) {
                        pendingTap = true;
                    }
                    break;
                }

                // If this is an actual event, then claim the event on UP.
                case MotionEvent.ACTION_UP: {
                    boolean tappedHeader = e.getY() < headerHeight;
                    if (tappedHeader) {
                        // An UP over the header is always consumed, even if the DOWN landed
                        // elsewhere. The callback fires only when both landed on it.
                        intercept = true; // consume the event

                        if (pendingTap && stickyView != null && headerPosition >= 0) {
                            // the pointer was touched down and then lifted within the head => call the click listener
                            onBindHeaderAt(headerPosition, stickyView);
                        }
                    }
                    // Cleared on every UP, so a DOWN can count only toward the next UP.
                    pendingTap = false;
                    break;
                }

                default:
                    break;
            }
            return intercept;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

    }

    /**
     * Section to represent a specific type of content. Sections provide the SectionRowCache with
     * their row count, whether they have a header and the view type of each row.
     */
    public abstract static class Section {
        @Nullable StickyHeaderSectionAdapter adapter;

        final void attach(StickyHeaderSectionAdapter adapter) {
            this.adapter = adapter;
        }

        abstract void bindItemViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                         int rowPosition);

        // once defining all of the header view elements in the section adapter - the section's part is
        // to bind those header elements to data
        public void bindHeader(View header) {}
        public void bindHeaderHolder(@NonNull RecyclerView.ViewHolder header) {}
        public abstract boolean hasHeader();

        public abstract int getItemCount();

        // add the header row to the count at this point
        public final int getRowCount() {
            int itemCount = getItemCount();
            // A section with no items takes no rows, not even its header.
            if (itemCount <= 0) {
                return 0;
            }
            return hasHeader() ? itemCount + 1 : itemCount;
        }

        public int getHeaderViewType() {
            return -1;
        }

        abstract public int getRowViewType(int rowPosition);

        /**
         * Asks the containing adapter to refresh this section's header row, if it has one
         * and the section is not empty.
         */
        public final void notifyChanged() {
            StickyHeaderSectionAdapter head = this.adapter;
            if (head == null) {
                return;
            }
            // Only row 0, the header, is refreshed. Nothing is sent when the section has no header
            // row.
            if (hasHeader() && getItemCount() > 0) {
                head.notifySectionChanged(this, 0 , 1);
            }
        }
    }

    /**
     * Implementation of the section interface that makes use of PEListObservable to automatically
     * notify the containing adapter when child data changes.
     */
    public abstract static class ObservableSection<ItemRowDataType> extends Section {
        @NonNull
        private PEListObservable<ItemRowDataType> items = new PEListObservable<>(new ArrayList<ItemRowDataType>());

        public ObservableSection(@Nullable PEListObservable<ItemRowDataType> listObservable) {
            setItems(listObservable != null ? listObservable : new PEListObservable<>(new ArrayList<ItemRowDataType>()));
        }

        //region events

        public final void setItems(@NonNull PEListObservable<ItemRowDataType> listObservable) {
            items = listObservable;
            // This drops this section's bindings to any earlier list, so its events stop reaching
            // the section.
            PEBindingManager.removeBindingsFromObserver(this);
            items.bindAndFire(this, new IPEListEventListener() {
                @Override
                public void onChange(@NonNull Object owner,
                                     @Nullable List oldList,
                                     @NonNull List newList) {
                    ((ObservableSection<ItemRowDataType>) owner).notifyListChanged(oldList);
                }

                @Override
                public void onDelete(@NonNull Object owner,
                                     @NonNull List resultList,
                                     @NonNull List deletedList,
                                     @NonNull PEIndexRange indexRange) {
                    ((ObservableSection<ItemRowDataType>) owner).notifyItemsRemoved(resultList,
                            indexRange.getLowerBound(), indexRange.getLength());
                }

                @Override
                public void onInsert(@NonNull Object owner,
                                     @NonNull List resultList,
                                     @NonNull List insertedList,
                                     @NonNull PEIndexRange indexRange) {
                    ((ObservableSection<ItemRowDataType>) owner).notifyItemsInserted(resultList,
                            indexRange.getLowerBound(), indexRange.getLength());
                }

                @Override
                public void onReplace(@NonNull Object owner,
                                      @NonNull List resultList,
                                      @NonNull List replacedList,
                                      @NonNull PEIndexRange oldIndexRange,
                                      @NonNull PEIndexRange newIndexRange) {
                    ObservableSection<ItemRowDataType> section = (ObservableSection<ItemRowDataType>) owner;
                    // Ranges that start at different rows cannot be expressed as one remove and
                    // insert, so the whole section is reloaded.
                    if (oldIndexRange.getLowerBound() != newIndexRange.getLowerBound()) {
                        // the replaced ranges start at different rows, so refresh everything
                        section.notifyListChanged(resultList);

                    } else {
                        section.notifyItemsReplaced(resultList,
                                oldIndexRange.getLowerBound(), oldIndexRange.getLength(), newIndexRange.getLength());
                    }
                }
            });
        }

        private void notifyListChanged(@Nullable List<ItemRowDataType> oldList) {
            // Both counts include the header row for a non-empty list if hasHeader() is true now. With a header, going
            // from 3 items to 5 removes 4 rows and inserts 6.
            int removed = countRows(oldList);
            int inserted = countRows(items.getList());
            StickyHeaderSectionAdapter head = this.adapter;
            if (head != null) {
                head.notifySectionUpdated(this, 0, removed, inserted);
            }
        }

        private void notifyItemsInserted(
                @Nullable List<ItemRowDataType> oldList, int start, int length) {
            // Inserting into an empty list also adds the header row, so the whole section is
            // reloaded.
            if (oldList == null || oldList.size() == 0) {
                // the list is empty, so reload the whole section
                notifyListChanged(oldList);
                return;
            }

            // Item 0 sits on row 1 when the section has a header.
            int root = this.hasHeader() ? start + 1 : start; // offset for the header
            StickyHeaderSectionAdapter adapter = this.adapter;
            if (adapter != null) {
                adapter.notifySectionInserted(this, root, length);
            }
        }

        private void notifyItemsRemoved(@Nullable List<ItemRowDataType> oldList, int index, int length) {
            // items already holds the list after deletion. When it is empty, the header row goes
            // too.
            if (items.size() == 0) {
                // the section is now empty, so reload the whole section
                notifyListChanged(oldList);
                return;
            }

            int root = this.hasHeader() ? index + 1: index; // offset for the header
            StickyHeaderSectionAdapter head = this.adapter;
            if (head != null) {
                head.notifySectionRemoved(this, root, length);
            }
        }

        private void notifyItemsReplaced(@Nullable List<ItemRowDataType> oldList, int start,
                                         int removed, int inserted) {
            if (oldList == null || oldList.size() == 0 || items.size() == 0) {
                // one of the lists is empty, which may add or remove the header, so just update everything
                notifyListChanged(oldList);
                return;
            }

            int root = this.hasHeader() ? start + 1 : start; // offset for the header
            StickyHeaderSectionAdapter head = this.adapter;
            if (head != null) {
                head.notifySectionUpdated(this, root, removed, inserted);
            }
        }

        // helper function to count full raw view occupancy in the recycler
        private int countRows(@Nullable List<ItemRowDataType> oldList) {
            if (oldList == null || oldList.isEmpty()) {
                return 0;
            }

            int count = oldList.size();
            return hasHeader() ? count + 1 : count;
        }

        @NonNull
        private ItemRowDataType getItem(int position) {
            ItemRowDataType item = items.get(position);
            if (item == null) {
                // A missing item throws an Error rather than an Exception, so catch (Exception)
                // does not catch it.
                throw new Error("No data for row in StickyHeaderSectionAdapter.Section");
            }
            return item;
        }

        public abstract int getItemViewType(int position, ItemRowDataType item);

        public abstract void bindItem(@NonNull RecyclerView.ViewHolder holder,
                                      int row, ItemRowDataType item);
        //endregion

        //region implementation

        @Override
        final public int getItemCount() {
            return items.size();
        }

        @Override
        public final int getRowViewType(int position) {
            return getItemViewType(position, getItem(position));
        }

        @Override
        void bindItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int row) {
            ItemRowDataType item = getItem(row);
            bindItem(holder, row, item);
        }
        //endregion
    }
}
