/*
 * Holds the name and badge count common to springboard items. The Parcel constructor reads the
 * name and then the badge in the same order that writeToParcel writes them, so any change to one
 * must be mirrored in the other.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;

public abstract class BaseSpringboardItem implements SpringboardItem {
	private String name;
	private int badgeNum;

	public BaseSpringboardItem(String name, int badgeNum) {
		this.name = name;
		this.badgeNum = badgeNum;
	}

	protected BaseSpringboardItem(Parcel in) {
		this.name = in.readString();
		this.badgeNum = in.readInt();
	}

	protected void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeInt(this.badgeNum);
	}

	public void setBadgeNum(int badgeNum) {
		this.badgeNum = badgeNum;
	}

	@Override
	public int getBadgeNum() {
		return badgeNum;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
