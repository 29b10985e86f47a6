package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;

/**
 * Shows the single information header, which the adapter always places at position 0.
 */
public class InfoHeaderViewHolder extends BaseViewHolder<String> {

    private TextView headerText;

    /**
     * Creates a new view holder with the given view.
     *
     * @param itemView The view associated with this view holder.
     */
    public InfoHeaderViewHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.wp_todo_changes_info_header);
    }

    @Override
    public void bind(String headerTitle) {
        headerText.setText(headerTitle);
    }
}
