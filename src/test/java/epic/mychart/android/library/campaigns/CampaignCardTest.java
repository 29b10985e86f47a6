/*
 * Parses a two-item campaigns reply into CampaignCard objects through XmlUtils.parsePagedResult,
 * which picks out each Campaign element, and checks the fields read and whether each card can
 * schedule. The first card carries a workflow and a selected RFV ID and is schedulable; the second
 * has neither and is not. A Parcel round trip then confirms that the ID and scheduling details
 * survive being written and read back.
 */
package epic.mychart.android.library.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A patient's campaigns reply: each card with the scheduling workflow its button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignCardTest {

    @Test
    public void cardsAndTheirSchedulingDetailsAreRead() {
        // The first campaign gives its ID in an ID element and the second in CampaignID, so both
        // spellings must reach getCampaignId.
        String xml = "<CampaignsResponse xmlns=\"urn:Epic-com:MyChartMobile.2019.Services\"><Campaigns>"
                + "<Campaign><ID>c1</ID><Title>Flu shot</Title><Message>Time for your flu shot.</Message>"
                + "<ButtonLabel>Book</ButtonLabel><Workflow>fluvaccine</Workflow><SelectedRfvId>42</SelectedRfvId></Campaign>"
                + "<Campaign><CampaignID>c2</CampaignID><Title>News</Title></Campaign>"
                + "</Campaigns></CampaignsResponse>";

        PagedResult<CampaignCard> result = XmlUtils.parsePagedResult(xml, "Campaign", CampaignCard.class);

        assertEquals(2, result.getItems().size());
        CampaignCard card = result.getItems().get(0);
        assertEquals("c1", card.getCampaignId());
        assertEquals("Flu shot", card.getTitle());
        assertEquals("Book", card.getButtonLabel());
        assertEquals("fluvaccine", card.getSchedulingDetails().getWorkflow());
        // The selected RFV ID is kept as the string "42", not converted to a number.
        assertEquals("42", card.getSchedulingDetails().getSelectedRfvId());
        assertTrue(card.isSchedulable());

        CampaignCard plain = result.getItems().get(1);
        assertEquals("c2", plain.getCampaignId());
        assertFalse(plain.isSchedulable());

        // The parcel must be rewound to position 0 before reading, or createFromParcel would start
        // past the written data. The parcel is recycled once the copy exists, since only the copy
        // is checked afterwards.
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CampaignCard copy = CampaignCard.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("c1", copy.getCampaignId());
        assertEquals("42", copy.getSchedulingDetails().getSelectedRfvId());
    }
}
