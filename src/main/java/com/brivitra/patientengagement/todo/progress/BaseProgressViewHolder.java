package com.brivitra.patientengagement.todo.progress;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for progress rows. ProgressAdapter binds each one with the TaskProgress at its position.
 */
public abstract class BaseProgressViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Creates a new view holder with the given view.
     *
     * @param itemView The view associated with this view holder.
     */
    public BaseProgressViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds an item to this view holder.
     *
     * @param item The item to bind to this view holder.
     */
    public abstract void bind(T item);
}
