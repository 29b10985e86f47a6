/*
 * Checks that XmlUtils.parsePagedResult turns an alerts reply into DummyAlert items, one per Alert
 * element and in reply order. The reply helper changes only the namespace, and the namespace
 * decides whether Type is read as a number or as a name. Options become values looked up by
 * AlertInfo keys, through either getOptions or getAlertInfo. A parcel round trip must keep the
 * type, the counts and the options.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alerts reply as the alerts manager reads it: one DummyAlert per Alert element, with the
 * type sent as a number (or as a name in the 2010 contract) and the options as key/value pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsReplyParsingTest {

    /**
     * The namespace sits on the root element, so each test picks the contract by passing it;
     * alerts is inserted as raw XML inside Alerts.
     */
    private static String reply(String namespace, String alerts) {
        return "<GetAlertsResponse xmlns=\"" + namespace + "\"><Alerts>" + alerts + "</Alerts></GetAlertsResponse>";
    }

    @Test
    public void numberedTypesAndOptionsAreRead() {
        // The first alert packs the harder option shapes together: a value padded with spaces, a
        // nested element and a self-closing empty element. The second alert uses a type number
        // outside the enum.
        String xml = reply("urn:Epic-com:MyChartMobile.2019.Services",
                "<Alert><Count>2</Count><Key>k1</Key><Type>" + AlertType.BILLING_BALANCE_DUE.getTypeInt() + "</Type>"
                        + "<PatientIndex>1</PatientIndex><Priority>5</Priority>"
                        + "<Options><AmountDue>$12.00</AmountDue><Account>A-7</Account>"
                        + "<ProviderName> Dr. Lee </ProviderName><Nested><Inner>x</Inner></Nested><IsOverdue/></Options>"
                        + "<IsPersistent>true</IsPersistent></Alert>"
                        + "<Alert><Count>1</Count><Type>9999</Type></Alert>");

        PagedResult<DummyAlert> result = XmlUtils.parsePagedResult(xml, "Alert", DummyAlert.class);

        assertEquals(2, result.getItems().size());
        // Items keep the reply's order, so index 0 is the billing alert and index 1 is the unknown
        // type.
        DummyAlert first = result.getItems().get(0);
        assertEquals(AlertType.BILLING_BALANCE_DUE, first.getAlertType());
        assertEquals(2, first.getCount());
        assertEquals(1, first.getPatientIndex());
        assertEquals(5, first.getPriority());
        assertEquals("$12.00", first.getOptions().getValue(AlertInfo.AlertInfoKey.AMOUNT_DUE));
        assertEquals("A-7", first.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT));
        // The padded provider name comes back without its surrounding spaces.
        assertEquals("Dr. Lee", first.getOptions().getProviderName());
        // An empty option is present but blank; an element with children is not an option.
        assertEquals("", first.getOptions().getValue(AlertInfo.AlertInfoKey.IS_OVERDUE));
        // A key with no matching element reads as null, which is distinct from the blank value of
        // the empty option above.
        assertNull(first.getOptions().getValue(AlertInfo.AlertInfoKey.NAME));

        // A type the app does not know is read as NONE.
        assertEquals(AlertType.NONE, result.getItems().get(1).getAlertType());
    }

    @Test
    public void the2010ContractSendsTypeNames() {
        String xml = reply("urn:Epic-com:MyChartMobile.2010.Services",
                "<Alert><Count>3</Count><Type>newlabs</Type></Alert>"
                        + "<Alert><Count>1</Count><Type>" + AlertType.NEW_MESSAGE.getTypeString() + "</Type></Alert>");

        PagedResult<DummyAlert> result = XmlUtils.parsePagedResult(xml, "Alert", DummyAlert.class);

        assertEquals(AlertType.NEW_LABS, result.getItems().get(0).getAlertType());
        // Count is read the same way under either contract.
        assertEquals(3, result.getItems().get(0).getCount());
        assertEquals(AlertType.NEW_MESSAGE, result.getItems().get(1).getAlertType());
    }

    @Test
    public void anAlertKeepsItsOptionsThroughAParcel() {
        String xml = reply("urn:Epic-com:MyChartMobile.2019.Services",
                "<Alert><Count>4</Count><Type>" + AlertType.RX_REFILL_DUE.getTypeInt() + "</Type><PatientIndex>2</PatientIndex>"
                        + "<Options><Name>Amoxicillin</Name><NumberOfDay>3</NumberOfDay></Options></Alert>");
        DummyAlert alert = XmlUtils.parsePagedResult(xml, "Alert", DummyAlert.class).getItems().get(0);

        // Writing and reading through a real Parcel checks that writeToParcel and CREATOR agree on
        // field order. setDataPosition(0) rewinds the parcel; without it, the read would start at
        // the end of the written data.
        Parcel parcel = Parcel.obtain();
        alert.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DummyAlert copy = DummyAlert.CREATOR.createFromParcel(parcel);
        // The parcel is recycled before the asserts, so they check only the copy built from it.
        parcel.recycle();

        assertEquals(AlertType.RX_REFILL_DUE, copy.getAlertType());
        assertEquals(4, copy.getCount());
        assertEquals(2, copy.getPatientIndex());
        assertEquals("Amoxicillin", copy.getOptions().getValue(AlertInfo.AlertInfoKey.NAME));
        assertEquals("3", copy.getOptions().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY));
    }
}
