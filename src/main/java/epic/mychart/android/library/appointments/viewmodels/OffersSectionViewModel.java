package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customobjects.ResourceTextProvider;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View model for offers section
 */
public class OffersSectionViewModel extends AppointmentViewModel4.FullAppointmentListViewModel
        implements WaitListOfferPresenter.Listener, WaitListOfferViewModel.WaitListOfferListener {
    /**
     * Interface delegate for offer responses
     */
    public interface OffersSectionDelegate {
        /**
         * Called when the wait list entry is 'accepted'
         * @param entry Entry that was accepted
         */
        void onEntryAccepted(@NonNull WaitListEntry entry);

        /**
         * Called when the wait list entry is 'declined'
         * @param entry Entry that was declined
         */
        void onEntryDeclined(@NonNull WaitListEntry entry);
    }

    /**
     * A sorted copy of the last loaded entries, searched by findEntryForAppointment.
     */
    @NonNull
    private final List<WaitListEntry> entries = new ArrayList<>();

    @Nullable
    private OffersSectionDelegate delegate;

    private final int titleResId = R.string.wp_appointments_list_offers_section_title;

    /**
     * Default constructor
     */
    public OffersSectionViewModel() {
        loadState.setValue(
                new SelectionModel(new ResourceTextProvider(titleResId))
        );
    }

    /**
     * Applies the delegate to the generic delegate
     * @param newDelegate Delegate object
     * @param <DelegateType> Type of delegate interface
     */
    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType newDelegate) {
        // Delegates of other types are ignored, and any earlier delegate is kept.
        if (newDelegate instanceof OffersSectionDelegate) {
            delegate = (OffersSectionDelegate)newDelegate;
        }
    }

    /**
     * Clears all items from the list
     */
    @Override
    public void clearItems() {
        // Shows no placeholder; clearItems and reset both leave an empty list.
        items.removeAll();
        entries.clear();
    }

    /**
     * Clears all items from the list
     */
    @Override
    public void reset() {
        items.removeAll();
        entries.clear();
    }

    /**
     * @return True if the user has the required feature to get the offers section
     */
    @Override
    public boolean isEnabled() {
        // The section is shown only when the session has this feature.
        return SessionStore.hasFeature("AUTOWAITLIST");
    }

    /**
     * Creates an item for each wait list entry that has an offer
     * @param pastAppointments Past appointments
     * @param futureAppointments Future appointments
     * @param entries Wait list entries
     * @param organizations Organizations that failed to load
     * @param offers Offer appointments
     */
    @Override
    public void onLoaded(@NonNull List<Appointment> pastAppointments, @NonNull List<Appointment> futureAppointments,
                         @NonNull List<WaitListEntry> entries, @NonNull List<OrganizationInfo> organizations,
                         @NonNull List<Appointment> offers) {

        // Update the organization list
        ResourceTextProvider errorMessage = new ResourceTextProvider(titleResId);
        ResourceTextProvider errorHeader = new ResourceTextProvider(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        loadState.setValue(new SelectionModel(errorMessage, organizations, errorHeader));

        this.entries.clear();
        this.entries.addAll(entries);
        // Sorting requires WaitListEntry to be Comparable, and it sets the order
        // findEntryForAppointment searches in.
        Collections.sort(this.entries);

        List<AppointmentViewModel3> viewModelItems = new ArrayList<>();
        for (WaitListEntry entry : entries) {
            Offer offer = entry.getOffer();
            // Entries without an offer produce no item.
            if (offer == null) { continue; }
            // An inactive offer gets a plain entry item. An active one gets an auto-appointment
            // view model or a presenter, depending on isAutoAppointment.
            if (offer.getStatus() != Offer.Status.Active) {
                viewModelItems.add(new WaitListEntryItem(entry));
            } else if (entry.isAutoAppointment()) {
                viewModelItems.add(new WaitListOfferViewModel(entry, this));
            } else {
                viewModelItems.add(new WaitListOfferPresenter(entry, this));
            }
        }

        // Items are set before marking. Every load marks all the given entries, including those
        // without an offer.
        items.setList(viewModelItems);

        // Mark all offers as viewed
        AppointmentRequests.markWaitListOffersAsViewed(entries);
    }

    /**
     * @param appointment Appointment to match
     * @return Entry if found, null otherwise
     */
    @Nullable
    public WaitListEntry findEntryForAppointment(@NonNull final Appointment appointment) {
        final String sn = appointment.getContactSerialNumber();
        // A null or blank serial number returns null without searching.
        if (StringUtils.isNullOrWhiteSpace(sn)) { return null; }

        return ListUtil.firstWhere(entries, new ListUtil.IConditionalPredicate() {
            @Override
            public boolean apply(Object obj) {
                return matches((WaitListEntry)obj);
            }

            public boolean matches(WaitListEntry entry) {
                AutoWaitListAppointment auto = entry.getAutoAppointment();
                // Entries without an auto appointment, or with a blank serial number, never match.
                if (auto == null) { return false; }

                String osn = auto.getContactSerialNumber();
                if (StringUtils.isNullOrWhiteSpace(osn)) { return false; }

                // An exact, case-sensitive string match.
                return osn.equals(sn);
            }
        });
    }

    // region WaitListOfferPresenter/ViewModel callbacks
    @Override
    public void onAccept(@NonNull WaitListEntry entry) {
        // Without a delegate the response is dropped.
        if (delegate == null) { return; }

        // Delegate accept callback
        delegate.onEntryAccepted(entry);
    }

    @Override
    public void onDecline(@NonNull WaitListEntry entry) {
        if (delegate == null) { return; }

        // Delegate decline callback
        delegate.onEntryDeclined(entry);
    }
    // endregion
}
