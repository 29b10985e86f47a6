/*
 * Reads one "record" element into a Doctor. The loop walks the record's child elements, stores
 * each known tag's value in a local and skips unknown ones. The locals are copied into a new
 * Doctor only after the loop, so tag order does not matter. Nested otherLocations and
 * staffLocations become lists, while distance, longitude and latitude are converted to doubles
 * only when present. A tag missing from the record leaves its field null or, for the numeric ones,
 * not set at all.
 */
package com.pririza.android.ws;

import com.pririza.android.model.Doctor;
import com.pririza.android.model.OtherLocation;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantDoctorXmlParser extends NovantXmlParser<Doctor> {


	@Override
	/**
	 * Parses the contents of a record into a Doctor. Known tags are read;
	 * otherwise, skips the tag.
	 */

	public Doctor readEntry(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the parser sits on a "record" start tag, so callers
		// must position it there first.
		parser.require(XmlPullParser.START_TAG, ns, "record");

		String doctorId = null;
		String firstName = null;
		String lastName = null;
		String middleName = null;
		String primaryOfficeGroupName1 = null;
		String primaryOfficeAddressLine1 = null;
		// Filled from either officePhone or primaryOfficeAddressOfficePhone1; if both appear,
		// whichever comes later in the record is kept.
		String phone = null;

		String city = null;
		String specialty = null;
		String openScheduleURL = null;
		String locationID = null;
		String add1SpecialtyDesciption = null;
		String add2SpecialtyDesciption = null;
		String state = null;
		String zip = null;
		String title = null;
		String category = null;
		String gender = null;
		String isNMG = null;
		String distance = null;
		String image = null;
		String medschool = null;
		String primarySpecialtyDescription = null;
		String residency = null;
		String longitude = null;
		String latitude = null;
		String website = null;
		// Stays null when the record has no otherLocations element; otherwise
		// OtherLocation.fromXML reads the nested block.
		ArrayList<OtherLocation> otherLocations = null;

		// Built from staffLocation items inside a staffLocations wrapper, and null when the
		// wrapper is absent.
		ArrayList<String> staffLocations = null;

		// Ends at the first END_TAG at this level, so every branch must leave the parser on its
		// own child's end tag, or the record would be cut short.
		while (parser.next() != XmlPullParser.END_TAG) {

			// Text and whitespace between child elements are ignored.
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String elemName = parser.getName();

			// A repeated tag overwrites the earlier value, so the last occurrence wins.
			if (elemName.equals("id"))
				doctorId = readText(parser, "id");
			else if (elemName.equals("firstName"))
				firstName = readText(parser, "firstName");
			else if (elemName.equals("lastName"))
				lastName = readText(parser, "lastName");
			else if (elemName.equals("middleName"))
				middleName = readText(parser, "middleName");
			else if (elemName.equals("primaryOfficeGroupName1"))
				primaryOfficeGroupName1 = readText(parser, "primaryOfficeGroupName1");
			else if (elemName.equals("primaryOfficeAddressline11"))
				primaryOfficeAddressLine1 = readText(parser, "primaryOfficeAddressline11");
			else if (elemName.equals("officePhone"))
				phone = readText(parser, "officePhone");
			else if (elemName.equals("primaryOfficeAddressOfficePhone1"))
				phone = readText(parser, "primaryOfficeAddressOfficePhone1");
			else if (elemName.equals("city"))
				city = readText(parser, "city");
			else if (elemName.equals("state"))
				state = readText(parser, "state");
			else if (elemName.equals("zip"))
				zip = readText(parser, "zip");
			else if (elemName.equals("title"))
				title = readText(parser, "title");
			else if (elemName.equals("category"))
				category = readText(parser, "category");
			else if (elemName.equals("gender"))
				gender = readText(parser, "gender");
			else if (elemName.equals("isNMG"))
				isNMG = readText(parser, "isNMG");
			else if (elemName.equals("distance"))
				distance = readText(parser, "distance");
			else if (elemName.equals("image"))
				image = readText(parser, "image");
			else if (elemName.equals("medschool"))
				medschool = readText(parser, "medschool");
			else if (elemName.equals("primarySpecialtyDescription"))
				primarySpecialtyDescription = readText(parser,
						"primarySpecialtyDescription");
			else if (elemName.equals("residency"))
				residency = readText(parser, "residency");
			else if (elemName.equals("longitude"))
				longitude = readText(parser, "longitude");
			else if (elemName.equals("latitude"))
				latitude = readText(parser, "latitude");
			else if (elemName.equals("website"))
				website = readText(parser, "website");
			else if (elemName.equals("otherLocations"))
				otherLocations = OtherLocation.fromXML(parser);
			else if (elemName.equals("staffLocations"))
				staffLocations = readStringArray(parser, "staffLocations", "staffLocation");
			else if (elemName.equals("specialty"))
				specialty = readText(parser, "specialty");
			else if (elemName.equals("openScheduleURL"))
				openScheduleURL = readText(parser, "openScheduleURL");
			else if (elemName.equals("locationID"))
				locationID = readText(parser, "locationID");
			else if (elemName.equals("add1SpecialtyDesciption"))
				add1SpecialtyDesciption = readText(parser,
						"add1SpecialtyDesciption");
			else if (elemName.equals("add2SpecialtyDesciption"))
				add2SpecialtyDesciption = readText(parser,
						"add2SpecialtyDesciption");
			else
				skip(parser);
		}
		Doctor doc = new Doctor();

		doc.setDoctorId(doctorId);
		doc.setFirstName(firstName);
		doc.setLastName(lastName);
		doc.setMiddleName(middleName);
		doc.setPrimaryOfficeGroupName1(primaryOfficeGroupName1);
		doc.setPrimaryOfficeAddressLine1(primaryOfficeAddressLine1);
		doc.setPhone(phone);

		doc.setCity(city);
		doc.setSpecialty(specialty);
		doc.setOpenScheduleURL(openScheduleURL);
		doc.setLocationId(locationID);
		// The add1 and add2 specialty descriptions fill the two extra specialty slots.
		doc.setSpecialtyExtra1(add1SpecialtyDesciption);
		doc.setSpecialtyExtra2(add2SpecialtyDesciption);
		doc.setState(state);
		doc.setZip(zip);
		doc.setTitle(title);
		doc.setCategory(category);
		doc.setGender(gender);
		doc.setIsNMG(isNMG);
		// Only non-empty text is converted, so "2.5" gives 2.5. Text that is not a number makes
		// Double.valueOf throw NumberFormatException out of readEntry.
		if ((distance != null) && (distance.length() > 0))
			doc.setDistance(Double.valueOf(distance));
		doc.setMedSchool(medschool);
		doc.setPrimarySpecialtyDescription(primarySpecialtyDescription);
		doc.setResidency(residency);
		doc.setImageName(image);
		// Checked only for null, so an empty or non-numeric coordinate also throws
		// NumberFormatException. An absent one leaves the Doctor's value untouched.
		if (longitude != null)
			doc.setLongitude(Double.valueOf(longitude));
		if (latitude != null)
			doc.setLatitude(Double.valueOf(latitude));
		doc.setWebsite(website);

		doc.setOtherLocations(otherLocations);
		doc.setStaffLocations(staffLocations);

		return doc;
	}
}
