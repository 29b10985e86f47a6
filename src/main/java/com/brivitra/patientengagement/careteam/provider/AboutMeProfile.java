/*
 * Carries a care team member's about-me statement, role description and question-and-answer list
 * on top of the CareTeamMember fields. Gson fills these from the SerializedName keys, and the
 * object moves between Android components as a Parcelable. Its package-private getters hand the
 * three values to CareTeamMemberBio, which copies them into a bio object.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * An object containing information about a member of the care team
 */

public class AboutMeProfile extends CareTeamMember{
    /**
     * parcelable creator for an AboutMeProfile
     */
    public static final Creator<AboutMeProfile> CREATOR = new Creator<AboutMeProfile>() {
        @Override
        public AboutMeProfile createFromParcel(Parcel in) {
            return new AboutMeProfile(in);
        }

        @Override
        public AboutMeProfile[] newArray(int size) {
            return new AboutMeProfile[size];
        }
    };

    @SerializedName("AboutMeStatement")
    @Nullable
    private final String aboutMeStatement;

    @SerializedName("RoleDescription")
    @Nullable
    private final String roleDescription;

    @SerializedName("AboutMeQuestions")
    @Nullable
    private final CareTeamMemberBio.AboutMeQuestion[] aboutMeQuestions;

    /**
     * Reads the superclass fields first, then the statement, the role description and the question
     * array, in exactly the order writeToParcel writes them. A change to either side must be
     * mirrored on the other.
     */
    private AboutMeProfile(Parcel in) {
        super(in);
        aboutMeStatement = in.readString();
        roleDescription = in.readString();
        aboutMeQuestions = in.createTypedArray(CareTeamMemberBio.AboutMeQuestion.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    String getAboutMeStatement() {
        return aboutMeStatement;
    }

    @Nullable
    String getRoleDescription() {
        return roleDescription;
    }

    @Nullable
    CareTeamMemberBio.AboutMeQuestion[] getAboutMeQuestions() {
        return aboutMeQuestions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(aboutMeStatement);
        dest.writeString(roleDescription);
        dest.writeTypedArray(aboutMeQuestions, flags);
    }
}
