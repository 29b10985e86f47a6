package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * A Parcelable reference to an organization, which can be transferred across process boundaries.
 * The organization itself is resolved through the ContextProvider.
 */
public class OrganizationContext implements Parcelable {
    /**
     * Only the identifier is stored and parceled. The organization itself is looked up through
     * ContextProvider on every call, so it can resolve to null after a transfer.
     */
    String _orgIdentifier;

    /*package*/ OrganizationContext() {
    }

    /*package*/ OrganizationContext(String orgIdentifier) {
        _orgIdentifier = orgIdentifier;
    }


    /**
     * Get the list of users for the organization.
     *
     * @return A list of users for the organization, or null.
     */
    @Nullable
    @SuppressWarnings("unused")
    public List<IPEUser> getUsers() {
        return ContextProvider.get().getUsers(getOrganization());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a UserContext or PatientContext never equals a plain
        // OrganizationContext, even with the same organization identifier.
        if (obj.getClass().equals(OrganizationContext.class)) {
            return (StringUtils.isEqual(((OrganizationContext)obj)._orgIdentifier, _orgIdentifier));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return _orgIdentifier == null ? 0 : _orgIdentifier.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel starts with this string. Subclasses append their own fields after calling
        // super, and each Parcel constructor must read them back in the same order.
        dest.writeString(this._orgIdentifier);
    }

    /**
     * Creates a new OrganizationContext from its parcel representation.
     *
     * @param in The incoming parcel.
     */
    /*package*/ OrganizationContext(Parcel in) {
        this._orgIdentifier = in.readString();
    }

    /**
     * Gets the organization represented by this context.
     * @return The organization or {@code null}.
     */
    @Nullable
    public IPEOrganization getOrganization() {
        return ContextProvider.get().getOrganization(_orgIdentifier);
    }

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(Parcel source) {
            return new OrganizationContext(source);
        }

        @Override
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };
}
