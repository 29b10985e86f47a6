/*
 * Checks how AlertDate reads the date option of a one-alert server reply and how it formats that
 * date. Each test builds the reply with alertWithDate and hands the parsed alert to
 * AlertDate.fromAlert with the Robolectric application context. It then reads back the formatted
 * day, the time and the today flag. An absent or unreadable date yields null, not an object.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date an alert carries in its options, as the alert texts show it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDateTest {

    /**
     * When date is null, the Options element is left out entirely, so the missing case is a true
     * absence rather than an empty value. The type is always telemedicine, and the first parsed
     * item is returned.
     */
    private static DummyAlert alertWithDate(String date) {
        String options = date == null ? "" : "<Options><Date>" + date + "</Date></Options>";
        String xml = "<R xmlns=\"urn:Epic-com:MyChartMobile.2019.Services\"><Alert><Count>1</Count>"
                + "<Type>" + AlertType.TELEMEDICINE.getTypeInt() + "</Type>" + options + "</Alert></R>";
        return XmlUtils.parsePagedResult(xml, "Alert", DummyAlert.class).getItems().get(0);
    }

    @Test
    public void aDateFromTheServerIsShownWithItsTime() {
        Context context = RuntimeEnvironment.getApplication();
        AlertDate date = AlertDate.fromAlert(context, alertWithDate("2031-03-05T14:30:00"));

        // The expected text uses the same pattern and formatter locale. The deprecated Date
        // constructor takes the year minus 1900 and a zero-based month, so 2 means the third
        // month.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", LocaleUtil.getFormatterLocale()).format(new Date(2031 - 1900, 2, 5)), date.getFormattedDate());
        // The time text depends on locale and clock settings, so only its presence is asserted.
        assertNotEquals("", date.getFormattedTime());
        assertFalse(date.isToday());
        // Passed as a format argument, the date shows as its formatted day.
        assertEquals(date.getFormattedDate(), String.format("%s", date));
    }

    @Test
    public void aDayOnlyDateHasNoTimeAndTodayIsRecognized() {
        Context context = RuntimeEnvironment.getApplication();
        // Today is formatted with Locale.ROOT so the digits follow the server's pattern whatever
        // the device locale is.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // With true as the third argument, the time comes out empty even though the string carries
        // one.
        AlertDate date = AlertDate.fromAlert(context, alertWithDate(today + "T08:00:00"), true);

        assertEquals("", date.getFormattedTime());
        assertTrue(date.isToday());
    }

    @Test
    public void aMissingOrUnreadableDateGivesNone() {
        Context context = RuntimeEnvironment.getApplication();
        // Three ways of getting nothing are covered: no Date element, text that is not a date, and
        // parse on an empty string.
        assertNull(AlertDate.fromAlert(context, alertWithDate(null)));
        assertNull(AlertDate.fromAlert(context, alertWithDate("soon")));
        assertNull(AlertDate.parse(""));
    }
}
