package epic.mychart.android.library.custominterfaces;

/**
 * Listener interface for getting indexed action events
 */
public interface IndexedActionListener {
    /**
     * Called before an action happens at a location, in order to determine whether or not the action should execute
     *
     * @param index The index for the item
     * @return return true if the parent action should proceed, false if it should not
     */
    boolean onBeforeAction(int index);

    /**
     * Called when a location is moved to a new location
     *
     * @param from The index for where the location is moving from.
     * @param to The index for where the location is moving to.
     */
    void onMove(int from, int to);

    /**
     * Called when an action is selected at the given location.
     *
     * @param index The index for the selected item.
     */
    void onActionSelected(int index);
}
