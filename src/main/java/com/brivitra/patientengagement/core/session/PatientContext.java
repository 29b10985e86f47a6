package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;
import java.util.Objects;

/**
 * A Parcelable reference to a patient of a user within an organization, which can be transferred
 * across process boundaries.
 */
public class PatientContext extends UserContext implements Parcelable {
    String _patientIdentifier;

    /*package*/ PatientContext() {
    }

    /*package*/ PatientContext(String orgIdentifier, String userIdentifier, String patientIdentifier) {
        super(orgIdentifier, userIdentifier);
        _patientIdentifier = patientIdentifier;
    }

    /**
     * Get the list of encounters for current patient.
     *
     * @return A list of encounters, or null if the organization, user or patient can't be resolved.
     */
    @Nullable
    @SuppressWarnings("unused")
    public List<IPEEncounter> getEncounters() {
        IPEOrganization org = getOrganization();
        IPEUser user = getUser();
        IPEPatient patient = getPatient();
        // All three must resolve. If any is missing the result is null and the provider is never
        // called.
        if (org != null && user != null && patient != null) {
            return ContextProvider.get().getEncounters(org, user, patient);
        }
        return null;
    }

    /**
     * A patient counts as a proxy unless proven otherwise: no user, or a user with no patient,
     * means a proxy. The check compares object references, so it returns false only when the
     * provider returns the very same patient instance.
     */
    public boolean isPatientProxy() {
        IPEUser user = getUser();
        if (user == null) {
            return true;
        }
        if (getUser().getPatient() == null) {
            return true;
        }
        if (getUser().getPatient() == getPatient()) {
            return false; // Same Patient as user so not a proxy
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class check matches UserContext.equals, which also demands its own exact class,
        // so equality between the two stays symmetric.
        if (obj.getClass().equals(PatientContext.class)) {
            return (isSamePatient((PatientContext)obj));
        }
        return false;
    }

    public boolean isSamePatient(PatientContext otherContext) {
        if (otherContext == null) {
            return false;
        }
        // Compares all three identifiers, the same fields hashed in hashCode, so equal contexts
        // get equal hashes.
        return (StringUtils.isEqual(otherContext._userIdentifier, _userIdentifier) &&
                StringUtils.isEqual(otherContext._orgIdentifier, _orgIdentifier) &&
                StringUtils.isEqual(otherContext._patientIdentifier, _patientIdentifier));
    }

    @Override
    public int hashCode() {
        return Objects.hash(_userIdentifier, _orgIdentifier, _patientIdentifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Organization and user are written by super first, then the patient.
        // PatientContext(Parcel) reads them in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this._patientIdentifier);
    }

    /*package*/ PatientContext(Parcel in) {
        super(in);
        this._patientIdentifier = in.readString();
    }

    /**
     * Gets the patient represented by this context.
     * @return The patient or {@code null}.
     */
    @Nullable
    public IPEPatient getPatient() {
        IPEOrganization org = getOrganization();
        IPEUser user = getUser();
        if (org != null && user != null) {
            return ContextProvider.get().getPatient(org.getIdentifier(), user.getIdentifier(), _patientIdentifier);
        }
        return null;
    }

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel source) {
            return new PatientContext(source);
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}
