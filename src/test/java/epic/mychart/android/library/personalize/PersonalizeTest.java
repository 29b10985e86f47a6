/*
 * Exercises patient personalization under Robolectric against replies canned on the inherited
 * server. rename wraps the asynchronous nickname call, turns its two callbacks into "saved" or
 * "failed", and waits until one of them arrives. The nickname tests then check the request line,
 * the body and the nickname kept on the patient. The color test asserts the listener's outcome
 * right after setColor, without waiting. The photo test copies a local file through ExternalFile
 * and reads it back through its content URI.
 */
package epic.mychart.android.library.personalize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Personalizing a patient (job 37): a new nickname is trimmed, saved at the portal and then shown
 * for the patient; the portal's refusal leaves the old name, and without the right to personalize
 * nothing is sent. A chosen color is kept on the device and shown, and a picked photo is copied
 * into the app's own files, which its file provider shares.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeTest extends PortalTestBase {

    /** Available2016Features with PREFERENCES_EDIT (0x04). */
    private static final String EDIT = "<Available2016Features>4</Available2016Features>";

    /**
     * Returns "saved" or "failed", whichever callback runs first; without a callback the wait
     * never ends.
     */
    private static String rename(PatientAccess patient, String name) throws InterruptedException {
        // An AtomicReference makes a value set on the callback's thread visible to the waiting
        // test thread.
        final AtomicReference<String> outcome = new AtomicReference<>();
        PersonalizeHelper.setPatientDisplayName(patient, name, new PersonalizeHelper.NameCallback() {
            @Override
            public void onFailed() {
                outcome.set("failed");
            }

            @Override
            public void onSucceeded() {
                outcome.set("saved");
            }
        });
        PortalStandIn.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void aNewNicknameIsSavedAtThePortalAndShown() throws Exception {
        server.login(new String[]{"PERSONALIZE"}, EDIT);
        // A Status of 1 is the reply this test treats as success.
        server.reply("/preferences/setPatientDisplayName", "<SetPatientDisplayNameResponse><Status>1</Status></SetPatientDisplayNameResponse>");
        PatientAccess patient = SessionStore.getCurrentAccount();

        // The name goes in with surrounding spaces, and the saved value is expected without them.
        assertEquals("saved", rename(patient, "  Patty  "));

        // The first recorded request must be a POST to the 2016 mobile services path that ends in
        // setPatientDisplayName.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("POST ")
                && server.requests.get(0).contains("MobileServices_2016") && server.requests.get(0).endsWith("/preferences/setPatientDisplayName"));
        // The body holds ">Patty<", so the spaces were trimmed before sending.
        assertTrue(server.bodies.get(0), server.bodies.get(0).contains(">Patty<"));
        assertEquals("Patty", patient.getNickname());
    }

    @Test
    public void aChosenColorIsTheOneShown() throws Exception {
        server.login(new String[]{"PERSONALIZE"}, EDIT);
        IWPPatient patient = WPAPIPatientManager.getCurrentPatient();
        final AtomicReference<String> outcome = new AtomicReference<>();
        // 0xFF336699 is an opaque ARGB color, since its alpha byte is 0xFF.
        WPAPIPatientManager.setColor(patient, 0xFF336699, new WPAPIPatientManager.IWPOnChangeColorListener() {
            @Override
            public void onSucceeded() {
                outcome.set("saved");
            }

            @Override
            public void onFailed(WPError error) {
                outcome.set("failed");
            }
        });

        // Checked right away, so the listener must already have run by the time setColor returns.
        assertEquals("saved", outcome.get());
        assertEquals(0xFF336699, patient.getColor(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void thePortalsRefusalKeepsTheOldName() throws Exception {
        server.login(new String[]{"PERSONALIZE"}, EDIT);
        // A Status of 0 is the reply this test treats as a refusal.
        server.reply("/preferences/setPatientDisplayName", "<SetPatientDisplayNameResponse><Status>0</Status></SetPatientDisplayNameResponse>");
        PatientAccess patient = SessionStore.getCurrentAccount();
        // The old nickname is captured so the refusal can be shown to leave it unchanged.
        String before = patient.getNickname();

        assertEquals("failed", rename(patient, "Patty"));
        assertEquals(before, patient.getNickname());
    }

    @Test
    public void withoutTheRightToPersonalizeNothingIsSent() throws Exception {
        // The feature flags allow editing, but the PERSONALIZE page is missing from the login.
        server.login(new String[]{"APPTREVIEW"}, EDIT);

        assertEquals("failed", rename(SessionStore.getCurrentAccount(), "Patty"));
        // The failure must come before any request is sent.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aPickedPhotoIsCopiedIntoTheAppsOwnFilesAndSharedThroughItsProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picked = new File(context.getCacheDir(), "picked.jpg");
        // Three bytes in the cache directory play the part of the picked photo.
        Files.write(picked.toPath(), new byte[]{1, 2, 3});

        // PERMANENT storage is the kind this test expects to land under the app's files directory.
        ExternalFile copy = ExternalFile.fromUri(context, ExternalFile.StorageType.PERMANENT, Uri.fromFile(picked));

        assertTrue(copy.getFile().getPath().startsWith(context.getFilesDir().getPath()));
        // Reading through the content resolver must give the same bytes as the copied file;
        // try-with-resources closes the stream.
        try (InputStream in = context.getContentResolver().openInputStream(copy.getContentUri(context))) {
            assertArrayEquals(Files.readAllBytes(copy.getFile().toPath()), in.readAllBytes());
        }
    }
}
