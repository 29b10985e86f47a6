/*
 * Turns one record element of the specialty feed into a DoctorSpecialtyEntry, keeping only the
 * text of its categoryName child, with the readText and skip helpers from NovantXmlParser.
 */
package com.pririza.android.ws;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the specialty list feed: one record per specialty, its name in the categoryName tag.
 */
public class NovantDoctorSpecialtyXmlParser extends NovantXmlParser<DoctorSpecialtyEntry> {

	/**
	 * Parses the contents of a record. Reads the categoryName tag; otherwise, skips the tag. A
	 * record without it gives an entry whose name is null.
	 */
	@Override
	public DoctorSpecialtyEntry readEntry(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the parser sits on a record start tag.
		parser.require(XmlPullParser.START_TAG, ns, "record");

		String categoryName = null;

		// Stops at the first END_TAG at this level. Each child element is consumed whole by
		// readText or skip, so that tag is the record's own.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// If categoryName appears more than once, the last one wins.
			if (parser.getName().equals("categoryName")) {
				categoryName = readText(parser, "categoryName");
			} else {
				skip(parser);
			}
		}
		return new DoctorSpecialtyEntry(categoryName);
	}
}
