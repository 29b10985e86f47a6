/*
 * Holds one tutorial that Gson reads from JSON through the SerializedName keys, and carries it
 * between Android components as a Parcelable. The id and steps come from the JSON. The patient
 * context is set afterwards through setPatientContext; because it is transient, Gson never reads
 * or writes it, yet it still travels in the parcel. The parcel constructor reads the three fields
 * in exactly the order writeToParcel writes them, so the two must always change together.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A coach-mark tutorial, read by PETutorialController from a JSON resource of this form:
 * <pre>
 * {"Id": "care_team_tutorial",
 *  "Steps": [{"ViewId": "id name of the view to highlight, may be left out",
 *             "Text": "name of the string resource to show",
 *             "ProxyText": "name of the string resource shown to a proxy, may be left out"}]}
 * </pre>
 */
public class PETutorialUIModel implements Parcelable {

    @SerializedName("Id")
    private String _id;

    @SerializedName("Steps")
    private List<PETutorialStepUIModel> _tutorialSteps;

    /**
     * Transient keeps this field out of Gson, so right after parsing it is null until
     * setPatientContext is called.
     */
    @Nullable
    private transient PatientContext _patientContext;

    protected PETutorialUIModel(Parcel in) {
        _id = in.readString();
        // Reads the steps with their CREATOR; a null list written by writeTypedList comes back as
        // null here, and getTutorialSteps then replaces it.
        _tutorialSteps = in.createTypedArrayList(PETutorialStepUIModel.CREATOR);
        _patientContext = in.readParcelable(PatientContext.class.getClassLoader());
    }

    /**
     * @return The id of the tutorial, under which the host records that it was completed.
     */
    public String getId() {
        return _id;
    }

    /**
     * @return The steps of the tutorial, in the order they are shown.
     */
    @NonNull
    public List<PETutorialStepUIModel> getTutorialSteps() {
        // Steps left out of the JSON leave this null. The empty list is stored, so later calls
        // return that same list and what callers add to it is kept.
        if (_tutorialSteps == null) {
            _tutorialSteps = new ArrayList<>();
        }
        return _tutorialSteps;
    }

    /**
     * @return The context of the patient the tutorial is shown for.
     */
    @Nullable
    public PatientContext getPatientContext() {
        return _patientContext;
    }

    /**
     * @param patientContext The context of the patient the tutorial is shown for.
     */
    public void setPatientContext(@Nullable PatientContext patientContext) {
        _patientContext = patientContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor, or the fields are
        // read back into the wrong places.
        dest.writeString(_id);
        dest.writeTypedList(_tutorialSteps);
        dest.writeParcelable(_patientContext, flags);
    }

    public static final Creator<PETutorialUIModel> CREATOR = new Creator<PETutorialUIModel>() {
        @Override
        public PETutorialUIModel createFromParcel(Parcel in) {
            return new PETutorialUIModel(in);
        }

        @Override
        public PETutorialUIModel[] newArray(int size) {
            return new PETutorialUIModel[size];
        }
    };
}
