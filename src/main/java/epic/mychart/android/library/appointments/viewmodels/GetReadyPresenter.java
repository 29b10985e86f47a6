/*
 * Builds the Get Ready section of the appointment details: a header title and an ordered list of
 * item entries, one for each item kind in the appointment's display configuration.
 * updateAppointment first checks that at least one kind is eligible, then sets the title and hands
 * the configuration to ItemListManager, which creates, updates or blanks each item's view model.
 * Each created view model is given this presenter as its listener. The presenter forwards every
 * callback to a single GetReadyListener when one has been set. ItemListManager learns its
 * presenter in the constructor.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customobjects.TextProvider.StringTextProvider;
import epic.mychart.android.library.general.PatientContext;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.List;

public class GetReadyPresenter implements
        AppointmentEcheckinItem.EcheckinListener,
        HelloPatientViewModel.HelloPatientListener,
        AppointmentViewModel2,
        QuestionnaireListViewModel.QuestionnaireSelectionListener,
        VisitGuideSection.VisitGuideListener,
        AppointmentConfirmViewModel.ConfirmCallback,
        AppointmentCopayViewModel.CopaySelectionListener,
        FdiLinksViewModel.FdiLinksListener {
    /**
     * Observable header text; it stays null until updateAppointment finds at least one eligible
     * item.
     */
    @NonNull
    public final PEChangeObservable<SelectionModel> sectionTitle = new PEChangeObservable<>(null);
    /**
     * Owns the item entries the view observes; its link back to this presenter is set by the
     * constructor.
     */
    @NonNull
    public final ItemListManager itemManager = new ItemListManager();

    /**
     * Receiver for all forwarded item callbacks; while it is null, callbacks are dropped.
     */
    @Nullable
    private GetReadyListener listener;

    /**
     * Callbacks the hosting screen implements; each matches a method that an item view model calls
     * on the presenter, and arguments are passed on unchanged.
     */
    public interface GetReadyListener {
        void onCheckInTapped(@NonNull Appointment appointment);
        void onEvisitTapped(@NonNull Appointment appointment);
        void onCompositeTapped(@NonNull Appointment appointment);
        void onDetailsTapped(@NonNull Appointment appointment);
        void onClicked();
        void onVisitGuideRequested();
        void onCopaySelected(@NonNull Appointment appointment, @NonNull AppointmentCopayViewModel.CopayPaymentTarget target);
        void onCompositeSelected(@NonNull Appointment appointment);
        void onAppointmentSelected(@NonNull Appointment appointment);
        void onConfirmFailed(@Nullable ServiceResponse response, @NonNull Appointment appointment);
        void onFdiLinkSelected(@NonNull CustomFeature fdiLink, @Nullable List<ContextItem> feedbackItems);
        void onOrganizationSelected(@NonNull String appointmentFhirId, @Nullable OrganizationInfo org);
    }

    /**
     * Only a GetReadyListener is stored; any other object, including null, leaves the previously
     * stored listener in place rather than clearing it.
     */
    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof GetReadyListener) {
            this.listener = (GetReadyListener)listener;
        }
    }

    /**
     * Gives the manager a back-reference, so the view models it creates are handed this presenter,
     * which implements each item's listener interface.
     */
    public GetReadyPresenter() {
        itemManager.presenter = this;
    }

    @Override
    public void updateAppointment(@NonNull SectionData data) {
        // If no item is eligible, this returns without touching sectionTitle or the item list, so
        // whatever they held before stays.
        if (!hasDisplayItems(data)) {
            return;
        }

        // The flag is read once here and captured by the title source below; the text itself is
        // resolved later, whenever a Context is supplied.
        final boolean eVisit = data.appointment.hasEVisitFlag();
        sectionTitle.setValue(new SelectionModel(new StringTextProvider(new StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                String titleString;
                if (eVisit) {
                    // For an eVisit appointment the configured EVisitTitle instruction text is
                    // inserted into the header string.
                    String eVisitInstructionText = PatientContext.getInstructionText(
                            context,
                            PatientContext.InstructionType.EVisitTitle
                    );
                    titleString = context.getString(R.string.wp_future_appointment_get_ready_section_header_title_evisit, eVisitInstructionText);
                } else {
                    titleString = context.getString(R.string.wp_future_appointment_get_ready_section_header_title);
                }
                // The header is shown upper-cased, whichever string was chosen.
                return titleString.toUpperCase();
            }
        })));
        // The configuration is looked up again here, and a new AppointmentContext wraps the same
        // appointment for the item checks.
        itemManager.refreshItems(AppointmentDisplayConfiguration.displayConfigurationForAppointment(data.appointment), new AppointmentContext(data.appointment));
    }

    /**
     * Determines whether the "Get Ready" section in the future appointment details should be displayed.
     * @param data The data representing the appointment being displayed in the future appointment
     *             details.
     * @return Whether or not the "Get Ready" section of the appointment details should be
     * displayed.
     */
    public static boolean hasDisplayItems(@NonNull SectionData data) {
        // If there is at least one item to be displayed in the "Get Ready" section, the section
        // should be displayed. Otherwise the section should be hidden.
        List<GetReadyItemType> displayItems = AppointmentDisplayConfiguration
                .displayConfigurationForAppointment(data.appointment)
                .getOrderedGetReadyItems();
        // Returns on the first eligible kind, so later checks are skipped; an empty configuration
        // list yields false and the section is hidden.
        for (GetReadyItemType type : displayItems) {
            if (type.shouldDisplayItem(new AppointmentContext(data.appointment))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This and each forwarding method below do nothing while no listener is set.
     */
    @Override
    public void onCheckInTapped(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onCheckInTapped(appointment);
        }
    }

    @Override
    public void onDetailsTapped(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onDetailsTapped(appointment);
        }
    }

    @Override
    public void onEvisitTapped(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onEvisitTapped(appointment);
        }
    }

    @Override
    public void onCompositeTapped(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onCompositeTapped(appointment);
        }
    }

    @Override
    public void onConfirmFailed(@Nullable ServiceResponse error, @NonNull Appointment appointment) {
        if (listener != null) {
            listener.onConfirmFailed(error, appointment);
        }
    }

    /**
     * The payment target is passed through exactly as received.
     */
    @Override
    public void onCopaySelected(@NonNull Appointment appointment, AppointmentCopayViewModel.CopayPaymentTarget paymentTarget) {
        if (listener != null) {
            listener.onCopaySelected(appointment, paymentTarget);
        }
    }

    @Override
    public void onCompositeSelected(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onCompositeSelected(appointment);
        }
    }

    @Override
    public void onFdiLinkSelected(@NonNull CustomFeature fdiLink, @Nullable List<ContextItem> feedbackItems) {
        if (listener != null) {
            listener.onFdiLinkSelected(fdiLink, feedbackItems);
        }
    }

    @Override
    public void onClicked() {
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void onOrganizationSelected(@NonNull String appointmentFhirId, @Nullable OrganizationInfo org) {
        if (listener != null) {
            listener.onOrganizationSelected(appointmentFhirId, org);
        }
    }

    @Override
    public void onAppointmentSelected(@NonNull Appointment appointment) {
        if (listener != null) {
            listener.onAppointmentSelected(appointment);
        }
    }

    @Override
    public void onVisitGuideRequested() {
        if (listener != null) {
            listener.onVisitGuideRequested();
        }
    }

    /**
     * Keeps items aligned with the configuration: each configured kind has an entry in the same
     * position, holding a view model when shown and null when hidden.
     */
    public static class ItemListManager {
        @Nullable
        private GetReadyPresenter presenter;

        /**
         * Last configuration used to build the items; it is compared by reference to choose
         * between rebuilding and updating in place.
         */
        @Nullable
        private AppointmentDisplayConfiguration displayConfig;

        /**
         * Pairs an item kind with its view model; a null viewModel marks a hidden item that still
         * keeps its slot.
         */
        public static class ItemEntry {
            @NonNull
            public final GetReadyItemType type;
            @Nullable
            public final GetReadyItemViewModel viewModel;

            private ItemEntry(@NonNull GetReadyItemType type, @Nullable GetReadyItemViewModel viewModel) {
                this.type = type;
                this.viewModel = viewModel;
            }
        }

        /**
         * Observable list that the section view binds to.
         */
        @NonNull
        public final PEListObservable<ItemEntry> items = new PEListObservable<>(new ArrayList<ItemEntry>());

        @SuppressWarnings("SameParameterValue")
        private void refreshItems(@NonNull AppointmentDisplayConfiguration config, @NonNull AppointmentContext context) {
            // For the same configuration instance, existing entries are updated in place, keeping
            // their view models. A different instance, including the first call when displayConfig
            // is still null, rebuilds the whole list.
            if (this.displayConfig == config) {
                // If the config has not changed, then go update the items as needed.
                updateItemsFor(config.getOrderedGetReadyItems(), context);
                return;
            }

            this.displayConfig = config;

            List<ItemEntry> newItems = new ArrayList<>();
            for (GetReadyItemType itemType : config.getOrderedGetReadyItems()) {
                GetReadyItemViewModel viewModel;
                try {
                    // Reflective creation needs an accessible no-argument constructor; any failure
                    // is turned into an Error, which stops the refresh.
                    viewModel = itemType.getItemViewModelClass().newInstance();
                } catch (Exception e) {
                    throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                }

                // The listener is attached before the first update; a hidden kind keeps its
                // position with a null view model.
                if (itemType.shouldDisplayItem(context)) {
                    viewModel.setListener(presenter);
                    viewModel.updateFromAppointment(context);
                    newItems.add(new ItemEntry(itemType, viewModel));
                } else {
                    // This item needs to be hidden, add an item with no viewmodel to indicate that
                    newItems.add(new ItemEntry(itemType, null));
                }
            }


            // The complete list is swapped in with a single setList call, after every entry has
            // been built.
            items.setList(newItems);
        }

        /**
         * Walks the existing entries by index, so positions never shift; an entry whose kind is
         * not in types is left as it is.
         */
        private void updateItemsFor(@NonNull List<GetReadyItemType> types, @NonNull AppointmentContext context) {
            for (int i = 0; i < items.size(); i++) {
                ItemEntry item = items.get(i);
                // Null entries are skipped.
                if (item == null) {
                    continue;
                }

                GetReadyItemType itemType = item.type;
                GetReadyItemViewModel viewModel = item.viewModel;

                if (!types.contains(itemType)) {
                    continue;
                }

                // There are three outcomes: a newly eligible kind without a view model gets one
                // created and attached; an already shown kind is updated; a kind no longer
                // eligible gets a null-view-model entry. For example, COPAY hidden last time but
                // eligible now gets a new AppointmentCopayViewModel at its index.
                if (itemType.shouldDisplayItem(context)) {
                    if (viewModel == null) {
                        // We need to add a view model for this item
                        try {
                            viewModel = itemType.getItemViewModelClass().newInstance();
                        } catch (Exception e) {
                            throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                        }
                        viewModel.setListener(presenter);

                        viewModel.updateFromAppointment(context);
                        ItemEntry newentry = new ItemEntry(itemType, viewModel);
                        // The entry is replaced rather than changed, because ItemEntry's fields
                        // are final.
                        items.replace(i, newentry);
                    } else {
                        viewModel.updateFromAppointment(context);
                    }
                } else {
                    // This item needs to be hidden, add an item with no viewmodel to indicate that
                    items.replace(i, new ItemEntry(itemType, null));
                }
            }
        }
    }
}
