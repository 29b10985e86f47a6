/*
 * Reads a search-results feed that mixes location kinds. Under the novant root, each recordgroup
 * names its kind in a recordtype element, and each record after it is handed to the parser for
 * that kind. parse opens the pull parser and calls readNovantFeed, which adds up every group's
 * results in document order. The result is one list of Object whose element classes differ from
 * group to group.
 */
package com.pririza.android.ws;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NovantSearchResultsXmlParser extends NovantXmlParser<Object> {

    public ArrayList<Object> readRecordGroup(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "recordgroup");

        String recordType = null;
        ArrayList<Object> results = new ArrayList<Object>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Both switches compare strings exactly and case-sensitively; tags other than
            // recordtype and record are skipped whole.
            switch (name) {
            case "recordtype":
                recordType = readText(parser, "recordtype");
                break;
            case "record":
                // Each record is read by the parser matching the group's preceding record type
                if (recordType != null) {
                    // A later recordtype in the same group changes the parser used for the records
                    // after it. Types outside the five cases are skipped, so only these parsers
                    // add entries to the list.
                    switch (recordType) {
                    case "physician":
                        // A fresh parser object reads each record. Its readEntry leaves the pull
                        // parser on the record's end tag, so this loop resumes with the next
                        // sibling.
                        results.add(new NovantDoctorXmlParser().readEntry(parser));
                        break;
                    case "practice":
                        results.add(new NovantPracticeXmlParser().readEntry(parser));
                        break;
                    case "hospital":
                        results.add(new NovantHospitalXmlParser().readEntry(parser));
                        break;
                    case "urgentcare":
                        results.add(new NovantUrgentCareXmlParser().readEntry(parser));
                        break;
                    case "pharmacy":
                        results.add(new NovantPharmacyXmlParser().readEntry(parser));
                        break;
                    default:
                        skip(parser);
                        break;
                    }
                } else {
                    skip(parser);
                }
                break;
            default:
                skip(parser);
                break;
            }
        }

        return results;
    }

    @Override
    public ArrayList<Object> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Advances from the document start to the root start tag, which readNovantFeed then
            // requires to be novant.
            parser.next();
            return this.readNovantFeed(parser);
        } finally {
            // Runs whether parsing succeeds or throws, so the stream is closed on every path.
            in.close();
        }
    }

    @Override
    public Object readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        return null;
    }

    @Override
    public ArrayList<Object> readNovantFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Object> results = new ArrayList<Object>();
        parser.require(XmlPullParser.START_TAG, ns, "novant");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Bare record elements directly under the root are skipped here, unlike the base
            // readNovantFeed, which reads them with readEntry.
            if (name.equals("recordgroup")) {
                results.addAll(this.readRecordGroup(parser));
            } else {
                skip(parser);
            }
        }

        return results;
    }

}
