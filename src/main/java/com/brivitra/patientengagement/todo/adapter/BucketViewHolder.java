package com.brivitra.patientengagement.todo.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.models.BindOptions;

/**
 * ViewHolder for todo buckets
 */
public abstract class BucketViewHolder<T> extends RecyclerView.ViewHolder {

  /**
   * Subclasses fix T to the item type they display and get it, with the task list, in bind.
   */
  public BucketViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * @param data Bucket Data that need to get bound to the bucket holder
   * @param taskList List of tasks for this holder
   */
  public abstract void bind(T data, BindOptions taskList);
}
