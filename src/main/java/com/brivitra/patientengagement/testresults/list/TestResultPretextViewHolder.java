package com.brivitra.patientengagement.testresults.list;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.callback.TestResultsListener;

/**
 * View holder for the pre-text cell for test_result lists
 */
public class TestResultPretextViewHolder extends RecyclerView.ViewHolder {
    /**
     * Both views are looked up once here and reused on every bind of this recycled holder.
     */
    @NonNull private final TextView pretextView;
    @NonNull private final Button showMoreButton;

    public TestResultPretextViewHolder(@NonNull View itemView) {
        super(itemView);

        pretextView = itemView.findViewById(R.id.wp_testresults_pretext);
        showMoreButton = itemView.findViewById(R.id.wp_testresults_pretext_showmorebutton);
    }

    /**
     * Whether "show more" is needed can only be known after layout, because truncation depends on
     * the measured width of the text view.
     */
    public void bind(@NonNull final String text, @Nullable final TestResultsListener listener) {
        pretextView.setText(text);
        showMoreButton.setText(R.string.wp_generic_show_more);

        // The button keeps its default text color unless a session context, an organization and a
        // theme are all present.
        if (ContextProvider.get().getContext() != null
                && ContextProvider.get().getContext().getOrganization() != null) {
            IPETheme theme = ContextProvider.get().getContext().getOrganization().getTheme();
            if (theme != null) {
                showMoreButton.setTextColor(theme.getTintColor());
            }
        }

        ViewTreeObserver observer = pretextView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // When the text is truncated, tapping either the text or the button hands the full
                // text to the listener's onError. Otherwise both listeners are cleared, so a
                // recycled holder keeps no old click target.
                if (UiUtil.isTextViewTruncated(pretextView)) {
                    showMoreButton.setVisibility(View.VISIBLE);
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onError(text);
                            }
                        }
                    };
                    pretextView.setOnClickListener(clickListener);
                    showMoreButton.setOnClickListener(clickListener);
                } else {
                    showMoreButton.setVisibility(View.GONE);
                    pretextView.setOnClickListener(null);
                    showMoreButton.setOnClickListener(null);
                }
            }
        });
    }
}
