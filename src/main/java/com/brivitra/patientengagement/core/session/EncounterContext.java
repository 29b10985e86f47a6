package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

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
        // Prefers the universal identifier, falls back to the identifier, and uses an empty string
        // when the encounter can't be resolved. The hash therefore depends on the provider's
        // current contents and can change after its encounters are updated or cleared.
        String relevantEncId = "";
        if (getEncounter() != null) {
            if (!StringUtils.isNullOrWhiteSpace(getEncounter().getUniversalIdentifier())) {
                relevantEncId = getEncounter().getUniversalIdentifier();
            } else if (!StringUtils.isNullOrWhiteSpace(getEncounter().getIdentifier())) {
                relevantEncId = getEncounter().getIdentifier();
            }
        }
        return Objects.hash(_userIdentifier, _orgIdentifier, _patientIdentifier, relevantEncId);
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
