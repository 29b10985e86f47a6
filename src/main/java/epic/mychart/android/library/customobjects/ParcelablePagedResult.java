/*
 * Stores a PagedResult in a Bundle and restores it, for example to survive a configuration change.
 * toBundle writes the items under "items" and the metadata as a nested Bundle under "metadata".
 * The Bundle constructor reads both back, and when either is missing it leaves the matching
 * collection empty.
 */
package epic.mychart.android.library.customobjects;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A {@link PagedResult} that can be written into a Bundle; its items must be Parcelable.
 *
 * @param <T> The item type.
 */
public class ParcelablePagedResult<T> extends PagedResult<T>
{
    private static final String KEY_ITEMS = "items";
    private static final String KEY_METADATA = "metadata";

    /**
     * @param capacity The expected number of items.
     */
    public ParcelablePagedResult(int capacity) {
        super(capacity);
    }

    /**
     * Reads a result written by {@link #toBundle()}.
     * @param bundle The bundle, may be null.
     */
    @SuppressWarnings("unchecked")
    public ParcelablePagedResult(Bundle bundle) {
        // Starts with an empty list; the stored items are added to it after reading.
        super(0);
        if (bundle != null) {
            // Sets this class's loader so that the app's Parcelable item classes can be rebuilt
            // from the bundle.
            bundle.setClassLoader(ParcelablePagedResult.class.getClassLoader());
            // The double cast is unchecked: the items are assumed to be of type T, the same type
            // that was stored.
            ArrayList<T> items = (ArrayList<T>) (ArrayList<?>) bundle.getParcelableArrayList(KEY_ITEMS);
            if (items != null) {
                getItems().addAll(items);
            }
            Bundle metadata = bundle.getBundle(KEY_METADATA);
            if (metadata != null) {
                for (String key : metadata.keySet()) {
                    // Every key of the nested bundle is read as a string, matching the way
                    // toBundle writes them.
                    getMetadata().put(key, metadata.getString(key));
                }
            }
        }
    }

    /**
     * @return A Bundle holding the items and the metadata.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        ArrayList<Parcelable> items = new ArrayList<>(getItems().size());
        for (T item : getItems()) {
            // Each item is cast to Parcelable here, so an item that is not Parcelable throws
            // ClassCastException from toBundle.
            items.add((Parcelable) item);
        }
        bundle.putParcelableArrayList(KEY_ITEMS, items);
        Bundle metadata = new Bundle();
        for (String key : getMetadata().keySet()) {
            // Copies every metadata entry as a string, so the Bundle constructor gets back the
            // same keys and values.
            metadata.putString(key, getMetadata().get(key));
        }
        bundle.putBundle(KEY_METADATA, metadata);
        return bundle;
    }
}
