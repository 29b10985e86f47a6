/*
 * An immutable name and value pair that Gson writes under the JSON field names Name and Value, and
 * that can be passed in a Parcel.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A name and value passed to a MyChart web page, sent to the server with the mode of the page.
 */
public class Parameter implements Parcelable {

	/**
	 * Rebuilds a Parameter through the private Parcel constructor.
	 */
	public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
		@Override
		public Parameter createFromParcel(Parcel source) {
			return new Parameter(source);
		}

		@Override
		public Parameter[] newArray(int size) {
			return new Parameter[size];
		}
	};

	@SerializedName("Name")
	private final String _name;

	@SerializedName("Value")
	private final String _value;

	/**
	 * Constructor
	 *
	 * @param name  Name of the parameter
	 * @param value Value of the parameter
	 */
	public Parameter(String name, String value) {
		_name = name;
		_value = value;
	}

	/**
	 * Reads the name, then the value, the order writeToParcel writes them; either may be null.
	 */
	private Parameter(Parcel in) {
		_name = in.readString();
		_value = in.readString();
	}

	/**
	 * @return The name of the parameter
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @return The value of the parameter
	 */
	public String getValue() {
		return _value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The name must come before the value to match the Parcel constructor.
		dest.writeString(_name);
		dest.writeString(_value);
	}
}
