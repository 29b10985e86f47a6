/*
 * Builds a CareNowEntry from one "record" element using the shared NovantXmlParser helpers. A
 * missing locationName or phone leaves that value null, and a repeated one keeps its last text.
 */
package com.pririza.android.ws;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantCareNowXmlParser extends NovantXmlParser<CareNowEntry> {

	/**
	 * Parses the contents of a record. Reads the locationName and phone tags;
	 * otherwise, skips the tag.
	 */
	@Override
	public CareNowEntry readEntry(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "record");

		String locationName = null;
		String phone = null;

		// Ends at the first END_TAG at this level, so each branch must consume its child through
		// that child's end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("locationName")) {
				locationName = readText(parser, "locationName");
			} else if (name.equals("phone")) {
				phone = readText(parser, "phone");
			} else {
				skip(parser);
			}
		}
		return new CareNowEntry(locationName, phone);
	}
}
