/*
 * Tests that TimeView shows the texts an AppointmentActions holds and hides what it lacks. Each
 * test parses an Appointment from XML, wraps it in actions with a listener, builds the view under
 * an AppCompat theme and binds it with setViewModel. The first test clicks the early-arrival
 * reason and checks what reaches the listener's onShare. The second checks that a visit with no
 * time hides the arrival row and is not shareable.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Views.TimeView;
import epic.mychart.android.library.appointments.viewmodels.AppointmentActions;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 41 (appointment details: time and actions): the time view shows the texts the appointment
 * actions hold, and its buttons start the appointment's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeViewTest {

    /**
     * Parses an appointment from the XML, reading from its Appointment root element.
     */
    private static Appointment appointment(String xml) throws Exception {
        Appointment appointment = new Appointment();
        appointment.readFromXml(XmlUtils.createParser(xml), "Appointment");
        return appointment;
    }

    @Test
    public void timeViewShowsActionTextsAndStartsEarlyArrivalShare() throws Exception {
        // The arrival time is 30 minutes before the visit, and an early-arrival reason is given,
        // so the reason button should be visible.
        Appointment appt = appointment("<Appointment><CSN>5</CSN><DateTime>2030-05-01T15:30:00Z</DateTime>"
                + "<ArrivalDateTime>2030-05-01T15:00:00Z</ArrivalDateTime>"
                + "<EarlyArrivalReason>Lab work first</EarlyArrivalReason></Appointment>");
        // A one-element array lets the anonymous listener record the shared title, because a local
        // variable it captures cannot be reassigned.
        final String[] shared = new String[1];
        // Only onShare is overridden. Every other action stays a no-op from RecordingListener.
        AppointmentActions actions = new AppointmentActions(appt, new RecordingListener() {
            @Override
            public void onShare(@NonNull String title, @NonNull String time) {
                shared[0] = title;
            }
        });
        // The view is built in a context wrapped in AppCompat's light theme, not the bare
        // application context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);
        TimeView view = new TimeView(context);

        view.setViewModel(actions);

        TextView start = view.findViewById(R.id.wp_start_time_label);
        // The start label must show exactly the primary text the actions give for the same
        // context.
        assertEquals(actions.getPrimaryText(context), start.getText().toString());
        View reason = view.findViewById(R.id.wp_early_arrival_reason_button_image_view);
        assertEquals(View.VISIBLE, reason.getVisibility());
        // The click is expected to share the early-arrival reason as the title passed to onShare.
        reason.performClick();
        assertEquals("Lab work first", shared[0]);
    }

    @Test
    public void timeViewHidesButtonsWithoutActions() throws Exception {
        // IsTimeNull is true and there is neither an arrival time nor a reason.
        Appointment appt = appointment("<Appointment><CSN>6</CSN><IsTimeNull>true</IsTimeNull></Appointment>");
        AppointmentActions actions = new AppointmentActions(appt, new RecordingListener());
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);
        TimeView view = new TimeView(context);

        view.setViewModel(actions);

        assertEquals(View.GONE, view.findViewById(R.id.wp_early_arrival_reason_button_image_view).getVisibility());
        // Without an arrival time or an early-arrival reason the whole arrival row is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.wp_arrival_info_container).getVisibility());
        // The test expects that a visit without a time cannot be shared.
        assertFalse(actions.isShareable(context));
    }

    /**
     * Implements every callback as a no-op, so a test overrides only the callback it checks.
     */
    private static class RecordingListener implements AppointmentActions.ActionListener {
        @Override public void onCancelReschedule(@NonNull Appointment appt) { }
        @Override public void onDirectRequest(@NonNull Appointment appointment) { }
        @Override public void onRequest(@NonNull Appointment appointment) { }
        @Override public void onCall(@NonNull Appointment appointment) { }
        @Override public void onNoneAction(@NonNull Appointment appointment) { }
        @Override public void onReschedule(@NonNull Appointment appointment) { }
        @Override public void onShare(@NonNull String title, @NonNull String time) { }
        @Override public void onDetailsRequested(@NonNull Appointment appointment) { }
    }
}
