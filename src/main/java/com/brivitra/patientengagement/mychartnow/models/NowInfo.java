/*
 * Carries the Now context between screens through Parcelable and is filled by Gson from the web
 * service JSON. Both the encounter and the text may be null. Callers wanting a type use
 * getContextType, which never returns null, instead of checking the encounter themselves.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The patient's current Now context, as returned by the Now context web service: the encounter the
 * patient is in (if any) and the onboarding text of the welcome popup.
 */
public class NowInfo implements Parcelable {

    @SerializedName("Encounter")
    private NowEncounter encounter;

    @SerializedName("OnboardingText")
    private String onboardingText;

    /**
     * Gson fills the fields through this no-argument constructor; only this package can create an
     * empty one.
     */
    NowInfo() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    private NowInfo(Parcel parcel) {
        // A null encounter written by writeParcelable is read back as null.
        encounter = parcel.readParcelable(NowEncounter.class.getClassLoader());
        onboardingText = parcel.readString();
    }

    /**
     * Get the encounter of the current Now context.
     *
     * @return The encounter, or null when the patient has no current Now context.
     */
    @Nullable
    public NowEncounter getEncounter() {
        return encounter;
    }

    /**
     * Get the type of the current Now context.
     *
     * @return The encounter's context type, or None when there is no encounter or it has no type.
     */
    @NonNull
    public NowContextType getContextType() {
        // Two checks: no encounter at all, or an encounter without a type, both fall through to
        // None.
        if (encounter != null && encounter.getContextType() != null) {
            return encounter.getContextType();
        }
        return NowContextType.None;
    }

    /**
     * Get the context type whose header animation and footer images the welcome popup shows.
     *
     * @return The same type as {@link #getContextType()}.
     */
    @NonNull
    public NowContextType getArtwork() {
        // The artwork follows the context type, so both never disagree.
        return getContextType();
    }

    /**
     * Get the text that introduces the Now context in the welcome popup.
     *
     * @return The onboarding text.
     */
    public String getOnboardingText() {
        return onboardingText;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here defines the unparcel order: encounter first, then text.
        dest.writeParcelable(encounter, flags);
        dest.writeString(onboardingText);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<NowInfo> CREATOR = new Parcelable.Creator<NowInfo>() {
        @Override
        public NowInfo createFromParcel(Parcel source) {
            return new NowInfo(source);
        }

        @Override
        public NowInfo[] newArray(int size) {
            return new NowInfo[size];
        }
    };
}
