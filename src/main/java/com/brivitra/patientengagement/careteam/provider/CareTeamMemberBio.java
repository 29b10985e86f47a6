/*
 * Holds the bio view of a care team member: base member data plus an about-me statement, an HTML
 * role description and question-and-answer entries. It is built either from a parcel or by copying
 * an AboutMeProfile. getAboutMePairs turns these into ordered label and text pairs for display. It
 * drops blank entries and uses proxy wording for the role label when the viewer is a proxy.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * An object containing information about a member of the care team
 */

public class CareTeamMemberBio extends CareTeamMemberBase {
    /**
     * parcelable creator for a CareTeamMemberBio
     */
    public static final Creator<CareTeamMemberBio> CREATOR = new Creator<CareTeamMemberBio>() {
        @Override
        public CareTeamMemberBio createFromParcel(Parcel in) {
            return new CareTeamMemberBio(in);
        }

        @Override
        public CareTeamMemberBio[] newArray(int size) {
            return new CareTeamMemberBio[size];
        }
    };

    @SerializedName("AboutMeStatement")
    @Nullable
    private final String aboutMeStatement;

    @SerializedName("RoleDescription")
    @Nullable
    private final String roleDescription;

    /**
     * One question and answer, parcelled as two strings in question-then-answer order;
     * getAboutMePairs skips it unless both are non-blank.
     */
    static class AboutMeQuestion implements Parcelable{
        @SerializedName("Question")
        @Nullable
        final String question;

        @SerializedName("Answer")
        @Nullable
        final String answer;

        private AboutMeQuestion(Parcel in){
            question = in.readString();
            answer = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(question);
            dest.writeString(answer);
        }

        static final Creator<AboutMeQuestion> CREATOR = new Creator<AboutMeQuestion>() {
            @Override
            public AboutMeQuestion createFromParcel(Parcel in) {
                return new AboutMeQuestion(in);
            }

            @Override
            public AboutMeQuestion[] newArray(int size) {
                return new AboutMeQuestion[size];
            }
        };
    }

    @SerializedName("AboutMeQuestions")
    @Nullable
    private final AboutMeQuestion[] aboutMeQuestions;

    /**
     * Reads after the base data in the order writeToParcel writes: statement, role description,
     * then the question array.
     */
    private CareTeamMemberBio(Parcel in) {
        super(in);
        aboutMeStatement = in.readString();
        roleDescription = in.readString();
        aboutMeQuestions = in.createTypedArray(AboutMeQuestion.CREATOR);
    }

    /**
     * Copies base data through CareTeamMemberBase's copy constructor, so the profile's featured
     * and presence flags are not carried over. It shares the profile's question array rather than
     * cloning it.
     */
    public CareTeamMemberBio(AboutMeProfile person){
        super(person);
        aboutMeStatement = person.getAboutMeStatement();
        roleDescription = person.getRoleDescription();
        aboutMeQuestions = person.getAboutMeQuestions();
    }

    /**
     * Creates an ArrayList containing the Pair for the about me section.
     *
     * @param ctx    the Android context for getting the String resources
     * @param context the patient context, used for the proxy role description label
     * @return An ArrayList containing the Pairs of About Me questions and responses.
     */
    @NonNull
    public ArrayList<Pair<String, String>> getAboutMePairs(@NonNull final Context ctx, @NonNull PatientContext context) {
        // Pairs are added in a fixed order: the about-me statement, the role description, then
        // each usable question in array order. When nothing is usable the result is an empty list,
        // never null.
        ArrayList<Pair<String, String>> result = new ArrayList<>();
        if (!StringUtils.isNullOrWhiteSpace(aboutMeStatement)) {
            Pair<String, String> aboutMePair = new Pair<>(ctx.getResources().getString(R.string.wp_care_team_bio_about_me_label),
                    aboutMeStatement.trim());
            result.add(aboutMePair);
        }
        String cleanRoleDescription = null;
        if (roleDescription != null) {
            // Html.fromHtml converts the markup to plain text, so tags and entities do not reach
            // the screen. The blank check below runs on the converted text, so a description made
            // only of markup is dropped.
            cleanRoleDescription = Html.fromHtml(roleDescription).toString();
        }
        if (!StringUtils.isNullOrWhiteSpace(cleanRoleDescription)) {
            String label = ctx.getResources().getString(R.string.wp_care_team_bio_role_description_label);
            // The proxy label names the patient's nickname and replaces the default only when the
            // viewer is a proxy and that nickname is non-blank.
            if(context.isPatientProxy() && context.getPatient() != null && !StringUtils.isNullOrWhiteSpace(context.getPatient().getNickname())) {
                label = ctx.getResources().getString(R.string.wp_care_team_bio_role_description_label_proxy, context.getPatient().getNickname());
            }

            Pair<String, String> aboutMePair = new Pair<>(label, cleanRoleDescription);
            result.add(aboutMePair);
        }
        if (aboutMeQuestions != null) {
            for (AboutMeQuestion q : aboutMeQuestions) {
                // Both question and answer must be non-blank, and both are trimmed before display.
                if (!StringUtils.isNullOrWhiteSpace(q.question) &&
                        !StringUtils.isNullOrWhiteSpace(q.answer)) {
                    Pair<String, String> aboutQuestionPair =
                            new Pair<>(q.question.trim(), q.answer.trim());
                    result.add(aboutQuestionPair);
                }
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Field order must mirror the Parcel constructor: base data, statement, role description,
     * question array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(aboutMeStatement);
        dest.writeString(roleDescription);
        dest.writeTypedArray(aboutMeQuestions, flags);
    }
}
