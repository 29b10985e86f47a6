/*
 * Holds one page of a service response: the items, plus metadata such as the value to send for the
 * next page. Both collections are created once, returned live, and filled by the caller.
 */
package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of items read from a service response, with the page's metadata (for example the
 * LoadMoreDAT of the next page).
 *
 * @param <T> The item type.
 */
public class PagedResult<T>
{
    private final ArrayList<T> mItems;
    /**
     * Keys are element names and values are their text; putting the same key again replaces the
     * earlier value.
     */
    private final HashMap<String, String> mMetadata = new HashMap<>();

    public PagedResult() {
        // Starts with capacity 0; the list still grows as items are added.
        this(0);
    }

    /**
     * @param capacity The expected number of items.
     */
    public PagedResult(int capacity) {
        // A negative capacity is turned into 0, so new PagedResult(-1) does not throw
        // IllegalArgumentException from ArrayList.
        mItems = new ArrayList<>(Math.max(capacity, 0));
    }

    /**
     * @return The live list of items.
     */
    public ArrayList<T> getItems() {
        return mItems;
    }

    /**
     * @return Whether the page holds any item.
     */
    public boolean hasItems() {
        return !mItems.isEmpty();
    }

    /**
     * @return The live map of metadata values, by element name.
     */
    public HashMap<String, String> getMetadata() {
        return mMetadata;
    }
}
