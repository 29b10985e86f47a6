/*
 * Holds a patient's notification preferences, which Gson maps to and from JSON by the annotated
 * names. They cover a daily digest and general, medication, questionnaire, flowsheet and education
 * task reminders. Each kind has three flags: whether it is supported, whether the patient may
 * change it, and whether the patient receives it; the digest also carries a UTC time string. Only
 * the receive flags and the digest time have setters, so support and change permissions are set
 * only by deserialization or by the constructor.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings {
    /**
     * Every flag defaults to false and the digest time defaults to an empty string; because Gson
     * runs the no-argument constructor, a JSON key that is missing keeps its default.
     */
    @SerializedName("IsDailyDigestSupported")
    private boolean isDailyDigestSupported = false;
    @SerializedName("CanChangeDailyDigest")
    private boolean canChangeDailyDigest = false;
    @SerializedName("ReceiveDailyDigest")
    private boolean receiveDailyDigest = false;
    /**
     * Kept as the raw string; this class does no parsing or time zone conversion.
     */
    @SerializedName("DailyDigestTimeUTC")
    private String dailyDigestTimeUtc = "";

    @SerializedName("IsGeneralTaskReminderSupported")
    private boolean isGeneralTaskReminderSupported = false;
    @SerializedName("CanChangeGeneralTaskReminder")
    private boolean canChangeGeneralTaskReminder = false;
    @SerializedName("ReceiveGeneralTaskReminders")
    private boolean receiveGeneralTaskReminders = false;

    @SerializedName("IsMedicationTaskReminderSupported")
    private boolean isMedicationTaskReminderSupported = false;
    @SerializedName("CanChangeMedicationTaskReminder")
    private boolean canChangeMedicationTaskReminder = false;
    @SerializedName("ReceiveMedicationTaskReminders")
    private boolean receiveMedicationTaskReminders = false;

    @SerializedName("IsQuestionnaireTaskReminderSupported")
    private boolean isQuestionnaireTaskReminderSupported = false;
    @SerializedName("CanChangeQuestionnaireTaskReminder")
    private boolean canChangeQuestionnaireTaskReminder = false;
    @SerializedName("ReceiveQuestionnaireTaskReminders")
    private boolean receiveQuestionnaireTaskReminders = false;

    @SerializedName("IsFlowsheetTaskReminderSupported")
    private boolean isFlowsheetTaskReminderSupported = false;
    @SerializedName("CanChangeFlowsheetTaskReminder")
    private boolean canChangeFlowsheetTaskReminder = false;
    @SerializedName("ReceiveFlowsheetTaskReminders")
    private boolean receiveFlowsheetTaskReminders = false;

    @SerializedName("IsEducationTaskReminderSupported")
    private boolean isEducationTaskReminderSupported = false;
    @SerializedName("CanChangeEducationTaskReminder")
    private boolean canChangeEducationTaskReminder = false;
    @SerializedName("ReceiveEducationTaskReminders")
    private boolean receiveEducationTaskReminders = false;

    /**
     * Delegates with false, which leaves every field at its initializer value.
     */
    public NotificationSettings(){
        this(false);
    }

    /**
     * With true, marks every kind as supported and changeable but leaves each receive flag and the
     * digest time at their defaults.
     */
    public NotificationSettings (boolean supportAllTypes) {
        // With false, nothing beyond the field initializers runs.
        if (!supportAllTypes) { return; }
        isDailyDigestSupported = true;
        canChangeDailyDigest = true;
        isGeneralTaskReminderSupported = true;
        canChangeGeneralTaskReminder = true;
        isMedicationTaskReminderSupported = true;
        canChangeMedicationTaskReminder = true;
        isQuestionnaireTaskReminderSupported = true;
        canChangeQuestionnaireTaskReminder = true;
        isFlowsheetTaskReminderSupported = true;
        canChangeFlowsheetTaskReminder = true;
        isEducationTaskReminderSupported = true;
        canChangeEducationTaskReminder = true;
    }



    /**
     * Stores the value as given, including null, with no format check.
     */
    public void setDailyDigestTimeUtc(String dailyDigestTimeUtc) {
        this.dailyDigestTimeUtc = dailyDigestTimeUtc;
    }

    /**
     * No check against canChangeDailyDigest happens here, so enforcing that permission is left to
     * callers; the other receive setters work the same way.
     */
    public void setReceiveDailyDigest(boolean receiveDailyDigest) {
        this.receiveDailyDigest = receiveDailyDigest;
    }

    public boolean isDailyDigestSupported() {
        return isDailyDigestSupported;
    }

    public void setReceiveGeneralTaskReminders(boolean receiveGeneralTaskReminders) {
        this.receiveGeneralTaskReminders = receiveGeneralTaskReminders;
    }

    /**
     * Read-only permission flag; it can only come from JSON or from the constructor with true.
     */
    public boolean canChangeDailyDigest() {
        return canChangeDailyDigest;
    }

    public void setReceiveMedicationTaskReminders(boolean receiveMedicationTaskReminders) {
        this.receiveMedicationTaskReminders = receiveMedicationTaskReminders;
    }

    public boolean isReceiveDailyDigest() {
        return receiveDailyDigest;
    }

    public String getDailyDigestTimeUtc() {
        return dailyDigestTimeUtc;
    }

    public void setReceiveQuestionnaireTaskReminders(boolean receiveQuestionnaireTaskReminders) {
        this.receiveQuestionnaireTaskReminders = receiveQuestionnaireTaskReminders;
    }

    public void setReceiveFlowsheetTaskReminders(boolean receiveFlowsheetTaskReminders) {
        this.receiveFlowsheetTaskReminders = receiveFlowsheetTaskReminders;
    }

    public boolean isGeneralTaskReminderSupported() {
        return isGeneralTaskReminderSupported;
    }

    public void setReceiveEducationTaskReminders(boolean receiveEducationTaskReminders) {
        this.receiveEducationTaskReminders = receiveEducationTaskReminders;
    }

    public boolean canChangeGeneralTaskReminder() {
        return canChangeGeneralTaskReminder;
    }

    public boolean isReceiveGeneralTaskReminders() {
        return receiveGeneralTaskReminders;
    }

    public boolean isMedicationTaskReminderSupported() {
        return isMedicationTaskReminderSupported;
    }

    public boolean canChangeMedicationTaskReminder() {
        return canChangeMedicationTaskReminder;
    }

    public boolean isReceiveMedicationTaskReminders() {
        return receiveMedicationTaskReminders;
    }

    public boolean isQuestionnaireTaskReminderSupported() {
        return isQuestionnaireTaskReminderSupported;
    }

    public boolean canChangeQuestionnaireTaskReminder() {
        return canChangeQuestionnaireTaskReminder;
    }

    public boolean isReceiveQuestionnaireTaskReminders() {
        return receiveQuestionnaireTaskReminders;
    }

    public boolean isFlowsheetTaskReminderSupported() {
        return isFlowsheetTaskReminderSupported;
    }

    public boolean canChangeFlowsheetTaskReminder() {
        return canChangeFlowsheetTaskReminder;
    }

    public boolean isReceiveFlowsheetTaskReminders() {
        return receiveFlowsheetTaskReminders;
    }

    public boolean isEducationTaskReminderSupported() {
        return isEducationTaskReminderSupported;
    }

    public boolean canChangeEducationTaskReminder() {
        return canChangeEducationTaskReminder;
    }

    public boolean isReceiveEducationTaskReminders() {
        return receiveEducationTaskReminders;
    }
}
