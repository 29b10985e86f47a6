/*
 * Parses sample GetExtensibleLink reply bodies with XmlUtils.parseObject and checks the getters of
 * GetExtensibleLinkResponse. These cover the trimmed link, the LinkType chosen from a number or a
 * name, and the allowed hosts split from one comma-separated element.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The GetExtensibleLink reply read the way FeatureService reads it: the live link of an FDI tile,
 * how it opens and the hosts its web view may visit.
 */
@RunWith(RobolectricTestRunner.class)
public class GetExtensibleLinkResponseTest {

    /**
     * Wraps the body in the namespaced root element, so each test gives only the child elements.
     */
    private static GetExtensibleLinkResponse read(String body) {
        String xml = "<GetExtensibleLinkResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">" + body
                + "</GetExtensibleLinkResponse>";
        return XmlUtils.parseObject(xml, "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);
    }

    @Test
    public void theLinkItsTypeAndHostsAreRead() {
        // The link has spaces around it and the hosts list has an empty entry and a trailing
        // space. The asserts show both are trimmed and the blank entry is dropped: three parts
        // give two hosts.
        GetExtensibleLinkResponse response = read("<Link> https://portal.example/fdi?x=1 </Link>"
                + "<LinkType>1</LinkType><AllowedHosts>a.example, ,b.example </AllowedHosts>");

        assertEquals("https://portal.example/fdi?x=1", response.getLink());
        // getUrl returns the same value as getLink.
        assertEquals(response.getLink(), response.getUrl());
        assertEquals(GetExtensibleLinkResponse.LinkType.External, response.getLinkType());
        assertEquals(Arrays.asList("a.example", "b.example"), response.getAllowedHosts());
    }

    @Test
    public void aTypeByNameAndAnUnknownTypeAreRead() {
        // LinkType accepts an enum name case-insensitively, as popup gives Popup. The number 7
        // falls back to Internal.
        assertEquals(GetExtensibleLinkResponse.LinkType.Popup, read("<Link>l</Link><LinkType>popup</LinkType>").getLinkType());
        assertEquals(GetExtensibleLinkResponse.LinkType.Internal, read("<Link>l</Link><LinkType>7</LinkType>").getLinkType());
    }

    @Test
    public void aReplyWithoutALinkHasNone() {
        // Without a Link element the link is null, while the hosts list is empty rather than null.
        GetExtensibleLinkResponse response = read("<LinkType>0</LinkType>");
        assertNull(response.getLink());
        assertEquals(0, response.getAllowedHosts().size());
    }
}
