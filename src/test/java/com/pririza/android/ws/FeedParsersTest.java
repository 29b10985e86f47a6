/*
 * Feeds hand-written XML to the parsers through an in-memory stream and checks rules the screens
 * depend on. Search results come only from records inside a typed recordgroup, and a group of an
 * unknown type is skipped without ending the parse. Entities that are escaped twice decode to
 * plain characters, and the single-tag parser collects a named element at any depth.
 */
package com.pririza.android.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririza.android.model.Doctor;
import com.pririza.android.model.Hospital;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the feed parsers that the screens rely on: record groups by type, escaped text.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {

	/**
	 * The parsers take a byte stream, not a string, so the text is encoded as UTF-8 bytes.
	 */
	private static ByteArrayInputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void searchGroupsReadOnlyTheirTypedRecords() throws Exception {
		// The top-level record and both count elements are not records inside a typed group, so
		// only the two hospitals and one physician are counted. That makes 3 results, with the
		// hospitals first in feed order.
		ArrayList<Object> results = new NovantSearchResultsXmlParser().parse(xml(
				"<novant><record><id>1</id></record><count>3</count>"
						+ "<recordgroup><recordtype>hospital</recordtype><count>2</count>"
						+ "<record><locationID>-1~25</locationID><locationName>Main Hospital</locationName></record>"
						+ "<record><locationID>-1~26</locationID><locationName>North Hospital</locationName></record></recordgroup>"
						+ "<recordgroup><recordtype>physician</recordtype><record><id>4</id><firstName>Ann</firstName>"
						+ "<lastName>Lee</lastName></record></recordgroup></novant>"));

		assertEquals(3, results.size());
		assertEquals("North Hospital", ((Hospital) results.get(1)).getLocationName());
		assertTrue(results.get(2) instanceof Doctor);
	}

	@Test
	public void searchGroupOfAnotherTypeDoesNotEndTheFeed() throws Exception {
		// The event group has no matching model, so its record is dropped. Parsing still continues
		// into the physician group, giving exactly one result.
		ArrayList<Object> results = new NovantSearchResultsXmlParser().parse(xml(
				"<novant><recordgroup><recordtype>event</recordtype><record><id>7</id><title>Health fair</title></record>"
						+ "</recordgroup><recordgroup><recordtype>physician</recordtype><record><id>4</id>"
						+ "<firstName>Ann</firstName><lastName>Lee</lastName></record></recordgroup></novant>"));

		assertEquals(1, results.size());
		assertTrue(results.get(0) instanceof Doctor);
	}

	@Test
	public void escapedTextComesBackPlain() throws Exception {
		// After XML parsing the text still holds entities, some of them nested. "&amp;#x2F;" needs
		// two decoding passes, first to "&#x2F;" and then to "/", so the parser decodes more than
		// once. "&#39;" becomes an apostrophe.
		ArrayList<Doctor> doctors = new NovantDoctorXmlParser().parse(xml(
				"<novant><record><id>4</id><firstName>Ann</firstName><lastName>O&amp;#39;Lee</lastName>"
						+ "<primaryOfficeGroupName1>Heart &amp;amp; Vascular&amp;amp;#x2F;North</primaryOfficeGroupName1>"
						+ "</record></novant>"));

		assertEquals("O'Lee", doctors.get(0).getLastName());
		assertEquals("Heart & Vascular/North", doctors.get(0).getPrimaryOfficeGroupName1());
	}

	@Test
	public void holdMyPlaceTimesAreReadWhereverTheyStand() throws Exception {
		// One time sits inside a day element that has an attribute, and one sits directly under
		// the root. Both are collected in document order, and the note element is ignored.
		ArrayList<String> times = new NovantSingleTagXmlParser().parseSingleTag(xml(
				"<feed><day name=\"today\"><time>9:00 AM</time></day><time>9:30 AM</time><note>closed at 8</note></feed>"), "time");

		assertEquals(2, times.size());
		assertEquals("9:30 AM", times.get(1));
	}
}
