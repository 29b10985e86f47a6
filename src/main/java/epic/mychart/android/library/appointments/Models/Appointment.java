/*
 * Models one appointment: parse reads it from an XML service response tag by tag, writeToParcel
 * and the Parcel constructor carry it between Android components, and the getters answer display
 * questions such as its title, time zone, cancel rights and e-check-in state. An appointment can
 * hold component appointments; when it does, the title, additional actions, e-check-in status and
 * location name come from those components, recursively. Several getters fill fields on their
 * first call (primary provider and department, time zone, organization list, primary procedure
 * name), so their results depend on session features and on what was parsed before that call. The
 * parcel reader and writer share a fixed field order and a fixed flag array layout, and the two
 * must change together.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An appointment in the user's list of appointments
 */

public class Appointment implements IParcelable {
    /**
     * Child appointments of a multi-part visit. When this list is non-empty, the title, additional
     * actions, e-check-in status and location name are derived from these children instead of from
     * this appointment's own fields. The list is written and read first in the parcel.
     */
    private
    @NonNull
    final List<Appointment> componentAppointments = new ArrayList<>(0);
    private String dateText;
    private String contactSerialNumber;
    /**
     * Final and created by both constructors. parseVisitType fills this object in place, either by
     * parsing child elements or by setting only its name, and never replaces it.
     */
    private final Category visitType;
    private String displayName;
    private
    @Nullable
    Provider primaryProvider;
    private
    @Nullable
    Department primaryDepartment;
    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires = new ArrayList<>(0);
    private final ArrayList<Questionnaire> questionnaires = new ArrayList<>(0);
    private final ArrayList<ECheckInStep> eCheckInSteps = new ArrayList<>(0);
    /**
     * Stays UNDEFINED until a cannotjoinreason tag is parsed or a parcel supplies a code.
     */
    private InitVideoResponse.CannotJoinReason cannotJoinReason = InitVideoResponse.CannotJoinReason.UNDEFINED;
    private ConfirmStatus confirmStatus;
    private String patientInstructions;
    private String htmlPatientInstructions;
    private String surgeryTimeOfDay;
    private boolean timeNull;
    private boolean canCancel;
    private boolean canCancelDirect;
    private boolean cancelRequestSent;
    private boolean surgery;
    private boolean clinicalInformationAvailable;
    private boolean telemedicine;
    private boolean canJoinVideoVisit;
    private boolean onDemand;
    private boolean timeTbd;
    private boolean canAddToWaitList;
    private Date dateTime;
    private Date dischargeDate;
    private boolean hasPdfSnapshot;
    private boolean canDisplayDuration;
    private int duration;
    private boolean onWaitList;
    private boolean canReschedule;
    private boolean additionalStepsRequired;
    private boolean flagged;
    private boolean hasPvg;
    private boolean inHomeVisit;
    private String earlyArrivalReason;
    private int fdiId;
    private boolean notViewed;
    private boolean canceled;
    private boolean noShow;
    private boolean leftWithoutSeen;

    private Copay copay;
    private String departmentTimeZone;
    /**
     * Filled either by a single provider tag, which replaces the list with that one provider, or
     * by a providers tag. getPrimaryProvider may adopt the first entry when no primary provider
     * was parsed.
     */
    private final ArrayList<Provider> providers = new ArrayList<>(1);
    private WaitListEntry waitListEntry;
    private String barcodeKey;

    /**
     * Starts as Unknown. When component appointments exist, getAggregateECheckInStatus does not
     * read this field at all.
     */
    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;

    private Date arrivalDateTime;

    /**
     * Raw image bytes decoded from the barcode tag's text. The parcel writes their length before
     * the bytes so that the reader can allocate an array of exactly that size.
     */
    private byte barcode[] = null;
    /**
     * Set to -1 by the no-arg constructor to mean that no value was parsed. A non-numeric vendorid
     * tag sets 0 instead, so -1 and 0 carry different meanings.
     */
    private int vendorId;
    private int waitingRoomFdiId;
    private int earlyStartDuration;
    private OrganizationInfo organizationInfo;
    /**
     * getOrganizationInfoList adds organizationInfo to this list when it is empty, so after that
     * call the list has at least one entry.
     */
    private List<OrganizationInfo> organizationInfoList = new ArrayList<>();
    private boolean dxrAppointment;
    private boolean clinicalNoteAvailable;
    private String referenceId;
    private boolean hasMoAvs;
    private int procedureCount;
    private String primaryProcedureName;
    private boolean hasEVisit;
    private EVisit eVisit;

    /**
     * Set only by the arrivalstatus tag. It falls back to DEFAULT when the tag's text is not a
     * number.
     */
    private ArrivalStatus arrivalStatus = ArrivalStatus.DEFAULT;

    private final ArrayList<String> additionalActions = new ArrayList<>();

    private VisitCategory visitCategory;

    private AppointmentLocation location;

    /**
     * Replaced as a whole by each cases tag. getSurgicalCases swaps a null value for an empty
     * list.
     */
    private List<SurgicalCase> surgicalCases = new ArrayList<>();

    private AvsType avsType;

    /**
     * Defaults used before parse runs. The organization info, location and visit type objects must
     * already exist because parse fills them in place for the orginfo, location and visittype
     * tags. vendorId starts at -1 and both categories start at Unknown.
     */
    public Appointment() {
        fdiId = 0;
        waitingRoomFdiId = 0;
        vendorId = -1;
        visitCategory = VisitCategory.Unknown;
        avsType = AvsType.Unknown;
        organizationInfo = new OrganizationInfo();
        location = new AppointmentLocation();
        hasMoAvs = false;
        visitType = new Category();
    }

