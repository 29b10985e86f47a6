/*
 * Holds one test result, read from JSON through its Gson field names and passed between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order. Both store booleans as the text "TRUE" or "FALSE" and store the result
 * date as a millisecond count in text. The class also serves as the image data source for the
 * previewing provider's photo. Its organization gives the adapter the external flag that decides
 * whether a row can be tapped, and only the read flag has a setter.
 */
package com.brivitra.patientengagement.testresults.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data model for a test list item
 */
public class TestResult implements Parcelable, IProviderImageDataSource {
    /**
     * Not final because the Parcel constructor assigns it only when the stored text is not blank;
     * otherwise it stays null.
     */
    @SerializedName("ResultDate")
    private AdjustedLocalDate resultDate;
    @SerializedName("DAT")
    private final String dateText;
    @SerializedName("ObjectID")
    private final String objectId;
    @SerializedName("Organization")
    private final TestResultOrganization organization;
    @SerializedName("Name")
    private final String name;
    @SerializedName("PreviewBody")
    private final String previewBody;
    @SerializedName("OrderedBy")
    private final String orderedBy;
    @SerializedName("Status")
    private final String status;
    @SerializedName("PreviewProviderID")
    private final String previewProviderId;
    /**
     * Boxed, so it may be null; hasImageOnBlob and writeToParcel both treat null as false.
     */
    @SerializedName("HasPreviewProviderPhotoOnBlob")
    private final Boolean previewProviderPhotoOnBlob;
    @SerializedName("PreviewProviderPhotoURL")
    private final String previewProviderPhotoUrl;
    @SerializedName("PreviewName")
    private final String previewName;
    @SerializedName("IsAbnormal")
    private final boolean abnormal;
    @SerializedName("IsResultTimeNull")
    private final boolean resultTimeNull;
    @SerializedName("HideDetails")
    private final boolean hideDetails;
    /**
     * The adapter sets this to true when a clickable row is tapped.
     */
    @SerializedName("Read")
    private boolean read;

    private TestResult(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        dateText = in.readString();
        orderedBy = in.readString();
        status = in.readString();
        // Any text other than exactly "TRUE", null included, reads back as false.
        abnormal = "TRUE".equals(in.readString());
        resultTimeNull = "TRUE".equals(in.readString());
        read = "TRUE".equals(in.readString());
        previewProviderPhotoOnBlob = "TRUE".equals(in.readString());
        hideDetails = "TRUE".equals(in.readString());
        // Empty text stands for a null date, as writeToParcel writes it; any other text is a
        // millisecond count parsed back into an AdjustedLocalDate.
        String sResultDate = in.readString();
        if (!StringUtils.isNullOrWhiteSpace(sResultDate)) {
            long lResultDate = Long.parseLong(sResultDate);
            resultDate = new AdjustedLocalDate(lResultDate);
        }
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        previewProviderId = in.readString();
        // Uses the organization class's loader so the nested Parcelable can be rebuilt.
        organization = in.readParcelable(TestResultOrganization.class.getClassLoader());
    }

    public String getObjectId() {
        return objectId;
    }

    public void setRead(boolean r) {
        read = r;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(dateText);
        dest.writeString(orderedBy);
        dest.writeString(status);
        dest.writeString((abnormal ? "TRUE" : "FALSE"));
        dest.writeString(resultTimeNull ? "TRUE" : "FALSE");
        dest.writeString((read ? "TRUE" : "FALSE"));
        // A null flag is written as "FALSE", so after a round trip it reads back as false rather
        // than null.
        dest.writeString((Boolean.TRUE.equals(previewProviderPhotoOnBlob) ? "TRUE" : "FALSE"));
        dest.writeString(hideDetails ? "TRUE" : "FALSE");
        // Adding an empty string turns the millisecond count into text; a null date becomes an
        // empty string, which matches the constructor's blank check.
        dest.writeString(resultDate == null ? "" : resultDate.getTime() + "");
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeString(previewProviderId);
        // Written last to match the constructor, which reads the organization last.
        dest.writeParcelable(organization, flags);
    }

    public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel in) {
            return new TestResult(in);
        }

        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getOrderedBy() {
        return orderedBy;
    }

    public Boolean getRead() {
        return read;
    }

    public Date getResultDate() {
        return resultDate;
    }

    public Boolean isAbnormal() {
        return abnormal;
    }

    public String getPreviewBody() {
        return previewBody;
    }

    @NonNull
    @Override
    public String getImageURL() {
        return previewProviderPhotoUrl;
    }

    @NonNull
    @Override
    public IOrganizationInfo getOrganization() {
        // Delegates to getOrganizationInfo, so the image data source interface exposes the same
        // object.
        return getOrganizationInfo();
    }

    @NonNull
    @Override
    public String getProviderID() {
        return previewProviderId;
    }

    public String getPreviewName() {
        return previewName;
    }

    @Override
    public boolean hasImageOnBlob() {
        return Boolean.TRUE.equals(previewProviderPhotoOnBlob);
    }

    @NonNull
    public TestResultOrganization getOrganizationInfo() {
        return organization;
    }

    public boolean isHideDetails() {
        return hideDetails;
    }
}
