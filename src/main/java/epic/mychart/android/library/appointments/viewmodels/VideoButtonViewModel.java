/*
 * Works out whether an appointment shows a video button and, if it does, the button's label and
 * whether it can be pressed, publishing each through an observable. updateVideoState picks one of
 * two paths by fdiId. A positive id takes the scheduled path, which checks telehealth support and
 * joinability; otherwise the device's camera and microphone decide the label. Every path ends by
 * setting videoEnabled, which is true only when a button should show, while text and availability
 * keep their old values when the button is disabled.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.utilities.DeviceUtils;

public class VideoButtonViewModel {
    /**
     * Null until the first update that enables the button; showTestVideoButton and
     * showStartVideoButton overwrite only this value.
     */
    @NonNull
    private final PEChangeObservable<TextProvider> buttonText = new PEChangeObservable<>(null);
    @NonNull
    private final PEChangeObservable<VideoAvailability> buttonAvailability = new PEChangeObservable<>(null);
    /**
     * Starts false, so no button shows before updateVideoState runs.
     */
    @NonNull
    private final PEChangeObservable<Boolean> videoEnabled = new PEChangeObservable<>(false);

    public enum VideoAvailability {
        AVAILABLE,
        UNAVAILABLE
    }

    @NonNull
    public PEChangeObservable<Boolean> getVideoEnabled() {
        return videoEnabled;
    }

    public void updateVideoState(@NonNull Context context, @NonNull Appointment appointment) {
        // Example: an fdiId of 5 takes the scheduled path and never inspects device hardware,
        // while 0 or a negative id checks the hardware.
        if (appointment.getFdiId() > 0) {
            updateScheduledVideo(appointment);
        }
        else {
            updateVideoButton(context, appointment);
        }
    }

    private void updateScheduledVideo(@NonNull Appointment appointment) {
        if (!isVideoSupported(appointment)) {
            // Only videoEnabled changes here; text and availability from an earlier call remain as
            // they were.
            getVideoEnabled().setValue(false);
            return;
        }

        getButtonText().setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_start_video_button_title));

        getButtonAvailability().setValue(appointment.canJoinVideoVisit() ? VideoAvailability.AVAILABLE : VideoAvailability.UNAVAILABLE);

        getVideoEnabled().setValue(true);
    }

    private void updateVideoButton(@NonNull Context context, @NonNull Appointment appointment) {
        if (!isVideoVisit(appointment)) {
            getVideoEnabled().setValue(false);
            return;
        }

        // These defaults apply if the hardware result matches no case. A missing camera or
        // microphone changes the label but keeps the button UNAVAILABLE.
        int titleStringId = 0;
        VideoAvailability availability = VideoAvailability.UNAVAILABLE;

        switch (DeviceUtils.getVideoHardwareAvailability(context)) {
            case NO_CAMERA_OR_MICROPHONE:
                titleStringId = R.string.wp_future_appointment_video_button_title_no_mike_no_camera;
                break;
            case NO_CAMERA:
                titleStringId = R.string.wp_future_appointment_video_button_title_no_camera;
                break;
            case NO_MICROPHONE:
                titleStringId = R.string.wp_future_appointment_video_button_title_no_mike;
                break;
            case ALL_HARDWARE_PRESENT:
                titleStringId = R.string.wp_future_appointment_start_video_button_title;
                // Even with all hardware present, the button can be pressed only when
                // canJoinVideoVisit is true.
                availability = appointment.canJoinVideoVisit() ? VideoAvailability.AVAILABLE : VideoAvailability.UNAVAILABLE;
                break;
        }

        getButtonText().setValue(new TextProvider.ResourceTextProvider(titleStringId));

        getButtonAvailability().setValue(availability);

        getVideoEnabled().setValue(true);
    }

    public void disableVideo() {
        getVideoEnabled().setValue(false);
    }

    private boolean isVideoSupported(@NonNull Appointment appointment) {
        // True when isOrganizationActive is false, or when telehealth is enabled.
        return !appointment.isOrganizationActive() || TelemedicineHelper.isTelehealthEnabled();
    }

    private boolean isVideoVisit(@NonNull Appointment appointment) {
        return AppointmentHelper.isVideoVisitAvailable(appointment);
    }

    @NonNull
    public PEChangeObservable<TextProvider> getButtonText() {
        return buttonText;
    }

    @NonNull
    public PEChangeObservable<VideoAvailability> getButtonAvailability() {
        return buttonAvailability;
    }

    /**
     * Package-private label switches; they leave availability and videoEnabled untouched.
     */
    void showTestVideoButton() {
        getButtonText().setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_test_video_button_title));
    }

    void showStartVideoButton() {
        getButtonText().setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_start_video_button_title));
    }
}
