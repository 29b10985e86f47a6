/*
 * A single tappable row for a custom feature link attached to an appointment. The constructor
 * copies the feature's name, details, image label and icon into the row. onLinkTapped builds the
 * appointment's CSN and DAT parameters through FdiLinksViewModel.buildSpringboardParams and hands
 * them, with the feature, to the listener.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.List;

/**
 * ViewModel for a single link built from a {@code CustomFeature}
 */
public class FdiLinkViewModel extends ActionButtonViewModel {

    /**
     * params is null when the appointment's contact serial number or date text is blank.
     */
    public interface FdiLinkListener {
        void onFdiLinkSelected(@NonNull CustomFeature feature, @Nullable List<ContextItem> params);
    }

    @NonNull
    private final Appointment appointment;
    @NonNull
    private final CustomFeature feature;
    @Nullable
    private FdiLinkListener listener;

    /**
     * The listener may be null, in which case taps build parameters but notify no one.
     */
    FdiLinkViewModel(@NonNull Appointment appointment, @NonNull CustomFeature feature, @Nullable FdiLinkListener listener) {
        this.listener = listener;

        this.appointment = appointment;
        this.feature = feature;

        setActionTitle(new TextProvider.PlainTextProvider(feature.getName()));
        setActionSubtitle(new TextProvider.PlainTextProvider(feature.getDetails()));
        setActionInfo(new IconData(new TextProvider.PlainTextProvider(feature.getImageLabel()), feature.getIcon()));
    }

    public void onLinkTapped() {
        // The parameters are built at tap time from the appointment's current values.
        List<ContextItem> paramList = FdiLinksViewModel.buildSpringboardParams(appointment);
        // Resolve listener event
        if (listener != null)
            listener.onFdiLinkSelected(feature, paramList);
    }
}
