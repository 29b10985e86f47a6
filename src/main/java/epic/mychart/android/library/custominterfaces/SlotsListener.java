package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.scheduling.SlotSelection;

/**
 * Receives the appointment slots loaded for a scheduling selection.
 */
public interface SlotsListener
{
    /** The selection now holds the loaded slots. */
    void onSlotsLoaded(SlotSelection selection);
}
