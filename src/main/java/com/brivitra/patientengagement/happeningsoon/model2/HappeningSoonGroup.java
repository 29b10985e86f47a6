/*
 * Holds a titled list of Happening Soon items plus an active flag, and can pass through a Parcel.
 * Writing and reading must keep the same order: the item list, then the title, then the flag as
 * one byte.
 */
package com.brivitra.patientengagement.happeningsoon.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;

import java.util.ArrayList;

public class HappeningSoonGroup implements Parcelable {

    //region members
    private ArrayList<? extends HappeningSoonItem> items;
    private String title;
    private Boolean active;
    //endregion

    //region constructor
    public HappeningSoonGroup(ArrayList<? extends HappeningSoonItem> items, String title, Boolean active) {
        // The list is kept by reference, so later changes to the caller's list show through
        // getItems.
        this.items = items;
        this.title = title;
        this.active = active;
    }
    //endregion

    //region getters
    public ArrayList<? extends HappeningSoonItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getActive() {
        return active;
    }
    //endregion

    //region parcelable methods
    @SuppressWarnings("unchecked")
    private HappeningSoonGroup(Parcel in) {
        items = new ArrayList<>();
        // Each element is rebuilt through HappeningSoonItem's class loader; writeList stores the
        // elements as Parcelables, since the interface extends Parcelable.
        in.readList(this.items, HappeningSoonItem.class.getClassLoader());

        title = in.readString();
        active = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);

        dest.writeString(title);
        // active is unboxed here, so it must be non-null when the group is written.
        dest.writeByte((byte) (active ? 1 : 0));
    }

    public static final Creator<HappeningSoonGroup> CREATOR = new Creator<HappeningSoonGroup>() {
        @Override
        public HappeningSoonGroup createFromParcel(Parcel in) {
            return new HappeningSoonGroup(in);
        }

        @Override
        public HappeningSoonGroup[] newArray(int size) {
            return new HappeningSoonGroup[size];
        }
    };
    //endregion
}
