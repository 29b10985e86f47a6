/*
 * Holds one test result's summary as plain mutable fields that callers fill through setters.
 * Nothing here checks or derives a value, so every field stays null or false until its setter
 * runs. Only the name, id, result date, ordering provider and status have getters; the preview
 * fields are protected instead.
 */
package epic.mychart.android.library.testresults;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.Date;

/**
 * The summary of a test result, as a result list shows it: its name, dates, status, who ordered
 * it, and a preview of the latest comment. {@link TestResultDetail} adds the details.
 */
public class TestResultHeader {

    private String name;
    private String objectId;
    /**
     * Kept exactly as the server sends it and never parsed here; resultDate is a separate field
     * that only setResultDate fills.
     */
    private String dat;
    private Date resultDate;
    /**
     * This flag and the other booleans read false until their setters run, so an unset header
     * looks normal, unread and timed.
     */
    private boolean abnormal;
    private boolean resultTimeNull;
    private String orderedBy;
    private boolean read;
    private String status;
    private OrganizationInfo organization;

    /**
     * The text of the latest comment's preview.
     */
    protected String previewBody;

    /**
     * The name of the provider who wrote the latest comment.
     */
    protected String previewName;

    /**
     * The photo URL of the provider who wrote the latest comment.
     */
    protected String previewProviderPhotoUrl;

    /**
     * Returns the id of the test result.
     */
    public String getId() {
        // Reads objectId, the field that setObjectId writes; there is no separate id field, so the
        // getter and setter names differ.
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the result's DAT, the server's key of the result's day, as the server writes it.
     */
    public void setDate(String dat) {
        // Writes only the string key; getResultDate keeps returning whatever setResultDate stored,
        // so the two dates can disagree.
        this.dat = dat;
    }

    /**
     * Returns the date the test was resulted. May be null.
     */
    public Date getResultDate() {
        return resultDate;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public void setAbnormal(boolean abnormal) {
        this.abnormal = abnormal;
    }

    public void setResultTimeNull(boolean resultTimeNull) {
        this.resultTimeNull = resultTimeNull;
    }

    public String getOrderedBy() {
        return orderedBy;
    }

    public void setOrderedBy(String orderedBy) {
        this.orderedBy = orderedBy;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The preview fields have no getters; being protected, they are read from this package or from
     * subclasses.
     */
    public void setPreviewBody(String previewBody) {
        this.previewBody = previewBody;
    }

    public void setPreviewName(String previewName) {
        this.previewName = previewName;
    }

    public void setPreviewProviderPhotoUrl(String previewProviderPhotoUrl) {
        this.previewProviderPhotoUrl = previewProviderPhotoUrl;
    }

    /**
     * Sets the organization the result comes from.
     */
    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }
}
