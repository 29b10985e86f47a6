/*
 * Checks the legacy XML round trip in two tests. A request built with XmlRequestBuilder must carry
 * the namespace of the builder's service version, and elements given another version must add that
 * version's namespace. Markup characters must be escaped, and XmlUtils must read the escaped text
 * back. A paged reply must come back from XmlUtils.parsePagedResult with its items and with the
 * paging value that sits beside them.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.sharedmodel.Department;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The legacy XML bodies: a request is written in its service version's namespace with its values
 * escaped, and a paged reply is read into its items and its paging data.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlRequestTest {

    @Test
    public void aBodyIsWrittenInItsVersionsNamespace() throws Exception {
        // The version given to the constructor sets the root namespace, so the 2017 URN must
        // appear as the plain xmlns checked below.
        XmlRequestBuilder builder = new XmlRequestBuilder(ServiceRequest.ServiceVersion.MyChart_2017_Service);
        builder.startDocument();
        builder.startElement("MessageRequest");
        builder.writeElement("Subject", "Rash & <itch>");
        // Details and Priority pass the 2019 version, so the output must also hold the 2019 URN;
        // the check only asks that it appears somewhere, not on which element.
        builder.startElement("Details", ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.addElement("Priority", "1", ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.endElement("Details", ServiceRequest.ServiceVersion.MyChart_2019_Service);
        builder.endElement("MessageRequest");
        builder.endDocument();
        String xml = builder.toString();

        assertTrue(xml, xml.contains("xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\""));
        assertTrue(xml, xml.contains("urn:Epic-com:MyChartMobile.2019.Services"));
        // The &, < and > in the subject must each be escaped once; reading Subject back through
        // getNodeValue then shows that the escaping reverses to the raw text.
        assertTrue(xml, xml.contains("Rash &amp; &lt;itch&gt;"));
        assertEquals("Rash & <itch>", XmlUtils.getNodeValue(xml, "Subject"));
        assertEquals("1", XmlUtils.getNodeValue(xml, "Priority"));
    }

    @Test
    public void aPagedReplyKeepsItsItemsAndPagingData() {
        String reply = "<DepartmentsResponse xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\">"
                + "<Departments><Department><ID>D1</ID><Name>Cardiology</Name></Department>"
                + "<Department><ID>D2</ID><Name>Dermatology</Name></Department></Departments>"
                + "<LoadMoreDAT>42</LoadMoreDAT></DepartmentsResponse>";

        // "Department" names the element repeated in the reply, and each one becomes a Department
        // item. LoadMoreDAT lies outside the Departments list, so it must land in the metadata
        // map, kept as the string "42", and not among the items.
        PagedResult<Department> result = XmlUtils.parsePagedResult(reply, "Department", Department.class);

        assertEquals(2, result.getItems().size());
        assertEquals("D1", result.getItems().get(0).getId());
        assertEquals("Dermatology", result.getItems().get(1).getName());
        assertEquals("42", result.getMetadata().get("LoadMoreDAT"));
    }
}
