/*
 * Exercises the service's blocking calls against the local feed server. The test thread calls the
 * service, gets the parsed result directly with no listener or looper idling, and then checks the
 * request the server recorded. It covers the specialty list order and its failure result, the
 * hold-my-place time list and form post, and the image URL built for a doctor without a photo.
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
import com.pririza.android.ws.DoctorSpecialtyEntry;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The specialty list, Hold My Place and image calls of NovantMobileService against a feed host on
 * 127.0.0.1, set through the same base-URL preference as DataManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NovantMobileServiceTest extends ScreenTestBase {

	@Test
	public void specialtyListKeepsTheFeedOrder() throws Exception {
		// Three category records come back in feed order, so index 1 is Cardiology; the list is
		// not sorted.
		feedsFrom(request -> feed(record("categoryName", "All Specialties"), record("categoryName", "Cardiology"),
				record("categoryName", "Family Medicine")));

		ArrayList<DoctorSpecialtyEntry> specialties = NovantMobileService.getInstance().getDoctorCategoryList();

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("/DesktopModules/Provider_PPF/MobileSvc.aspx", request.path);
		assertEquals("y", request.query.get("specialtylist"));
		assertEquals(3, specialties.size());
		assertEquals("Cardiology", specialties.get(1).categoryName);
	}

	@Test
	public void specialtyListIsNullWhenTheFeedFails() throws Exception {
		feedsFrom(request -> null);

		// When the responder gives no reply, getDoctorCategoryList returns null rather than an
		// empty list, so callers must check for null.
		assertNull(NovantMobileService.getInstance().getDoctorCategoryList());
	}

	@Test
	public void holdMyPlaceTimesAreTheTimeElements() throws Exception {
		// Only the time elements become entries; the day element between them is skipped.
		feedsFrom(request -> "<availableTimes><day>Today</day><time>10:00 AM</time><time>10:30 AM</time></availableTimes>");

		ArrayList<String> times = NovantMobileService.getInstance().getHoldMyPlaceTimeList("UC9");

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("availableTimes", request.query.get("typ"));
		assertEquals("UC9", request.query.get("waitTimeCode"));
		assertEquals(Arrays.asList("10:00 AM", "10:30 AM"), times);
	}

	@Test
	public void holdMyPlacePostCarriesTheForm() throws Exception {
		feedsFrom(request -> "<result>reserved</result>");
		// The array is read by position: index 8 becomes dateOfBirth and the last, index 13,
		// becomes locationID. moduleID is not in the array; the service adds it.
		String[] form = {"10:30", "1", "Cough", "Ann", "B", "Lee", "ann@mail.example", "27101", "3/14/1980",
				"F", "5550100", "Bob", "0", "-3~9"};

		// A new instance is used here instead of getInstance, and its request still reaches the
		// server that feedsFrom set up.
		String reply = new NovantMobileService().postHoldMyPlace(form);

		FeedTestServer.Request request = mServer.requests().get(0);
		assertEquals("POST", request.method);
		assertEquals("HoldMyPlace", request.form.get("postType"));
		assertEquals("31178", request.form.get("moduleID"));
		assertEquals("-3~9", request.form.get("locationID"));
		assertEquals("3/14/1980", request.form.get("dateOfBirth"));
		// The reply is returned with a newline after the body, so callers comparing it must allow
		// for the trailing newline.
		assertEquals("<result>reserved</result>\n", reply);
	}

	@Test
	public void doctorWithoutPhotoAsksForTheDefaultImage() throws Exception {
		// The reply does not matter here; only the URL that is built gets checked.
		feedsFrom(request -> null);

		// A new Doctor has no image set, so getImageName gives the default image name. "90" goes
		// into the URL as the tw parameter.
		String url = new NovantMobileService().getImageUrl(new Doctor().getImageName(), "90");

		assertTrue(url, url.startsWith(mServer.baseUrl() + "DesktopModules/Provider_PPF/getImage.aspx?mid=36082&"));
		assertTrue(url, url.contains("img=no_image_doctor.png"));
		assertTrue(url, url.contains("tw=90"));
	}
}
