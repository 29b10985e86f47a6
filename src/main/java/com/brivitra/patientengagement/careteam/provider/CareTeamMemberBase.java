/*
 * Holds the care team data shared by list entries and bios: role names, attending and admitting
 * flags, a name color, a time frame and two timestamps. It turns these into localized display
 * text. The text builders read the PatientContext and switch to proxy wording that names the
 * patient's nickname when the viewer is a proxy and a nickname is set. Parceling appends these
 * fields to ProviderSummary's layout, writing -1 for a missing time frame and Long.MIN_VALUE for a
 * missing date; the Parcel constructor decodes the same markers.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Base object for a member of the care team
 */

public class CareTeamMemberBase extends ProviderSummary{
    /**
     * parcelable creator for a CareTeamMemberBase
     */
    public static final Creator<CareTeamMemberBase> CREATOR = new Creator<CareTeamMemberBase>() {
        @Override
        public CareTeamMemberBase createFromParcel(Parcel in) {
            return new CareTeamMemberBase(in);
        }

        @Override
        public CareTeamMemberBase[] newArray(int size) {
            return new CareTeamMemberBase[size];
        }
    };

    /**
     * A hex color without the leading '#', which getNameColor adds before parsing.
     */
    @SerializedName("BackgroundColor")
    @Nullable
    private final String backgroundColor;

    @SerializedName("Roles")
    @Nullable
    private final String[] roles;

    @SerializedName("IsAdmitting")
    private final boolean isAdmitting;

    @SerializedName("IsAttending")
    private final boolean isAttending;

    /**
     * Gson maps the JSON values "0", "1" and "2" to these constants, while parceling stores
     * ordinal(), so reordering the constants would change what a parcelled value decodes to.
     */
    private enum TimeFrame {
        @SerializedName("0")
        Past,
        @SerializedName("1")
        Current,
        @SerializedName("2")
        Future
    }

    /**
     * Null when the JSON gives no value; isCurrent treats null the same as Current.
     */
    @SerializedName("TimeFrame")
    @Nullable
    private TimeFrame timeFrame;

    @SerializedName("StartInstant")
    @Nullable
    private final Date startInstant;

    @SerializedName("LastInRoom")
    @Nullable
    private final Date lastInRoom;

    CareTeamMemberBase(Parcel in){
        super(in);
        backgroundColor = in.readString();
        roles = in.createStringArray();
        isAdmitting = in.readByte() != 0;
        isAttending = in.readByte() != 0;
        // -1 marks a null time frame; any other value is an index into TimeFrame.values(), so 1
        // decodes to Current.
        int timeFrameIdentifier = in.readInt();
        timeFrame = timeFrameIdentifier == -1 ? null : TimeFrame.values()[timeFrameIdentifier];
        // Long.MIN_VALUE marks a null date, the same marker writeToParcel uses for both
        // timestamps.
        long startInstantTime = in.readLong();
        startInstant = startInstantTime != Long.MIN_VALUE ? new Date(startInstantTime) : null;
        long lastInRoomTime = in.readLong();
        lastInRoom = lastInRoomTime != Long.MIN_VALUE ? new Date(lastInRoomTime) : null;
    }

    /**
     * Copies all the members of the source object
     *
     * @param source The object to copy.
     */
    CareTeamMemberBase(CareTeamMemberBase source) {
        // Assigns references rather than cloning, so the roles array and both Date objects are
        // shared with source.
        super(source);
        backgroundColor = source.backgroundColor;
        roles = source.roles;
        isAdmitting = source.isAdmitting;
        isAttending = source.isAttending;
        timeFrame = source.timeFrame;
        startInstant = source.startInstant;
        lastInRoom = source.lastInRoom;
    }


    /**
     * @return the text describing when this care team member was last in the room, or null if unknown
     */
    @Nullable
    public String getLastInRoomText(@NonNull Context ctx, @NonNull PatientContext patientContext) {
        // With no last-in-room time there is nothing to show, so the method returns null before it
        // touches the patient context.
        if (lastInRoom == null) {
            return null;
        }

        String patientNickname = null;
        boolean proxyName = false;
        // Proxy wording is used only when the viewer is a proxy, a patient is present and that
        // patient's nickname is not blank.
        if (patientContext.isPatientProxy() && patientContext.getPatient() != null) {
            patientNickname = patientContext.getPatient().getNickname();
            proxyName = !StringUtils.isNullOrWhiteSpace(patientNickname);
        }

        String time = DateUtils.formatDateTime(ctx, lastInRoom.getTime(), DateUtils.FORMAT_SHOW_TIME);
        String ret;
        // Picks one of three phrasings: today and yesterday show only the time, and any other day
        // shows a date plus the time. Each phrasing has a proxy variant.
        if (DateUtils.isToday(lastInRoom.getTime())) {
            if (proxyName) {
                ret = ctx.getString(R.string.wp_care_team_bio_last_in_room_today_proxy, patientNickname, time);
            } else {
                ret = ctx.getString(R.string.wp_care_team_bio_last_in_room_today, time);
            }
        } else if (DateUtil.isDateYesterday(lastInRoom)) {
            if (proxyName) {
                ret = ctx.getString(R.string.wp_care_team_bio_last_in_room_yesterday_proxy, patientNickname, time);
            } else {
                ret = ctx.getString(R.string.wp_care_team_bio_last_in_room_yesterday, time);
            }
        } else {
            // Flags of 0 give DateUtils' default format for the date.
            String date = DateUtils.formatDateTime(ctx, lastInRoom.getTime(), 0);
            if (proxyName) {
                ret = ctx.getString(R.string.wp_care_team_bio_last_in_room_date_proxy, patientNickname, date, time);
            } else {
                ret = ctx.getString(R.string.wp_care_team_bio_last_in_room_date, date, time);
            }
        }
        return ret;
    }