    /** skip surgicalCases when reading/writing **/
    public Appointment(Parcel source) {
        // Reads values in exactly the order writeToParcel writes them. If either side changes
        // without the other, every later value is read from the wrong position.
        source.readTypedList(componentAppointments, Appointment.CREATOR);
        dateText = source.readString();
        contactSerialNumber = source.readString();
        visitType = source.readParcelable(Category.class.getClassLoader());
        displayName = source.readString();
        primaryProvider = source.readParcelable(Provider.class.getClassLoader());
        primaryDepartment = source.readParcelable(Department.class.getClassLoader());
        source.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        source.readTypedList(questionnaires, Questionnaire.CREATOR);
        source.readTypedList(eCheckInSteps, ECheckInStep.CREATOR);
        try {
            // writeToParcel writes an empty string for a null status. ConfirmStatus.valueOf("")
            // throws IllegalArgumentException, and catching it here turns that empty string back
            // into null.
            confirmStatus = ConfirmStatus.valueOf(source.readString());
        } catch(IllegalArgumentException e) {
            confirmStatus = null;
        }
        patientInstructions = source.readString();
        htmlPatientInstructions = source.readString();
        surgeryTimeOfDay = source.readString();
        // All 28 flags travel as one array, and this length must equal the writer's array length.
        // Slot 5 is written as a constant false and is not read here, so each flag after it sits
        // one index past its position in the flag list.
        final boolean[] boolArray = new boolean[28];
        source.readBooleanArray(boolArray);
        timeNull = boolArray[0];
        canCancel = boolArray[1];
        canCancelDirect = boolArray[2];
        cancelRequestSent = boolArray[3];
        surgery = boolArray[4];
        clinicalInformationAvailable = boolArray[6];
        telemedicine = boolArray[7];
        canJoinVideoVisit = boolArray[8];
        timeTbd = boolArray[9];
        canAddToWaitList = boolArray[10];
        hasPdfSnapshot = boolArray[11];
        canDisplayDuration = boolArray[12];
        onWaitList = boolArray[13];
        additionalStepsRequired = boolArray[14];
        canReschedule = boolArray[15];
        flagged = boolArray[16];
        hasPvg = boolArray[17];
        inHomeVisit = boolArray[18];
        onDemand = boolArray[19];
        notViewed = boolArray[20];
        canceled = boolArray[21];
        noShow = boolArray[22];
        leftWithoutSeen = boolArray[23];
        hasMoAvs = boolArray[24];
        dxrAppointment = boolArray[25];
        clinicalNoteAvailable = boolArray[26];
        hasEVisit = boolArray[27];

        // Dates travel as epoch milliseconds, with -1 standing for null. Only positive values are
        // rebuilt into a Date, so a null date stays null after the round trip.
        long dateLong = source.readLong();
        if (dateLong > 0) {
            dateTime = new Date(dateLong);
        }

        dateLong = source.readLong();
        if (dateLong > 0) {
            dischargeDate = new Date(dateLong);
        }

        copay = source.readParcelable(Copay.class.getClassLoader());
        departmentTimeZone = source.readString();
        source.readTypedList(providers, Provider.CREATOR);
        waitListEntry = source.readParcelable(WaitListEntry.class.getClassLoader());
        // The status travels as its numeric value. ECheckInStatus.valueOf(int) maps an unknown
        // code to Unknown, and Unknown's own code is -1, so it round-trips.
        eCheckInStatus = ECheckInStatus.valueOf(source.readInt());

        dateLong = source.readLong();
        if (dateLong > 0) {
            arrivalDateTime = new Date(dateLong);
        }
        // The writer puts the length first, including 0 for a null barcode, because
        // Parcel.readByteArray fills an array that must already have the matching length. A null
        // barcode therefore comes back as an empty array, not null.
        int barcodeLength = source.readInt();
        barcode = new byte[barcodeLength];
        source.readByteArray(barcode);
        duration = source.readInt();
        earlyArrivalReason = source.readString();
        barcodeKey = source.readString();
        // Enum values travel as int codes and are mapped back through each enum's own lookup. For
        // VisitCategory and AvsType, an unrecognised code becomes Unknown.
        cannotJoinReason = InitVideoResponse.CannotJoinReason.getEnum(source.readInt());
        vendorId = source.readInt();
        fdiId = source.readInt();
        waitingRoomFdiId = source.readInt();
        earlyStartDuration = source.readInt();

        organizationInfo = source.readParcelable(OrganizationInfo.class.getClassLoader());
        source.readTypedList(organizationInfoList, OrganizationInfo.CREATOR);
        referenceId = source.readString();

        visitCategory = VisitCategory.valueOf(source.readInt());

        location = source.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = AvsType.valueOf(source.readInt());

        eVisit = source.readParcelable(EVisit.class.getClassLoader());
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }
    public String getDateText() {
        return dateText;
    }

