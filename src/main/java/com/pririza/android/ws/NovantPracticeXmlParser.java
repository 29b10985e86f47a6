/*
 * Turns one record element into a Practice, in the same way as the pharmacy reader, with three
 * extra specialty fields. Called as readEntry by the base feed loop or by the search-results
 * parser for practice record groups, it collects each recognized child's unescaped text into
 * locals while skipping anything else. Once the record's end tag ends the loop, it builds the
 * Practice and passes every local to its setter unchanged. The parser must enter on the record
 * start tag and is left on its end tag.
 */
package com.pririza.android.ws;

import com.pririza.android.model.Practice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantPracticeXmlParser extends NovantXmlParser<Practice> {

    @Override
    public Practice readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Requires the current event to be a record start tag; otherwise it throws
        // XmlPullParserException before anything is read.
        parser.require(XmlPullParser.START_TAG, ns, "record");

        // Locals stay null when their element never appears. An element with no text yields ""
        // instead, so the two cases reach the setters differently.
        String locationID = null;
        String locationName = null;
        String distance = null;
        String address = null;
        String city = null;
        String state = null;
        String zip = null;
        String phone = null;
        String waitTime = null;
        String hours = null;
        String waitTimeIsClosed = null;
        String careNowNumber = null;
        String locationImage = null;
        String specialty1 = null;
        String specialty2 = null;
        String specialty3 = null;
        String website = null;
        String whoWeAre = null;
        String waitTimeCode = null;
        String latitude = null;
        String longitude = null;

        // readText and skip each stop on the closing tag of the child they consumed, so the
        // END_TAG that ends this loop is the record's own. Text and whitespace events between
        // children fall through the START_TAG check.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Exact, case-sensitive comparisons make the order of branches irrelevant. A duplicate
            // child replaces the earlier value, and a known child containing elements instead of
            // plain text causes readText to throw.
            if (name.equals("locationID")) {
                locationID = readText(parser, "locationID");
            } else if (name.equals("locationName")) {
                locationName = readText(parser, "locationName");
            } else if (name.equals("distance")) {
                distance = readText(parser, "distance");
            } else if (name.equals("address")) {
                address = readText(parser, "address");
            } else if (name.equals("city")) {
                city = readText(parser, "city");
            } else if (name.equals("state")) {
                state = readText(parser, "state");
            } else if (name.equals("zip")) {
                zip = readText(parser, "zip");
            } else if (name.equals("phone")) {
                phone = readText(parser, "phone");
            } else if (name.equals("hours")) {
                hours = readText(parser, "hours");
            } else if (name.equals("waitTimeIsClosed")) {
                waitTimeIsClosed = readText(parser, "waitTimeIsClosed");
            } else if (name.equals("careNowNumber")) {
                careNowNumber = readText(parser, "careNowNumber");
            } else if (name.equals("locationImage")) {
                locationImage = readText(parser, "locationImage");
            } else if (name.equals("specialty1")) {
                // specialty1, specialty2 and specialty3 are three separate elements, not a list.
                // One missing from the record leaves only its own slot null.
                specialty1 = readText(parser, "specialty1");
            } else if (name.equals("specialty2")) {
                specialty2 = readText(parser, "specialty2");
            } else if (name.equals("specialty3")) {
                specialty3 = readText(parser, "specialty3");
            } else if (name.equals("website")) {
                website = readText(parser, "website");
            } else if (name.equals("whoWeAre")) {
                whoWeAre = readText(parser, "whoWeAre");
            } else if (name.equals("waitTimeCode")) {
                waitTimeCode = readText(parser, "waitTimeCode");
            } else if (name.equals("latitude")) {
                latitude = readText(parser, "latitude");
            } else if (name.equals("longitude")) {
                longitude = readText(parser, "longitude");
            } else if (name.equals("waitTime")) {
                waitTime = readText(parser, "waitTime");
            } else {
                // Consumes the unknown element with all its descendants, so new or extra tags in a
                // record do not break parsing.
                skip(parser);
            }
        }

        // Built only after the whole record is read, so the setter order below has no effect on
        // which values are stored.
        Practice practice = new Practice();
        practice.setId(locationID);
        practice.setLocationName(locationName);
        practice.setDistance(distance);
        practice.setAddress(address);
        practice.setCity(city);
        practice.setState(state);
        practice.setZip(zip);
        practice.setPhone(phone);
        practice.setHours(hours);
        practice.setWaitTimeIsClosed(waitTimeIsClosed);
        practice.setCareNowNumber(careNowNumber);
        practice.setLocationImage(locationImage);
        practice.setSpecialty1(specialty1);
        practice.setSpecialty2(specialty2);
        practice.setSpecialty3(specialty3);
        practice.setWebsite(website);
        practice.setWhoWeAre(whoWeAre);
        practice.setWaitTimeCode(waitTimeCode);
        practice.setLatitude(latitude);
        practice.setLongitude(longitude);
        practice.setWaitTime(waitTime);

        return practice;
    }

}
