/*
 * Reads session facts from SessionStore's current server: the organization id, the identifier used
 * as user id, and a context id built from the organization id. Instruction texts are looked up by
 * resource name at call time, so a type without a matching string yields "" rather than failing.
 * Several methods are aliases for that lookup or for the context id. Clearing removes the session
 * value under "keep_instructions", either always or only for the current organization.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Map;

/**
 * The context of the current session: the organization and the user, and the organization's
 * instruction texts (screen titles and notes), which fall back to the library's own strings
 * named "wp_instruction_" plus the type's name in lower case.
 */
public class PatientContext2
{
    /**
     * The instruction texts an organization may customize.
     */
    public enum InstructionType {
        /**
         * Names must match resources: each becomes "wp_instruction_" plus its lower-case name,
         * e.g. AppointmentsTitle looks up wp_instruction_appointmentstitle.
         */
        AccountSettingsTitle, AppointmentConfirmDetails, AppointmentsTitle, AvsPdfWarningHeader, BillingTitle,
        CannotJoinVideoVisitMessage, CustSvcTitle, CustSvcType, DocumentCenterTitle, ECheckIn, ECheckInComplete,
        ECheckInForInpatient, EVisitTitle, EducationTitle, HealthAdvisoriesTitle, HealthSummaryTitle, InsuranceTitle,
        LettersTitle, MedAdviceTitle, MedAdviceType, MedicationsTitle, MessagesTitle, NotAllowedToJoinVideoVisitMessage,
        OnMyWayTitle, PatientEstimates, PremiumBilling, Questionnaires, QuickScheduleTitle, RescheduleInstructions,
        RxRefillDueAlertPatientMultiple, RxRefillDueAlertPatientSingle, RxRefillDueAlertProxyMultiple,
        RxRefillDueAlertProxySingle, ScheduleHeader, ScheduleReasonForVisitNote, SchedulingTitle, ShareEverywhereTitle,
        SymptomCheckerTitle, TestResultsTitle, ToDoTitle, TrackMyHealthTitle
    }

    /**
     * Protected so the subclasses can exist while no code creates instances.
     */
    protected PatientContext2() {
    }

    /**
     * Drops every cached organization text.
     */
    public static void clear() {
        // Stores null under the one key that both clear methods use.
        SessionStore.putValue("keep_instructions", null);
    }

    /**
     * Drops the cached texts of one organization before logging in to it again.
     * @param organizationId The organization's identifier.
     */
    public static void clear(String organizationId) {
        WebServer server = SessionStore.getServer();
        // Clears when there is no session, when no id is given, or when the id equals the server's
        // identifier; for any other id the cache stays.
        if (server == null || organizationId == null || organizationId.equals(server.getIdentifier())) {
            clear();
        }
    }

    /** @return The current organization's id, or null before login. */
    public static String getOrganizationId() {
        WebServer server = SessionStore.getServer();
        return server == null ? null : server.getId();
    }

    /** Same as {@link #getOrganizationId()}. */
    public static String getCurrentOrgId() {
        return getOrganizationId();
    }

    /** @return The logged-in user's identifier, used as the context of per-user device settings. */
    public static String getCurrentUserId() {
        WebServer server = SessionStore.getServer();
        return server == null ? null : server.getIdentifier();
    }

    /**
     * @return The id of the current context: the current organization's id and "|", the prefix
     * of the ids of the organization's appointment geofences.
     */
    public static String getCurrentContextId() {
        // Before login the id is null, so string concatenation gives "null|".
        return getOrganizationId() + "|";
    }

    /** Same as {@link #getCurrentContextId()}. */
    public static String getCurrentPatient() {
        return getCurrentContextId();
    }

    /** Same as {@link #getCurrentContextId()}. */
    public static String getCurrent() {
        return getCurrentContextId();
    }

    /**
     * @return The instruction text of the type: the library's string for it, or "" if it has none.
     */
    public static String getInstructionText(Context context, InstructionType type) {
        // Locale.ROOT keeps the lowering independent of the device locale, which matters for names
        // with an I, such as ECheckIn, under a Turkish locale.
        int id = context.getResources().getIdentifier("wp_instruction_" + type.name().toLowerCase(java.util.Locale.ROOT),
                "string", context.getPackageName());
        // getIdentifier returns 0 when no string has the name, which gives "".
        return id == 0 ? "" : context.getString(id);
    }

    /** Same as {@link #getInstructionText(Context, InstructionType)}. */
    public static String getInstructions(Context context, InstructionType type) {
        return getInstructionText(context, type);
    }

    /** Same as {@link #getInstructionText(Context, InstructionType)}. */
    public static String getCustomString(Context context, InstructionType type) {
        return getInstructionText(context, type);
    }

    /** Same as {@link #getInstructionText(Context, InstructionType)}. */
    public static String getTypeName(Context context, InstructionType type) {
        return getInstructionText(context, type);
    }

    /**
     * @return The instruction text with each "{key}" replaced by the value of the key.
     */
    public static String formatInstruction(Context context, InstructionType type, Map<String, String> values) {
        String text = getInstructionText(context, type);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Each key is replaced everywhere it appears, e.g. "Due {n}" with n mapped to "3"
            // becomes "Due 3"; a null value removes its placeholder.
            text = text.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return text;
    }
}