    public void setDateTime(Date date) {
        dateTime = date;
    }
    public Date getDateTime() {
        // When surgery time-of-day text is present, the exact time becomes a half-day marker. In
        // the effective time zone, the hour is set to 0 if the text contains "am" or to 12 if it
        // contains "pm", ignoring case and checking "am" first. Minutes and seconds are kept. For
        // example, 07:30 with text "AM" returns 00:30 on the same day. Text that contains neither
        // returns dateTime unchanged.
        if (hasTimeOfDay()) {
            Calendar calendar = Calendar.getInstance(getEffectiveTimeZone());
            calendar.setTime(dateTime);
            if (surgeryTimeOfDay.toLowerCase().contains("am")) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                return calendar.getTime();
            } else if (surgeryTimeOfDay.toLowerCase().contains("pm")) {
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                return calendar.getTime();
            }
        }
        return dateTime;
    }

    public Date getDischargeDate() {
        return dischargeDate;
    }

    public void setDischargeDate(Date dischargeDate) {
        this.dischargeDate = dischargeDate;
    }

    public void setTimeNull(boolean timeNull) {
        this.timeNull = timeNull;
    }
    public boolean isTimeNull() {
        return timeNull;
    }
    /**
     * Any non-whitespace surgeryTimeOfDay counts as a time of day. This is what switches
     * getDateTime to its half-day rounding.
     */
    public boolean hasTimeOfDay() {
        return !StringUtils.isNullOrWhiteSpace(surgeryTimeOfDay);
    }
    public void setContactSerialNumber(String contactSerialNumber) {
        this.contactSerialNumber = contactSerialNumber;
    }
    public String getContactSerialNumber() {
        return contactSerialNumber;
    }

    /**
     * Normally, visitType contains just a single string.  However with the 2014 serialization,
     * visitType contains an object.
     *
     * @param parser An XML parser ready to parse the visitType
     * @throws XmlPullParserException XML parsing error
     * @throws IOException IO error
     */
    @SuppressWarnings("ConstantConditions")
    void parseVisitType(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Compares the current element's namespace, ignoring case, with the 2014 service
        // namespace. On a match, Category parses the element's children up to the VisitType end
        // tag. Otherwise the element's text alone becomes the name.
        if (parser.getNamespace().equalsIgnoreCase(XmlUtils.getNamespace(ServiceRequest.ServiceVersion.MyChart_2014_Service))) {
            visitType.parse(parser, "VisitType");
        } else {
            // In this case the type will be a string
            visitType.setName(parser.nextText());
        }
    }

    /**
     * @return The visit type's name as the server sent it, or null.
     */
    String getVisitTypeName() {
        return visitType.getName();
    }

    /**
     * Resolves getAppointmentTypeText against the given context, so titles built from resources
     * come out in the context's locale.
     */
    public String getTypeLabel(@NonNull Context context) {
        return getAppointmentTypeText().getString(context);
    }

    /**
     * Returns a TextProvider which returns the text which should be used as this Appointment's
     * type/title.
     * @return A TextProvider referring to the text which should be used as this appointment's
     *         visit type.
     */
    @NonNull
    public TextProvider getAppointmentTypeText() {
        // The visit category is checked first. Past admissions and upcoming deliveries get fixed
        // strings. Upcoming admissions depend on getProcedureCount, which may fill
        // primaryProcedureName from the surgical cases before that field is read in the
        // single-procedure branch.
        switch (getVisitCategory()) {
            case PastAdmission:
                return getHospitalVisitText();
            case UpcomingAdmission:
                // Worked cases: 0 procedures gives the generic hospital visit text; 1 gives the
                // procedure's name, or the hospital visit text if that name is blank; 2 or more
                // gives the upcoming-procedures text.
                switch (getProcedureCount()) {
                    case 0:
                        return new TextProvider.ResourceTextProvider(R.string.wp_appointment_type_hospital_visit);
                    case 1:
                        return StringUtils.isNullOrWhiteSpace(primaryProcedureName) ?
                                new TextProvider.ResourceTextProvider(R.string.wp_appointment_type_hospital_visit) :
                                new TextProvider.PlainTextProvider(primaryProcedureName);
                    default:
                        return new TextProvider.ResourceTextProvider(R.string.wp_appointment_type_upcoming_procedures);
                }
            case UpcomingLD:
                return new TextProvider.ResourceTextProvider(R.string.wp_appointment_type_upcoming_delivery);
            default:
                // Every other category uses the server's visit type name when it has text. For an
                // e-visit, the name is combined with the e-visit's reason for visit. The reason is
                // captured now, while the string is formatted only when the provider is resolved.
                if (!StringUtils.isNullOrWhiteSpace(visitType.getName())) {
                    if (hasEVisitFlag()) {
                        final String reason = getEVisit().getReasonForVisit();
                        return new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                            @Override
                            public String resolve(@NonNull Context context) {
                                return context.getString(R.string.wp_evisit_visit_type_display, visitType.getName(), reason);
                            }
                        });
                    } else {
                        return new TextProvider.PlainTextProvider(visitType.getName());
                    }
                }

                // With no visit type name, the title comes from the component appointments. One
                // component lends its own title, recursively. Two give a combined title of both
                // labels. More than two give the first label plus the count of the others; for
                // example, 4 components pass the first label and "3". The count is fixed now,
                // while the labels are read from the list when the text is resolved.
                final int count = getComponentAppointments().size();
                if (hasComponentAppointments() && count > 0) {
                    if (count == 1) {
                        return getComponentAppointments().get(0).getAppointmentTypeText();
                    } else {
                        return new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                            @Override
                            public String resolve(@NonNull Context context) {
                                final String visitType1Name = getComponentAppointments().get(0).getTypeLabel(context);
                                if (count == 2) {
                                    String visitType2Name = getComponentAppointments().get(1).getTypeLabel(context);
                                    return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments, visitType1Name, visitType2Name);
                                } else {
                                    return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments, visitType1Name, Integer.toString(count - 1));
                                }
                            }
                        });
                    }
                } else {
                    // Used when there is no visit type name and no components.
                    return new TextProvider.ResourceTextProvider(R.string.wp_appointment_visit_default_name);
                }
        }

    }

    @NonNull
    public TextProvider getHospitalVisitText() {
        return new TextProvider.ResourceTextProvider(R.string.wp_appointment_type_hospital_visit);
    }

    public void setPrimaryProvider(Provider primaryProvider) {
        this.primaryProvider = primaryProvider;
    }

    @Nullable
    public Provider getPrimaryProvider() {
        // If no primary provider was parsed and the session lacks the 2019 panel-appointments
        // feature, the first entry of providers is adopted and stored in the field. Later calls
        // then return it without checking again. With that feature on, a missing primary provider
        // stays null.
        if (primaryProvider == null && !SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.PANEL_APPOINTMENTS)) {
            if (providers.size() > 0) {
                primaryProvider = providers.get(0);
            }
        }
        return primaryProvider;
    }

    @Nullable
    public Department getPrimaryDepartment() {
        // Follows the same rule as getPrimaryProvider: without the panel-appointments feature, a
        // missing department is taken from the primary provider's department and stored. A null
        // result leaves the field null, so the next call tries again.
        if (primaryDepartment == null && !SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.PANEL_APPOINTMENTS)) {
            final Provider provider = getPrimaryProvider();
            primaryDepartment = provider == null ? null : provider.getDepartment();
        }
        return primaryDepartment;
    }

    public List<HistoryQuestionnaire> getHistoryQuestionnaires() {
        return historyQuestionnaires;
    }

    public List<Questionnaire> getQuestionnaires() {
        return questionnaires;
    }

    public List<ECheckInStep> getECheckInSteps() { return eCheckInSteps; }

    public List<String> getAdditionalActions() {
        // With components, builds a new list of this appointment's actions followed by each
        // component's actions (gathered recursively) and passes it to ListUtil.removeDuplicates,
        // with a detector that treats equal strings as duplicates. Without components, the field
        // itself is returned, so a caller that edits the result also edits this appointment.
        if (hasComponentAppointments()) {
            List<String> actions = new ArrayList<>(additionalActions);
            for (Appointment a : getComponentAppointments()) {
                actions.addAll(a.getAdditionalActions());
            }

            return ListUtil.removeDuplicates(actions, new ListUtil.IDuplicateDetector<String>() {
                @Override
                public boolean isDuplicate(String left, String right) {
                    return left.equals(right);
                }
            });
        }
        return additionalActions;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }
    public boolean canCancel() {
        // The parsed flag counts only when the organization info is active or the session has the
        // APPTCANCEL feature. Otherwise cancelling is reported as unavailable whatever the flag
        // says.
        if(isOrganizationActive() || SessionStore.hasFeature("APPTCANCEL")) {
            return canCancel;
        }
        return false;
    }

    public void setCanCancelDirect(boolean canCancelDirect) {
        this.canCancelDirect = canCancelDirect;
    }
    public boolean canCancelDirect() {
        // Follows the same gate as canCancel, but checks the APPTDIRCANCEL feature.
        if (isOrganizationActive() || SessionStore.hasFeature("APPTDIRCANCEL")) {
            return canCancelDirect;
        }
        return false;
    }
    public void setCancelRequestSent(boolean cancelRequestSent) {
        this.cancelRequestSent = cancelRequestSent;
    }
    public boolean isCancelRequestSent() {
        return cancelRequestSent;
    }
    public void setSurgery(boolean surgery) {
        this.surgery = surgery;
    }
    public boolean isSurgery() {
        // A known visit category overrides the parsed issurgery flag. Only UpcomingSurgery counts,
        // so PastSurgery returns false. The flag is consulted only while the category is Unknown.
        if (visitCategory == VisitCategory.Unknown)
            return surgery;
        else
            return visitCategory == VisitCategory.UpcomingSurgery;
    }

    public void setClinicalInformationAvailable(boolean clinicalInformationAvailable) {
        this.clinicalInformationAvailable = clinicalInformationAvailable;
    }
    public boolean isClinicalInformationAvailable() {
        return clinicalInformationAvailable;
    }
    /**
     * Sets field to determine if a clinical note is available to view for this appointment.
     */
    public void setClinicalNoteAvailable(boolean clinicalNoteAvailable){
        this.clinicalNoteAvailable = clinicalNoteAvailable;
    }
    /**
     * Gets field to determine if a clinical note is available to view for this appointment.
     */
    public boolean isClinicalNoteAvailable(){
        return clinicalNoteAvailable;
    }
    public void setConfirmStatus(ConfirmStatus confirmStatus) {
        this.confirmStatus = confirmStatus;
    }
    public ConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }
    public void setPatientInstructions(String patientInstructions) {
        this.patientInstructions = patientInstructions;
    }

    public String getCombinedPatientInstructions() {
        // For an upcoming admission that has surgical cases, the appointment's own instructions
        // are ignored. Only the cases' non-empty instructions are joined, with newlines. For
        // example, cases with "Fast", "" and "Bring ID" give those two texts on two lines, and
        // cases with no instructions give an empty string.
        if (visitCategory == VisitCategory.UpcomingAdmission && surgicalCases != null && surgicalCases.size() > 0) {
            List<String> patientInstructions = new ArrayList<>();
            for (SurgicalCase surgicalCase : surgicalCases) {
                String surgicalCaseInstruction = surgicalCase.getPatientInstructions();
                if (!TextUtil.isEmpty(surgicalCaseInstruction)) {
                    patientInstructions.add(surgicalCaseInstruction);
                }
            }
            return TextUtils.join("\n", patientInstructions);
        } else {
            return patientInstructions;
        }
    }

    /**
     * Private, so within this class it is set only by parse from the htmlpatientinstructions tag.
     * The plain-text instructions come from a separate tag and field.
     */
    private void setHtmlPatientInstructions(String htmlPatientInstructions) {
        this.htmlPatientInstructions = htmlPatientInstructions;
    }

    public String getHtmlPatientInstructions() {
        return htmlPatientInstructions;
    }
    public void setSurgeryTimeOfDay(String surgeryTimeOfDay) {
        this.surgeryTimeOfDay = surgeryTimeOfDay;
    }
    public String getSurgeryTimeOfDay() {
        return surgeryTimeOfDay;
    }
    public boolean hasPvg() {
        return hasPvg;
    }
    /**
     * Either flag makes the appointment virtual, and getEffectiveTimeZone then uses the device's
     * default zone.
     */
    public boolean isVirtualVisit() {
        return isTelemedicine() || inHomeVisit;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo) {
        this.organizationInfo = organizationInfo;
    }

    public OrganizationInfo getPrimaryOrganizationInfo() {
        // The size check calls getOrganizationInfoList, which first fills an empty list with
        // organizationInfo, so the first listed entry is what gets returned.
        return (getOrganizationInfoList().size() > 0) ? organizationInfoList.get(0) : new OrganizationInfo();
    }

    public void setOrganizationInfoList(List<OrganizationInfo> organizationInfoList) {
        // Copies the given items into the field's own list, so later changes to the caller's list
        // do not reach this appointment.
        this.organizationInfoList.clear();
        this.organizationInfoList.addAll(organizationInfoList);
    }

    public List<OrganizationInfo> getOrganizationInfoList() {
        // Changes state on read: an empty list gets organizationInfo added to it, and
        // organizationInfo is created first if it is null.
        if (organizationInfoList.size() == 0) {
            if (organizationInfo == null) organizationInfo = new OrganizationInfo();
            organizationInfoList.add(organizationInfo);
        }
        return organizationInfoList;
    }

    public boolean isDxrAppointment(){ return dxrAppointment;}

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setHasMoAvs(boolean hasMoAvs) {
        this.hasMoAvs = hasMoAvs;
    }

    public boolean hasMoAvs() {
        return hasMoAvs;
    }

    public AvsType getAvsType() {
        return avsType;
    }

    public void setAvsType(AvsType avsType) {
        this.avsType = avsType;
    }

    @NonNull
    public List<Appointment> getComponentAppointments() {
        return componentAppointments;
    }

    @Override
    public void parse(@NonNull XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        while (XmlUtils.isBeforeEndTag(parser, eventType = parser.next(), endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = TextUtil.toLowerSafe(XmlUtils.getTagName(parser));
                switch (tagName) {
                    // Both component tags replace the whole list. Each item is parsed as a full
                    // Appointment, so a component can have components of its own.
                    case "componentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtils.parseList(parser, "Appointment", "ComponentAppointments", Appointment.class).getItems());
                        break;
                    case "detailedcomponentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtils.parseList(parser, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getItems());
                        break;
                    case "csn":
                        setContactSerialNumber(parser.nextText());
                        break;
                    case "dat":
                        setDateText(parser.nextText());
                        break;
                    case "date":
                        // Both date and datetime set dateTime, so whichever of the two appears
                        // later in the XML wins.
                        setDateTime(DateFormatUtils.parseDefaultDate(parser.nextText()));
                        break;
                    case "dischargedateiso":
                        setDischargeDate(DateFormatUtils.parseDate(parser.nextText(), DateFormatUtils.DateStyle.ISO_8601));
                        break;
                    case "datetime":
                        setDateTime(DateFormatUtils.parseDate(parser.nextText(), DateFormatUtils.DateStyle.ISO_8601));
                        break;
                    case "canceldirectallowed":
                        // Boolean.valueOf returns true only for the text "true", ignoring case.
                        // Any other text, including an empty element, gives false. The same holds
                        // for every boolean tag below.
                        setCanCancelDirect(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestallowed":
                        setCanCancel(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestsent":
                        setCancelRequestSent(Boolean.valueOf(parser.nextText()));
                        break;
                    case "confirmstatus":
                        // Empty text, "0" and "3" all map to Unconfirmed. Any other unrecognised
                        // text gives null.
                        setConfirmStatus(ConfirmStatus.getEnum(parser.nextText()));
                        break;
                    case "copay":
                        // Only an element with content replaces copay. An empty copay element
                        // leaves the previous value, which is null by default.
                        if (!XmlUtils.isEmptyElement(parser)) {
                            Copay c = new Copay();
                            c.parse(parser, "copay");
                            copay = c;
                        }
                        break;
                    case "orginfo":
                        // Parses into the existing organizationInfo object, which
                        // setOrganizationInfo then stores again as the same object.
                        organizationInfo.parse(parser, "orgInfo");
                        setOrganizationInfo(organizationInfo);
                        break;
                    case "orginfolist":
                        setOrganizationInfoList(XmlUtils.parseList(parser, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems());
                        break;
                    case "primarydepartment": {
                        Department dept = new Department();
                        dept.parse(parser, "PrimaryDepartment");
                        primaryDepartment = dept;
                        break;
                    }
                    case "primaryprovider": {
                        // A new Provider is built for each tag, so a repeated primaryprovider tag
                        // replaces the earlier provider instead of merging with it.
                        Provider prov = new Provider(true);
                        prov.parse(parser, "PrimaryProvider");
                        setPrimaryProvider(prov);
                        break;
                    }
                    case "primaryprocedurename":
                        primaryProcedureName = parser.nextText();
                        break;
                    case "procedurecount":
                        // A positive value set here takes precedence in getProcedureCount over
                        // counting the procedures of the surgical cases. A value of 0 falls back
                        // to that count.
                        procedureCount = Integer.valueOf(parser.nextText());
                        break;
                    case "provider":
                    {
                        // A single provider becomes both the primary provider and the only entry
                        // of providers.
                        Provider prov = new Provider(true);
                        prov.parse(parser, "provider");
                        setPrimaryProvider(prov);
                        providers.clear();
                        providers.add(prov);
                        break;
                    }
                    case "providers":
                    {
                        // An empty list is padded with one blank Provider, so providers has at
                        // least one entry after this tag. getPrimaryProvider may then adopt that
                        // entry.
                        providers.clear();
                        providers.addAll(XmlUtils.parseList(parser, "provider", "providers", Provider.class).getItems());
                        if(providers.size() == 0)
                            providers.add(new Provider(true));
                        break;
                    }
                    case "surgerytimeofday":
                        setSurgeryTimeOfDay(parser.nextText());
                        break;
                    case "location":
                        location.parse(parser, "location");
                        break;
                    case "visitcategory":
                        // Codes are looked up with VisitCategory.valueOf(int), so an unlisted
                        // number becomes Unknown. The category then decides isSurgery and the
                        // title.
                        setVisitCategory(VisitCategory.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                    case "visittype":
                        parseVisitType(parser);
                        break;
                    case "isclinicalinformationavailable":
                        setClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isnotviewed":
                        setNotViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cases":
                        // The parsed list becomes the field directly, replacing any earlier cases.
                        // It feeds getProcedureCount and getCombinedPatientInstructions.
                        surgicalCases = XmlUtils.parseList(parser, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                        break;
                    case "isclinicalnoteavailable":
                        setClinicalNoteAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "issurgery":
                        setSurgery(Boolean.valueOf(parser.nextText()));
                        break;
                    case "istimenull":
                        setTimeNull(Boolean.valueOf(parser.nextText()));
                        break;
                    case "patientinstruction":
                        // Carriage returns are stripped, leaving only the other line-break
                        // characters in the plain-text instructions.
                        setPatientInstructions(TextUtil.removeCarriageReturns(parser.nextText()));
                        break;
                    case "htmlpatientinstructions":
                        setHtmlPatientInstructions(parser.nextText());
                        break;
                    case "istelemedicine":
                        telemedicine = Boolean.valueOf(parser.nextText());
                        break;
                    case "isondemand":
                        onDemand = Boolean.valueOf(parser.nextText());
                        break;
                    case "vendorid":
                        // A non-numeric value becomes 0 here, while the constructor default of -1
                        // marks an appointment that had no vendorid tag at all.
                        try { vendorId = Integer.valueOf(parser.nextText()); } catch (NumberFormatException ex) { vendorId = 0; }
                        break;
                    case "fdiid":
                        try { fdiId = Integer.valueOf(parser.nextText()); } catch (NumberFormatException ex) { fdiId = 0; }
                        break;
                    case "waitingroomfdiid":
                        try { waitingRoomFdiId = Integer.valueOf(parser.nextText()); } catch (NumberFormatException ex) { waitingRoomFdiId = 0; }
                        break;
                    case "evisit":
                        // hasEVisit is set to true only together with a parsed e-visit. An empty
                        // element leaves both fields as they were.
                        if (!XmlUtils.isEmptyElement(parser)) {
                            hasEVisit = true;
                            eVisit = EVisitParser.parse(parser, "evisit");
                        }
                        break;
                    case "earlystartduration":
                        try { earlyStartDuration = Integer.valueOf(parser.nextText()); } catch (NumberFormatException ex) { earlyStartDuration = 0; }
                        break;
                    case "depttimezone":
                        setDepartmentTimeZone(parser.nextText());
                        break;
                    case "istimetbd":
                        timeTbd = Boolean.valueOf(parser.nextText());
                        break;
                    case "canaddtowaitlist":
                        canAddToWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "canjoinvideovisit":
                        canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "barcodekey":
                        barcodeKey = parser.nextText();
                        break;
                    case "echeckinstatus":
                        try {
                            // The status is sent as a numeric code. Non-numeric text and unknown
                            // numbers both end as Unknown.
                            eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(parser.nextText()).intValue());
                        } catch (NumberFormatException ex) {
                            eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    case "arrivaldatetime":
                        arrivalDateTime = DateFormatUtils.parseDate(parser.nextText(), DateFormatUtils.DateStyle.ISO_8601);
                        break;
                    case "barcode":
                        // The tag's text is turned into bytes by TextViewUtils.decodeBytes.
                        // getBarcodeImage later decodes those bytes as an image.
                        barcode = TextViewUtils.decodeBytes(parser.nextText());
                        break;
                    case "candisplayduration":
                        canDisplayDuration = Boolean.valueOf(parser.nextText());
                        break;
                    case "duration":
                    // Both tag names fill the same duration field. Non-numeric text gives 0.
                    case "durationminutes":
                        try { duration = Integer.valueOf(parser.nextText()); } catch (NumberFormatException ex) { duration = 0; }
                        break;
                    case "historyquestionnaires":
                        historyQuestionnaires.clear();
                        historyQuestionnaires.addAll(XmlUtils.parseList(parser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                        break;
                    case "questionnaires":
                        questionnaires.clear();
                        questionnaires.addAll(XmlUtils.parseList(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                        break;
                    case "echeckinsteps":
                        eCheckInSteps.clear();
                        eCheckInSteps.addAll(XmlUtils.parseList(parser, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getItems());
                        break;
                    case "haspdfsnapshot":
                        setHasPdfSnapshot(Boolean.valueOf(parser.nextText()));
                        break;
                    case "earlyarrivalreason":
                        // The reason arrives as HTML and is stored as plain text.
                        earlyArrivalReason = TextUtil.fromHtmlToText(parser.nextText());
                        break;
                    case "isonwaitlist":
                        onWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "areadditionalstepsrequired":
                        additionalStepsRequired = Boolean.valueOf(parser.nextText());
                        break;
                    case "canreschedule":
                        canReschedule = Boolean.valueOf(parser.nextText());
                        break;
                    case "cannotjoinreason":
                        cannotJoinReason = InitVideoResponse.CannotJoinReason.getEnum(Integer.valueOf(parser.nextText()));
                        break;
                    case "arrivalstatus":
                        try {
                            // The text is read as a number. An unknown number or non-numeric text
                            // gives DEFAULT.
                            arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    case "haspvg":
                        hasPvg = Boolean.valueOf(parser.nextText());
                        break;
                    case "isinhomevisit":
                        inHomeVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "additionalactions":
                        additionalActions.clear();
                        // The list is cleared first, so a repeated tag replaces the actions.
                        // parseStringList receives the current event type so it starts from this
                        // start tag.
                        XmlUtils.parseStringList(parser, eventType, additionalActions, "AdditionalActions");
                        break;
                    case "isdxrappointment":
                        dxrAppointment = Boolean.valueOf(parser.nextText());
                        break;
                    case "referenceid":
                        setReferenceId(parser.nextText());
                        break;
                    case "hasmoavs":
                        setHasMoAvs(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isnoshow":
                        setNoShow(Boolean.valueOf(parser.nextText()));
                        break;
                    case "leftwithoutseen":
                        setLeftWithoutSeen(Boolean.valueOf(parser.nextText()));
                        break;
                    case "iscanceled":
                        setCanceled(Boolean.valueOf(parser.nextText()));
                        break;
                    case "avstype":
                        setAvsType(AvsType.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                }
            }
        }
    }

    public Copay getCopay() {
        return copay;
    }

    @Override
    public int hashCode() {
        // The hash depends on dateText alone; for example, a null dateText always hashes to 31 * 1
        // + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dateText == null) ? 0 : dateText.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The checks run in this order. If both sides have non-blank organization IDs and they
        // differ, the result is false. Next, contact serial numbers decide when both sides have
        // one. Otherwise date texts decide when both exist. Two null date texts count as equal,
        // and any other mix is unequal. For example, equal serial numbers with organization IDs
        // "A" and "B" give false, and a serial number on one side only with equal date texts gives
        // true.
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof Appointment) {
            Appointment appt = (Appointment)obj;
            String csn = appt.getContactSerialNumber();
            String datText = appt.getDateText();
            String appointmentOrgId = null;
            // The other appointment is judged by its first-listed organization info, while this
            // one is judged by its organizationInfo field.
            if (appt.getPrimaryOrganizationInfo() != null) {
                appointmentOrgId = appt.getPrimaryOrganizationInfo().getId();
            }
            //If the organization ID exists on both local and passed-in versions the two must match, otherwise we've already determined it can't be equal
            if (organizationInfo != null && organizationInfo.getId() != null && !StringUtils.isNullOrWhiteSpace(organizationInfo.getId()) && !StringUtils.isNullOrWhiteSpace(appointmentOrgId) && !organizationInfo.getId().equals(appointmentOrgId)) {
                return false;
            }
            //If both complex fields are present then just compare those, otherwise we want to fall back on non-complex fields (dateText)
            if (csn != null && contactSerialNumber != null) {
                return csn.equals(contactSerialNumber);
            } else if (datText != null && dateText != null) {
                return datText.equals(dateText);
            } else if (datText == null && dateText == null) {
                return true;
            }
        }
        return false;
    }

    public boolean isTelemedicine() {
        return telemedicine;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getFdiId() {
        return fdiId;
    }

    public int getWaitingRoomFdiId() {
        return waitingRoomFdiId;
    }

    public boolean hasEVisitFlag() {
        return hasEVisit;
    }

    public EVisit getEVisit() {
        return eVisit;
    }

    public void setDepartmentTimeZone(String departmentTimeZone) {
        this.departmentTimeZone = departmentTimeZone;
    }

    /**
     * Cached result of getTimeZone. It is not parceled, so an unparceled copy computes it again.
     */
    private TimeZone timeZone;
    /**
     * The zone is chosen in this order: the location's zone ID, then the department time zone
     * text, then the primary department's zone, then the device default. The result is stored on
     * the first call and returned from then on, so fields changed later are not picked up.
     * TimeZone.getTimeZone returns GMT for an ID it does not recognise.
     */
    public TimeZone getTimeZone() {
        if (timeZone == null) {
            if (!TextUtil.isEmpty(location.getTimeZoneId())) {
                timeZone = TimeZone.getTimeZone(location.getTimeZoneId());
            } else if (!TextUtil.isEmpty(departmentTimeZone)) {
                timeZone = TimeZone.getTimeZone(departmentTimeZone);
            } else if (getPrimaryDepartment() != null && getPrimaryDepartment().getTimeZone() != null) {
                timeZone = getPrimaryDepartment().getTimeZone();
            } else {
                timeZone = TimeZone.getDefault();
            }
        }

        return timeZone;
    }

    public boolean canJoinVideoVisit() {
        return canJoinVideoVisit;
    }

    public boolean isOnDemand() {
        return onDemand;
    }

    public InitVideoResponse.CannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }

    public boolean isTimeTbd() {
        // A surgery time-of-day text overrides the TBD flag, so an appointment with "AM" text is
        // never reported as TBD.
        if (timeTbd && surgeryTimeOfDay != null && !surgeryTimeOfDay.isEmpty()) {
            return false;
        } else {
            return timeTbd;
        }
    }

    public boolean canAddToWaitList() {
        return canAddToWaitList;
    }

    public String getBarcodeKey() {
        return barcodeKey;
    }

    public void setOnWaitList(boolean onWaitList) {
        this.onWaitList = onWaitList;
    }

    public boolean isOnWaitList() {
        return onWaitList;
    }

    public void setHasPdfSnapshot(boolean hasPdfSnapshot) {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    public void setWaitListEntry(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    public ECheckInStatus getAggregateECheckInStatus() {
        // With components, only those that AppointmentHelper.isCheckInEnabled accepts are
        // considered, and each is asked for its own aggregate status, recursively. Without
        // components, the appointment's own parsed status is returned.
        if (hasComponentAppointments()) {
            List<Appointment> eligibleAppointments = ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean apply(Appointment source) {
                    return AppointmentHelper.isCheckInEnabled(source);
                }
            });

            // ListUtil.filter may yield null or an empty list. Either way, no eligible component
            // means Unknown.
            if (eligibleAppointments == null || eligibleAppointments.size() == 0) {
                return ECheckInStatus.Unknown;
            } else {
                boolean allCompleted = true;
                boolean hasInProgress = false;
                boolean hasNotStarted = false;

                for (Appointment component : eligibleAppointments) {
                    switch (component.getAggregateECheckInStatus()) {
                        case InProgress:
                            allCompleted = false;
                            hasInProgress = true;
                            break;
                        case NotStarted:
                            allCompleted = false;
                            hasNotStarted = true;
                            break;
                        case Completed:
                            break;
                        default:
                            allCompleted = false;
                            break;
                    }
                }

                // Precedence: Completed only if every eligible component is Completed; otherwise
                // InProgress if any is in progress, then NotStarted if any has not started, else
                // Unknown. For example, Completed plus NotStarted gives NotStarted, Completed plus
                // InProgress plus NotStarted gives InProgress, and NotNeeded alone gives Unknown.
                if (allCompleted) {
                    return ECheckInStatus.Completed;
                }

                if (hasInProgress) {
                    return ECheckInStatus.InProgress;
                }

                if (hasNotStarted) {
                    return ECheckInStatus.NotStarted;
                }

                return ECheckInStatus.Unknown;
            }
        }

        return eCheckInStatus;
    }

    public Date getArrivalDateTime() {
        return arrivalDateTime;
    }

    public VisitCategory getVisitCategory() {
        return visitCategory;
    }

    public void setVisitCategory(VisitCategory visitCategory) {
        this.visitCategory = visitCategory;
    }

    public Boolean getCanDisplayDuration() {
        return canDisplayDuration;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getEarlyArrivalReason() {
        return earlyArrivalReason;
    }

    public Bitmap getBarcodeImage() {
        // RGB_565 stores two bytes per pixel. Turning off dithering and density scaling keeps the
        // barcode's pixels exactly as encoded. BitmapFactory returns null when the bytes are not
        // an image, which includes the empty array left by a parcelled null barcode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        return BitmapFactory.decodeByteArray(barcode, 0, barcode.length, options);
    }

    public boolean isAdditionalStepsRequired() {
        return additionalStepsRequired;
    }

    public boolean canReschedule() {
        return canReschedule;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isDepartmentFlagged() {
        // The answer comes from the primary department's geolocation-disabled setting. It is false
        // when there is no department.
        if (getPrimaryDepartment() != null) {
            return getPrimaryDepartment().isGeolocationDisabled();
        }
        return false;
    }

    public LatLng getDepartmentLatLng() {
        // Both a primary provider and a primary department must be present. Otherwise the
        // coordinates default to (0, 0).
        if (getPrimaryProvider() != null && getPrimaryDepartment() != null) {
            return getPrimaryDepartment().getLatLng();
        }
        return new LatLng(0,0);
    }

    public int getDepartmentDistanceLimit(){
        // Needs the same two objects as getDepartmentLatLng. Without them the limit defaults to
        // 100.
        if (getPrimaryProvider() != null && getPrimaryDepartment() != null) {
            return getPrimaryDepartment().getRadius();
        }
        return 100;
    }

    public ArrivalStatus getArrivalStatus() {
        return arrivalStatus;
    }

    public boolean isOrganizationActive() {
        // Reads the organizationInfo field, not the organization list. It gates canCancel and
        // canCancelDirect.
        return organizationInfo != null && organizationInfo.isActive();
    }

    public AppointmentLocation getLocation() {
        return location;
    }

    public boolean isNotViewed() {
        return notViewed;
    }

    public void setNotViewed(boolean notViewed) {
        this.notViewed = notViewed;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public int getProcedureCount() {
        // A positive parsed count wins. Otherwise the procedures of all surgical cases are added
        // up, and primaryProcedureName is set whenever the running total is exactly 1 after a
        // case. For example, cases with 1 and 1 procedures give 2 and name the first case's
        // procedure, while cases with 0 and 2 give 2 and set no name.
        if (procedureCount > 0)
            return procedureCount;
        else if (!getSurgicalCases().isEmpty()) {
            int procedureCount = 0;
            for (SurgicalCase surgicalCase : surgicalCases) {
                List<SurgicalProcedure> surgicalProcedures = surgicalCase.getProcedures();
                if (surgicalProcedures != null) {
                    procedureCount += surgicalProcedures.size();
                    if (procedureCount == 1)
                        primaryProcedureName = surgicalProcedures.get(0).getName();
                }
            }
            return procedureCount;
        } else
            return 0;
    }

    public boolean isNoShow() {
        return noShow;
    }

    public void setNoShow(boolean noShow) {
        this.noShow = noShow;
    }

    public boolean isLeftWithoutSeen() {
        return leftWithoutSeen;
    }

    public void setLeftWithoutSeen(boolean leftWithoutSeen) {
        this.leftWithoutSeen = leftWithoutSeen;
    }

    @NonNull
    public List<SurgicalCase> getSurgicalCases() {
        // Replaces a null list with an empty one, so callers can iterate the result without a null
        // check.
        if (surgicalCases == null)
            surgicalCases = new ArrayList<>();
        return surgicalCases;
    }

    public boolean isAdmissionOrLD() {
        // Covers upcoming admissions, upcoming deliveries and past admissions, but none of the
        // other past categories.
        return visitCategory == VisitCategory.UpcomingAdmission || visitCategory == VisitCategory.UpcomingLD || visitCategory == VisitCategory.PastAdmission;
    }

    public boolean isUpcomingED() {
        return visitCategory == VisitCategory.UpcomingED;
    }

    /** Virtual visits use the device's default time zone; other appointments use
     * getTimeZone(), falling back to the default time zone if that is null. **/
    @NonNull
    public TimeZone getEffectiveTimeZone() {
        if (isVirtualVisit()) {
            return TimeZone.getDefault();
        } else {
            TimeZone timeZone = getTimeZone();
            if (timeZone == null) {
                return TimeZone.getDefault();
            } else {
                return timeZone;
            }
        }
    }

    /**
     * True when at least one component appointment exists. This switches the derived getters to
     * component-based answers.
     */
    public boolean hasComponentAppointments() { return componentAppointments.size() > 0; }

    public boolean hasMultipleComponents() {
        return getComponentAppointments().size() > 1;
    }

    @Nullable
    public String getLocationName() {
        // With components, the first component that has a location name supplies it, searched
        // recursively, and this appointment's own department and provider are not consulted.
        // Without components, the department's phone is preferred over the provider's phone.
        if (hasComponentAppointments()) {
            for (Appointment componentAppointment: getComponentAppointments()) {
                // hasLocationName works out the component's value once to test it, and
                // getLocationName works it out again to return it. If no component has non-blank
                // text, the method falls through and returns null.
                if (componentAppointment.hasLocationName()) {
                    return componentAppointment.getLocationName();
                }
            }
        } else {
            Department primaryDepartment = getPrimaryDepartment();
            Provider primaryProvider = getPrimaryProvider();

            if (primaryDepartment != null && !StringUtils.isNullOrWhiteSpace(primaryDepartment.getPhone())) {
                return primaryDepartment.getPhone();
            } else if (primaryProvider != null && !StringUtils.isNullOrWhiteSpace(primaryProvider.getPhone())) {
                return primaryProvider.getPhone();
            }
        }

        return null;
    }

    public boolean hasLocationName() {
        // Null, empty and whitespace-only text all count as having no location name.
        return !StringUtils.isNullOrWhiteSpace(getLocationName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes values in the order the Parcel constructor reads them. surgicalCases,
        // arrivalStatus, additionalActions, procedureCount, primaryProcedureName and the cached
        // timeZone are not written, so an unparceled copy has their defaults.
        dest.writeTypedList(componentAppointments);
        dest.writeString(dateText);
        dest.writeString(contactSerialNumber);
        dest.writeParcelable(visitType, flags);
        dest.writeString(displayName);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(historyQuestionnaires);
        dest.writeTypedList(questionnaires);
        dest.writeTypedList(eCheckInSteps);
        // A null status is written as an empty string, which the reader turns back into null.
        dest.writeString(confirmStatus == null ? "" : confirmStatus.name());
        dest.writeString(patientInstructions);
        dest.writeString(htmlPatientInstructions);
        dest.writeString(surgeryTimeOfDay);
        // Array positions must match the reader's indexes. The constant false at slot 5 keeps the
        // later flags at the positions the reader expects.
        final boolean[] boolArray = new boolean[]{
                timeNull,
                canCancel,
                canCancelDirect,
                cancelRequestSent,
                surgery,
                false,
                clinicalInformationAvailable,
                telemedicine,
                canJoinVideoVisit,
                timeTbd,
                canAddToWaitList,
                hasPdfSnapshot,
                canDisplayDuration,
                onWaitList,
                additionalStepsRequired,
                canReschedule,
                flagged,
                hasPvg,
                inHomeVisit,
                onDemand,
                notViewed,
                canceled,
                noShow,
                leftWithoutSeen,
                hasMoAvs,
                dxrAppointment,
                clinicalNoteAvailable,
                hasEVisit
        };
        dest.writeBooleanArray(boolArray);

        // -1 stands for a null date. The reader treats any value that is not positive as null.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
        dest.writeLong(dischargeDate == null ? -1 : dischargeDate.getTime());

        dest.writeParcelable(copay, flags);

        dest.writeString(departmentTimeZone);
        dest.writeTypedList(providers);
        dest.writeParcelable(waitListEntry, flags);

        dest.writeInt(eCheckInStatus.getValue());

        dest.writeLong(arrivalDateTime != null ? arrivalDateTime.getTime() : -1);

        // The length goes first so the reader can size its array, and a null barcode is sent as
        // length 0 with an empty array.
        dest.writeInt(barcode == null ? 0 : barcode.length);
        dest.writeByteArray(barcode == null ? new byte[0] : barcode);
        dest.writeInt(duration);
        dest.writeString(earlyArrivalReason);
        dest.writeString(barcodeKey);
        dest.writeInt(cannotJoinReason.getValue());
        dest.writeInt(vendorId);
        dest.writeInt(fdiId);
        dest.writeInt(waitingRoomFdiId);
        dest.writeInt(earlyStartDuration);

        dest.writeParcelable(organizationInfo, flags);
        dest.writeTypedList(organizationInfoList);
        dest.writeString(referenceId);
        dest.writeInt(visitCategory.getValue());
        dest.writeParcelable(location, flags);
        dest.writeInt(avsType.getValue());

        dest.writeParcelable(eVisit, flags);
    }

    /**
     * Rebuilds appointments through the Parcel constructor. readTypedList uses it for component
     * appointments as well.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public enum VisitCategory {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        VisitCategory(int value) { _value = value; }

        /**
         * Overloads the enum's built-in valueOf(String) with a lookup by numeric code. Any
         * unlisted code, such as 12, returns Unknown.
         */
        public static VisitCategory valueOf(int value) {
            VisitCategory[] categories = values();
            for (VisitCategory category : categories) {
                if (category._value == value)
                    return category;
            }
            return Unknown;
        }
        public int getValue() { return _value; }
        private int _value;
    }

    public enum ArrivalStatus {
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2);

        private int _value;

        ArrivalStatus(int i) {
            _value = i;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any unlisted code, such as 5, returns DEFAULT.
         */
        public static ArrivalStatus valueOf(int status) {
            for(ArrivalStatus arrivalStatus : values()) {
                if(arrivalStatus.getValue() == status) {
                    return arrivalStatus;
                }
            }

            return DEFAULT;
        }
    }

    public enum AvsType {
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        private int _value;

        AvsType(int i) {
            _value = i;
        }

        public int getValue() { return _value; }

        /**
         * Any unlisted code, such as 9, returns Unknown.
         */
        public static AvsType valueOf(int type) {
            for(AvsType avsType : values()) {
                if(avsType.getValue() == type) {
                    return avsType;
                }
            }

            return Unknown;
        }
    }

    public enum ConfirmStatus {
        Unconfirmed(0),
        Confirmed(1),
        CannotBeConfirmed(2);

        /**
         * The argument is not stored. getEnum maps codes by comparing strings, and the parcel
         * carries the constant's name.
         */
        ConfirmStatus(int i) {
        }

        /**
         * Returns the <code>ConfirmStatus</code> matching the given string value.
         * If no value matches what is passed, <code>null</code> is returned.
         * @param value Key for finding the correct enum value
         * @return The instance of the enum that matches the given value; null for no match
         */
        public static ConfirmStatus getEnum(String value) {
            // Empty text and "3" both map to Unconfirmed, while "7" or any other unknown text
            // gives null.
            if (TextUtil.isEmpty(value) || value.equals("0")) {
                return Unconfirmed;
            } else if (value.equals("1")) {
                return Confirmed;
            } else if (value.equals("2")) {
                return CannotBeConfirmed;
            } else if (value.equals("3")) {
                return Unconfirmed;
            }

            return null;
        }
    }

    public enum ECheckInStatus {
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int value;
        ECheckInStatus(int i) { value = i; }

        public int getValue() { return value; }

        /**
         * Matches by numeric code. Since no constant uses 0, a 0 maps to Unknown, and so does any
         * other unlisted code.
         */
        public static ECheckInStatus valueOf(int status) {
            for(ECheckInStatus eCheckInStatus : values()) {
                if(eCheckInStatus.getValue() == status) {
                    return eCheckInStatus;
                }
            }

            return Unknown;
        }
    }
}
