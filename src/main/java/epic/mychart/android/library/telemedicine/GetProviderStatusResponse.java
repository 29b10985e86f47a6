/*
 * Reads the provider status reply into a single flag. readFromXml walks the children up to endTag
 * and reads either of two tag names into mProviderReady; any other tag is skipped.
 */
package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The reply of Telemedicine/GetProviderStatus: whether the provider has joined the video visit.
 */
public class GetProviderStatusResponse implements XmlParsable {

    /**
     * Stays false unless a ready tag is read, so a reply without one counts as not ready.
     */
    private boolean mProviderReady;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "isproviderready":
                case "providerready":
                    // The text is trimmed first; Boolean.parseBoolean ignores case and gives false
                    // for any text other than "true".
                    mProviderReady = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * @return Whether the provider is ready, so the patient can join without waiting.
     */
    public boolean isProviderReady() {
        return mProviderReady;
    }
}
