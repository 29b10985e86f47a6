/*
 * Drives DataManager's feed calls against a local feed server set up through ScreenTestBase. Each
 * test gives a responder that builds the XML reply from the request, registers a listener that
 * counts down a latch, and fires one fetch. It then idles the main looper until the latch opens.
 * Afterwards it checks the recorded request's path, query or form, and the parsed results that
 * DataManager holds for its getters. The tests cover search-all grouping, doctor search and
 * detail, the per-type facility lists and their name rewriting, nearest urgent care, wait times by
 * sort type, and the feedback post.
 */
package com.pririza.android.web;

import static com.pririza.android.FeedTestServer.feed;
import static com.pririza.android.FeedTestServer.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririza.android.FeedTestServer;
import com.pririza.android.main.ScreenTestBase;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Facility;
import com.pririza.android.model.Hospital;
import com.pririza.android.model.Pharmacy;
import com.pririza.android.model.Practice;
import com.pririza.android.model.UrgentCare;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed calls of DataManager against a feed host on 127.0.0.1, reached through the feed
 * base-URL preference.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest extends ScreenTestBase {

	/**
	 * feedsFrom points the feed base-URL preference at the local server with this responder before
	 * DataManager.get runs, so the DataManager returned here sends its calls to that server.
	 */
	private DataManager startOn(FeedTestServer.Responder responder) throws Exception {
		feedsFrom(responder);
		return DataManager.get(mContext);
	}

	/** Waits for a callback, running the main looper that Retrofit posts it to. */
	private static void await(CountDownLatch latch) throws InterruptedException {
		// Blocking on latch.await would hold the main thread, which is where the callback is
		// posted, so the callback could never run. Idling the looper until the count reaches zero
		// lets the callback run.
		idleUntil(() -> latch.getCount() == 0);
	}

	private static String facilityRecord(String id, String name, String type, String distance) {
		// Every facility record shares the same coordinates and phone. Only id, name, type and
		// distance vary from test to test.
		return record("locationID", id, "locationName", name, "locationType", type, "distance", distance,
				"latitude", "36.1", "longitude", "-80.2", "phone", "555-0100");
	}

	/**
	 * Loads the facilities of the type from a feed of one facility, as Find a Location loads a
	 * page of them or, without paging, the call directory loads them all.
	 */
	private ArrayList<Facility> facilities(String type, String id, String name, String distance, boolean findALocation)
			throws Exception {
		DataManager dataManager = startOn(request -> feed(facilityRecord(id, name, type, distance)));
		CountDownLatch latch = new CountDownLatch(1);
		// The listener is registered under the facility type, which is the same key that the fetch
		// and getFindALocationFacilities are given.
		dataManager.setFindALocationListener(type, latch::countDown);

		// The Find a Location path sends page start "1" and count "25" with the last flag true.
		// The call-directory path sends null for both and false, and the name tests below show
		// that this flag also changes how facility names are rewritten.
		dataManager.fetchFindALocationFacilities("locationSearch", type, findALocation ? "1" : null,
				findALocation ? "25" : null, "36.1", "-80.2", findALocation);
		await(latch);
		return dataManager.getFindALocationFacilities(type);
	}

	@Test
	public void searchAllReturnsEveryRecordTypeInFeedOrder() throws Exception {
		// Each recordgroup names its record type, and each is parsed into the matching model class
		// in feed order. The five results therefore come back as Doctor, Practice, Hospital,
		// UrgentCare and Pharmacy, in that order.
		DataManager dataManager = startOn(request -> feed(
				"<recordgroup><recordtype>physician</recordtype>"
						+ record("id", "11", "firstName", "Ann", "lastName", "Lee", "title", "MD", "distance", "2.5")
						+ "</recordgroup>",
				"<recordgroup><recordtype>practice</recordtype>"
						+ record("locationID", "-2~77", "locationName", "Heart Practice", "distance", "1.2", "specialty1", "Cardiology")
						+ "</recordgroup>",
				"<recordgroup><recordtype>hospital</recordtype>"
						+ record("locationID", "-1~25", "locationName", "Main Hospital", "waitTime", "0:20")
						+ "</recordgroup>",
				"<recordgroup><recordtype>urgentcare</recordtype>"
						+ record("locationID", "-3~9", "locationName", "Walk-in Care")
						+ "</recordgroup>",
				"<recordgroup><recordtype>pharmacy</recordtype>"
						+ record("locationID", "-4~3", "locationName", "Corner Pharmacy")
						+ "</recordgroup>"));
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setSearchResultsListener(latch::countDown);

		// The arguments become query parameters: postType "searchAll", radius "250" and srch
		// "card". The coordinates and "2" are passed as well but are not checked here.
		dataManager.fetchSearchResults("searchAll", "36.099860", "-80.244220", "2", "250", "card");
		await(latch);

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("/DesktopModules/Example_EH_PPF/ExampleMobileSvc.aspx", request.path);
		// The mid value is not among the fetch arguments, so it is added on DataManager's side.
		assertEquals("36082", request.query.get("mid"));
		assertEquals("searchAll", request.query.get("postType"));
		assertEquals("card", request.query.get("srch"));
		assertEquals("250", request.query.get("radius"));

		ArrayList<Object> results = dataManager.getSearchResults();
		assertEquals(5, results.size());
		// When a title is present, the display name appends it after a comma: "Ann" + " " + "Lee"
		// + ", MD". ModelsTest shows that without a title the name is just "Ann Lee".
		assertEquals("Ann Lee, MD", ((Doctor) results.get(0)).getName());
		assertEquals("Heart Practice", ((Practice) results.get(1)).getLocationName());
		assertEquals("0:20", ((Hospital) results.get(2)).getWaitTime());
		assertEquals("Walk-in Care", ((UrgentCare) results.get(3)).getLocationName());
		assertEquals("Corner Pharmacy", ((Pharmacy) results.get(4)).getLocationName());
	}

	@Test
	public void doctorSearchSendsCriteriaAndPagingAndParsesDoctors() throws Exception {
		// staffLocations and otherLocations hold nested elements. The parser turns them into a
		// list of two hospital names and a list of location objects that carry their own name,
		// address and phone.
		DataManager dataManager = startOn(request -> feed(
				record("id", "42", "firstName", "Ann", "middleName", "B", "lastName", "Lee", "title", "MD",
						"distance", "3.5", "latitude", "36.1", "longitude", "-80.2", "officePhone", "555-0101",
						"primaryOfficeAddressline11", "1 Main St", "city", "Town", "state", "NC", "zip", "27101",
						"staffLocations", "<staffLocation>Main Hospital</staffLocation><staffLocation>North Hospital</staffLocation>",
						"otherLocations", "<location><locationID>8</locationID><locationName>North Office</locationName>"
								+ "<fullAddress>9 Elm St</fullAddress><phone>555-0102</phone></location>")));
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setDoctorSearchResultsListener(latch::countDown);

		// Arguments map to lastname "lee", category "Cardiology", start "1" and cnt "25". The
		// empty string in between is sent too, and nothing here checks it.
		dataManager.fetchDoctorSearchResults("physicianSearch", "36.1", "-80.2", "lee", "Cardiology", "", "1", "25");
		await(latch);

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("physicianSearch", request.query.get("postType"));
		assertEquals("lee", request.query.get("lastname"));
		assertEquals("Cardiology", request.query.get("category"));
		assertEquals("1", request.query.get("start"));
		assertEquals("25", request.query.get("cnt"));

		Doctor doctor = dataManager.getDoctors().get(0);
		// getReverseName puts the last name first: "Lee" + ", " + "Ann" + " " + "B" + " - " +
		// "MD".
		assertEquals("Lee, Ann B - MD", doctor.getReverseName());
		assertEquals(3.5, doctor.getDistance(), 0.0001);
		// The feed's officePhone element is what getPhone returns.
		assertEquals("555-0101", doctor.getPhone());
		assertEquals("1 Main St\nTown, NC 27101", doctor.getAddress());
		assertEquals(2, doctor.getStaffLocations().size());
		assertEquals("North Office", doctor.getOtherLocations().get(0).getLocationName());
		assertEquals("9 Elm St", doctor.getOtherLocations().get(0).getFullAddress());
	}

	@Test
	public void doctorDetailKeepsTheFirstDoctorOfTheReply() throws Exception {
		// The responder echoes the phyIDs query value into the first record's id, so the "42" read
		// back proves the doctor id goes out as phyIDs. The second doctor in the reply shows that
		// only the first record is kept.
		DataManager dataManager = startOn(request -> feed(
				record("id", request.query.get("phyIDs"), "firstName", "Ann", "lastName", "Lee", "website", "https://doctors.example/lee"),
				record("id", "99", "firstName", "Bob", "lastName", "Roe")));
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setDoctorDetailListener(latch::countDown);

		dataManager.fetchDoctorDetail("physicianDetail", "42", "7");
		await(latch);

		// The third fetchDoctorDetail argument goes out as the locationID query parameter.
		assertEquals("7", mServer.requests().get(0).query.get("locationID"));
		assertEquals("42", dataManager.getDoctorDetail().getDoctorId());
		assertEquals("https://doctors.example/lee", dataManager.getDoctorDetail().getWebsite());
	}

	@Test
	public void doctorDetailOfAnUnknownDoctorReportsNoDoctor() throws Exception {
		// A responder that returns null gives a reply with no doctor. The listener still fires,
		// and getDoctorDetail is null afterwards, so a screen must handle a null detail inside its
		// callback.
		DataManager dataManager = startOn(request -> null);
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setDoctorDetailListener(latch::countDown);

		dataManager.fetchDoctorDetail("physicianDetail", "404", null);
		await(latch);

		assertNull(dataManager.getDoctorDetail());
	}

	@Test
	public void findALocationShortensHospitalNamesForItsFilterSlot() throws Exception {
		// On the Find a Location path a hospital name is shortened: the long system name at its
		// start becomes the initials "EHSHS" and the rest is kept. "1.5 mi" parses to 1.5, and the
		// image id is the part of "-1~25" after the "~".
		Facility facility = facilities("hospital", "-1~25", "Example Health Sample Health System Main Medical Center", "1.5 mi", true).get(0);

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("hospital", request.query.get("filterType"));
		assertEquals("25", request.query.get("cnt"));
		assertEquals("EHSHS Main Medical Center", facility.getName());
		assertEquals(1.5, facility.getDistance(), 0.0001);
		assertEquals("25", facility.getImageID());
	}

	@Test
	public void findALocationLeavesPharmacyNamesAsSent() throws Exception {
		// The same Find a Location path leaves a pharmacy's name exactly as the feed sent it.
		assertEquals("Example Health Pharmacy", facilities("pharmacy", "-4~3", "Example Health Pharmacy", "2 mi", true).get(0).getName());
	}

	@Test
	public void callDirectorySpellsOutTheShortSystemName() throws Exception {
		// Without paging, as the call directory loads, the short prefix "EH" is spelled out in
		// full instead, so the same feed name reads differently depending on the screen.
		assertEquals("Example Health Urgent Care", facilities("urgentcare", "-3~9", "EH Urgent Care", "4 mi", false).get(0).getName());
	}

	@Test
	public void nearestUrgentCareListsTheFacilities() throws Exception {
		DataManager dataManager = startOn(request -> feed(
				facilityRecord("-3~9", "Walk-in Care", "urgentcare", "0.8 mi"),
				facilityRecord("-3~10", "Evening Care", "urgentcare", "not a distance")));
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setNearestUrgentCareListener(latch::countDown);

		dataManager.fetchNearestUrgentCareFacilities("nearestUrgentCare", "36.1", "-80.2");
		await(latch);

		assertEquals("nearestUrgentCare", mServer.requests().get(0).query.get("postType"));
		ArrayList<Facility> facilities = dataManager.getNearestUrgentCareFacilities();
		assertEquals(2, facilities.size());
		assertEquals(0.8, facilities.get(0).getDistance(), 0.0001);
		// A distance the format cannot read falls back to 100 miles.
		assertEquals(100.0, facilities.get(1).getDistance(), 0.0001);
	}

	@Test
	public void nearestUrgentCareFailureGivesAnEmptyList() throws Exception {
		DataManager dataManager = startOn(request -> feed());
		// The server is stopped before the call, so the request fails to connect. The listener
		// still fires, and the list is empty rather than null.
		mServer.stop();
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setNearestUrgentCareListener(latch::countDown);

		dataManager.fetchNearestUrgentCareFacilities("nearestUrgentCare", "36.1", "-80.2");
		await(latch);

		assertTrue(dataManager.getNearestUrgentCareFacilities().isEmpty());
	}

	@Test
	public void waitTimesArriveInTheSortTypeSlot() throws Exception {
		DataManager dataManager = startOn(request -> feed(
				record("locationID", "-3~9", "locationName", "Walk-in Care", "locationType", "urgentcare",
						"waitTime", "0:15", "waitTimeIsClosed", "0", "latitude", "36.1", "longitude", "-80.2")));
		CountDownLatch latch = new CountDownLatch(1);
		// Wait-time results are stored per sort type: the listener, the fetch and the getter all
		// use "2". The slot for "1" stays null because nothing was fetched into it.
		dataManager.setWaitTimesListener("2", latch::countDown);

		dataManager.fetchWaitTimesFacilities("waitTime", "36.1", "-80.2", "2");
		await(latch);

		assertEquals("2", mServer.requests().get(0).query.get("sortType"));
		assertEquals("0:15", dataManager.getWaitTimesFacilities("2").get(0).getWaitTime());
		assertNull(dataManager.getWaitTimesFacilities("1"));
	}

	@Test
	public void appFeedbackIsPostedAsAForm() throws Exception {
		// The reply to the post is needed only to complete the call, and its content is not
		// checked.
		DataManager dataManager = startOn(request -> "<result>ok</result>");
		CountDownLatch latch = new CountDownLatch(1);
		dataManager.setPostAppFeedBackListener(latch::countDown);

		// The arguments are sent as form fields in a POST. The fourth goes out as where and the
		// fifth as comments, and mobileType "Android" is added by DataManager, not passed in. The
		// last two arguments are not checked.
		dataManager.postAppFeedback("Ann", "ann@mail.example", "555-0100", "Search", "Works well", "15", "1.0");
		await(latch);

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("POST", request.method);
		assertEquals("AppFeedback", request.form.get("postType"));
		assertEquals("Android", request.form.get("mobileType"));
		assertEquals("Works well", request.form.get("comments"));
		assertEquals("Search", request.form.get("where"));
	}
}