    @ColorInt
    public int getNameColor(@NonNull Context ctx) {
        // Members who are not current and were never in the room are shown in grey. Otherwise a
        // blank backgroundColor gives black, and any other value is parsed as hex: "1E88E5"
        // becomes "#1E88E5".
        if(!isCurrent() && getLastInRoom() == null){
            //Not current and never in the room: grey out.
            return ctx.getResources().getColor(R.color.wp_Grey);
        }else if (StringUtils.isNullOrWhiteSpace(backgroundColor)) {
            return ctx.getResources().getColor(R.color.wp_Black);
        } else {
            return Color.parseColor("#" + backgroundColor);
        }
    }

    /**
     * Get the member since text to display using the provided {@link Context} and {@link PatientContext}
     *
     */
    @Nullable
    public String getMemberSinceText(@NonNull Context ctx, @NonNull PatientContext patientContext) {
        String member;
        boolean proxyName = false;
        String patientNickname = null;
        if (patientContext.isPatientProxy() && patientContext.getPatient() != null) {
            patientNickname = patientContext.getPatient().getNickname();
            proxyName = !StringUtils.isNullOrWhiteSpace(patientNickname);
        }

        // Past and future members get the fixed past-member text even when a start date is known;
        // only current members reach the date checks below.
        if (!isCurrent()) {
            if (proxyName) {
                member = ctx.getResources().getString(R.string.wp_care_team_bio_member_past_proxy, patientNickname);
            } else {
                member = ctx.getResources().getString(R.string.wp_care_team_bio_member_past);
            }
            return member;
        }

        if (startInstant == null) {
            return null;
        }

        // The formatted start date is used only by the since-date strings, and the proxy variant
        // takes it before the nickname.
        String time = DateUtils.formatDateTime(ctx, startInstant.getTime(), 0);
        if (DateUtils.isToday(startInstant.getTime())) {
            if (proxyName) {
                member = ctx.getResources().getString(R.string.wp_care_team_bio_member_today_proxy, patientNickname);
            } else {
                member = ctx.getResources().getString(R.string.wp_care_team_bio_member_today);

            }
        } else {
            if (proxyName) {
                member = ctx.getResources().getString(R.string.wp_care_team_bio_member_since_proxy, time, patientNickname);
            } else {
                member = ctx.getResources().getString(R.string.wp_care_team_bio_member_since, time);
            }
        }
        return member;
    }

    /**
     * @return the user friendly list of the provider's roles on the care team
     */
    @NonNull
    public String getRolesText(@NonNull Context ctx) {
        // Builds the line from the attending label, then the roles joined with the organization's
        // separator. The admitting label appears only when both of those are empty. For example,
        // an attending member with roles Nurse and Resident and no custom separator gets the
        // attending label followed by ", Nurse, Resident".
        String roleString = "";
        if (isAttending) {
            roleString = ctx.getResources().getString(R.string.wp_care_team_roles_attending);
        }
        if (roles != null && roles.length > 0) {
            String separator = null;
            // The separator comes from the current session organization's custom string. It falls
            // back to ", " when there is no session, no organization or no non-blank value.
            if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
                separator = ContextProvider.get().getContext().getOrganization().getCustomString(ctx, IPEOrganization.OrganizationCustomString.ListSeparatorPrimary);
            }
            if (StringUtils.isNullOrWhiteSpace(separator)) {
                separator = ", ";
            }
            if (!StringUtils.isNullOrWhiteSpace(roleString)) {
                roleString += separator;
            }
            roleString += TextUtils.join(separator, roles);
        }
        if (StringUtils.isNullOrWhiteSpace(roleString) && isAdmitting) {
            roleString = ctx.getResources().getString(R.string.wp_care_team_roles_admitting);
        }
        return roleString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isCurrent() {
        return timeFrame == TimeFrame.Current || timeFrame == null;
    }

    @Nullable
    Date getStartInstant() {
        return startInstant;
    }

    @Nullable
    public Date getLastInRoom() {
        return lastInRoom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(backgroundColor);
        dest.writeStringArray(roles);
        dest.writeByte((byte) (isAdmitting ? 1 : 0));
        dest.writeByte((byte) (isAttending ? 1 : 0));
        // Field order must match the Parcel constructor exactly, after the ProviderSummary data.
        dest.writeInt(timeFrame == null ? -1 : timeFrame.ordinal());
        dest.writeLong(startInstant == null ? Long.MIN_VALUE : startInstant.getTime());
        dest.writeLong(lastInRoom != null ? lastInRoom.getTime() : Long.MIN_VALUE);
    }
}
