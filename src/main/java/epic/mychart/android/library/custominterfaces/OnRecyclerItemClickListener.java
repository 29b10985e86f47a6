package epic.mychart.android.library.custominterfaces;

import android.view.View;

/**
 * Receives the gestures on the items of a RecyclerView.
 */
public interface OnRecyclerItemClickListener
{
    /** An item was tapped. */
    void onItemClick(View view, int position);

    /** An item was long-pressed. */
    void onItemLongClick(View view, int position);

    /** An item is pressed, before it is known to be a tap. */
    void onItemShowPress(View view, int position);
}
