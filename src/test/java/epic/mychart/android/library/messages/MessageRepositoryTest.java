/*
 * Parses GetMessagesResponse XML directly with XmlUtils, without any server. The first test checks
 * the message items and the paging values kept as string metadata. The other two check loading
 * trackers. If any organization is not done, the load-more-for-all-organizations key is "true",
 * and organizations that did not load are listed separately. With every tracker done, the key is
 * "false" and nothing is listed.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 65: a page of the message list gives the messages and the paging values that
 * MessageListFragment reads ("PositionInfo", "LoadMore", and for several organizations the
 * loading trackers).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRepositoryTest {

    @Test
    public void pageGivesMessagesAndPositionInfo() {
        String xml = "<GetMessagesResponse>"
                + "<Messages>"
                + "<Message><ID>m1</ID><Subject>Lab question</Subject><From>Dr. Ames</From><Read>false</Read></Message>"
                + "<Message><ID>m2</ID><Subject>Refill</Subject><From>Clinic</From><Read>true</Read></Message>"
                + "</Messages>"
                + "<PositionInfo>p-20</PositionInfo><LoadMore>true</LoadMore>"
                + "</GetMessagesResponse>";

        MessageRepository.GetMessagesResponse response = XmlUtils.parse(xml, null, MessageRepository.GetMessagesResponse.class);

        assertNotNull(response);
        // Each Message element becomes one item, in document order.
        assertEquals(2, response.getMessages().getItems().size());
        assertEquals("m1", response.getMessages().getItems().get(0).getId());
        assertEquals(false, response.getMessages().getItems().get(0).isRead());
        assertEquals("Refill", response.getMessages().getItems().get(1).getSubject());
        // Paging values are kept as string metadata keyed by element name, so LoadMore comes back
        // as the text "true", not as a boolean.
        assertEquals("p-20", response.getMessages().getMetadata().get("PositionInfo"));
        assertEquals("true", response.getMessages().getMetadata().get("LoadMore"));
        // Without a LoadingTrackers element the tracker list is empty, not null.
        assertEquals(0, response.getTrackers().size());
    }

    @Test
    public void organizationsThatAreNotDoneLoadMoreAndUnloadedOnesAreReported() {
        // The first tracker is done and has no organization. The second, for another organization,
        // is not done.
        String xml = "<GetMessagesResponse><Messages/>"
                + "<LoadingTrackers>"
                + "<IncrementalLoadingTracker><NextItemID>5</NextItemID><Done>true</Done><SecondaryDone>true</SecondaryDone></IncrementalLoadingTracker>"
                + "<IncrementalLoadingTracker><Organization><ID>ORG2</ID><Name>Other Clinic</Name></Organization>"
                + "<Done>false</Done><SecondaryDone>true</SecondaryDone></IncrementalLoadingTracker>"
                + "</LoadingTrackers>"
                + "</GetMessagesResponse>";

        MessageRepository.GetMessagesResponse response = XmlUtils.parse(xml, null, MessageRepository.GetMessagesResponse.class);

        assertNotNull(response);
        assertEquals(2, response.getTrackers().size());
        // One organization that is not done is enough to set the key to "true".
        assertEquals("true", response.getMessages().getMetadata().get(MessageRepository.KEY_LOAD_MORE_FOR_ALL_ORGS));
        // Exactly one organization is reported as not loaded.
        assertEquals(1, response.getFailedOrganizations().size());
    }

    @Test
    public void noMorePagesWhenEveryOrganizationIsDone() {
        String xml = "<GetMessagesResponse><Messages/><LoadingTrackers>"
                + "<IncrementalLoadingTracker><Done>true</Done><SecondaryDone>true</SecondaryDone></IncrementalLoadingTracker>"
                + "</LoadingTrackers></GetMessagesResponse>";

        MessageRepository.GetMessagesResponse response = XmlUtils.parse(xml, null, MessageRepository.GetMessagesResponse.class);

        // Every tracker is done, so the key is set to the string "false" rather than left out.
        assertEquals("false", response.getMessages().getMetadata().get(MessageRepository.KEY_LOAD_MORE_FOR_ALL_ORGS));
        assertEquals(0, response.getFailedOrganizations().size());
    }
}
