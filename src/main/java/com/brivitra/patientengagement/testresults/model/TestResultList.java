/*
 * Holds one page of the test list response: the results, the lab map entries and link for the next
 * page, and a visibility setting, filled by Gson and carried as a Parcelable. writeToParcel and
 * the private constructor share a fixed field order, and the arrays are rebuilt with their own
 * CREATORs. The failed organization list and the refreshable link flag are set through the web
 * response interface and are not written to the parcel, so a rebuilt copy has null failed
 * organizations and a false flag.
 */
package com.brivitra.patientengagement.testresults.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.IH2GEnabledWebResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model for the test list response object
 */
public class TestResultList implements Parcelable, IH2GEnabledWebResponse<PEOrganizationInfo> {
    @SerializedName("TestList")
    private final TestResult[] testList;
    @SerializedName("nextLabMap")
    private final LabMap[] nextLabMap;
    @SerializedName("NextLabLink")
    private final String nextLabLink;
    @SerializedName("ResultVisibility")
    private final String resultVisibility;
    /**
     * Null until setFailedOrgs is called.
     */
    private List<PEOrganizationInfo> failedOrgs;
    private boolean refreshableOrganizationLink = false;

    private TestResultList(Parcel in) {

        // The read order must match writeToParcel: result array, lab map array, next link, then
        // visibility.
        testList = in.createTypedArray(TestResult.CREATOR);
        nextLabMap = in.createTypedArray(LabMap.CREATOR);
        nextLabLink = in.readString();
        resultVisibility = in.readString();
    }

    public TestResult[] getTestList() {
        return testList;
    }

    public LabMap[] getNextLabMap() {
        return nextLabMap;
    }

    public String getNextLabLink() {
        return nextLabLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public List<PEOrganizationInfo> getFailedOrgs() {
        return failedOrgs;
    }

    @Override
    public boolean hasRefreshableOrganizationLink() {
        return refreshableOrganizationLink;
    }

    @Override
    public void setFailedOrgs(List<PEOrganizationInfo> failedOrgs) {
        this.failedOrgs = failedOrgs;
    }

    @Override
    public void setHasRefreshableOrganizationLink(boolean hasRefreshableOrganizationLink) {
        this.refreshableOrganizationLink = hasRefreshableOrganizationLink;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeTypedArray(testList, flags);
        dest.writeTypedArray(nextLabMap, flags);
        dest.writeString(nextLabLink);
        dest.writeString(resultVisibility);
    }

    public static final Creator<TestResultList> CREATOR = new Creator<TestResultList>() {
        @Override
        public TestResultList createFromParcel(Parcel in) {
            return new TestResultList(in);
        }

        @Override
        public TestResultList[] newArray(int size) {
            return new TestResultList[size];
        }
    };
}
