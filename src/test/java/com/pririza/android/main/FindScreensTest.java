/*
 * Drives the Find a Doctor, location, urgent care, wait times and call directory screens under
 * Robolectric against a FeedTestServer, whose replies each test sets with feedsFrom. Replies are
 * built with record and feed, and a test reads back the requests the server received through
 * mServer. Loading does not finish at once, so the tests wait with idleUntil or shownList before
 * reading views. Several tests hold the server with a Semaphore to move a screen through lifecycle
 * changes while a request is open. Favorites and cached facilities are checked through the DAO
 * singleton and DataManager.
 */
package com.pririza.android.main;

import static com.pririza.android.FeedTestServer.feed;
import static com.pririza.android.FeedTestServer.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririza.android.FeedTestServer;
import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.main.callnovanthealth.CallPririZaActivity;
import com.pririza.android.main.findadoctor.FindADoctorActivity;
import com.pririza.android.main.findadoctor.FindADoctorDetailActivity;
import com.pririza.android.main.findadoctor.FindADoctorResultsFragment;
import com.pririza.android.main.findalocation.FindALocationActivity;
import com.pririza.android.main.urgentcares.UrgentCareActivity;
import com.pririza.android.main.waittimes.WaitTimesActivity;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The feature screens against a feed host on 127.0.0.1: Find a Doctor and the doctor detail, the
 * location lists, the location detail, and the Care Line.
 */
@RunWith(RobolectricTestRunner.class)
public class FindScreensTest extends ScreenTestBase {

    /**
     * One hospital facility record with an empty wait time; in the tests that use it, it is the
     * reply to every request.
     */
    private static final String HOSPITAL = record("locationID", "-1~25", "locationName", "Main Hospital",
            "locationType", "hospital", "distance", "1.5 mi", "waitTime", "", "latitude", "36.1", "longitude", "-80.2");
    /**
     * One urgent care record with a wait time of 0:10 and waitTimeIsClosed set to 0.
     */
    private static final String URGENT_CARE = record("locationID", "-3~9", "locationName", "Walk-in Care",
            "locationType", "urgentcare", "distance", "0.8 mi", "waitTime", "0:10", "waitTimeIsClosed", "0",
            "latitude", "36.1", "longitude", "-80.2");

