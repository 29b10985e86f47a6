/*
 * Shows an item's instructions either as plain text in a TextView or as HTML in a newly built
 * InstructionsWebView. The constructor looks up both views once. Each bind call hides the other
 * view, so a recycled holder never shows both.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;

public class InstructionsViewHolder extends RecyclerView.ViewHolder {
    private TextView plainTextView;
    private FrameLayout htmlContainer;
    private View itemView;

    public InstructionsViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        findViews();
    }

    private void findViews() {
        plainTextView = itemView.findViewById(R.id.wp_event_details_plain_text_instructions);
        htmlContainer = itemView.findViewById(R.id.wp_event_details_html_instructions_container);
    }

    /**
     * Hides the HTML container so a holder last bound to HTML now shows only the text.
     */
    public void bindPlainText(String rawInstructions) {
        htmlContainer.setVisibility(View.GONE);
        plainTextView.setVisibility(View.VISIBLE);
        plainTextView.setText(rawInstructions);
    }

    public void bindHtml(String htmlInstructions, EncounterContext encounterContext) {
        // Each HTML bind builds a new web view instead of reusing one. The container is emptied
        // before the new view is added, so only one child stays attached after rebinding.
        InstructionsWebView webView = new InstructionsWebView(itemView.getContext());
        webView.setHtml(htmlInstructions, encounterContext);
        plainTextView.setVisibility(View.GONE);
        htmlContainer.setVisibility(View.VISIBLE);
        htmlContainer.removeAllViews();
        htmlContainer.addView(webView);
    }
}
