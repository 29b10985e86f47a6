/*
 * Parses a fixed JSON tree with plain Gson into EducationResponse and checks how pages, their
 * statuses and a topic's progress come out. The tree holds a topic with two pages plus a loose
 * page at the top level, so getAllPoints must flatten nested and top-level pages in document
 * order.
 */
package com.brivitra.patientengagement.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.education.b.ElementType2;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.brivitra.patientengagement.education.d.EducationChapter;
import com.brivitra.patientengagement.education.d.EducationElement;
import com.brivitra.patientengagement.education.d.EducationResponse;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.List;

/**
 * A title's pages come from the GetEducationTitles details; their statuses drive progress and completion.
 */
public class EducationChapterTest {

    /**
     * p1 has two statuses, 1 and then 3; p2 has status 2; p3 has no StatusList.
     */
    private static final String JSON = "{\"PatientEducationList\":{\"ChildEducationElements\":["
            + "{\"ElementId\":\"t1\",\"ElementKey\":\"T^1\",\"DisplayName\":\"Topic\",\"ChildEducationElements\":["
            + "  {\"ElementId\":\"p1\",\"ElementKey\":\"T^1^1\",\"DisplayName\":\"Page 1\",\"StatusList\":[{\"Status\":\"1\"},{\"Status\":\"3\"}]},"
            + "  {\"ElementId\":\"p2\",\"ElementKey\":\"T^1^2\",\"DisplayName\":\"Page 2\",\"StatusList\":[{\"Status\":\"2\"}]}]},"
            + "{\"ElementId\":\"p3\",\"ElementKey\":\"T^2^1\",\"DisplayName\":\"Loose page\"}]}}";

    @Test
    public void pagesKeepTheirLatestStatus() {
        EducationChapter chapter = new Gson().fromJson(JSON, EducationResponse.class).getPatientEducationList();

        List<EducationElement> pages = chapter.getAllPoints();
        assertEquals(3, pages.size());
        assertEquals("p1", pages.get(0).getElementId());
        // p1 is Done, so the last entry of its StatusList wins: 3 is Done's code, as getStatusCode
        // shows below.
        assertEquals(ReadStatus.Done, pages.get(0).getStatus());
        assertEquals(ReadStatus.Question, pages.get(1).getStatus());
        // A page without a StatusList is Unread.
        assertEquals(ReadStatus.Unread, pages.get(2).getStatus());
        assertEquals(ElementType2.Point, pages.get(2).getType());
        assertTrue(chapter.hasReadElements());

        EducationElement topic = chapter.getChildren().get(0);
        // One of the topic's two pages is Done, giving 0.5; p2, in Question, does not count toward
        // progress.
        assertEquals(0.5f, topic.getProgress(), 0.0001f);
    }

    @Test
    public void statusCodesMatchWhatThePageIsOpenedWith() {
        assertEquals("3", ReadStatus.getStatusCode(ReadStatus.Done));
        // A null status maps to code 0.
        assertEquals("0", ReadStatus.getStatusCode(null));

        // A single page with only a key and no statuses counts as unread, so hasReadElements is
        // false.
        EducationChapter unread = new Gson().fromJson(
                "{\"PatientEducationList\":{\"ChildEducationElements\":[{\"ElementKey\":\"T^1^1\"}]}}",
                EducationResponse.class).getPatientEducationList();
        assertFalse(unread.hasReadElements());
    }
}
