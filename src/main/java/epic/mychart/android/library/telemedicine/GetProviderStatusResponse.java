package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The reply of Telemedicine/GetProviderStatus: whether the provider has joined the video visit.
 */
public class GetProviderStatusResponse implements XmlParsable {

    private boolean mProviderReady;

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.hasMoreInTag(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerSafe(XmlUtils.getTagName(xpp))) {
                    case "isproviderready":
                    case "providerready":
                        mProviderReady = Boolean.parseBoolean(xpp.nextText().trim());
                        break;
                    default:
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * @return Whether the provider is ready, so the patient can join without waiting.
     */
    public boolean isProviderReady() {
        return mProviderReady;
    }
}
