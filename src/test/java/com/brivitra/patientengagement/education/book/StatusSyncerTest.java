/*
 * Checks that StatusSyncer sends recorded page statuses when flushed, as an update request that
 * carries the page's title key, a numeric status and the encounter's CSN. Recording the status
 * that was last sent sends nothing, while a changed status is sent. A status recorded while the
 * encounter cannot be resolved is kept and goes out on the first flush after the encounter is
 * back.
 */
package com.brivitra.patientengagement.education.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.brivitra.patientengagement.education.d.EducationElement;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Mark a page read, understood or with questions: the status goes to the server once, and a status
 * the server already has is not sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusSyncerTest {

    @Test
    public void statusesAreSentOnce() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/Education/UpdateEducationStatus", "");
            // The page is built from JSON, the way a server reply would give it; the request body
            // carries its ElementKey, not its ElementId.
            EducationElement page = GsonUtil.getGson().fromJson("{\"ElementId\":\"p1\",\"ElementKey\":\"T^1^1\"}", EducationElement.class);

            StatusSyncer syncer = new StatusSyncer(session.encounterContext());
            syncer.recordStatus(ReadStatus.Done, page);
            syncer.flushNow();
            session.awaitRequests(1);

            TestSession.Request request = session.requests.get(0);
            assertEquals("/Interconnect-Test_2018/0/Education/UpdateEducationStatus", request.path);
            // Done is sent as status 3 under the page's key, and the body also names the encounter
            // CSN, CSN1.
            assertTrue(request.body, request.body.contains("{\"TitleKey\":\"T^1^1\",\"Status\":\"3\"}"));
            assertTrue(request.body, request.body.contains("\"NowEncounterCSN\":\"CSN1\""));

            syncer.recordStatus(ReadStatus.Done, page);
            syncer.flushNow();
            // Waiting for one request returns at once, and the size check then proves that the
            // repeated Done added no request.
            session.awaitRequests(1);
            assertEquals(1, session.requests.size());

            syncer.recordStatus(ReadStatus.Question, page);
            syncer.flushNow();
            // Question differs from the Done already sent, so it goes out, as status 2.
            session.awaitRequests(2);
            assertTrue(session.requests.get(1).body.contains("{\"TitleKey\":\"T^1^1\",\"Status\":\"2\"}"));
        }
    }

    @Test
    public void aStatusRecordedWhileTheEncounterIsGoneIsSentOnceItIsBack() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/Education/UpdateEducationStatus", "");
            EducationElement page = GsonUtil.getGson().fromJson("{\"ElementId\":\"p1\",\"ElementKey\":\"T^1^1\"}", EducationElement.class);
            StatusSyncer syncer = new StatusSyncer(session.encounterContext());
            // Emptying the provider's encounter list leaves the syncer's context with no encounter
            // to resolve when it flushes.
            ContextProvider.get().updateEncounters(session.organization, session.user, session.patient, Collections.<IPEEncounter>emptyList());
            syncer.recordStatus(ReadStatus.Done, page);
            syncer.flushNow();
            // The condition holds at once, so this only gives pending work a turn; no request is
            // expected yet.
            TestSession.await(() -> true);

            // Putting the session's encounter back lets the next flush resolve it and send the
            // status that was kept.
            ContextProvider.get().updateEncounters(session.organization, session.user, session.patient, Collections.<IPEEncounter>singletonList(session.encounter));
            syncer.flushNow();
            session.awaitRequests(1);
            assertTrue(session.requests.get(0).body, session.requests.get(0).body.contains("{\"TitleKey\":\"T^1^1\",\"Status\":\"3\"}"));
        }
    }
}
