/*
 * Encounter context that counts as equal to another only when both are exactly this class and hold
 * the same four identifiers. All parceling is done by EncounterContext, which writes and reads the
 * encounter identifier after the patient-context fields.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * {@link EncounterContext} with bedside access type.
 */

public class BedsideContext extends EncounterContext {
    BedsideContext() {
    }

    BedsideContext(String orgId, String userId, String patientId, String encounterId) {
        super(orgId, userId, patientId, encounterId);
    }

    public static final Parcelable.Creator<BedsideContext> CREATOR
            = new Parcelable.Creator<BedsideContext>() {
        public BedsideContext createFromParcel(Parcel in) {
            return new BedsideContext(in);
        }

        public BedsideContext[] newArray(int size) {
            return new BedsideContext[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o.getClass().equals(BedsideContext.class)) {
            BedsideContext context = (BedsideContext) o;
            return StringUtils.isEqual(context._userIdentifier, this._userIdentifier) &&
                    StringUtils.isEqual(context._orgIdentifier, this._orgIdentifier) &&
                    StringUtils.isEqual(context._patientIdentifier, this._patientIdentifier) &&
                    StringUtils.isEqual(context._encounterIdentifier, this._encounterIdentifier);
        } else {
            return false;
        }
    }

    BedsideContext(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields, so the Parcel constructor reads back exactly what the superclass wrote.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
