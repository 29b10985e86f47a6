/*
 * Represents a care team provider as a list entry, adding featured status, feature priority and
 * presence flags to the base member data, and supplies the list's four sort options. Each sort
 * option pairs a menu item id and a localized label with a comparator. Every comparator first
 * ranks featured members through compareFeatured, then applies its own keys, and ends on the name.
 * Parceling extends the superclass layout, so the Parcel constructor and writeToParcel must keep
 * the superclasses' field order and then these four fields.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.ProviderListFilter.SortOption;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * An object containing information about an HCW and an HCW's relationship to the patient.
 */
public class CareTeamMember extends CareTeamMemberBase implements CareTeamListItem {

    /**
     * parcelable creator for a CareTeamMember
     */
    public static final Creator<CareTeamMember> CREATOR = new Creator<CareTeamMember>() {
        @Override
        public CareTeamMember createFromParcel(Parcel in) {
            return new CareTeamMember(in);
        }

        @Override
        public CareTeamMember[] newArray(int size) {
            return new CareTeamMember[size];
        }
    };

    @SerializedName("IsFeatured")
    private final boolean isFeatured;
    @SerializedName("FeaturePriority")
    private final int featurePriority;
    @SerializedName("IsThereNow")
    private final boolean isThereNow;
    @SerializedName("WasAddedViaRTLS")
    private final boolean wasAddedViaRtls;

    /**
     * Reads the four fields after the superclass data, in writeToParcel's order; each boolean
     * travels as one byte, where any non-zero value means true.
     */
    CareTeamMember(Parcel in) {
        super(in);
        isFeatured = in.readByte() != 0;
        featurePriority = in.readInt();
        isThereNow = in.readByte() != 0;
        wasAddedViaRtls = in.readByte() != 0;
    }

    /**
     * Builds a fresh list on each call, so the labels come from the given context's current
     * resources; the options appear in the order they are added here.
     */
    @Override
    @NonNull
    public ArrayList<SortOption> getSortOptions(@NonNull final Context ctx) {
        ArrayList<SortOption> sortOptions = new ArrayList<>();
        sortOptions.add(new SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_recency_item,
                ctx.getResources().getString(R.string.wp_care_team_sorting_recency_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(CareTeamListItem itemA, CareTeamListItem itemB) {
                        // If either side is not a CareTeamMember, the pair compares as equal; the
                        // same guard opens each comparator below.
                        if (!(itemA instanceof CareTeamMember) || !(itemB instanceof CareTeamMember)) {
                            return 0;
                        }
                        CareTeamMember c1 = ((CareTeamMember) itemA);
                        CareTeamMember c2 = ((CareTeamMember) itemB);

                        int compare = c1.compareFeatured(c2);
                        if (compare != 0) return compare;

                        // Members counted as current (time frame Current or unset, see isCurrent)
                        // come before past or future ones.
                        if (c1.isCurrent() && !c2.isCurrent()) return -1;
                        if (!c1.isCurrent() && c2.isCurrent()) return 1;

                        // A missing start date becomes the earliest representable Date, and
                        // comparing d2 to d1 sorts newest first. Members without a start date
                        // therefore land after all dated ones: starts of today and of last week
                        // order as today, last week, then none.
                        Date d1 = c1.getStartInstant() != null ? c1.getStartInstant() : new Date(Long.MIN_VALUE);
                        Date d2 = c2.getStartInstant() != null ? c2.getStartInstant() : new Date(Long.MIN_VALUE);
                        compare = d2.compareTo(d1);

                        if (compare != 0) return compare;

                        // The final tie-break uses String.compareTo, which is case-sensitive, so
                        // "Zed" sorts before "adam".
                        return c1.getName().compareTo(c2.getName());
                    }
                }));
        sortOptions.add(new SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                ctx.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(CareTeamListItem itemA, CareTeamListItem itemB) {
                        if (!(itemA instanceof CareTeamMember) || !(itemB instanceof CareTeamMember)) {
                            return 0;
                        }
                        CareTeamMember c1 = ((CareTeamMember) itemA);
                        CareTeamMember c2 = ((CareTeamMember) itemB);

                        int compare = c1.compareFeatured(c2);
                        if (compare != 0) return compare;

                        return c1.getName().compareTo(c2.getName());
                    }
                }));
        sortOptions.add(new SortOption(R.id.wp_careteam_providerlist_item_role,
                ctx.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(CareTeamListItem itemA, CareTeamListItem itemB) {
                        if (!(itemA instanceof CareTeamMember) || !(itemB instanceof CareTeamMember)) {
                            return 0;
                        }
                        CareTeamMember c1 = ((CareTeamMember) itemA);
                        CareTeamMember c2 = ((CareTeamMember) itemB);

                        int compare = c1.compareFeatured(c2);
                        if (compare != 0) return compare;

                        // Compares the whole joined line from getRolesText, so for an attending
                        // member the comparison starts with the attending label.
                        compare = c1.getRolesText(ctx).compareTo(c2.getRolesText(ctx));
                        if (compare != 0) return compare;

                        return c1.getName().compareTo(c2.getName());
                    }
                }));
        sortOptions.add(new SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item,
                ctx.getResources().getString(R.string.wp_care_team_sorting_most_recently_visited_option),
                new Comparator<CareTeamListItem>() {
                    @Override
                    public int compare(CareTeamListItem itemA, CareTeamListItem itemB) {
                        if (!(itemA instanceof CareTeamMember) || !(itemB instanceof CareTeamMember)) {
                            return 0;
                        }
                        CareTeamMember c1 = ((CareTeamMember) itemA);
                        CareTeamMember c2 = ((CareTeamMember) itemB);

                        int compare = c1.compareFeatured(c2);
                        if (compare != 0) return compare;

                        // Uses the same newest-first rule as the recency option, but on the
                        // last-in-room time; members never seen in the room sort after all who
                        // were.
                        Date d1 = c1.getLastInRoom() != null ? c1.getLastInRoom() : new Date(Long.MIN_VALUE);
                        Date d2 = c2.getLastInRoom() != null ? c2.getLastInRoom() : new Date(Long.MIN_VALUE);
                        compare = d2.compareTo(d1);

                        if(compare != 0) return compare;

                        return c1.getName().compareTo(c2.getName());
                    }
                }));
        return sortOptions;
    }

    /**
     * Featured members come first, and between two featured members the lower featurePriority
     * wins: priorities 2 and 5 give 2 - 5 = -3, which puts priority 2 ahead. Two non-featured
     * members tie at 0 and fall through to the caller's next key.
     */
    private int compareFeatured(CareTeamMember c2) {
        //Prioritize featured care team members
        if(this.isFeatured() && c2.isFeatured()) {
            return this.featurePriority - c2.featurePriority;
        }else if(this.isFeatured()){
            return -1;
        }else if(c2.isFeatured()){
            return 1;
        }
        return 0;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    boolean isThereNow() {
        return isThereNow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    boolean wasAddedViaRtls() {
        return wasAddedViaRtls;
    }

    /**
     * Write order must match the Parcel constructor: superclass data, then isFeatured,
     * featurePriority, isThereNow and wasAddedViaRtls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isFeatured ? 1 : 0));
        dest.writeInt(featurePriority);
        dest.writeByte((byte) (isThereNow ? 1 : 0));
        dest.writeByte((byte) (wasAddedViaRtls ? 1 : 0));
    }
}
