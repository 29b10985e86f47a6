/*
 * Models an appointment that Gson reads from JSON through its SerializedName keys and that can
 * travel between Android components as a Parcel. An appointment may hold component appointments of
 * the same type. When any exist, getStatus, getActiveComponentCsn and getProvider derive their
 * answers from those components; otherwise they fall back to the appointment's own fields. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. Times are
 * reported in the zone from timeZoneSource, which starts as the device zone and can be replaced
 * with setTimeZoneSource.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Appointment2 implements ToDoItem2, Parcelable {
    @SerializedName("CSN")
    private String csn;

    @SerializedName("VisitType")
    private NamedItem visitType;

    @SerializedName("Providers")
    private final ArrayList<ContactInfo> providers;

    @SerializedName("orgInfo")
    private OrgInfo orgInfo;

    @SerializedName("PrimaryDepartment")
    private Department primaryDepartment;

    @SerializedName("SurgeryTimeOfDay")
    private String surgeryTimeOfDay;

    @SerializedName("IsSurgery")
    private boolean isSurgery;

    @SerializedName("IsTelemedicine")
    private boolean isTelemedicine;

    @SerializedName("IsTimeTBD")
    private boolean isTimeTbd;

    @SerializedName("IsOnDemand")
    private boolean isOnDemand;

    @SerializedName("AreAdditionalStepsRequired")
    private boolean areAdditionalStepsRequired;

    @SerializedName("DateTime")
    private Date dateTime;

    @SerializedName("ECheckInStatus")
    private int eCheckInStatus;

    @SerializedName("BarcodeKey")
    private String barcodeKey;

    @SerializedName("EVisit")
    private EVisit eVisit;

    @SerializedName("PrimaryProvider")
    private ContactInfo primaryProvider;

    @SerializedName("ComponentAppointments")
    private ArrayList<Appointment2> componentAppointments;

    /**
     * Has no SerializedName and is not written to the Parcel, so both constructors reset it to the
     * device zone.
     */
    private TimeZoneOption timeZoneSource;

    /**
     * Starts with empty nested objects and lists, so getters can call into them without null
     * checks.
     */
    public Appointment2() {
        timeZoneSource = TodoDisplayHelper.nowInDeviceZone();
        visitType = new NamedItem();
        primaryProvider = null;
        providers = new ArrayList<>(1);
        orgInfo = new OrgInfo();
        primaryDepartment = new Department();
        componentAppointments = new ArrayList<>();
    }

    /**
     * providers, orgInfo and timeZoneSource are not part of the parcel, so a rebuilt appointment
     * keeps the empty defaults set here.
     */
    public Appointment2(Parcel in) {
        timeZoneSource = TodoDisplayHelper.nowInDeviceZone();
        visitType = new NamedItem();
        providers = new ArrayList<>(1);
        orgInfo = new OrgInfo();
        primaryDepartment = new Department();
        componentAppointments = new ArrayList<>();
        csn = in.readString();
        surgeryTimeOfDay = in.readString();
        // The five flags travel as one boolean array, and its index order must match the array
        // built in writeToParcel.
        boolean[] vals = new boolean[5];
        in.readBooleanArray(vals);
        isSurgery = vals[0];
        isTelemedicine = vals[1];
        isTimeTbd = vals[2];
        isOnDemand = vals[3];
        areAdditionalStepsRequired = vals[4];

        long l = in.readLong();
        // writeToParcel stores -1 for a missing date, and any value not above zero leaves dateTime
        // null.
        if (l > 0) {
            dateTime = new Date(l);
        }
        eCheckInStatus = in.readInt();
        barcodeKey = in.readString();

        eVisit = in.readParcelable(EVisit.class.getClassLoader());
        primaryProvider = in.readParcelable(ContactInfo.class.getClassLoader());
        visitType = in.readParcelable(NamedItem.class.getClassLoader());
        primaryDepartment = in.readParcelable(Department.class.getClassLoader());
        // Components are read with this class's own CREATOR, so nested components unparcel
        // recursively.
        in.readTypedList(componentAppointments, CREATOR);
    }

    public static final Creator<Appointment2> CREATOR= new Creator<Appointment2>() {
        @Override
        public Appointment2 createFromParcel(Parcel source) {
            return new Appointment2(source);
        }

        @Override
        public Appointment2[] newArray(int size) {
            return new Appointment2[size];
        }
    };

    public Date getDateTime() {
        return dateTime;
    }

    public void setTimeZoneSource(TimeZoneOption timeZoneSource) {
        this.timeZoneSource = timeZoneSource;
    }

    @Override
    public boolean isSameTask(ToDoItem2 item) {
        // Always false, so an appointment never counts as the same task as another to-do item.
        return false;
    }

    public String getCsn() {
        return csn;
    }

    public String getActiveComponentCsn() {
        // Without components, the appointment's own CSN is the active one.
        if (getComponentCount() == 0) {
            return getCsn();
        }

        ArrayList<Appointment2> sortedComponents = sortedComponentAppointments();

        // Walks the components in date order and returns the first one still in progress or not
        // started. For components dated Mon COMPLETED, Tue NOT_STARTED and Wed IN_PROGRESS, the
        // Tuesday CSN wins. Returns null when every component is in some other state.
        for (Appointment2 component: sortedComponents) {
            switch (component.getStatus()) {
                case IN_PROGRESS:
                case NOT_STARTED:
                    return component.getCsn();
            }
        }

        return null;
    }

    public String getVisitType() {
        // Replaces a missing visit type, or one without a name, with a fresh NamedItem before
        // reading its name.
        if (visitType == null || visitType.getName() == null) {
            visitType = new NamedItem();
        }
        return visitType.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getComponentCount() {
        return componentAppointments.size();
    }

    public ArrayList<Appointment2> getComponentAppointments() {
        return componentAppointments;
    }

    public ContactInfo getProvider() {
        // The appointment's own first provider wins. Otherwise the first component's provider is
        // used, which may itself come from that component's own components.
        if (providers != null && providers.size() > 0) {
            return providers.get(0);
        }

        if (getComponentCount() > 0 && componentAppointments.get(0) != null && componentAppointments.get(0).getProvider() != null) {
            return componentAppointments.get(0).getProvider();
        }

        return null;
    }

    public ContactInfo getPrimaryProvider() {
        return primaryProvider;
    }

    public String getPrimaryDepartmentName() {
        if (primaryDepartment != null && primaryDepartment.getName() != null) {
            return primaryDepartment.getName();
        }

        // Returns an empty string rather than null when there is no department name.
        return "";
    }

    public boolean isSurgery() {
        return isSurgery;
    }

    public boolean isTelemedicine() {
        return isTelemedicine;
    }

    public TimeZone getTimeZone() {
        // Depends on timeZoneSource, which both constructors set unless setTimeZoneSource was
        // later given null.
        return timeZoneSource.getTimeZone();
    }

    public boolean isOnDemand() {
        return isOnDemand;
    }

    public boolean isTimeTbd() {
        return isTimeTbd;
    }

    /**
     * True when no date has been set for the appointment yet.
     */
    public boolean isDateTbd() {
        return dateTime == null;
    }

    /**
     * Telemedicine visits are held wherever the patient is, so their times are shown in the
     * device's time zone.
     */
    public boolean usesDeviceTimeZone() {
        return isTelemedicine;
    }

    /**
     * The names of the component appointments' providers, distinct and in component order, joined
     * with ", ". Null when no component has a named provider.
     */
    public String getProviderSummary() {
        ArrayList<String> names = new ArrayList<>();
        for (Appointment2 component : componentAppointments) {
            ContactInfo provider = component != null ? component.getProvider() : null;
            if (provider != null && provider.getName() != null && !names.contains(provider.getName())) {
                names.add(provider.getName());
            }
        }
        return names.isEmpty() ? null : TodoDisplayHelper.StringJoinHelper.joinWithSeparator(names, ", ");
    }

    public OrgInfo getOrgInfo() {
        return orgInfo;
    }

    public AppointmentStatus getStatus() {
        // Without components, the stored check-in code maps directly to a status, and unmatched
        // codes give UNKNOWN.
        if (getComponentCount() == 0) {
            return AppointmentStatus.valueOf(eCheckInStatus);
        }

        ArrayList<AppointmentStatus> statuses = collectComponentStatuses();

        if (statuses.size() == 0) {
            // Reached when there are components but none is in one of the four tracked states, for
            // example when all are NOT_OFFERED or NOT_NEEDED.
            return AppointmentStatus.NOT_YET_AVAILABLE;
        }

        boolean allCompleted = true;
        boolean someNotStarted = false;
        boolean someInProgress = false;
        for (AppointmentStatus internalStatus : statuses) {
            switch (internalStatus) {
                case IN_PROGRESS:
                    someInProgress = true;
                    allCompleted = false;
                    break;
                case NOT_STARTED:
                    someNotStarted = true;
                    allCompleted = false;
                    break;
                case NOT_YET_AVAILABLE:
                    someNotStarted = true;
                    allCompleted = false;
                    break;
                case COMPLETED:
                    break;
                default:
                    allCompleted = false;
                    break;
            }
        }

        // Precedence is COMPLETED only if every tracked component finished, then IN_PROGRESS if
        // any is in progress, then NOT_STARTED. For [COMPLETED, NOT_YET_AVAILABLE], the loop
        // clears allCompleted and sets someNotStarted, giving NOT_STARTED.
        if (allCompleted) {
            return AppointmentStatus.COMPLETED;
        }
        if (someInProgress) {
            return AppointmentStatus.IN_PROGRESS;
        }
        if (someNotStarted) {
            return AppointmentStatus.NOT_STARTED;
        }

        return AppointmentStatus.UNKNOWN;
    }

    public EVisit getEVisit() {
        return eVisit;
    }

    public boolean hasEVisit() {
        return eVisit != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        dest.writeString(surgeryTimeOfDay);

        dest.writeBooleanArray( new boolean[] {
                isSurgery,
                isTelemedicine,
                isTimeTbd,
                isOnDemand,
                areAdditionalStepsRequired
        });
        // -1 marks a missing date for the Parcel constructor.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
        dest.writeInt(eCheckInStatus);
        dest.writeString(barcodeKey);

        dest.writeParcelable(eVisit, flags);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(visitType, flags);
        dest.writeParcelable(primaryDepartment, flags);
        // The order of writes here defines the parcel layout that the Parcel constructor reads
        // back.
        dest.writeTypedList(componentAppointments);
    }

    /**
     * Keeps only IN_PROGRESS, NOT_STARTED, NOT_YET_AVAILABLE and COMPLETED statuses, in component
     * order. Each component's status is itself derived from its own components when it has any.
     */
    private ArrayList<AppointmentStatus> collectComponentStatuses() {
        ArrayList<AppointmentStatus> statuses = new ArrayList<>();

        for (Appointment2 component : componentAppointments) {
            switch (component.getStatus()) {
                case IN_PROGRESS:
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                case COMPLETED:
                    statuses.add(component.getStatus());
                    break;
                default:
                    break;
            }
        }

        return statuses;
    }

    private ArrayList<Appointment2> sortedComponentAppointments() {
        // Sorts a copy, so componentAppointments keeps its original order.
        ArrayList<Appointment2> components = new ArrayList<>(componentAppointments);
        Collections.sort(components, new Comparator<Appointment2>() {
            @Override
            public int compare(Appointment2 o1, Appointment2 o2) {
                // Earliest date first, compared through each component's dateTime.
                return o1.getDateTime().compareTo(o2.getDateTime());
            }
        });
        return components;
    }

    public enum AppointmentStatus {
        UNKNOWN(-1),
        NOT_OFFERED(1),
        NOT_YET_AVAILABLE(2),
        NOT_STARTED(3),
        IN_PROGRESS(4),
        COMPLETED(5),
        NOT_NEEDED(6);

        private int value;

        AppointmentStatus(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in name lookup with a search by numeric code. 4 gives IN_PROGRESS,
         * while 0 or 7 match nothing and give UNKNOWN.
         */
        public static AppointmentStatus valueOf(int value) {
            for (AppointmentStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }
    }
}
