/*
 * Pairs one day with its open times and a load status. setSlots replaces the times and marks them
 * Loaded, while setStatus sets the status directly, for example to Loading before a request.
 */
package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The day the patient looks for open times on, and the times found for it.
 */
public class SlotSelection
{
    /**
     * Where loading the day's times stands.
     */
    public enum SlotStatus
    {
        /**
         * Not loaded yet, or the last request failed or was cancelled.
         */
        Unknown,
        /**
         * The times are being requested.
         */
        Loading,
        /**
         * The times have been loaded; there may be none.
         */
        Loaded
    }

    /**
     * Final, so moving to another day means creating a new SlotSelection, which lets a listener
     * tell an old result from the current one by identity.
     */
    private final Date date;
    private final List<Slot> slots = new ArrayList<>();
    private SlotStatus status = SlotStatus.Unknown;

    /**
     * @param date The day to look for open times on.
     */
    public SlotSelection(Date date)
    {
        this.date = date;
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Replaces the day's times and marks them loaded.
     *
     * @param slots The open times.
     */
    public void setSlots(List<Slot> slots)
    {
        this.slots.clear();
        // A null list leaves the times empty but still counts as Loaded.
        if (slots != null)
        {
            this.slots.addAll(slots);
        }
        status = SlotStatus.Loaded;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Slot> getSlots()
    {
        return slots;
    }

    public void setStatus(SlotStatus status)
    {
        this.status = status;
    }
}
