/*
 * Turns one E-Visit XML element into an EVisit object through a single static method. It creates
 * an empty EVisit, walks the element's children and calls the matching setter for each known tag,
 * so the caller gets a filled object back once the end tag is reached.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the E-Visit part of an appointment from the appointment XML.
 */
final class EVisitParser {

    /**
     * Private, so the class is used only through its static parse method.
     */
    private EVisitParser() {
    }

    /**
     * @param parser The parser, on the E-Visit element's start tag.
     * @param endTag The E-Visit element's name.
     * @return The E-Visit read from the element's children.
     */
    static EVisit parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // A fresh EVisit on every call, so nothing carries over between elements.
        EVisit eVisit = new EVisit();
        XmlUtils.readChildren(parser, endTag, tag -> {
            switch (tag) {
                case "reasonforvisitid":
                    eVisit.setReasonForVisitId(parser.nextText());
                    break;
                case "reasonforvisit":
                    eVisit.setReasonForVisit(parser.nextText());
                    break;
                case "hasunreadresponse":
                    // Boolean.parseBoolean is true only for the text true in any letter case, so
                    // after trimming " TRUE " gives true, while "1", "yes" or an empty element
                    // give false.
                    eVisit.setHasUnreadResponse(Boolean.parseBoolean(parser.nextText().trim()));
                    break;
                case "hasresponsibleprovider":
                    eVisit.setHasResponsibleProvider(Boolean.parseBoolean(parser.nextText().trim()));
                    break;
                case "hasanyresponse":
                    eVisit.setHasAnyResponse(Boolean.parseBoolean(parser.nextText().trim()));
                    break;
                case "hasdeletedresponse":
                    eVisit.setHasDeletedResponse(Boolean.parseBoolean(parser.nextText().trim()));
                    break;
                case "isproviderinitiated":
                    eVisit.setIsProviderInitiated(Boolean.parseBoolean(parser.nextText().trim()));
                    break;
                default:
                    break;
            }
        });
        return eVisit;
    }
}
