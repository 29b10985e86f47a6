/*
 * Turns one record element of the feed into a Pharmacy. The base NovantXmlParser's readNovantFeed
 * calls this readEntry for each record, and the search-results parser calls it for records in a
 * pharmacy record group. Each known child element's text is read with readText, unescaped, into a
 * local, and unknown children are skipped whole. Only once the record's end tag is reached is the
 * Pharmacy built and each local handed to its setter as a plain string.
 */
package com.pririza.android.ws;

import com.pririza.android.model.Pharmacy;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantPharmacyXmlParser extends NovantXmlParser<Pharmacy> {

    @Override
    public Pharmacy readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the caller left the parser on a record start tag.
        // On return the parser sits on that record's end tag, so the caller's loop carries on with
        // the next sibling.
        parser.require(XmlPullParser.START_TAG, ns, "record");

        // A child missing from the record leaves its local null, while a present but empty element
        // gives "" from readText. So a setter gets null for a missing element and "" for an empty
        // one.
        String locationID = null;
        String locationName = null;
        String distance = null;
        String address = null;
        String city = null;
        String state = null;
        String zip = null;
        String phone = null;
        String hours = null;
        String waitTime = null;
        String waitTimeIsClosed = null;
        String careNowNumber = null;
        String locationImage = null;
        String website = null;
        String whoWeAre = null;
        String waitTimeCode = null;
        String latitude = null;
        String longitude = null;

        // Each readText or skip call leaves the parser on the closing tag of the child it handled,
        // so the next END_TAG seen here is the record's own. Whitespace text between children is
        // passed over by the START_TAG check. A self-closing record ends the loop at once, with
        // every field null.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Names match exactly and case-sensitively, so branch order has no effect. A repeated
            // child overwrites the earlier value, so the last one wins. A known child that holds
            // nested elements makes readText throw.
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
            } else {
                // skip consumes the whole subtree, so unrecognized elements in a record are
                // ignored rather than failing the parse.
                skip(parser);
            }
        }

        Pharmacy pharmacy = new Pharmacy();
        pharmacy.setId(locationID);
        pharmacy.setLocationName(locationName);
        pharmacy.setDistance(distance);
        pharmacy.setAddress(address);
        pharmacy.setCity(city);
        pharmacy.setState(state);
        pharmacy.setZip(zip);
        pharmacy.setPhone(phone);
        pharmacy.setHours(hours);
        pharmacy.setWaitTime(waitTime);
        pharmacy.setWaitTimeIsClosed(waitTimeIsClosed);
        pharmacy.setCareNowNumber(careNowNumber);
        pharmacy.setLocationImage(locationImage);
        pharmacy.setWebsite(website);
        pharmacy.setWhoWeAre(whoWeAre);
        pharmacy.setWaitTimeCode(waitTimeCode);
        pharmacy.setLatitude(latitude);
        pharmacy.setLongitude(longitude);

        return pharmacy;
    }

}
