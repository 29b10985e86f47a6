/*
 * Turns one record element into an UrgentCare object: the same location fields the pharmacy reader
 * collects, plus allowHMP. The parser must stand on the record start tag. Known children are read
 * as unescaped text into locals, unknown ones are skipped with their subtree, and the loop stops
 * on the record's end tag. Only then is the UrgentCare built and each local passed to its setter
 * as a raw string. The base feed loop or the search-results parser for urgentcare groups can call
 * it.
 */
package com.pririza.android.ws;

import com.pririza.android.model.UrgentCare;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantUrgentCareXmlParser extends NovantXmlParser<UrgentCare> {
    @Override
    public UrgentCare readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Throws XmlPullParserException unless positioned on a record start tag. After return, the
        // parser rests on that record's end tag.
        parser.require(XmlPullParser.START_TAG, ns, "record");

        // Each local stays null if its element is absent. An element present without text yields
        // "" from readText, so missing and empty elements reach the setters as different values.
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
        String website = null;
        String whoWeAre = null;
        String waitTimeCode = null;
        String latitude = null;
        String longitude = null;
        String allowHMP = null;

        // Children handled by readText or skip leave the parser on their own closing tag, so only
        // the record's end tag stops this loop. Text and whitespace between children are ignored
        // by the START_TAG check, and an empty self-closing record ends the loop immediately.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Tag names match exactly and case-sensitively, so branch order does not matter. A
            // repeated child overwrites its earlier value, and a known child containing nested
            // elements makes readText throw.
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
            } else if (name.equals("waitTime")) {
                waitTime = readText(parser, "waitTime");
            } else if (name.equals("hours")) {
                hours = readText(parser, "hours");
            } else if (name.equals("waitTimeIsClosed")) {
                waitTimeIsClosed = readText(parser, "waitTimeIsClosed");
            } else if (name.equals("careNowNumber")) {
                careNowNumber = readText(parser, "careNowNumber");
            } else if (name.equals("locationImage")) {
                locationImage = readText(parser, "locationImage");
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
            } else if (name.equals("allowHMP")) {
                // Read as text like the other fields and stored as a string, with no conversion
                // here.
                allowHMP = readText(parser, "allowHMP");
            } else {
                // Skips the unknown child and everything inside it, so unfamiliar elements are
                // tolerated.
                skip(parser);
            }
        }

        // Created only after the record's end tag, so every setter gets the final value seen for
        // its field.
        UrgentCare urgentCare = new UrgentCare();
        urgentCare.setId(locationID);
        urgentCare.setLocationName(locationName);
        urgentCare.setDistance(distance);
        urgentCare.setAddress(address);
        urgentCare.setCity(city);
        urgentCare.setState(state);
        urgentCare.setZip(zip);
        urgentCare.setPhone(phone);
        urgentCare.setHours(hours);
        urgentCare.setWaitTime(waitTime);
        urgentCare.setWaitTimeIsClosed(waitTimeIsClosed);
        urgentCare.setCareNowNumber(careNowNumber);
        urgentCare.setLocationImage(locationImage);
        urgentCare.setWebsite(website);
        urgentCare.setWhoWeAre(whoWeAre);
        urgentCare.setWaitTimeCode(waitTimeCode);
        urgentCare.setLatitude(latitude);
        urgentCare.setLongitude(longitude);
        urgentCare.setAllowHMP(allowHMP);

        return urgentCare;
    }
}
