package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;

/**
 * Contains data about a Patient.
 */
public interface IWPPatient extends IPEPatient, IPEPatientIndex {
    /**
     * The primary identifier for a Patient.
     */
    String getAccountId();

    /**
     * Returns the chosen nickname of the Patient.
     * @return the nickname of the Patient.
     */
    @Override
    String getNickname();

    /**
     * Responsible for returning the name of the Patient.
     */
    String getName();

    /**
     * Returns the photo of the Patient
     * @param context Context used to get the generic photo.
     * @return The {@link Drawable} instance representing the Bitmap of the Patient.
     */
    @NonNull
    Drawable getDisplayPhoto(@NonNull Context context);

    /**
     * Returns the photo of the Patient or null if there is no photo.
     * @param context Context used to get the generic photo.
     * @return The {@link Drawable} instance representing the Bitmap of the Patient or null if there is no photo.
     */
    @Nullable
    Bitmap getPhoto(@NonNull Context context);

    /**
     * Returns the chosen color of the Patient.
     * @param context Context used to get the default color.
     * @return the chosen color of the Patient.
     */
    @ColorInt
    int getColor(@NonNull Context context);
}
