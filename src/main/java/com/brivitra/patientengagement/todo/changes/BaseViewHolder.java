package com.brivitra.patientengagement.todo.changes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for the changes list holders. The adapter calls bind and then setClickListener on every
 * bind. The default setClickListener does nothing, so holders that don't override it ignore
 * clicks.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Creates a new view holder with the given view.
     *
     * @param itemView The view associated with this view holder.
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds an item to this view holder.
     *
     * @param item The item to bind to this view holder.
     */
    public abstract void bind(T item);

    /**
     * Sets the click listener of the inner view to the specified listener.
     *
     * @param clickListener The new click listener.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        // Just in case a viewholder overrides it, it should be hooked into the view.
    }
}
