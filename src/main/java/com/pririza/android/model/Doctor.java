/*
 * Holds one doctor's profile on top of Entity and converts it between three forms: an Android
 * Parcel, ContentValues for database writes, and a Cursor row read by column position. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and loadFromCursor
 * depends on the query returning its columns in one fixed order. The image name falls back to a
 * default file name whenever it would be null or empty, so getImageName never returns either.
 * getName and getReverseName build display strings from the name parts and the optional title.
 */
package com.pririza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Doctor extends Entity implements Parcelable {

	private String doctorId;
	private String category;
	private String firstName;
	private String lastName;
	private String middleName;
	private String primaryOfficeGroupName1;
	private String title;
	private String gender;
	/**
	 * Set only through the copy constructor and the setter; it is not written to the Parcel,
	 * ContentValues or read from the Cursor, so it is lost on those round trips.
	 */
	private List<OtherLocation> otherLocations;
	/**
	 * Default image for a new instance; the constructors and getImageName fall back to this same
	 * name when the value is null or empty.
	 */
	private String imageName = "no_image_doctor.png";
	private String specialty;
	private String openScheduleURL;
	private String locationId;
	private String isNMG;
	private String mSpecialtyExtra1;
	private String mSpecialtyExtra2;
	private List<String> staffLocations;

	private String medSchool;
	private String residency;
	private String primarySpecialtyDescription;

	public Doctor() {

	}

	/**
	 * Calls super(in) first so Entity consumes its own part of the Parcel, then reads this class's
	 * fields in the same order writeToParcel wrote them. Category is read a second time at the
	 * slot where writeToParcel writes it again; changing the order on only one side shifts every
	 * later field. otherLocations is not restored and stays null.
	 */
	private Doctor(Parcel in) {
		super(in);
		doctorId = in.readString();
		category = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		middleName = in.readString();
		primaryOfficeGroupName1 = in.readString();
		title = in.readString();
		category = in.readString();
		gender = in.readString();
		isNMG = in.readString();
		specialty = in.readString();
		openScheduleURL = in.readString();
		locationId = in.readString();
		mSpecialtyExtra1 = in.readString();
		mSpecialtyExtra2 = in.readString();
		imageName = in.readString();
		if( imageName ==null || imageName.length() ==0 ) {
			imageName = "no_image_doctor.png";
		}
		medSchool = in.readString();
		primarySpecialtyDescription = in.readString();
		residency = in.readString();
		// readStringList fills an existing list, so the list must be created before the call.
		staffLocations = new ArrayList<String>();
		in.readStringList(staffLocations);
	}
	/**
	 * Copies every field from another doctor. Strings are immutable, but both lists are assigned
	 * directly, so the two doctors share the same list objects and a change through one shows in
	 * the other.
	 */
	public Doctor(Doctor doctor)
	{
		super(doctor);
		doctorId = doctor.getDoctorId();
		category = doctor.getCategory();
		firstName = doctor.getFirstName();
		lastName = doctor.getLastName();

		middleName = doctor.getMiddleName();
		primaryOfficeGroupName1 = doctor.getPrimaryOfficeGroupName1();
		title = doctor.getTitle();
		category = doctor.getCategory();
		gender = doctor.getGender();
		
		imageName = doctor.getImageName();
		// The source doctor's getter already applies this fallback, so this check keeps the field
		// non-empty even if that getter changes.
		if( imageName ==null || imageName.length() ==0 ) {
			imageName = "no_image_doctor.png";
		}
		
		isNMG = doctor.getIsNMG();
		specialty = doctor.getSpecialty();
		openScheduleURL = doctor.getOpenScheduleURL();
		locationId = doctor.getLocationId();
		
		mSpecialtyExtra1 = doctor.getSpecialtyExtra1();
		mSpecialtyExtra2 = doctor.getSpecialtyExtra2();
		
		medSchool = doctor.getMedSchool();
		residency = doctor.getResidency();		
		primarySpecialtyDescription = doctor.getPrimarySpecialtyDescription();
		
		otherLocations = doctor.getOtherLocations();
		staffLocations = doctor.getStaffLocations();
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getMedSchool() {
		return medSchool;
	}

	public void setMedSchool(String medSchool) {
		this.medSchool = medSchool;
	}
	
	public String getResidency() {
		return residency;
	}

	public void setResidency(String residency) {
		this.residency = residency;
	}

	public String getPrimarySpecialtyDescription() {
		return primarySpecialtyDescription;
	}	
	public void setPrimarySpecialtyDescription(String primarySpecialtyDescription) {
		this.primarySpecialtyDescription = primarySpecialtyDescription;
	}

	/**
	 * Joins first name, optional middle name and last name with spaces, then adds ", title" when a
	 * title is set. Example: Jane, Q, Doe, MD gives "Jane Q Doe, MD"; with no middle name or title
	 * it gives "Jane Doe". The StringBuffer constructor needs a non-null first name.
	 */
	@Override
	public String getName() {
		StringBuffer name = new StringBuffer(getFirstName());
		name.append(" ");
		if ((getMiddleName() != null) && (getMiddleName().length() > 0)) {
			name.append(getMiddleName());
			name.append(" ");
		}
		name.append(getLastName());

		if ((getTitle() != null) && (getTitle().length() > 0)) {
			name.append(", ");
			name.append(getTitle());
		}

		return name.toString();
	}

	/**
	 * Puts the last name first: Doe, Jane, Q, MD gives "Doe, Jane Q - MD". Without a title the
	 * result ends in a space, e.g. "Doe, Jane ".
	 */
	public String getReverseName() {
		StringBuilder name = new StringBuilder(getLastName());
		name.append(", ");
		name.append(getFirstName());
		name.append(" ");

		if ((getMiddleName() != null) && (getMiddleName().length() > 0)) {
			name.append(getMiddleName());
			name.append(" ");
		}

		if ((getTitle() != null) && (getTitle().length() > 0)) {
			name.append("- ");
			name.append(getTitle());
		}

		return name.toString();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return Returns the middleName.
	 */
	public String getMiddleName() {
		return middleName;
	}

	/**
	 * @param middleName
	 *            The middleName to set.
	 */
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	/**
	 * @return Returns the primaryOfficeGroupName1.
	 */
	public String getPrimaryOfficeGroupName1() {
		return primaryOfficeGroupName1;
	}

	/**
	 * @param primaryOfficeGroupName1
	 *            The primaryOfficeGroupName1 to set.
	 */
	public void setPrimaryOfficeGroupName1(String primaryOfficeGroupName1) {
		this.primaryOfficeGroupName1 = primaryOfficeGroupName1;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Package-private, unlike the other getters; asContentValues reads it.
	 */
	String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * @return the image name, or the default doctor image when none is set
	 */
	public String getImageName() {
		// Fields set through setImageName or loadFromCursor are not normalized, so the fallback
		// happens here on read.
		if( imageName !=null && imageName.length() !=0 ) {
			return imageName;
		}
		
		return "no_image_doctor.png";
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * @return Returns the specialty.
	 */
	public String getSpecialty() {
		return specialty;
	}

	/**
	 * @param specialty
	 *            the specialty to set
	 */
	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	/**
	 * @return the openScheduleURL
	 */
	public String getOpenScheduleURL() {

		return openScheduleURL;
	}

	/**
	 * @param openScheduleURL
	 *            the openScheduleURL to set
	 */
	public void setOpenScheduleURL(String openScheduleURL) {
		this.openScheduleURL = openScheduleURL;

	}

	public String getLocationId() {

		return locationId;
	}

	/**
	 * @param locationId
	 *            the locationId to set
	 */
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getIsNMG() {

		return isNMG;
	}

	/**
	 * @param isNMG
	 *            the isNMG to set
	 */
	public void setIsNMG(String isNMG) {
		this.isNMG = isNMG;
	}

	public List<OtherLocation> getOtherLocations() {
		return otherLocations;
	}

	public void setOtherLocations(List<OtherLocation> otherLocations) {
		this.otherLocations = otherLocations;
	}

	public List<String> getStaffLocations() {
		return staffLocations;
	}

	public void setStaffLocations(List<String> staffLocations) {
		this.staffLocations = staffLocations;
	}

	/**
	 * @return Returns the first extra specialty.
	 */
	public String getSpecialtyExtra1() {
		return mSpecialtyExtra1;
	}

	/**
	 * @param specialty1
	 *            the first extra specialty to set
	 */
	public void setSpecialtyExtra1(String specialty1) {
		this.mSpecialtyExtra1 = specialty1;
	}

	/**
	 * @return Returns the second extra specialty.
	 */
	public String getSpecialtyExtra2() {
		return mSpecialtyExtra2;
	}

	/**
	 * @param specialty2
	 *            the second extra specialty to set
	 */
	public void setSpecialtyExtra2(String specialty2) {
		this.mSpecialtyExtra2 = specialty2;
	}

	/**
	 * Starts from Entity's values and adds this class's columns. Specialty, openScheduleURL,
	 * locationId, both extra specialties and both lists are not written. The image name goes
	 * through the getter, so an unset image is stored as the default file name.
	 */
	@Override
	public ContentValues asContentValues() {	
		ContentValues cv = super.asContentValues();		
		cv.put("doctorId",this.getDoctorId());
		cv.put("category",this.getCategory() );
		cv.put("firstName",this.getFirstName() );
		cv.put("lastName",this.getLastName() );
		cv.put("middleName",this.getMiddleName() );
		cv.put("primaryOfficeGroupName1", this.getPrimaryOfficeGroupName1() );
		cv.put("title",this.getTitle() );
		cv.put("gender",this.getGender() );
        cv.put("imageName",this.getImageName() );
        cv.put("medSchool",this.getMedSchool() );
        cv.put("primarySpecialtyDescription",this.getPrimarySpecialtyDescription() );
        cv.put("residency",this.getResidency() );
		cv.put("isNMG",this.getIsNMG() );
		
		return cv;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written to the Parcel, so no content flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Entity's fields go first; the Parcel constructor calls super(in) at the same point to
		// read them back.
		super.writeToParcel(out, flags);
		out.writeString(doctorId);
		out.writeString(category);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(middleName);
		out.writeString(primaryOfficeGroupName1);
		out.writeString(title);
		// Category is written a second time; the Parcel constructor reads this slot too, keeping
		// both sides aligned.
		out.writeString(category);
		out.writeString(gender);
		out.writeString(isNMG);
		out.writeString(specialty);
		out.writeString(openScheduleURL);
		out.writeString(locationId);
		out.writeString(mSpecialtyExtra1);
		out.writeString(mSpecialtyExtra2);
		// Written through the getter, so the receiver always gets a non-empty image name.
		out.writeString(getImageName());
		out.writeString(medSchool );
		out.writeString(primarySpecialtyDescription );
		out.writeString(residency );
		out.writeStringList(staffLocations);
	}

	/**
	 * Android uses this static field to rebuild Doctor objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Doctor> CREATOR = new Parcelable.Creator<Doctor>() {
		@Override
		public Doctor createFromParcel(Parcel in) {
			return new Doctor(in);
		}

		@Override
		public Doctor[] newArray(int size) {
			return new Doctor[size];
		}
	};

	/**
	 * Reads by position, not by column name, so the query's column order must be: id, doctorId,
	 * first, middle and last name, title, gender, office group, address, city, state, zip,
	 * category, specialty description, image name, phone, latitude, longitude, distance,
	 * medSchool, residency, isNMG, which is 22 columns at indexes 0 to 21.
	 */
	public void loadFromCursor( Cursor cursor) {
		// make sure our indexing is in agreement with the columns
		int index = 0;
		this.setId( cursor.getInt(index++));
		this.setDoctorId( cursor.getString(index++));

		this.setFirstName( cursor.getString(index++));
		this.setMiddleName( cursor.getString(index++) );
		this.setLastName( cursor.getString(index++) );
		this.setTitle( cursor.getString(index++) );
		this.setGender( cursor.getString(index++) );
		
		this.setPrimaryOfficeGroupName1( cursor.getString(index++) );
		// The address, city, state, zip, phone and coordinate setters are not declared here, so
		// they come from Entity.
		this.setPrimaryOfficeAddressLine1( cursor.getString(index++));
		this.setCity( cursor.getString(index++) );
		this.setState( cursor.getString(index++) );
		this.setZip( cursor.getString(index++) );
		this.setCategory( cursor.getString(index++) );
		this.setPrimarySpecialtyDescription( cursor.getString(index++) );
		
		this.setImageName( cursor.getString(index++) );
		this.setPhone( cursor.getString(index++) );
		// Indexes 16 to 18 are read as doubles; the query must return numeric values in these
		// columns.
		this.setLatitude( cursor.getDouble(index++) );
		this.setLongitude(cursor.getDouble(index++));
		this.setDistance(cursor.getDouble(index++));		
		
		this.setMedSchool( cursor.getString(index++) );
		this.setResidency( cursor.getString(index++) );
		this.setIsNMG( cursor.getString(index++) );
	}
}
