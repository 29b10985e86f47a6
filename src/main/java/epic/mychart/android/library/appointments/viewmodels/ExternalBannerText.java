/*
 * Holds a TextProvider for the external-actions banner and turns it into a string against the
 * Context given to getBannerText, leaving all text lookup to the provider.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.TextProvider;

public class ExternalBannerText implements AppointmentViewModel3 {

    @NonNull
    private TextProvider bannerSource;

    public ExternalBannerText(@NonNull TextProvider source) {
        bannerSource = source;
    }

    @Nullable
    public String getBannerText(Context context) {
        return bannerSource.getString(context);
    }
}
