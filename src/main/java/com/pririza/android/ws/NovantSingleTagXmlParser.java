/*
 * Scans a whole XML stream with a pull parser and gathers the text of every element named tagName
 * at any depth, returning the texts as a list and closing the stream whether parsing succeeds or
 * throws.
 */
package com.pririza.android.ws;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Collects the text of every element with one tag name, wherever it sits in the document, such as
 * the "time" elements of the Hold My Place times feed.
 */
public class NovantSingleTagXmlParser {

	/**
	 * @return the texts of the tagName elements in document order; empty when there are none. The
	 *         stream is closed afterwards.
	 */
	public ArrayList<String> parseSingleTag(InputStream in, String tagName)
			throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, names compare as written, prefix included, so a prefixed
			// element such as x:time does not match "time".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the stream itself.
			parser.setInput(in, null);

			ArrayList<String> results = new ArrayList<String>();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
					// A match must have text content that readText can read. Scanning goes on from
					// there, so later matches at any depth are still found.
					results.add(NovantXmlParser.readText(parser, tagName));
				}
				eventType = parser.next();
			}
			return results;
		} finally {
			// The stream is closed even when parsing throws, so the caller must not reuse it.
			in.close();
		}
	}
}
