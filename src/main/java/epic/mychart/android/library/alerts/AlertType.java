/*
 * Maps each alert kind to the number and the name the alerts service uses, and looks a kind up
 * from either form, falling back to NONE. Server kinds use 0 to 33, and the four kinds the app
 * builds itself use -1 to -4, so no number is shared.
 */
package epic.mychart.android.library.alerts;

import androidx.annotation.NonNull;

/**
 * The kinds of alert the server sends and the app builds. The alerts service sends a type as its
 * number, or as its name in the 2010 contract.
 */
public enum AlertType {
    /**
     * Both lookups return NONE when nothing matches, so it also stands for an unknown type.
     */
    NONE(0, "None"),
    NEW_LABS(1, "NewLabs"),
    NEW_MESSAGE(2, "NewMessage"),
    UPCOMING_APPOINTMENT(3, "UpcomingAppointment"),
    HEALTH_REMINDERS(4, "HealthReminders"),
    RX_REFILL_DUE(5, "RxRefillDue"),
    RX_REFILL_READY(6, "RxRefillReady"),
    RX_REFILL_READY_FOR_PICKUP(7, "RxRefillReadyForPickup"),
    RX_REFILL_DELIVERED(8, "RxRefillDelivered"),
    NEW_BILLING_STATEMENT(9, "NewBillingStatement"),
    BILLING_BALANCE_DUE(10, "BillingBalanceDue"),
    PASSWORD_EXPIRE(11, "PasswordExpire"),
    NO_EMAIL_ON_FILE(12, "NoEmailOnFile"),
    PAPERLESS_SIGNUP(13, "PaperlessSignup"),
    QUESTIONNAIRE_REMINDER(14, "QuestionnaireReminder"),
    RECENT_ENCOUNTER(15, "RecentEncounter"),
    TELEMEDICINE(16, "Telemedicine"),
    FAST_PASS_OFFER(17, "FastPassOffer"),
    FAST_PASS_OFFER_EXPIRED(18, "FastPassOfferExpired"),
    NEW_LETTER(19, "NewLetter"),
    NEW_INPATIENT_LAB(20, "NewInpatientLab"),
    NEW_OUTPATIENT_LAB(21, "NewOutpatientLab"),
    SCHEDULING_TICKET(22, "SchedulingTicket"),
    TODO_TASKS(23, "ToDoTasks"),
    TODO_CHANGE_TASKS(24, "ToDoChangeTasks"),
    NEW_BILLING_LETTER(25, "NewBillingLetter"),
    BILLING_AUTOPAY_ERROR(26, "BillingAutopayError"),
    NEW_ESTIMATES(27, "NewEstimates"),
    NEW_FINANCIAL_ASSISTANCE_LETTER(28, "NewFinancialAssistanceLetter"),
    NEW_INSURANCE_INVOICE(29, "NewInsuranceInvoice"),
    NEW_RELEASED_DOCUMENT(30, "NewReleasedDocument"),
    NEW_COMMUNITY_CONNECTION(31, "NewCommunityConnection"),
    UPDATE_NOTIFICATION_PREFERENCES(32, "UpdateNotificationPreferences"),
    RESEARCH_STUDIES(33, "ResearchStudies"),
    // Built by the app, not sent by the server.
    PROXY_ACCESS_EXPIRATION(-1, "ProxyAccessExpiration"),
    /**
     * handleAlert checks for this type to turn push registration on and suppress the alert.
     */
    PUSH_NOTIFICATION_REGISTRATION(-2, "PushNotificationRegistration"),
    NEW_FEATURE(-3, "NewFeature"),
    /**
     * AlertUtils treats alerts of this type as a patient's own web-only alert when finding who
     * still needs the combined one.
     */
    WEB_ONLY(-4, "WebOnly");

    private final int typeInt;
    private final String typeString;

    AlertType(int typeInt, String typeString) {
        this.typeInt = typeInt;
        this.typeString = typeString;
    }

    /**
     * @return The number the alerts service uses for this type.
     */
    public int getTypeInt() {
        return typeInt;
    }

    /**
     * @return The name the alerts service uses for this type; also the key of badge counts.
     */
    public String getTypeString() {
        return typeString;
    }

    /**
     * @return The type with the given number, or {@link #NONE} if there is none.
     */
    @NonNull
    public static AlertType fromInt(int typeInt) {
        // Linear search over every constant, and each number is used once, so the first match is
        // the only one. For example, 21 gives NEW_OUTPATIENT_LAB, -2 gives
        // PUSH_NOTIFICATION_REGISTRATION and 99 gives NONE.
        for (AlertType type : values()) {
            if (type.typeInt == typeInt) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * @return The type with the given name (compared without case), or {@link #NONE} if there is none.
     */
    @NonNull
    public static AlertType fromString(String typeString) {
        if (typeString != null) {
            // Surrounding spaces are trimmed and case is ignored, so the name " newlabs " gives
            // NEW_LABS; a null or unmatched name gives NONE.
            String name = typeString.trim();
            for (AlertType type : values()) {
                if (type.typeString.equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
