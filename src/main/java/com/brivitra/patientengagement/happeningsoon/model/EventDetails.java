/*
 * Gson model for medication event details: a flat list of Medication2 entries, plus
 * LinkedMedication groups whose members are joined by an OrderLinkType. Enum constants are matched
 * to numeric JSON strings through their SerializedName values. Each Medication2 turns its raw
 * status, dates and dose fields into display text and an icon resource. It also presents itself as
 * a medications inline-education source, keyed by its order id.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.util.TimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class EventDetails {

    @SerializedName("Medications") private ArrayList<Medication2> medications;
    @SerializedName("LinkedMedications") private ArrayList<LinkedMedication> linkedMedications;

    public ArrayList<Medication2> getMedications() {
        return medications;
    }

    public ArrayList<LinkedMedication> getLinkedMedications() {
        return linkedMedications;
    }

    /**
     * Gson maps the JSON strings "0" to "4" onto these constants. Any status other than COMPLETED
     * takes the not-given branch of getAdministrationText and gets the incomplete icon.
     */
    public enum AdminStatus {
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") COMPLETED,
        @SerializedName("2") SKIPPED,
        @SerializedName("3") CANCELED,
        @SerializedName("4") DUE
    }

    /**
     * A group of medications whose relationship is given by orderLinkType.
     */
    public class LinkedMedication {

        @SerializedName("Medications") private ArrayList<Medication2> medications;
        @SerializedName("OrderLinkType") private OrderLinkType orderLinkType;

        public OrderLinkType getOrderLinkType() {
            return orderLinkType;
        }

        public ArrayList<Medication2> getMedications() {
            return medications;
        }
    }

    /**
     * Only the codes "1", "2" and "4" are mapped.
     */
    public enum OrderLinkType {
        @SerializedName("1") FOLLOWED_BY,
        @SerializedName("2") OR,
        @SerializedName("4") AND;

        /**
         * Only OR and AND have a label. FOLLOWED_BY, or any call with a null context, returns "".
         */
        public String getName(Context context) {
            switch (this) {
                case OR:
                    if (context == null)
                        return "";
                    return context.getString(R.string.wp_happening_soon_medications_linked_or);
                case AND:
                    if (context == null)
                        return "";
                    return context.getString(R.string.wp_happening_soon_medications_linked_and);
                case FOLLOWED_BY:
                default:
                    return "";
            }
        }
    }

    public class Medication2 implements IInlineEducationSource {
       @SerializedName("AdminStatus") private AdminStatus adminStatus;
       @SerializedName("ReasonNotGiven") private String reasonNotGiven;
       @SerializedName("InstantDue") private Date instantDue;
       @SerializedName("InstantTaken") private Date instantTaken;
       @SerializedName("ActionName") private String actionName;
       @SerializedName("Name") private String name;
       @SerializedName("Dose") private String dose;
       @SerializedName("DoseUnit") private String doseUnit;
       @SerializedName("Frequency") private String frequency;
       @SerializedName("Route") private String route;
       @SerializedName("OrderingProvider") private EventProvider orderingProvider;
       @SerializedName("AdministeringProvider") private EventProvider administeringProvider;
       @SerializedName("OrderID") private String orderId;
       @SerializedName("HasEducationSource") private boolean hasEducationSource;

        /**
         * Returns false when the status is missing or DUE. Otherwise it returns true only if the
         * due time, taken time and action name are all present, so a SKIPPED entry with all three
         * set also counts.
         */
        public Boolean isAdministered() {
            if (adminStatus == null || adminStatus == AdminStatus.DUE){
                return false;
            } else {
                return !(instantDue == null || instantTaken == null || actionName == null);
            }
        }

        /**
         * Returns "" when any of the four fields is missing. For COMPLETED it returns the
         * completed string with the taken time, and adds a day label when the taken day differs
         * from the due day. For any other status it returns the action name alone when the reason
         * is blank or equal to the action name, and otherwise formats the action and the reason
         * together.
         */
        public String getAdministrationText(Context context) {
            if (adminStatus == null || instantDue == null || instantTaken == null || actionName == null)
                return "";

            if (adminStatus == AdminStatus.COMPLETED) {
                if (DateUtil.isSameDay(instantDue, instantTaken)) {
                    return context.getString(R.string.wp_happening_soon_medication_completed, actionName, DateUtil.dateToString(context, instantTaken, DateUtil.DateFormatType.TIME));
                } else {

                    return context.getString(R.string.wp_happening_soon_medication_completed_with_day, actionName, DateUtil.dateToString(context, instantTaken, DateUtil.DateFormatType.TIME), TimeFormatter.getDayLabel(instantTaken, context));
                }
            } else { // we are not given for a reason
                if (StringUtils.isNullOrWhiteSpace(reasonNotGiven)) { return actionName;}
                else if (StringUtils.isEqual(reasonNotGiven, actionName)) { return actionName;}
                else {
                    return context.getString(R.string.wp_happening_soon_medication_not_given_with_reason, actionName, reasonNotGiven);
                }
            }
        }

        /**
         * Joins the non-blank parts with single spaces in the order dose, unit, route, frequency.
         * The unit is kept only when a dose is present. For example, dose "5", unit "mg", route
         * "oral" and a blank frequency give "5 mg oral", and all-blank fields give "".
         */
        public String getDoseText() {
            ArrayList<String> doseStrings = new ArrayList<>();
            String ret = "";
            if (!StringUtils.isNullOrWhiteSpace(dose)) {
                doseStrings.add(dose);
                if (!StringUtils.isNullOrWhiteSpace(doseUnit)) {
                    doseStrings.add(doseUnit);
                }
            }

            if (!StringUtils.isNullOrWhiteSpace(route)) {
                doseStrings.add(route);
            }
            if (!StringUtils.isNullOrWhiteSpace(frequency)) {
                doseStrings.add(frequency);
            }
            for (String s : doseStrings) {
                if (!ret.isEmpty()) {
                    ret += " ";
                }
                ret += s;
            }
            return ret;
        }

        /**
         * Returns -1 when the status is missing, so callers must check before using the value as a
         * resource. COMPLETED gets the complete icon and every other status gets the incomplete
         * icon.
         */
        public int getIconResId() {
            if (adminStatus != null) {
                switch(adminStatus) {
                    case COMPLETED:
                        return R.drawable.complete_task_or_med;
                    default:
                        return R.drawable.incomplete_task_or_med;
                }
            } else {
                return -1;
            }
        }

        public String getName() { return name; }

        public EventProvider getOrderingProvider() { return orderingProvider; }

        public AdminStatus getAdminStatus() { return adminStatus; }

        public EventProvider getAdministeringProvider() { return administeringProvider; }

                @Override
        @NonNull
        public IInlineEducationSource.InlineEducationType getInlineEducationContext() { return IInlineEducationSource.InlineEducationType.MEDICATIONS; }

        /**
         * Uses the part of orderId before the first caret: "123^7" gives "123", and an id with no
         * caret is returned whole.
         */
        @Override
        @NonNull
        public String getInlineEducationContextID() { return orderId.split("\\^")[0]; }

        @Override
        public boolean hasEducationSource() { return hasEducationSource; }
    }

}
