/*
 * Reads one "record" element into a Facility, collecting known child tags as strings during the
 * loop and copying them into a new Facility afterwards. Text fields, including flags such as
 * allowHMP and waitTimeIsClosed, are stored as read. Distance is parsed through
 * Constants.distanceFormat and the coordinates through Double.valueOf.
 */
package com.pririza.android.ws;

import com.pririza.android.main.Constants;
import com.pririza.android.model.Facility;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantFacilityXmlParser extends NovantXmlParser<Facility> {
	
	@Override
	public Facility readEntry(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the parser is on a "record" start tag.
		parser.require(XmlPullParser.START_TAG, ns, "record");

		String locationID = null;
		String name = null;
		String locationType = null;
		String waitTimeCode = null;
		String primaryOfficeAddressLine1 = null;
		String phone = null;
		String careNowNumber = null;
		String hours = null;
		String whoWeAre = null;
		String city = null;
		String state = null;
		String zip = null;
		String website = null;
		String waitTime = null;
		String allowHMP = null;
		String waitTimeIsClosed = null;

		String distance = null;
		String longitude = null;
		String latitude = null;

		// Stops at the first END_TAG at this level, so each branch must consume its child through
		// that child's end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String elemName = parser.getName();

			if (elemName.equals("locationID")) {
				locationID = readText(parser, "locationID");
			} else if (elemName.equals("locationName")) {
				name = readText(parser, "locationName");
			} else if (elemName.equals("locationType")) {
				locationType = readText(parser, "locationType");
			} else if (elemName.equals("waitTimeCode")) {
				waitTimeCode = readText(parser, "waitTimeCode");
			} else if (elemName.equals("primaryOfficeAddressline11")) {
				primaryOfficeAddressLine1 = readText(parser,
						"primaryOfficeAddressline11");
			} else if (elemName.equals("phone")) {
				phone = readText(parser, "phone");
			} else if (elemName.equals("city")) {
				city = readText(parser, "city");
			} else if (elemName.equals("state")) {
				state = readText(parser, "state");
			} else if (elemName.equals("zip")) {
				zip = readText(parser, "zip");
			} else if (elemName.equals("website")) {
				website = readText(parser, "website");
			} else if (elemName.equals("waitTime")) {
				waitTime = readText(parser, "waitTime");
			} else if (elemName.equals("distance")) {
				distance = readText(parser, "distance");
			} else if (elemName.equals("longitude")) {
				longitude = readText(parser, "longitude");
			} else if (elemName.equals("latitude")) {
				latitude = readText(parser, "latitude");
			} else if (elemName.equals("careNowNumber")) {
				careNowNumber = readText(parser, "careNowNumber");
			} else if (elemName.equals("hours")) {
				hours = readText(parser, "hours");
			} else if (elemName.equals("whoWeAre")) {
				whoWeAre = readText(parser, "whoWeAre");
			} else if (elemName.equals("allowHMP")) {
				allowHMP = readText(parser, "allowHMP");
			} else if (elemName.equals("waitTimeIsClosed")) {
				waitTimeIsClosed = readText(parser, "waitTimeIsClosed");
			} else
				skip(parser);
		}
		// Built only after the loop, so children may come in any order, and a repeated tag keeps
		// its last value.
		Facility fac = new Facility();
		fac.setLocationID(locationID);
		fac.setName(name);
		fac.setLocationType(locationType);
		fac.setWaitTimeCode(waitTimeCode);
		fac.setPrimaryOfficeAddressLine1(primaryOfficeAddressLine1);
		fac.setPhone(phone);
		fac.setCareNowNumber(careNowNumber);
		fac.setHours(hours);
		fac.setWhoWeAre(whoWeAre);
		fac.setCity(city);
		fac.setState(state);
		fac.setZip(zip);
		fac.setWebsite(website);
		fac.setWaitTime(waitTime);
		fac.setAllowHMP(allowHMP);
		fac.setWaitTimeIsClosed(waitTimeIsClosed);

		// Missing or empty distance text leaves the distance unset; any other text goes through
		// Constants.distanceFormat.
		if ((distance != null) && (distance.length() > 0)) {
			try {
				fac.setDistance(Constants.distanceFormat.parse(distance)
						.doubleValue());
			} catch (ParseException e) {
				// Text the format cannot parse sets the distance to 100, so the record still gets
				// a value instead of failing as a whole.
				fac.setDistance(100d);
				e.printStackTrace();
			}
		}

		// Both coordinates are required. Double.valueOf throws NullPointerException when the tag
		// was absent and NumberFormatException when its text is not a number, and either exception
		// leaves readEntry.
		fac.setLongitude(Double.valueOf(longitude));
		fac.setLatitude(Double.valueOf(latitude));

		return fac;
	}
}
