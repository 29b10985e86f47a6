/*
 * Extends the base appointment with a past visit's summary, read from XML and carried through
 * Android Parcels. parse walks the summary element's children: a nested appointment element goes
 * to the base class parser, some tags set base fields such as contact serial number, date text,
 * date and time, provider and discharge date, and the rest fill this class's flags, admission
 * details, organizations, PDFs, section order, text lists, medications, instructions and vitals.
 * Each tag overwrites its target, so a later element wins over an earlier one for the same value.
 * The Parcel constructor reads back, after the base part, exactly what writeToParcel writes.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A past visit with its after-visit summary: reasons for the visit, diagnoses, vitals,
 * medications, instructions and AVS PDFs, in the order the summary shows them.
 */
public class PastAppointment extends Appointment {

    /**
     * The sections of a visit summary.
     */
    public enum SectionType {
        ReasonForVisit,
        Diagnosis,
        Vitals,
        Medications,
        PatientInstructions,
        FollowUp;

        /**
         * @param text The section as the server names it.
         * @return The section, or null if the text names none.
         */
        static SectionType fromServerValue(String text) {
            String value = text == null ? "" : text.trim();
            for (SectionType type : values()) {
                // Only the enum name is matched, ignoring case and outer spaces; unlike the offer
                // status there is no numeric form, so "2" gives null while " vitals" gives Vitals.
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The name of a visit or admission type, with the text shown when the server sends none.
     */
    public static class TypeName {
        private final String name;
        private final int defaultNameId;

        /**
         * Keeps the raw name and a string resource id; the resource is resolved only in
         * getDisplayName, where a Context is available.
         */
        TypeName(@Nullable String name, int defaultNameId) {
            this.name = name;
            this.defaultNameId = defaultNameId;
        }

        /**
         * @return The type's name, or the default text when it has none.
         */
        public String getDisplayName(@NonNull Context context) {
            return TextUtil.isEmpty(name) ? context.getString(defaultNameId) : name;
        }
    }

    public static final Parcelable.Creator<PastAppointment> CREATOR = new Parcelable.Creator<PastAppointment>() {
        @Override
        public PastAppointment createFromParcel(Parcel source) {
            return new PastAppointment(source);
        }

        @Override
        public PastAppointment[] newArray(int size) {
            return new PastAppointment[size];
        }
    };

    private String appointmentId;
    private String encounterId;
    private boolean hideTime;
    private boolean hospitalAdmission;
    /**
     * A Category used only as a holder for the admission type's name, which is read and written
     * through setName and getName.
     */
    private final Category admissionType = new Category();
    private String admissionDepartmentName;
    private Date admissionDate;
    private boolean detailsHidden;
    private boolean restricted;
    private boolean webAvs;
    private boolean afterVisitSummary;
    private OrganizationInfo organization;
    private final List<OrganizationInfo> externalOrganizations = new ArrayList<>();
    private final List<AvsPdf> avsPdfs = new ArrayList<>();
    /**
     * Holds only the section names the server sent that are recognized; it stays empty when none
     * were sent, and getSectionOrder treats that as the standard order.
     */
    private final List<SectionType> sectionOrder = new ArrayList<>();
    private final List<String> reasonsForVisit = new ArrayList<>();
    private final List<String> diagnoses = new ArrayList<>();
    private final List<Medication> medications = new ArrayList<>();
    private String patientInstructions;
    private String followUpInstructions;
    /**
     * Starts as an empty Vitals, so getVitals has an object before any vitals element is parsed.
     */
    private Vitals vitals = new Vitals();

    public PastAppointment() {
        super();
    }

    public PastAppointment(Parcel source) {
        super(source);
        appointmentId = source.readString();
        encounterId = source.readString();
        // The six flags travel as one boolean array, and these indexes must match the array built
        // in writeToParcel: hideTime, hospitalAdmission, detailsHidden, restricted, webAvs,
        // afterVisitSummary.
        boolean[] flags = new boolean[6];
        source.readBooleanArray(flags);
        hideTime = flags[0];
        hospitalAdmission = flags[1];
        detailsHidden = flags[2];
        restricted = flags[3];
        webAvs = flags[4];
        afterVisitSummary = flags[5];
        admissionType.setName(source.readString());
        admissionDepartmentName = source.readString();
        long admission = source.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a missing admission date.
        admissionDate = admission == Long.MIN_VALUE ? null : new Date(admission);
        organization = source.readParcelable(OrganizationInfo.class.getClassLoader());
        source.readTypedList(externalOrganizations, OrganizationInfo.CREATOR);
        source.readTypedList(avsPdfs, AvsPdf.CREATOR);
        // Section types travel as their enum names and are turned back with valueOf, which needs
        // names written by this same enum.
        for (String name : source.createStringArrayList()) {
            sectionOrder.add(SectionType.valueOf(name));
        }
        source.readStringList(reasonsForVisit);
        source.readStringList(diagnoses);
        source.readTypedList(medications, Medication.CREATOR);
        patientInstructions = source.readString();
        followUpInstructions = source.readString();
        vitals = source.readParcelable(Vitals.class.getClassLoader());
    }

    /**
     * Reads the visit summary. The appointment itself comes either as a nested Appointment
     * element or as the summary's own date, provider and visit type elements.
     */
    @Override
    public void parse(@NonNull XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(parser, endTag, tag -> {
            switch (tag) {
                case "appointment":
                    // The nested element is read by the base class parser under its own tag name,
                    // so base fields it sets can still be overwritten by later summary tags such
                    // as date or provider.
                    super.parse(parser, tag);
                    break;
                case "csn":
                case "appointmentid":
                    appointmentId = parser.nextText();
                    // The same id also becomes the base class's contact serial number.
                    setContactSerialNumber(appointmentId);
                    break;
                case "encounterid":
                case "dat":
                    encounterId = parser.nextText();
                    // The encounter id is also passed to setDateText, so both values come from the
                    // one element.
                    setDateText(encounterId);
                    break;
                case "date":
                case "datetime":
                    setDateTime(DateFormatUtils.parseDate(parser.nextText()));
                    break;
                case "istimenull":
                case "hidetime":
                    // After the trim, only "true" in any letter case gives true, so "1" or an
                    // empty element leave the flag false.
                    hideTime = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "provider":
                    setPrimaryProvider(XmlUtils.readObject(new Provider(true), parser, tag));
                    break;
                case "visittype":
                    parseVisitType(parser);
                    break;
                case "ishospitaladmission":
                case "isadmission":
                    hospitalAdmission = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "admissiontype":
                    admissionType.setName(parser.nextText());
                    break;
                case "admissiondepartmentname":
                case "admissiondepartment":
                    admissionDepartmentName = parser.nextText();
                    break;
                case "admissiondate":
                    admissionDate = DateFormatUtils.parseDate(parser.nextText());
                    break;
                case "dischargedate":
                    setDischargeDate(DateFormatUtils.parseDate(parser.nextText()));
                    break;
                case "isdetailshidden":
                case "detailshidden":
                    detailsHidden = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "isrestricted":
                case "restricted":
                    restricted = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "haswebavs":
                case "hasmoavs":
                    webAvs = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "orginfo":
                    organization = XmlUtils.readObject(new OrganizationInfo(), parser, tag);
                    break;
                case "externalorganizations":
                case "orginfolist":
                    // The list is cleared first, so a second externalorganizations or orginfolist
                    // element replaces the items of the first instead of adding to them.
                    externalOrganizations.clear();
                    externalOrganizations.addAll(XmlUtils.parseList(parser, "OrganizationInfo", tag, OrganizationInfo.class).getItems());
                    break;
                case "avspdfs":
                    // AVS PDFs follow the same replace-not-append rule, and so do the reasons,
                    // diagnoses and medications below.
                    avsPdfs.clear();
                    avsPdfs.addAll(XmlUtils.parseList(parser, "AvsPdf", tag, AvsPdf.class).getItems());
                    break;
                case "sectionorder": {
                    // Names are collected before sectionOrder is cleared, and unknown names are
                    // dropped: [Vitals, Unknown, diagnosis] yields [Vitals, Diagnosis]. A list of
                    // only unknown names leaves the order empty, which getSectionOrder shows as
                    // the standard order.
                    List<String> names = new ArrayList<>();
                    XmlUtils.readStringList(parser, XmlPullParser.START_TAG, names, tag);
                    sectionOrder.clear();
                    for (String name : names) {
                        SectionType type = SectionType.fromServerValue(name);
                        if (type != null) {
                            sectionOrder.add(type);
                        }
                    }
                    break;
                }
                case "reasonsforvisit":
                    reasonsForVisit.clear();
                    XmlUtils.readStringList(parser, XmlPullParser.START_TAG, reasonsForVisit, tag);
                    break;
                case "diagnoses":
                    diagnoses.clear();
                    XmlUtils.readStringList(parser, XmlPullParser.START_TAG, diagnoses, tag);
                    break;
                case "medications":
                    medications.clear();
                    medications.addAll(XmlUtils.parseList(parser, "Medication", tag, Medication.class).getItems());
                    break;
                case "patientinstructions":
                    patientInstructions = parser.nextText();
                    break;
                case "followupinstructions":
                case "followup":
                    followUpInstructions = parser.nextText();
                    break;
                case "vitals":
                    vitals = XmlUtils.readObject(new Vitals(), parser, tag);
                    break;
                default:
                    break;
            }
        });
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getEncounterId() {
        return encounterId;
    }

    /**
     * @return The date and time of the visit.
     */
    public Date getDate() {
        return getDateTime();
    }

    /**
     * @return Whether only the day of the visit is shown, without its time.
     */
    public boolean shouldHideTime() {
        // True if either the summary's own hide-time flag or the base class's isTimeNull is set.
        return hideTime || isTimeNull();
    }

    public boolean isHospitalAdmission() {
        return hospitalAdmission;
    }

    public TypeName getVisitType() {
        // Builds a new TypeName on every call from the base class's visit type name, with the
        // default visit text as fallback.
        return new TypeName(getVisitTypeName(), R.string.wp_appointment_visit_default_name);
    }

    public TypeName getAdmissionType() {
        // Falls back to the hospital visit text when no admission type name was sent.
        return new TypeName(admissionType.getName(), R.string.wp_appointment_type_hospital_visit);
    }

    public String getAdmissionDepartmentName() {
        return admissionDepartmentName;
    }

    public Date getAdmissionDate() {
        return admissionDate;
    }

    /**
     * @return The provider the patient saw, or null.
     */
    public Provider getProvider() {
        return getPrimaryProvider();
    }

    /**
     * @return The organization of the visit; a new local organization if none is known.
     */
    public OrganizationInfo getOrganization() {
        return organization != null ? organization : getPrimaryOrganizationInfo();
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    /**
     * @return The outside organizations the visit's data came from.
     */
    public List<OrganizationInfo> getExternalOrganizations() {
        // Returns the live list, so changes made by callers alter this object; the other list
        // getters do the same, except for the standard-order fallback in getSectionOrder.
        return externalOrganizations;
    }

    public List<AvsPdf> getAvsPdfs() {
        return avsPdfs;
    }

    /**
     * @return The summary's sections in the order to show them; the standard order when the
     * server sends none.
     */
    public List<SectionType> getSectionOrder() {
        if (sectionOrder.isEmpty()) {
            // A new fixed-size list of all six sections in declaration order, from ReasonForVisit
            // to FollowUp; adding to it throws, and changes to it never reach this object.
            return Arrays.asList(SectionType.values());
        }
        return sectionOrder;
    }

    public List<String> getReasonsForVisit() {
        return reasonsForVisit;
    }

    public List<String> getDiagnoses() {
        return diagnoses;
    }

    public List<Medication> getMedications() {
        return medications;
    }

    public String getPatientInstructions() {
        return patientInstructions;
    }

    public String getFollowUpInstructions() {
        return followUpInstructions;
    }

    /**
     * @return The visit's vitals; never null.
     */
    public Vitals getVitals() {
        return vitals;
    }

    public boolean isDetailsHidden() {
        return detailsHidden;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * @return Whether the summary is available as a mobile web page.
     */
    public boolean hasWebAvs() {
        // True if either the summary's own webAvs flag or the base class's hasMoAvs is set.
        return webAvs || hasMoAvs();
    }

    /**
     * Not read from XML; only this setter and the Parcel constructor set it.
     */
    public void setIsAfterVisitSummary(boolean afterVisitSummary) {
        this.afterVisitSummary = afterVisitSummary;
    }

    /**
     * @return Whether the visit is shown as its after-visit summary.
     */
    public boolean isAfterVisitSummary() {
        return afterVisitSummary;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, and the Parcel constructor calls super(source) first, so
        // both halves stay aligned.
        super.writeToParcel(dest, flags);
        dest.writeString(appointmentId);
        dest.writeString(encounterId);
        // The order of this array fixes the indexes the Parcel constructor reads back.
        dest.writeBooleanArray(new boolean[]{hideTime, hospitalAdmission, detailsHidden, restricted, webAvs, afterVisitSummary});
        dest.writeString(admissionType.getName());
        dest.writeString(admissionDepartmentName);
        dest.writeLong(admissionDate == null ? Long.MIN_VALUE : admissionDate.getTime());
        dest.writeParcelable(organization, flags);
        dest.writeTypedList(externalOrganizations);
        dest.writeTypedList(avsPdfs);
        // SectionType values are written as their names. The stored list is written rather than
        // the standard-order fallback, so an empty order stays empty after a round trip.
        List<String> names = new ArrayList<>();
        for (SectionType type : sectionOrder) {
            names.add(type.name());
        }
        dest.writeStringList(names);
        dest.writeStringList(reasonsForVisit);
        dest.writeStringList(diagnoses);
        dest.writeTypedList(medications);
        dest.writeString(patientInstructions);
        dest.writeString(followUpInstructions);
        dest.writeParcelable(vitals, flags);
    }
}
