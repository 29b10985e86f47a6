/*
 * Reads the visit guide reply, which can hold the PDF as Base64 text, an address for it, or both.
 * Each value is kept exactly as read.
 */
package epic.mychart.android.library.appointments.Services;

import android.util.Base64;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The reply of visits/guide: the patient's printable visit guide, as a PDF document or as the
 * address of one.
 */
public class GetVisitGuideResponse implements XmlParsable
{
    private byte[] document;
    private String pdfUrl;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "document":
                case "pdf":
                case "pdfdata":
                    try
                    {
                        // The text is trimmed and then decoded with Base64.DEFAULT. Input that
                        // android.util.Base64 rejects throws IllegalArgumentException and leaves
                        // document null. That is the same result as when no document tag is sent,
                        // so callers cannot tell a bad payload from a missing one.
                        document = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        document = null;
                    }
                    break;
                case "pdfurl":
                case "url":
                    // Stored trimmed but otherwise unchecked; nothing here tests that the text is
                    // a network address.
                    pdfUrl = xpp.nextText().trim();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * @return The guide's PDF bytes, or null if the server sent an address instead.
     */
    public byte[] getDocument()
    {
        return document;
    }

    /**
     * @return The address of the guide's PDF, or null if the server sent the document itself.
     */
    public String getPdfUrl()
    {
        return pdfUrl;
    }
}
