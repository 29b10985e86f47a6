/*
 * Reads one "record" element into a Hospital, storing each known child tag's text and skipping the
 * rest. Unlike the facility and doctor parsers, it hands every value to the Hospital as a string,
 * including distance and the coordinates. Since nothing is converted to a number here, badly
 * formed numbers never raise an exception in this method.
 */
package com.pririza.android.ws;

import com.pririza.android.model.Hospital;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantHospitalXmlParser extends NovantXmlParser<Hospital> {

	/**
	 * Parses the contents of a record into a Hospital. Known tags are read;
	 * otherwise, skips the tag.
	 */
	@Override
	public Hospital readEntry(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the parser is on a "record" start tag.
		parser.require(XmlPullParser.START_TAG, ns, "record");

		String locationID = null;
		String locationName = null;
		String distance = null;
		String address = null;

		String city = null;
		String state = null;
		String zip = null;
		String phone = null;
		String waitTime = null;
		String waitTimeCode = null;
		String waitTimeIsClosed = null;
		String careNowNumber = null;
		String latitude = null;
		String longitude = null;
		String hours = null;
		String whoWeAre = null;
		String website = null;
		// Defaults to "0", so a record without an allowHMP tag still gives a non-null value; every
		// other field stays null when its tag is missing.
		String allowHMP = "0";

		// Stops at the first END_TAG at this level, so each branch must leave the parser on its
		// child's end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String elemName = parser.getName();

			if (elemName.equals("locationID")) {
				locationID = readText(parser, "locationID");
			} else if (elemName.equals("locationName")) {
				locationName = readText(parser, "locationName");
			} else if (elemName.equals("distance")) {
				distance = readText(parser, "distance");
			} else if (elemName.equals("address")) {
				address = readText(parser, "address");
			} else if (elemName.equals("city")) {
				city = readText(parser, "city");
			} else if (elemName.equals("state")) {
				state = readText(parser, "state");
			} else if (elemName.equals("zip")) {
				zip = readText(parser, "zip");
			} else if (elemName.equals("phone")) {
				phone = readText(parser, "phone");
			} else if (elemName.equals("waitTime")) {
				waitTime = readText(parser, "waitTime");
			} else if (elemName.equals("waitTimeCode")) {
				waitTimeCode = readText(parser, "waitTimeCode");
			} else if (elemName.equals("waitTimeIsClosed")) {
				waitTimeIsClosed = readText(parser, "waitTimeIsClosed");
			} else if (elemName.equals("careNowNumber")) {
				careNowNumber = readText(parser, "careNowNumber");
			} else if (elemName.equals("latitude")) {
				latitude = readText(parser, "latitude");
			} else if (elemName.equals("longitude")) {
				longitude = readText(parser, "longitude");
			} else if (elemName.equals("hours")) {
				hours = readText(parser, "hours");
			} else if (elemName.equals("whoWeAre")) {
				whoWeAre = readText(parser, "whoWeAre");
			} else if (elemName.equals("website")) {
				website = readText(parser, "website");
			} else if (elemName.equals("allowHMP")) {
				allowHMP = readText(parser, "allowHMP");
			} else {
				skip(parser);
			}
		}

		// Built after the loop, so tag order does not matter, and a repeated tag keeps its last
		// value.
		Hospital hosp = new Hospital();
		// The locationID tag is stored as the hospital's id.
		hosp.setId(locationID);
		hosp.setLocationName(locationName);
		hosp.setDistance(distance);
		hosp.setAddress(address);
		hosp.setCity(city);
		hosp.setState(state);
		hosp.setZip(zip);
		hosp.setPhone(phone);
		hosp.setWaitTime(waitTime);
		hosp.setWaitTimeCode(waitTimeCode);
		hosp.setWaitTimeIsClosed(waitTimeIsClosed);
		hosp.setCareNowNumber(careNowNumber);
		hosp.setLatitude(latitude);
		hosp.setLongitude(longitude);
		hosp.setHours(hours);
		hosp.setWhoWeAre(whoWeAre);
		hosp.setWebsite(website);
		hosp.setAllowHMP(allowHMP);

		return hosp;
	}

}
