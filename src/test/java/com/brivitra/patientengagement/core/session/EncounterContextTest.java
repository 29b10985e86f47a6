/*
 * Checks that a bedside context taken from the shared ContextProvider resolves its encounter from
 * the provider's current encounter list, so replacing that list changes what the same context
 * returns.
 */
package com.brivitra.patientengagement.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.TestSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A bedside context names its encounter by id and finds it again through ContextProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class EncounterContextTest {

    @After
    public void clear() {
        // The provider reached through get() keeps registered encounters between calls, and this
        // test relies on that, so each test clears it to start from nothing.
        ContextProvider.get().clearContext();
    }

    @Test
    public void bedsideContextResolvesItsEncounterUntilTheEncountersAreReplaced() {
        TestSession session = new TestSession("http://127.0.0.1:1/api");
        TestSession.Encounter first = new TestSession.Encounter("CSN1", "http://127.0.0.1:1/enc");
        TestSession.Encounter second = new TestSession.Encounter("CSN2", null);
        ContextProvider.get().updateEncounters(session.organization, session.user, session.patient,
                Arrays.<IPEEncounter>asList(first, second));

        BedsideContext context = ContextProvider.get().getContext(session.organization, session.user, session.patient, second);

        assertSame(second, context.getEncounter());
        assertSame(session.patient, context.getPatient());
        assertEquals("UCI-CSN2", context.getEncounter().getUniversalIdentifier());
        // The set is filled while the encounter still resolves, so the removal below shows that
        // the context's equality and hash do not change when its encounter goes away.
        Set<EncounterContext> keys = new HashSet<>(Collections.<EncounterContext>singletonList(context));

        ContextProvider.get().updateEncounters(session.organization, session.user, session.patient,
                Collections.<IPEEncounter>singletonList(first));
        // The new list holds only CSN1, so the context made for CSN2 now returns null instead of
        // the encounter it returned before.
        assertNull(context.getEncounter());
        // The context stays a key that is found and removed after its encounter is gone.
        assertTrue(keys.remove(context));
    }
}
