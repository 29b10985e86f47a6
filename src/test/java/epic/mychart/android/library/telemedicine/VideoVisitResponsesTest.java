/*
 * Parses canned Initialize and GetProviderStatus replies with XmlUtils.parseObject, given the root
 * element and target class. It checks the fields the visit flow branches on: success, session key,
 * cannot-join reason and error type. It also pins the fallbacks: an unknown reason number maps to
 * UNDEFINED, a missing IsProviderReady reads as false, and VideoVendor accepts 1 but not 0.
 */
package epic.mychart.android.library.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 53 (start a video visit): the replies of Telemedicine/Initialize and
 * Telemedicine/GetProviderStatus decide whether the patient joins, waits or sees why not.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitResponsesTest {

    @Test
    public void refusedVisitGivesReasonAndError() {
        // CanWatchCode 3 maps to CONFERENCE_FULL, and the nested Error element yields a VideoError
        // whose type is parsed from its name.
        InitVideoResponse response = XmlUtils.parseObject(
                "<InitializeResponse><Success>false</Success><CanWatchCode>3</CanWatchCode>"
                + "<Error><Type>PatientAlreadyConnected</Type></Error></InitializeResponse>",
                "InitializeResponse", InitVideoResponse.class);

        assertFalse(response.isSuccess());
        assertEquals(InitVideoResponse.CannotJoinReason.CONFERENCE_FULL, response.getCanWatchCode());
        assertEquals(VideoError.ErrorType.PatientAlreadyConnected, response.getError().getErrorType());
    }

    @Test
    public void acceptedVisitGivesSessionAndNoReason() {
        // A successful reply has no CanWatchCode or Error element, so the reason falls back to
        // UNDEFINED and the error stays null; VideoVisitKey surfaces as the session id.
        InitVideoResponse response = XmlUtils.parseObject(
                "<InitializeResponse><Success>true</Success><VideoVisitKey>ROOM-1</VideoVisitKey></InitializeResponse>",
                "InitializeResponse", InitVideoResponse.class);

        assertTrue(response.isSuccess());
        assertEquals("ROOM-1", response.getSessionId());
        assertEquals(InitVideoResponse.CannotJoinReason.UNDEFINED, response.getCanWatchCode());
        assertNull(response.getError());
        // Unknown numbers do not pass for a known reason.
        assertEquals(InitVideoResponse.CannotJoinReason.UNDEFINED, InitVideoResponse.CannotJoinReason.getEnum(42));
    }

    @Test
    public void providerStatusTellsWhetherToWait() {
        assertTrue(XmlUtils.parseObject("<GetProviderStatusResponse><IsProviderReady>true</IsProviderReady></GetProviderStatusResponse>",
                "GetProviderStatusResponse", GetProviderStatusResponse.class).isProviderReady());
        // With the element absent the flag keeps its default, false, which means the patient
        // waits.
        assertFalse(XmlUtils.parseObject("<GetProviderStatusResponse></GetProviderStatusResponse>",
                "GetProviderStatusResponse", GetProviderStatusResponse.class).isProviderReady());
        assertTrue(VideoVendor.isSupportedVendor(1));
        assertFalse(VideoVendor.isSupportedVendor(0));
    }
}
