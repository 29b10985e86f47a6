/*
 * Holds one extra office of a doctor as plain strings and builds lists of them from pull-parser
 * XML. fromXML walks the children of otherLocations and hands each one to readLocation.
 * readLocation fills the fields from the known child tags through NovantXmlParser.readText and
 * skips any other tag with NovantXmlParser.skip. There are no setters, so only the parser fills
 * these fields, and a tag missing from the XML leaves its field null.
 */
package com.pririza.android.model;

import com.pririza.android.ws.NovantXmlParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One more office of a doctor, read from the otherLocations element of a physician record.
 */
public class OtherLocation {

	private String locationId;
	private String locationName;
	private String fullAddress;
	private String city;
	private String state;
	private String zip;
	private String phone;

	public String getLocationId() {
		return locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	/**
	 * @return the street address of the office
	 */
	public String getFullAddress() {
		return fullAddress;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * The parser must be on the otherLocations start tag and is left on its end tag. Every child
	 * element is one location; its known tags are read and the others skipped.
	 */
	public static ArrayList<OtherLocation> fromXML(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ArrayList<OtherLocation> locations = new ArrayList<OtherLocation>();
		// Throws XmlPullParserException if the current event is not an otherLocations start tag.
		parser.require(XmlPullParser.START_TAG, null, "otherLocations");
		// Text and whitespace events are passed over. The first END_TAG reached here belongs to
		// otherLocations, because readLocation consumes each child through its own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Every child element becomes a location, whatever its tag name; an empty
			// otherLocations gives an empty list.
			locations.add(readLocation(parser));
		}
		return locations;
	}

	private static OtherLocation readLocation(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		OtherLocation location = new OtherLocation();
		// This loop relies on readText and skip each leaving the parser on the end tag of the
		// child they read, so the END_TAG that stops it is the location's own. If a tag is
		// repeated, the last value wins.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String elemName = parser.getName();
			if (elemName.equals("locationID"))
				location.locationId = NovantXmlParser.readText(parser, "locationID");
			else if (elemName.equals("locationName"))
				location.locationName = NovantXmlParser.readText(parser, "locationName");
			else if (elemName.equals("fullAddress"))
				location.fullAddress = NovantXmlParser.readText(parser, "fullAddress");
			else if (elemName.equals("city"))
				location.city = NovantXmlParser.readText(parser, "city");
			else if (elemName.equals("state"))
				location.state = NovantXmlParser.readText(parser, "state");
			else if (elemName.equals("zip"))
				location.zip = NovantXmlParser.readText(parser, "zip");
			else if (elemName.equals("phone"))
				location.phone = NovantXmlParser.readText(parser, "phone");
			else
				NovantXmlParser.skip(parser);
		}
		return location;
	}
}
