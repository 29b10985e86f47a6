/*
 * Models one care team provider that Gson decodes from the JSON keys in its @SerializedName
 * annotations and that Android components pass around as a Parcelable. Its role, specialty and
 * department arrays drive the display text: getRolesText and isPcp scan the roles, and
 * getSpecialtyName falls back from the first role to the first specialty and then to the first
 * department. The permission flags are exposed to the appointment and message components.
 * getSortOptions supplies the comparators that ProviderListFilter applies to the list. The parcel
 * constructor and writeToParcel share one field order, and both must keep it.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class CareTeamProvider extends ProviderSummary
        implements CareTeamListItem,
        IAppointmentComponentAPI.IAppointmentProvider,
        IMessageComponentAPI.IMessageProvider {

    /**
     * Each of the three arrays is null when its key is absent from the JSON, and every reader in
     * this class checks for null before using it.
     */
    @SerializedName("ProviderRoles")
    @Nullable
    private final ProviderRole[] providerRoles;
    @SerializedName("Specialties")
    @Nullable
    private final ProviderSpecialty[] specialties;
    @SerializedName("Departments")
    @Nullable
    private final ProviderDepartment[] departments;

    @SerializedName("CanMessage")
    private final boolean canMessage;
    @SerializedName("CanRequestAppointment")
    private final boolean canRequestAppointment;
    @SerializedName("IsNewSchedulingEnabled")
    private final boolean newSchedulingEnabled;
    @SerializedName("CanDirectSchedule")
    private final boolean canDirectSchedule;

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass has
     * consumed its own part. Reordering either side shifts every later read onto the wrong bytes.
     */
    private CareTeamProvider(Parcel in) {
        super(in);
        providerRoles = in.createTypedArray(ProviderRole.CREATOR);
        specialties = in.createTypedArray(ProviderSpecialty.CREATOR);
        departments = in.createTypedArray(ProviderDepartment.CREATOR);
        // Each flag travels as a single byte, 1 for true and 0 for false, so any nonzero byte
        // reads back as true.
        canMessage = in.readByte() != (byte)0;
        canRequestAppointment = in.readByte() != (byte)0;
        newSchedulingEnabled = in.readByte() != (byte)0;
        canDirectSchedule = in.readByte() != (byte)0;
    }

    public static final Creator<CareTeamProvider> CREATOR = new Creator<CareTeamProvider>() {
        @Override
        public CareTeamProvider createFromParcel(Parcel in) {
            return new CareTeamProvider(in);
        }

        @Override
        public CareTeamProvider[] newArray(int size) {
            return new CareTeamProvider[size];
        }
    };

    /**
     * Builds three options in this order: relevance, name and role. ProviderListFilter takes index
     * 0 as its default, so moving an option changes the order a freshly built list first shows.
     */
    @Override
    @NonNull
    public ArrayList<ProviderListFilter.SortOption> getSortOptions(@NonNull final Context context) {
        final ArrayList<ProviderListFilter.SortOption> sortOptions = new ArrayList<>();

        sortOptions.add(new ProviderListFilter.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_relevance_item,
                context.getResources().getString(R.string.wp_care_team_sorting_relevance_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(@NonNull CareTeamListItem lhs, @NonNull CareTeamListItem rhs) {
                        // Every pair compares as equal, which leaves the list in its incoming
                        // order because Collections.sort is stable.
                        return 0;
                    }
                }));
        sortOptions.add(new ProviderListFilter.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(@NonNull CareTeamListItem lhs, @NonNull CareTeamListItem rhs) {
                        // Uses plain String.compareTo, so the order is case-sensitive: an
                        // uppercase "B" sorts before a lowercase "a".
                        return lhs.getName().compareTo(rhs.getName());
                    }
                }));
        sortOptions.add(new ProviderListFilter.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(@NonNull CareTeamListItem lhs, @NonNull CareTeamListItem rhs) {
                        // Compares the text from getRolesText, so providers with an empty role
                        // string come before all others. Ties fall back to the name. For example,
                        // two providers that both show the PCP string are ordered by name.
                        int roleDiff = lhs.getRolesText(context).compareTo(rhs.getRolesText(context));
                        if (roleDiff != 0) {
                            return roleDiff;
                        } else {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    }
                }));

        return sortOptions;
    }

    /**
     * Get the specialty of this participant.
     *
     * @return A string containing the specialty of this participant if the participant has a specialty, otherwise an empty string.
     */
    @NonNull
    public String getSpecialtyName() {
        ProviderSpecialty specialty;
        // Only the first element of each array is examined. For example, if roles[0] has a blank
        // specialty name but specialties[0] is named "Cardiology", the result is "Cardiology",
        // even when a later role has a specialty.
        if (providerRoles != null && providerRoles.length > 0 && providerRoles[0].specialty != null
                && !StringUtils.isNullOrWhiteSpace(providerRoles[0].specialty.name)) {
            specialty = providerRoles[0].specialty;
        } else if (specialties != null && specialties.length > 0 && !StringUtils.isNullOrWhiteSpace(specialties[0].name)) {
            specialty = specialties[0];
        } else if (departments != null && departments.length > 0 && departments[0].specialty != null
                && !StringUtils.isNullOrWhiteSpace(departments[0].specialty.name)) {
            specialty = departments[0].specialty;
        } else {
            return "";
        }
        return specialty.name;
    }

    @NonNull
    @Override
    public String getRolesText(@NonNull Context context) {
        // Returns text for the first role that has any usable value and skips roles that have
        // none. Within a role, a PCP type value of "1" wins over the relationship name, which wins
        // over the PCP type name. For example, roles [{pcpType value "2", blank name},
        // {relationship name "Attending"}] give "Attending".
        if (providerRoles != null) {
            for (ProviderRole role : providerRoles) {
                if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) {
                    return context.getResources().getString(R.string.wp_care_team_roles_pcp);
                } else if (role.relationship != null && !StringUtils.isNullOrWhiteSpace(role.relationship.name)) {
                    return role.relationship.name;
                } else if (role.pcpType != null && !StringUtils.isNullOrWhiteSpace(role.pcpType.name)) {
                    return role.pcpType.name;
                }
            }
        }
        // A null array, or one where every role is blank, gives an empty string, which the role
        // comparator sorts first.
        return "";
    }

    @Override
    public boolean canDirectSchedule() {
        return canDirectSchedule;
    }

    public boolean isExternalOrganization(){
        // Reads the external flag of the primary organization supplied by ProviderSummary.
        return getPrimaryOrganization().isExternal();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public boolean canMessage() {
        return canMessage;
    }

    public boolean canRequestAppointment() {
        return canRequestAppointment;
    }

    public boolean isNewSchedulingEnabled() {
        return newSchedulingEnabled;
    }

    @Override
    public String getId() {
        // The appointment and message components identify this provider by its provider ID.
        return getProviderID();
    }

    @Override
    public Date getOutOfContactEndDate() {
        // Always null for this type.
        return null;
    }

    @Override
    public PEOrganizationInfo getPEOrganization() {
        ProviderOrganization org = getPrimaryOrganization();
        // A null primary organization is replaced by a newly constructed ProviderOrganization, so
        // a PEOrganizationInfo is still built, from that object's getters.
        if(org == null) org = new ProviderOrganization();
        return new PEOrganizationInfo(org.getOrganizationID(), org.getOrganizationName(), org.getLogoUrl(), org.getLinkStatus(), org.isExternal());
    }

    @Override
    public String getPcpType() {
        // Returns the first non-null PCP type value in role order, and that value may itself be
        // blank. Unlike isPcp, it does not require "1". It returns an empty string when the array
        // is null or no role has a value.
        if(providerRoles == null) return "";
        for(ProviderRole role : providerRoles){
            if(role.pcpType != null && role.pcpType.value != null){
                return role.pcpType.value;
            }
        }
        return "";
    }

    @Override
    public String getPhotoUrl() {
        return super.getImageURL();
    }

    @Override
    public boolean isPcp() {
        // Scans every role, so it can return true while getRolesText shows a relationship name
        // taken from an earlier role.
        if(providerRoles == null) return false;
        for(ProviderRole role : providerRoles){
            if(role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")){
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first to match the parcel constructor. writeTypedArray records a
        // null array, and createTypedArray reads it back as null.
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(providerRoles, flags);
        dest.writeTypedArray(specialties, flags);
        dest.writeTypedArray(departments, flags);
        dest.writeByte((byte) (canMessage ? 1 : 0));
        dest.writeByte((byte) (canRequestAppointment ? 1 : 0));
        dest.writeByte((byte) (newSchedulingEnabled ? 1 : 0));
        dest.writeByte((byte) (canDirectSchedule ? 1 : 0));
    }

    /**
     * One role entry as decoded from JSON. Any of its three parts may be null, and writeParcelable
     * and readParcelable carry a null through the round trip.
     */
    private static class ProviderRole implements Parcelable {

        @SerializedName("Relationship")
        @Nullable
        private final RelationshipType relationship;
        @SerializedName("PCPType")
        @Nullable
        private final PcpType pcpType;
        @SerializedName("Specialty")
        @Nullable
        private final ProviderSpecialty specialty;

        /**
         * Reads relationship, then pcpType, then specialty; this order must match writeToParcel.
         */
        private ProviderRole(Parcel in) {
            relationship = in.readParcelable(RelationshipType.class.getClassLoader());
            pcpType = in.readParcelable(PcpType.class.getClassLoader());
            specialty = in.readParcelable(ProviderSpecialty.class.getClassLoader());
        }

        public static final Creator<ProviderRole> CREATOR = new Creator<ProviderRole>() {
            @Override
            public ProviderRole createFromParcel(Parcel in) {
                return new ProviderRole(in);
            }

            @Override
            public ProviderRole[] newArray(int size) {
                return new ProviderRole[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(relationship, flags);
            dest.writeParcelable(pcpType, flags);
            dest.writeParcelable(specialty, flags);
        }
    }

    /**
     * A department entry. Outside of parceling, only its specialty is read, by getSpecialtyName.
     */
    private static class ProviderDepartment implements Parcelable {
        @SerializedName("ID")
        @Nullable
        private final String id;
        @SerializedName("Name")
        @Nullable
        private final String name;
        @SerializedName("Specialty")
        @Nullable
        private final ProviderSpecialty specialty;

        /**
         * Reads id, name and then specialty, in the same order writeToParcel writes them.
         */
        private ProviderDepartment(Parcel in) {
            id = in.readString();
            name = in.readString();
            specialty = in.readParcelable(ProviderDepartment.class.getClassLoader());
        }

        public static final Creator<ProviderDepartment> CREATOR = new Creator<ProviderDepartment>() {
            @Override
            public ProviderDepartment createFromParcel(Parcel in) {
                return new ProviderDepartment(in);
            }

            @Override
            public ProviderDepartment[] newArray(int size) {
                return new ProviderDepartment[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeParcelable(specialty, flags);
        }
    }

    /**
     * This class and the two after it add nothing but a typed CREATOR, which lets createTypedArray
     * and readParcelable rebuild them. Their data is the value/name pair held in NamedValue.
     */
    private static class RelationshipType extends NamedValue {
        private RelationshipType(Parcel in) {
            super(in);
        }

        public static final Creator<RelationshipType> CREATOR = new Creator<RelationshipType>() {
            @Override
            public RelationshipType createFromParcel(Parcel in) {
                return new RelationshipType(in);
            }

            @Override
            public RelationshipType[] newArray(int size) {
                return new RelationshipType[size];
            }
        };
    }

    private static class PcpType extends NamedValue {
        private PcpType(Parcel in) { super(in); }

        public static final Creator<PcpType> CREATOR = new Creator<PcpType>() {
            @Override
            public PcpType createFromParcel(Parcel in) {
                return new PcpType(in);
            }

            @Override
            public PcpType[] newArray(int size) {
                return new PcpType[size];
            }
        };
    }

    private static class ProviderSpecialty extends NamedValue {
        private ProviderSpecialty(Parcel in) { super(in); }

        public static final Creator<ProviderSpecialty> CREATOR = new Creator<ProviderSpecialty>() {
            @Override
            public ProviderSpecialty createFromParcel(Parcel in) {
                return new ProviderSpecialty(in);
            }

            @Override
            public ProviderSpecialty[] newArray(int size) {
                return new ProviderSpecialty[size];
            }
        };
    }

    /**
     * A shared value/name pair. isPcp, getPcpType and getRolesText test value, while
     * getSpecialtyName and getRolesText return name as display text.
     */
    private static abstract class NamedValue implements Parcelable {
        @SerializedName("Value")
        @Nullable
        final String value;
        @SerializedName("Name")
        @Nullable
        final String name;

        /**
         * Reads value before name, matching writeToParcel.
         */
        private NamedValue(Parcel in) {
            value = in.readString();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeString(name);
        }
    }
}
