/*
 * Holds an e-visit's reason and response flags, which Gson reads from JSON and which can be passed
 * between components as a Parcel. getEVisitStatus reduces these flags, plus a submitted state
 * supplied by the caller, to one EVisitStatus. The Parcel constructor must read the two strings
 * and the five-flag array in the order writeToParcel writes them. The Keep annotations stop code
 * shrinking from removing the class and its status enum.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class EVisit implements Parcelable {

    @Keep
    public enum EVisitStatus
    {
        NOT_YET_SUBMITTED,
        SUBMITTED,
        UNDER_REVIEW,
        NEW_MESSAGE,
        READ_MESSAGE,
        DELETED_RESPONSE
    }

    @SerializedName("ReasonForVisitId")
    private String _reasonForVisitId;
    @SerializedName("ReasonForVisit")
    private String _reasonForVisit;

    @SerializedName("HasUnreadResponse")
    private boolean _hasUnreadResponse;

    @SerializedName("HasResponsibleProvider")
    private boolean _hasResponsibleProvider;

    @SerializedName("HasAnyResponse")
    private boolean _hasAnyResponse;

    @SerializedName("HasDeletedResponse")
    private boolean _hasDeletedResponse;

    @SerializedName("IsProviderInitiated")
    private boolean _isProviderInitiated;

    public EVisit()
    {

    }

    public EVisit(Parcel in)
    {
        _reasonForVisitId = in.readString();
        _reasonForVisit = in.readString();

        // The index order here must match the array built in writeToParcel: unread, responsible
        // provider, any response, deleted, provider initiated.
        boolean[] vals = new boolean[5];
        in.readBooleanArray(vals);

        _hasUnreadResponse = vals[0];

        _hasResponsibleProvider = vals[1];

        _hasAnyResponse = vals[2];

        _hasDeletedResponse = vals[3];

        _isProviderInitiated = vals[4];
    }

    public static final Creator<EVisit> CREATOR = new Creator<EVisit>() {
        @Override
        public EVisit createFromParcel(Parcel source) {
            return new EVisit(source);
        }

        @Override
        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the status for this EVisit
     */
    public EVisitStatus getEVisitStatus(boolean eVisitSubmitted)
    {
        // Checks the flags from strongest to weakest and takes the first match. With both
        // _hasUnreadResponse and _hasDeletedResponse set, the result is NEW_MESSAGE. The
        // eVisitSubmitted argument matters only when every response and provider flag is false,
        // and _isProviderInitiated plays no part.
        EVisitStatus status;
        if (this._hasUnreadResponse)
        {
            status = EVisitStatus.NEW_MESSAGE;
        }
        else if (this._hasAnyResponse)
        {
            status = EVisitStatus.READ_MESSAGE;
        }
        else if (this._hasDeletedResponse)
        {
            status = EVisitStatus.DELETED_RESPONSE;
        }
        else if (this._hasResponsibleProvider)
        {
            status = EVisitStatus.UNDER_REVIEW;
        }
        else if (eVisitSubmitted)
        {
            status = EVisitStatus.SUBMITTED;
        }
        else
        {
            status = EVisitStatus.NOT_YET_SUBMITTED;
        }

        return status;
    };

    public String getReasonForVisit() {
        return _reasonForVisit;
    }

    public String getReasonForVisitId() {
        return _reasonForVisitId;
    }

    /**
     * Returns the primitive flag boxed as a Boolean, so the result is never null.
     */
    public Boolean hasAnyResponse() {
        return _hasAnyResponse;
    }

    public Boolean hasDeletedResponse() {
        return _hasDeletedResponse;
    }

    public Boolean hasResponsibleProvider() {
        return _hasResponsibleProvider;
    }

    public Boolean hasUnreadResponse() {
        return _hasUnreadResponse;
    }

    public Boolean isProviderInitiated() {
        return _isProviderInitiated;
    }

    /**
     * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setHasAnyResponse(Boolean hasAnyResponse) {
        this._hasAnyResponse = hasAnyResponse;
    }

    public void setHasDeletedResponse(Boolean hasDeletedResponse) {
        this._hasDeletedResponse = hasDeletedResponse;
    }

    public void setHasResponsibleProvider(Boolean hasResponsibleProvider) {
        this._hasResponsibleProvider = hasResponsibleProvider;
    }

    public void setHasUnreadResponse(Boolean hasUnreadResponse) {
        this._hasUnreadResponse = hasUnreadResponse;
    }

    public void setIsProviderInitiated(Boolean providerInitiated) {
        this._isProviderInitiated = providerInitiated;
    }

    public void setReasonForVisit(String reasonForVisit) {
        this._reasonForVisit = reasonForVisit;
    }

    public void setReasonForVisitId(String reasonForVisitId) {
        this._reasonForVisitId = reasonForVisitId;
    }

    /**
     * Writes in the order the Parcel constructor reads; changing one without the other misreads
     * every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_reasonForVisitId);
        dest.writeString(_reasonForVisit);

        dest.writeBooleanArray(new boolean[] {
                _hasUnreadResponse,
                _hasResponsibleProvider,
                _hasAnyResponse,
                _hasDeletedResponse,
                _isProviderInitiated
        });
    }
}
