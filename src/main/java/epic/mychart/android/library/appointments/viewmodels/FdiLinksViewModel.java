package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Intended for updating an array of view models of {@code FdiLinkViewModel} types
 */
public class FdiLinksViewModel implements GetReadyItemViewModel, FdiLinkViewModel.FdiLinkListener {

    public interface FdiLinksListener {
        void onFdiLinkSelected(@NonNull CustomFeature feature, @Nullable List<ContextItem> params);
    }

    @Nullable
    private FdiLinksListener listener;

    /**
     * Always holds a list. Having no links is published as an empty list, never as null.
     */
    @NonNull
    public final PEChangeObservable<ArrayList<FdiLinkViewModel>> items = new PEChangeObservable<>(new ArrayList<FdiLinkViewModel>());

    public FdiLinksViewModel() {
    }

    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof FdiLinksListener) {
            this.listener = (FdiLinksListener) listener;
        }
    }

    @Override
    public void updateFromAppointment(@NonNull AppointmentContext apptContext) {
        Appointment appointment = apptContext.appointment;
        // Every early exit publishes an empty list, so links from a previously bound appointment
        // are cleared.
        if (!hasFdiLinks(apptContext)) {
            items.setValue(new ArrayList<FdiLinkViewModel>());
            return;
        }

        // Get the global list of links stored within the session.
        // If none are available, there are no associated feature links to build.
        HashMap<String, CustomFeature> globalLinks = SessionStore.getUpcomingApptLinks();
        if (globalLinks == null || globalLinks.size() == 0) {
            items.setValue(new ArrayList<FdiLinkViewModel>());
            return;
        }

        List<String> actions = appointment.getAdditionalActions();
        if (actions.size() == 0) {
            items.setValue(new ArrayList<FdiLinkViewModel>());
            return;
        }
        ArrayList<FdiLinkViewModel> links = new ArrayList<>();

        // Get the id used for this appointment's fdi
        String apptFdiId = Integer.toString(appointment.getFdiId());

        // Links follow the order of the appointment's additional actions. A key listed twice
        // yields two links.
        for (String val : actions) {
            // The appointment's FDI id is compared as its decimal string. For example, id 42
            // excludes the action key "42".
            CustomFeature feature = globalLinks.get(val);
            // If something was found, link it
            // Exclude any feature links that share an id with the appointment's fdi
            if (feature != null && !val.equals(apptFdiId)) {
                // Marks the feature as contextual before it is handed on for launch.
                feature.setType(CustomFeature.LaunchType.CONTEXTUAL_FDI);
                links.add(new FdiLinkViewModel(appointment, feature, this));
            }
        }
        items.setValue(links);
    }

    /**
     * Checks if an appointment has associated custom features which may be displayed.
     * @param apptContext the {@link AppointmentContext} to check
     * @return {@code true} if FDI links should be shown otherwise {@code false}
     */
    public static boolean hasFdiLinks(@NonNull AppointmentContext apptContext) {
        // Returns true only when at least one action key maps to a session feature and differs
        // from the appointment's own FDI id. The same checks are repeated in
        // updateFromAppointment.
        Appointment appointment = apptContext.appointment;
        if (appointment.isOrganizationActive()) {
            // Do not show fdi links for organizations
            return false;
        }

        // If the feature is not supported, no links are available
        if (!SessionStore.hasFeature(AuthenticateResponse.MyChartFeature.APPOINTMENT_FDI_LINKS)) {
            return false;
        }

        // Get the global list of links stored within the session.
        // If none are available, there are no associated feature links to build.
        HashMap<String, CustomFeature> links = SessionStore.getUpcomingApptLinks();
        if (links == null || links.size() == 0) {
            return false;
        }

        List<String> actions = appointment.getAdditionalActions();
        if (actions.size() == 0) {
            return false;
        }

        // Get the id used for this appointment's fdi
        String apptFdiId = Integer.toString(appointment.getFdiId());

        // Link keys map to the associated fdi, search out any available linked features
        // Exclude any feature links that share an id with the appointment's fdi
        for (String val : actions) {
            if (links.get(val) != null && !apptFdiId.equals(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an array with parameters needed to launch the springboard
     * @param appointment The appointment
     * @return An array of ContextItem params being used to launch the springboard with additional information
     */
    @Nullable
    static List<ContextItem> buildSpringboardParams(@NonNull Appointment appointment) {
        // Both CSN and DAT are supplied as parameters; if either is missing, return a null list
        if (StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber()) ||
                StringUtils.isNullOrWhiteSpace(appointment.getDateText())) {
            // Both values are required, so either one being blank yields null instead of a partial
            // list.
            return null;
        }

        // CSN & DAT are passed as parameters of type 1
        ArrayList<ContextItem> paramList = new ArrayList<>(2);
        // Exactly two items, in the order CSN then DAT, both with type "1".
        paramList.add(new ContextItem("1", "CSN", appointment.getContactSerialNumber()));
        paramList.add(new ContextItem("1", "DAT", appointment.getDateText()));
        return paramList;
    }

    @Override
    public void onFdiLinkSelected(@NonNull CustomFeature feature, @Nullable List<ContextItem> params) {
        // Resolve listener event
        if (listener != null)
            listener.onFdiLinkSelected(feature, params);
    }
}
