/*
 * Holds the organization and user identifiers that name a user, and turns them back into live
 * objects through ContextProvider on each call; nothing resolved is cached. The organization
 * identifier lives in the superclass, and PatientContext extends this class with a patient
 * identifier. Equality, hashing and parceling all cover the two identifiers together. Parcel order
 * is superclass fields first, then this class's.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * A Parcelable reference to a user within an organization, which can be transferred across
 * process boundaries.
 */
public class UserContext extends OrganizationContext implements Parcelable {
    /**
     * May be null; equals and hashCode both allow for that.
     */
    String _userIdentifier;

    /*package*/ UserContext() {
    }

    /*package*/ UserContext(String orgIdentifier, String userIdentifier) {
        super(orgIdentifier);
        _userIdentifier = userIdentifier;
    }

    /**
     * Get the list of patients associated with this user.
     *
     * @return A list of patients associated with this user, or null.
     */
    @Nullable
    @SuppressWarnings("unused")
    public List<IPEPatient> getPatients() {
        IPEOrganization org = getOrganization();
        IPEUser user = getUser();
        // The organization and user are passed on even when either of them failed to resolve to
        // null.
        return ContextProvider.get().getPatients(org, user);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class must match exactly, so a PatientContext never equals a UserContext, even with
        // the same identifiers.
        if (obj.getClass().equals(UserContext.class)) {
            return isSameUser((UserContext)obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as isSameUser, so equal contexts hash alike. With both
        // identifiers null the result is 0.
        int result = _orgIdentifier != null ? _orgIdentifier.hashCode() : 0;
        result = 31 * result + (_userIdentifier != null ? _userIdentifier.hashCode() : 0);
        return result;
    }

    public boolean isSameUser(UserContext otherContext) {
        if (otherContext == null) {
            return false;
        }
        return (
                StringUtils.isEqual(otherContext._userIdentifier, _userIdentifier) &&
                        StringUtils.isEqual(otherContext._orgIdentifier, _orgIdentifier));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the organization identifier, so the Parcel constructor must read the
        // values in that same order.
        dest.writeString(this._userIdentifier);
    }

    /*package*/ UserContext(Parcel in) {
        super(in);
        this._userIdentifier = in.readString();
    }

    @Nullable
    public IPEUser getUser() {
        IPEOrganization org = getOrganization();
        if (org == null) {
            return null;
        }
        // Passes the identifier of the resolved organization, not _orgIdentifier. It returns null
        // when the organization can't be found.
        return ContextProvider.get().getUser(org.getIdentifier(), _userIdentifier);
    }

    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(Parcel source) {
            return new UserContext(source);
        }

        @Override
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };
}
