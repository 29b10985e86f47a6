package epic.mychart.android.library.customviews;

/**
 * Receives the selections of a {@link BottomNavigationView}.
 */
public interface BottomNavigationListener
{
    /**
     * Called when the user selects an item, also when it is already selected.
     *
     * @param itemId The id of the selected item.
     */
    void onItemSelected(int itemId);
}
