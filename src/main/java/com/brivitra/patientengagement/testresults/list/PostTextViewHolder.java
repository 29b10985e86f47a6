/*
 * Holds one list cell's text view, looked up once when the holder is made, and sets that view's
 * text each time the cell is bound to a new string.
 */
package com.brivitra.patientengagement.testresults.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.testresults.R;

/**
 * View holder for the post-text cell shown below the test result list.
 */
public class PostTextViewHolder extends RecyclerView.ViewHolder {
    @NonNull private final TextView posttextView;

    public PostTextViewHolder(@NonNull View itemView) {
        super(itemView);

        // The inflated layout must contain this id; otherwise the field is null and bind fails
        // when it calls setText.
        posttextView = itemView.findViewById(R.id.wp_testresults_posttext);
    }

    /**
     * Shows the given post-text.
     */
    public void bind(@NonNull String text) {
        posttextView.setText(text);
    }
}
