package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

/*
 * {@link PatientContext} with associated encounter identifier.
 */
public abstract class EncounterContext extends PatientContext implements Parcelable {

    EncounterContext() { }

    EncounterContext(String orgId, String userId, String patientId, String encounterId) {
        super(orgId, userId, patientId);
        this._encounterIdentifier = encounterId;
    }

    String _encounterIdentifier;

    /**
     * Gets the encounter associated with this context
     *
     * @return ({@link IPEEncounter}) the encounter
     */
    @Nullable
    public IPEEncounter getEncounter() {
        // Resolves the encounter through ContextProvider on each call. Returns null when the
        // organization, user, patient or encounter id is no longer stored there.
        IPEOrganization organization = getOrganization();
        IPEUser user = getUser();
        IPEPatient patient = getPatient();
        if (organization != null && user != null && patient != null) {
            return ContextProvider.get().getEncounter(
                    organization.getIdentifier(),
                    user.getIdentifier(),
                    patient.getIdentifier(),
                    _encounterIdentifier);
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Uses the stored encounter id, as BedsideContext.equals does, so the hash stays the same
        // after the provider's encounters are updated or cleared.
        return Objects.hash(_userIdentifier, _orgIdentifier, _patientIdentifier, _encounterIdentifier);
    }

    EncounterContext(Parcel in) {
        super(in);
        // Read after the superclass fields, matching the write order in writeToParcel.
        this._encounterIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this._encounterIdentifier);
    }
}
