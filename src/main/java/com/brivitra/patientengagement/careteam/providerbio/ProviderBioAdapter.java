/*
 * Feeds a provider bio screen: position 0 is a header card for the CareTeamMemberBio, and each
 * later position is a question-and-answer card built from the bio's about-me pairs. setProviderBio
 * stores the bio, computes those pairs once from the caller's Context and the patient context, and
 * refreshes the whole list. Until it is called the adapter reports zero items. onBindViewHolder
 * picks the branch by holder class and tells the header whether any questions exist, so the header
 * can show its no-bio text.
 */
package com.brivitra.patientengagement.careteam.providerbio;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamMemberBio;
import com.brivitra.patientengagement.careteam.viewholder.ProviderBioHeaderHolder;
import com.brivitra.patientengagement.careteam.viewholder.ProviderBioQuestionHolder;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

public class ProviderBioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    private final PatientContext patientContext;
    @Nullable
    private CareTeamMemberBio bioData;
    @Nullable
    private ArrayList<Pair<String, String>> questionPairs;
    /**
     * Whether the header card shows its featured marker; passed through to
     * ProviderBioHeaderHolder.bind.
     */
    private boolean showFeatured;

    /**
     * ProviderBioAdapter constructor.
     * @param patientContext patient context
     */
    public ProviderBioAdapter(@NonNull PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    /**
     * Sets the provider bio data to populate into the view.
     * @param context context
     * @param bio provider bio to set
     * @param showFeatured whether or not to display as a featured card
     */
    public void setProviderBio(@NonNull Context context, @NonNull CareTeamMemberBio bio, boolean showFeatured) {
        bioData = bio;
        questionPairs = bio.getAboutMePairs(context, patientContext);
        this.showFeatured = showFeatured;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One row for the bio header plus one per question pair, so a bio with 4 pairs gives 5
        // rows.
        int itemCount = 0;
        if (bioData != null) {
            itemCount++;
        }
        if (questionPairs != null) {
            itemCount += questionPairs.size();
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0; // header card
        }

        return 1; // question card
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Drives the header's no-bio message: true only when the pair list exists and is not
        // empty.
        boolean hasQuestions = (questionPairs != null && questionPairs.size() > 0);
        if (holder instanceof ProviderBioHeaderHolder && bioData != null) {
            ((ProviderBioHeaderHolder) holder).bind(bioData, showFeatured, hasQuestions, patientContext);
        } else if (holder instanceof ProviderBioQuestionHolder && questionPairs != null && i <= questionPairs.size() ) {
            ((ProviderBioQuestionHolder) holder).bind(questionPairs.get(i - 1)); // i - 1 because the 0 index is the header card
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // View types match getItemViewType: 0 inflates the header layout, and every other value
        // inflates the question layout.
        if (viewType == 0) { // header card
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wp_careteam_providerbio_header, viewGroup, false);

            return new ProviderBioHeaderHolder(view);
        } else { // question card
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wp_careteam_providerbio_question, viewGroup, false);

            return new ProviderBioQuestionHolder(view);
        }
    }
}
