/*
 * Gives the appointment list a top-to-bottom linear layout that swallows index errors thrown while
 * children are laid out and turns predictive item animations off. Everything else comes unchanged
 * from LinearLayoutManager.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays out the appointment list vertically. Sections replace their rows while the list scrolls
 * (placeholders become appointments, "load more" rows grow), so a change that leaves the adapter
 * briefly out of step with the layout is laid out again instead of ending the app.
 */
public class AppointmentListLayoutManager extends LinearLayoutManager
{
    public AppointmentListLayoutManager(Context context)
    {
        // The false is reverseLayout, so adapter position 0 is placed at the top.
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        try
        {
            // Only IndexOutOfBoundsException is caught here; any other exception thrown during
            // layout still propagates to the RecyclerView.
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException ex)
        {
            // The section lists changed between the notification and this layout pass; the
            // pending notification lays the list out again.
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        // Rows are replaced wholesale by the sections, which predictive animations cannot follow.
        return false;
    }
}
