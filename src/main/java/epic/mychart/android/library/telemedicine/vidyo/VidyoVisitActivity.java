package epic.mychart.android.library.telemedicine.vidyo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.InitVideoResponse;

/**
 * This activity closes as soon as it is created. createIntent returns null and isDeviceSupported
 * returns false.
 */
public class VidyoVisitActivity extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Android requires super.onCreate to be called even when the activity finishes at once.
        // Otherwise the framework throws.
        super.onCreate(savedInstanceState);

        // Video visits are not available here, so close immediately.
        finish();
    }

    /**
     * Intended to create an {@link Intent} to start the VidyoVisitActivity; video visits are
     * not available, so no intent is created.
     *
     * @param appContext The application context.
     * @param appointment The appointment that this video visit is for.
     * @param response The metadata defining the video visit.
     * @return Always null.
     */
    public static Intent createIntent(Context appContext, Appointment appointment, InitVideoResponse response) {
        // Callers must handle a null intent.
        return null;
    }

    public static boolean isDeviceSupported() {
        // Video visits are not available, so always return false.
        return false;
    }
}
