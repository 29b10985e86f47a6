/*
 * Robolectric tests of how heard codes activate content. Each test resets the SDK singletons,
 * initializes Signal with a fresh RecordingClient and inserts rules straight into the database. It
 * then feeds in a Bluetooth code and checks the activations the client receives, along with the
 * events and active content the SDK keeps.
 */
package com.aldavio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Heard codes matched against the activation rules, and the client's say in it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalActivationRulesTest {

	private RecordingClient mClient;

	@Before
	public void setUp() throws Exception {
		// reset must come before initialize so that Signal.get() builds a new instance instead of
		// reusing the previous test's one.
		SignalTestSupport.reset();
		mClient = new RecordingClient();
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");
	}

	/**
	 * User tags are stored as a JSON array serialized to a string, so fields("offer", "age:<18")
	 * sets USER_TAGS to the text ["age:<18"].
	 */
	private static JSONObject fields(String title, String... userTags) throws Exception {
		JSONObject fields = new JSONObject();
		fields.put(SignalActivationRule.FIELD_TITLE, title);
		if (userTags.length > 0) {
			JSONArray tags = new JSONArray();
			for (String tag : userTags) tags.put(tag);
			fields.put("USER_TAGS", tags.toString());
		}
		return fields;
	}

	@Test
	public void aHeardCodeActivatesTheFirstMatchingRuleOfEachProgram() throws Exception {
		// Program 1's first rule needs member gold, a tag the client lacks, so its second rule
		// (content 12) should win. Program 2 needs an age of 18 or more, and the client's Age of
		// 21 is expected to match despite the key's case. Program 3 listens for code 999, not 300,
		// so it should stay quiet.
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("vip offer", "member:gold"));
		SignalTestSupport.insertRule(1, 12, 300, 2, SignalActivationRule.TYPE_URL_CONTENT, fields("everyone"));
		SignalTestSupport.insertRule(2, 21, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("adults", "age:>=18"));
		SignalTestSupport.insertRule(3, 31, 999, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("other beacon"));
		mClient.tags.put("Age", "21");

		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		assertEquals(2, mClient.activations.size());
		assertEquals(12, mClient.activations.get(0).getContentId());
		assertEquals(21, mClient.activations.get(1).getContentId());
		assertEquals(2, SignalTestSupport.events("ACTIVATION").size());

		List<SignalActivation> active = Signal.get().getAllActiveContent();
		assertEquals(2, active.size());
		// The activation's id finds the stored activation again, and its fields must still carry
		// the title of rule 12.
		assertEquals("everyone", Signal.get().getActivation(mClient.activations.get(0).getId()).getField("TITLE"));
	}

	@Test
	public void ruleTagOperatorsCompareWithTheClientsTags() throws Exception {
		// The expected outcomes are: "!banned" fails against "Banned"; "?tea" matches the list
		// "coffee, tea"; "<18" fails for 30; and the "or" rule matches through "*salem" against
		// "Winston-Salem" even though an age of 30 is not above 60.
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("not banned", "status:!banned"));
		SignalTestSupport.insertRule(2, 21, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("likes tea", "drinks:?tea"));
		SignalTestSupport.insertRule(3, 31, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("young", "age:<18"));
		SignalTestSupport.insertRule(4, 41, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("either", "age:>60", "or", "city:*salem"));
		mClient.tags.put("status", "Banned");
		mClient.tags.put("drinks", "coffee, tea");
		mClient.tags.put("age", "30");
		mClient.tags.put("city", "Winston-Salem");

		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		assertEquals(2, mClient.activations.size());
		assertEquals(21, mClient.activations.get(0).getContentId());
		assertEquals(41, mClient.activations.get(1).getContentId());
	}

	@Test
	public void aContentIsNotActivatedTwiceWithinTheReactivationTimeout() throws Exception {
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("offer"));

		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));
		// The second hearing comes straight after the first, inside the reactivation timeout, so
		// it must add nothing.
		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		assertEquals(1, mClient.activations.size());
		assertEquals(1, Signal.get().getAllActiveContent().size());
	}

	/**
	 * Hears the code once the reactivation timeout is out of the way.
	 */
	private static void hear() {
		// Signal.reset() clears the reactivation timeout between hearings, so only the caps can
		// block the activation.
		Signal.get().reset();
		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));
	}

	@Test
	public void capsLimitTheActivationsOfAContentPerDayAndOverall() throws Exception {
		JSONObject fields = fields("offer");
		// Allows at most one activation of this content per day and two in total.
		fields.put("DAY_CAPS", "[1]");
		fields.put("FREQ_CAP", "[2]");
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields);

		hear();
		hear();
		assertEquals(1, mClient.activations.size());

		// Trace: the first pass makes the earlier activation a day old, so the daily cap allows a
		// second one (total 2). The second pass ages both events again, but the overall cap of 2
		// has been reached, so the count stays at 2.
		for (int day = 0; day < 2; day++) {
			// The activations so far move back a day.
			DatabaseHelper helper = DatabaseHelper.get();
			try {
				// Moves every event row back 86400000 ms, one day, including rows that were
				// already moved on an earlier pass.
				helper.getEventDao().updateRaw("UPDATE event SET timestamp = timestamp - 86400000");
			} finally {
				DatabaseHelper.release();
			}
			hear();
		}
		assertEquals(2, mClient.activations.size());
	}

	@Test
	public void aDeactivatedActivationLeavesTheActiveContent() throws Exception {
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("offer"));
		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		Signal.get().deactivateActivation(Signal.get().getAllActiveContent().get(0));

		assertTrue(Signal.get().getAllActiveContent().isEmpty());
	}

	@Test
	public void aCodeTheClientDeclinesActivatesNothing() throws Exception {
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT, fields("offer"));
		mClient.reportCodes = false;

		// Calls the internal reportCodeHeard so that the client's didHearCode answer decides. With
		// false, the client still records the code but nothing is activated.
		com.aldavio.sdk.core.internal.SignalInternal.getInternal().reportCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		assertEquals(1, mClient.codesHeard.size());
		assertTrue(mClient.activations.isEmpty());
	}

	@Test
	public void initializeHandsTheActiveRulesToTheClientForOfflineCaching() throws Exception {
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_CARD_CONTENT, fields("offer"));

		// The second initialize, made after the rule is in the database, hands the stored rule to
		// cacheOfflineContent.
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");

		assertEquals(1, mClient.offlineRules.size());
		assertEquals(11, mClient.offlineRules.get(0).getContentId());
	}
}