    /** Waits until the list of the screen's first tab shows rows, and returns it. */
    private static ListView shownList(FragmentActivity activity, int listId) throws InterruptedException {
        // Polls until the list exists, has an adapter and shows at least one row. It looks the
        // view up on every poll because the page may create the list after the activity starts.
        idleUntil(() -> {
            ListView list = activity.findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        // Looks the view up again, because the lambda's local variable cannot be returned from it.
        return activity.findViewById(listId);
    }

    @Test
    public void findADoctorLoadsSpecialtiesAndShowsTheResults() throws Exception {
        // Requests with specialtylist=y get two categories; every other request gets one doctor,
        // Ann Lee.
        feedsFrom(request -> {
            if ("y".equals(request.query.get("specialtylist"))) {
                return feed(record("categoryName", "All Specialties"), record("categoryName", "Cardiology"));
            }
            return feed(record("id", "42", "firstName", "Ann", "lastName", "Lee", "title", "MD",
                    "primaryOfficeGroupName1", "Heart Practice", "primarySpecialtyDescription", "Cardiology",
                    "distance", "2.5", "officePhone", "555-0101", "isNMG", "1"));
        });
        FindADoctorActivity activity = Robolectric.buildActivity(FindADoctorActivity.class).setup().get();
        final Spinner specialties = activity.findViewById(R.id.find_a_doctor_specialty_spinner);
        // Waits for both specialties, so the spinner is filled before the search button is
        // pressed.
        idleUntil(() -> specialties.getAdapter() != null && specialties.getAdapter().getCount() == 2);

        ((EditText) activity.findViewById(R.id.find_a_doctor_name_text)).setText("lee");
        activity.findViewById(R.id.find_a_doctor_seach_button).performClick();
        idleUntil(() -> shownFragment(activity) instanceof FindADoctorResultsFragment);

        FeedTestServer.Request search = null;
        // Keeps the last physicianSearch request seen, which is the one the button sent.
        for (FeedTestServer.Request request : mServer.requests()) {
            if ("physicianSearch".equals(request.query.get("postType"))) {
                search = request;
            }
        }
        // The name typed into the name field goes out as the lastname parameter.
        assertEquals("lee", search.query.get("lastname"));
        FindADoctorResultsFragment results = (FindADoctorResultsFragment) shownFragment(activity);
        // Lets the fragment bind the reply before its first item is read.
        idle();
        // getReverseName gives last name, first name, then title: Lee, Ann - MD.
        assertEquals("Lee, Ann - MD", ((Doctor) results.getListAdapter().getItem(0)).getReverseName());
    }

    @Test
    public void findADoctorViewMoreAsksForTheNextPageOfTheSpecialty() throws Exception {
        // A full page of 25 doctors with IDs 0 to 24; the same page answers every search.
        final String[] page = new String[25];
        for (int i = 0; i < page.length; i++) {
            page[i] = record("id", String.valueOf(i), "firstName", "Ann", "lastName", "Lee", "title", "MD",
                    "primarySpecialtyDescription", "Family Medicine", "isNMG", "1");
        }
        feedsFrom(request -> "y".equals(request.query.get("specialtylist"))
                ? feed(record("categoryName", "All Specialties"), record("categoryName", "Family Medicine"))
                : feed(page));
        FindADoctorActivity activity = Robolectric.buildActivity(FindADoctorActivity.class).setup().get();
        final Spinner specialties = activity.findViewById(R.id.find_a_doctor_specialty_spinner);
        idleUntil(() -> specialties.getAdapter() != null && specialties.getAdapter().getCount() == 2);
        // Selects Family Medicine, at index 1, so the search carries that specialty.
        specialties.setSelection(1);
        activity.findViewById(R.id.find_a_doctor_seach_button).performClick();
        idleUntil(() -> shownFragment(activity) instanceof FindADoctorResultsFragment);

        final FindADoctorResultsFragment results = (FindADoctorResultsFragment) shownFragment(activity);
        // Position 25 is the row after the first page's 25 doctors; clicking it asks for the next
        // page.
        results.getListView().performItemClick(null, 25, 25);
        // Two pages of 25 doctors plus the one extra row make 51 rows.
        idleUntil(() -> results.getListAdapter().getCount() == 51);

        FeedTestServer.Request more = null;
        for (FeedTestServer.Request request : mServer.requests()) {
            if ("physicianSearch".equals(request.query.get("postType"))) {
                more = request;
            }
        }
        assertEquals("Family Medicine", more.query.get("category"));
        assertEquals("", more.query.get("practice"));
        // The next page starts at 26, one past the 25 already shown; practice is sent empty
        // because none was chosen.
        assertEquals("26", more.query.get("start"));
    }

    @Test
    public void doctorDetailShowsTheDoctorSavesTheFavoriteAndOpensScheduling() throws Exception {
        // Only requests carrying phyIDs get a doctor back, with the requested ID echoed; every
        // other request gets null from this function.
        feedsFrom(request -> request.query.get("phyIDs") == null ? null : feed(record("id", request.query.get("phyIDs"),
                "firstName", "Ann", "lastName", "Lee", "title", "MD", "primaryOfficeGroupName1", "Heart Practice",
                "primarySpecialtyDescription", "Cardiology", "isNMG", "1", "officePhone", "555-0101",
                "openScheduleURL", "id=42", "latitude", "36.1", "longitude", "-80.2")));
        // Creates the DAO before the screen opens; the favorite saved below is read back through
        // its getInstance.
        new NovantMobileDAO(mContext);
        FragmentActivity activity = Robolectric.buildActivity(FindADoctorDetailActivity.class,
                FindADoctorDetailActivity.newIntent(mContext, "42", "7")).setup().get();
        final TextView name = activity.findViewById(R.id.doctor_details_name_text_view);
        // The name text fills in once the doctor reply is bound: first name, last name, then
        // title.
        idleUntil(() -> "Ann Lee, MD".equals(name.getText().toString()));

        assertEquals("Cardiology", ((TextView) activity.findViewById(R.id.doctor_details_specialties_text_view)).getText().toString());
        TextView favorite = activity.findViewById(R.id.doctor_details_favorites_text_view);
        // Saving the favorite stores doctor 42, and the same view switches to the remove label.
        favorite.performClick();
        assertEquals("42", NovantMobileDAO.getInstance().loadDoctors().get(0).getDoctorId());
        assertEquals("Remove from favorites", favorite.getText().toString());

        activity.findViewById(R.id.doctor_details_appointment_request_text_view).performClick();
        // The scheduling intent is taken from the started activities and opened as its own screen,
        // so its page load can be read.
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        ScheduleDoctorAppointmentActivity scheduleScreen = Robolectric.buildActivity(ScheduleDoctorAppointmentActivity.class, schedule).setup().get();
        WebView page = scheduleScreen.findViewById(R.id.schedule_doctor_appointment_web_view);
        // The loaded URL ends with the openScheduleURL value, id=42, placed after
        // EmbeddedSchedule?public=1&.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("EmbeddedSchedule?public=1&id=42"));
    }

    @Test
    public void doctorDetailWebsiteRowOpensTheSite() throws Exception {
        feedsFrom(request -> request.query.get("phyIDs") == null ? null : feed(record("id", "42", "firstName", "Ann",
                "lastName", "Lee", "website", "https://heart.example/lee", "latitude", "36.1", "longitude", "-80.2")));
        new NovantMobileDAO(mContext);
        FragmentActivity activity = Robolectric.buildActivity(FindADoctorDetailActivity.class,
                FindADoctorDetailActivity.newIntent(mContext, "42", "7")).setup().get();
        final TextView name = activity.findViewById(R.id.doctor_details_name_text_view);
        // Any name text means the reply has been bound.
        idleUntil(() -> name.getText().length() > 0);

        activity.findViewById(R.id.doctor_details_website_text_view).performClick();

        // The website row starts a view intent whose data is the doctor's website field, exactly
        // as sent.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://heart.example/lee", site.getDataString());
    }

    @Test
    public void findALocationListsTheNearbyHospitals() throws Exception {
        // Every request gets the one hospital record.
        feedsFrom(request -> feed(HOSPITAL));
        FindALocationActivity activity = Robolectric.buildActivity(FindALocationActivity.class).setup().get();

        ListView list = shownList(activity, R.id.viewpager_base_fragment_listview);

        assertEquals("Main Hospital", ((Facility) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void findALocationLeftWhileLoadingShowsTheListWithNoDialogLeft() throws Exception {
        // With no permits, every feed reply waits until the test calls release. Each request takes
        // the permit and gives it back, so after one release all requests pass.
        Semaphore gate = new Semaphore(0);
        feedsFrom(request -> { gate.acquireUninterruptibly(); gate.release(); return feed(HOSPITAL); });
        ActivityController<FindALocationActivity> screen = Robolectric.buildActivity(FindALocationActivity.class).setup();
        // Leaves the screen twice while the first request is still held.
        screen.pause().stop().restart().resume().pause().stop();

        gate.release();
        // Waits until DataManager reports no ALL facilities before the screen comes back.
        idleUntil(() -> DataManager.get(mContext).getFindALocationFacilities("ALL") == null);
        // Returns to the screen; the list must still fill, and no dialog may stay showing.
        screen.restart().resume();

        ListView list = shownList(screen.get(), R.id.viewpager_base_fragment_listview);
        assertEquals("Main Hospital", ((Facility) list.getAdapter().getItem(0)).getName());
        // The other pages fetch their own types, each behind its dialog; none is left up.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void locationDetailShowsTheFacilityAndSavesItAsFavorite() {
        // Built in memory with no feed; the detail screen gets the facility through its intent.
        Facility facility = new Facility();
        facility.setLocationID("-1~25");
        facility.setLocationType("hospital");
        facility.setName("Main Hospital");
        facility.setPrimaryOfficeAddressLine1("1 Main St");
        facility.setCity("Town");
        facility.setState("NC");
        facility.setZip("27101");
        facility.setPhone("555-0200");
        new NovantMobileDAO(mContext);

        LocationDetailActivity activity = Robolectric.buildActivity(LocationDetailActivity.class,
                LocationDetailActivity.newIntent(mContext, facility)).setup().get();

        assertEquals("Main Hospital", ((TextView) activity.findViewById(R.id.location_details_facility_name_textview)).getText().toString());
        // City, state and zip are joined on the second address line as Town, NC 27101.
        assertEquals("Town, NC 27101", ((TextView) activity.findViewById(R.id.location_details_facility_address_line2_textview)).getText().toString());
        activity.findViewById(R.id.location_details_favorites_textview).performClick();
        // favoriteExists returns a positive value once the facility is stored.
        assertTrue(NovantMobileDAO.getInstance().favoriteExists(facility) > 0);
    }

    @Test
    public void urgentCareListsTheNearestFacilities() throws Exception {
        feedsFrom(request -> feed(URGENT_CARE));
        UrgentCareActivity activity = Robolectric.buildActivity(UrgentCareActivity.class).setup().get();

        ListView list = shownList(activity, android.R.id.list);

        assertEquals("Walk-in Care", ((Facility) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void urgentCarePullToRefreshWithNoResultKeepsTheShownRows() throws Exception {
        // A one-element array lets the test change the reply the lambda returns after the first
        // load.
        String[] reply = {feed(URGENT_CARE)};
        feedsFrom(request -> reply[0]);
        UrgentCareActivity activity = Robolectric.buildActivity(UrgentCareActivity.class).setup().get();
        ListView list = shownList(activity, android.R.id.list);

        // Every later request gets a feed with no records.
        reply[0] = feed();
        SwipeRefreshLayout pull = activity.findViewById(R.id.urgent_care__pull_refresh_list);
        // Sets refreshing and calls onRefresh on the fragment that owns the list, as a pull
        // gesture would; the wait below ends when the spinner is cleared.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) FragmentManager.findFragment(list)).onRefresh();
        idleUntil(() -> !pull.isRefreshing());

        // Builds row 0 straight from the adapter, so the check reads the data the adapter still
        // holds rather than a view drawn earlier.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Walk-in Care", ((TextView) row.findViewById(R.id.urgent_care_facility_text)).getText().toString());
    }

    @Test
    public void callDirectoryRowsStillOpenTheirDetailAfterAnEmptyRefresh() throws Exception {
        String[] reply = {feed(HOSPITAL)};
        feedsFrom(request -> reply[0]);
        FragmentActivity activity = Robolectric.buildActivity(CallPririZaActivity.class).setup().get();
        ListView list = shownList(activity, R.id.viewpager_base_fragment_listview);

        reply[0] = feed();
        // The page fragment that hosts the list; its own pull-to-refresh layout is the one driven
        // below.
        Fragment page = FragmentManager.findFragment(list);
        SwipeRefreshLayout pull = page.getView().findViewById(R.id.viewpager_base_list_fragment_pull_to_refresh);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        idleUntil(() -> !pull.isRefreshing());

        // After the empty refresh, a tap on the first row still opens the location detail.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleUntil(() -> shownFragment(activity) instanceof LocationDetailFragment);
    }

    @Test
    public void callDirectoryReopenedWhileLoadingLeavesNoDialogOpen() throws Exception {
        // The same gate as above: requests block until release, and then all of them pass.
        Semaphore gate = new Semaphore(0);
        feedsFrom(request -> { gate.acquireUninterruptibly(); gate.release(); return feed(HOSPITAL); });
        ActivityController<CallPririZaActivity> screen = Robolectric.buildActivity(CallPririZaActivity.class).setup();
        // Leaves the screen and returns once while the request is held; after release the list
        // fills and no dialog may stay showing.
        screen.pause().stop().restart().resume();

        gate.release();
        shownList(screen.get(), R.id.viewpager_base_fragment_listview);
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void callDirectoryRefreshAnsweredAfterLeavingIsDropped() throws Exception {
        // The single permit lets the first load through; the test takes it later so that the
        // refresh request blocks.
        Semaphore gate = new Semaphore(1);
        feedsFrom(request -> { gate.acquireUninterruptibly(); gate.release(); return feed(HOSPITAL); });
        ActivityController<CallPririZaActivity> screen = Robolectric.buildActivity(CallPririZaActivity.class).setup();
        ListView list = shownList(screen.get(), R.id.viewpager_base_fragment_listview);

        // Takes the only permit, so the next request waits.
        gate.acquireUninterruptibly();
        ((SwipeRefreshLayout.OnRefreshListener) FragmentManager.findFragment(list)).onRefresh();
        // The screen is destroyed while the refresh request is still held.
        screen.pause().stop().destroy();
        gate.release();
        // Once the reply is let through, DataManager's hospital list holds the one facility; the
        // test passes only if idling after the destroy raises nothing.
        idleUntil(() -> DataManager.get(mContext).getFindALocationFacilities("hospital").size() == 1);
    }

    @Test
    public void waitTimesListsTheFacilities() throws Exception {
        feedsFrom(request -> feed(URGENT_CARE));
        WaitTimesActivity activity = Robolectric.buildActivity(WaitTimesActivity.class).setup().get();

        // Wait times read the same kind of facility records as urgent care.
        ListView list = shownList(activity, R.id.viewpager_base_fragment_listview);

        assertEquals("Walk-in Care", ((Facility) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void callDirectoryListsTheFirstType() throws Exception {
        // Echoes the filterType query parameter as the location type, so the first row shows which
        // type the first page asked for.
        feedsFrom(request -> feed(record("locationID", "-1~25", "locationName", "Main Hospital", "locationType",
                request.query.get("filterType"), "phone", "555-0200", "latitude", "36.1", "longitude", "-80.2")));
        FragmentActivity activity = Robolectric.buildActivity(CallPririZaActivity.class).setup().get();

        ListView list = shownList(activity, R.id.viewpager_base_fragment_listview);

        // hospital is the type the first page requested.
        assertEquals("hospital", ((Facility) list.getAdapter().getItem(0)).getLocationType());
    }

    @Test
    public void careLineAsksBeforeDialing() {
        CareNowActivity activity = Robolectric.buildActivity(CareNowActivity.class).setup().get();

        // The call button opens a dialog instead of dialing; idle lets the fragment transaction
        // finish first.
        activity.findViewById(R.id.care_line_call_now_button).performClick();
        idle();

        Fragment careLine = shownFragment(activity);
        // The dialog is a child fragment of the shown fragment, tagged callDialog.
        assertNotNull(careLine.getChildFragmentManager().findFragmentByTag("callDialog"));
    }
}
