/*
 * Shows one about-me entry on a provider bio screen, using the pair's first value as the question
 * and its second as the answer. Both text views are found once in the constructor.
 */
package com.brivitra.patientengagement.careteam.viewholder;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;

public class ProviderBioQuestionHolder extends RecyclerView.ViewHolder {
    private final TextView questionText;
    private final TextView answerText;

    public ProviderBioQuestionHolder(View itemView) {
        super(itemView);
        questionText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_question_question);
        answerText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_question_answer);
    }

    /**
     * ProviderBioAdapter calls this with the pair at the adapter position minus one.
     */
    public void bind(@NonNull Pair<String, String > questionPair) {
        questionText.setText(questionPair.first);
        answerText.setText(questionPair.second);
    }
}
