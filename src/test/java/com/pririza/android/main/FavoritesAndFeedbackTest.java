/*
 * Checks the drawer's favorites, feedback and license screens against real app storage and a local
 * feed host. Favorites are stored through the data-access object before the screen starts, then
 * read back from the list adapter or from storage after a delete. Feedback replies from a host
 * that answers every request the same way, and the test checks the form the app posted. Each test
 * waits on the main looper through the shared base class, because lists and replies fill in after
 * setup returns.
 */
package com.pririza.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Facility;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The drawer's screens: favorites (listed and deleted), app feedback and the license agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAndFeedbackTest extends ScreenTestBase {

    /**
     * Builds a hospital-type facility with only the id, type and name set, which is enough to
     * store it as a favorite. Distinct ids keep two favorites apart.
     */
    private static Facility hospital(String id, String name) {
        Facility facility = new Facility();
        facility.setLocationID(id);
        facility.setLocationType("hospital");
        facility.setName(name);
        return facility;
    }

    /**
     * Waits for at least count rows rather than exactly count, so extra rows the screen adds do
     * not stall the wait.
     */
    private static FavoritesFragment shownFavorites(FavoritesActivity activity, int count) throws InterruptedException {
        final FavoritesFragment favorites = (FavoritesFragment) shownFragment(activity);
        idleUntil(() -> favorites.getListAdapter() != null && favorites.getListAdapter().getCount() >= count);
        return favorites;
    }

    @Test
    public void favoritesListsTheSavedDoctorsAndFacilities() throws Exception {
        // Both favorites are saved before the activity is built, so the screen's first load
        // already sees them.
        NovantMobileDAO dao = new NovantMobileDAO(mContext);
        Doctor doctor = new Doctor();
        doctor.setDoctorId("42");
        doctor.setFirstName("Ann");
        doctor.setLastName("Lee");
        doctor.setPhone("555-0101");
        doctor.setPrimarySpecialtyDescription("Cardiology");
        doctor.setIsNMG("0");
        dao.addFavorite(doctor);
        dao.addFavorite(hospital("-1~25", "Main Hospital"));

        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        FavoritesFragment favorites = shownFavorites(activity, 2);

        boolean doctorShown = false;
        boolean facilityShown = false;
        // The flags are OR-ed across all rows, so the test passes whatever order the screen sorts
        // doctors and facilities in.
        for (int i = 0; i < favorites.getListAdapter().getCount(); i++) {
            Object item = favorites.getListAdapter().getItem(i);
            doctorShown |= item instanceof Doctor && "42".equals(((Doctor) item).getDoctorId());
            facilityShown |= item instanceof Facility && "Main Hospital".equals(((Facility) item).getName());
        }
        assertTrue(doctorShown);
        assertTrue(facilityShown);
    }

    @Test
    public void favoritesDeletesTheCheckedRows() throws Exception {
        NovantMobileDAO dao = new NovantMobileDAO(mContext);
        dao.addFavorite(hospital("-1~25", "A Hospital"));
        dao.addFavorite(hospital("-1~26", "B Hospital"));
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = shownFavorites(activity, 2).getListView();
        // A list that is never measured and laid out creates no child views, so getChildAt(0)
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        // Ticking row 0 marks the first stored hospital, "A Hospital", so only "B Hospital" should
        // remain.
        list.getChildAt(0).findViewById(R.id.favorite_location_checkbox_image).performClick();
        activity.findViewById(R.id.TitleFavoriteButton).performClick();
        // The title button asks for confirmation first; the delete runs only after the positive
        // button is clicked.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the delete finishes before storage is read.
        idle();

        ArrayList<Facility> left = dao.loadFacilities();
        assertEquals(1, left.size());
        assertEquals("B Hospital", left.get(0).getName());
    }

    @Test
    public void appFeedbackIsSentAndThanked() throws Exception {
        // Every request gets the same reply, so the test checks only what the app sent.
        feedsFrom(request -> "<result>ok</result>");
        AppFeedbackActivity activity = Robolectric.buildActivity(AppFeedbackActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.app_feedback_name_text)).setText("Ann Lee");
        ((EditText) activity.findViewById(R.id.app_feedback_email_text)).setText("ann@mail.example");
        ((Spinner) activity.findViewById(R.id.app_feedback_area_spinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.app_feedback_text)).setText("Search works well.");
        // Name, email, area (spinner index 1) and text are all filled first, so the submit goes
        // through to the host.
        activity.findViewById(R.id.app_feedback_submit_button).performClick();
        idleUntil(() -> shownFragment(activity) instanceof AppFeedbackThankYouFragment);

        // Only the first recorded request is read, and its form must carry the typed text under
        // "comments".
        assertEquals("Search works well.", mServer.requests().get(0).form.get("comments"));
    }

    @Test
    public void licenseAgreementLoadsItsPage() {
        // The number passed to newIntent is handed over unchanged; the test checks only the title
        // and page that result.
        PrivacyEULAActivity activity = Robolectric.buildActivity(PrivacyEULAActivity.class,
                PrivacyEULAActivity.newIntent(mContext, 1289624)).setup().get();

        WebView page = activity.findViewById(R.id.eula_text);
        assertEquals("License Agreement", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // Only the end of the loaded URL is compared, so the assertion does not depend on the base
        // address the page is loaded from.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("MobileAndroid_EULA.htm"));
    }
}
