/*
 * Loads one appointment's details and exposes them to the screen as a list of section view models,
 * a banner, a loading flag and many one-shot events. setRequest or loadAppointment supplies what
 * to fetch, and fetchAppointment clears the old state before calling AppointmentRequests. On
 * success the loaded appointment drives SectionManager, the banner and the video helper. The
 * section view models and presenters call back through the implemented listener interfaces, and
 * each callback mostly re-fires a matching event for the UI to act on. Offer responses and FDI
 * link loading refresh only selected sections in place rather than rebuilding them.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.custominterfaces.CompletionListener;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

public class AppointmentViewModel extends ViewModel implements GetReadyPresenter.GetReadyListener, LocationDetailsViewModel.Listener,
        WaitListOfferPresenter.Listener, AppointmentDetailsViewModel.DetailsListener, AppointmentActionsViewModel2.AppointmentActionsListener, AppointmentLocationsPresenter.LocationActions {

    /**
     * Keeps the ordered section list for the current display configuration and creates or
     * refreshes each section's view model from SectionData.
     */
    public static class SectionManager {

        public static class SectionEntry {
            @NonNull
            public final SectionType sectionType;
            @Nullable
            public final AppointmentViewModel2 viewModel;

            private SectionEntry(@NonNull SectionType type, @Nullable AppointmentViewModel2 model) {
                sectionType = type;
                viewModel = model;
            }
        }

        @NonNull
        public final PEListObservable<SectionEntry> sectionItems = new PEListObservable<>(new ArrayList<SectionEntry>());

        /**
         * Set by the owning AppointmentViewModel's constructor and passed to every section view
         * model this manager creates, so it must be assigned before any build.
         */
        @Nullable
        private AppointmentViewModel parentViewModel;
        @Nullable
        private AppointmentDisplayConfiguration currentAppointment;

        /**
         * Rebuilds from scratch when the configuration object differs by identity from the current
         * one; the same object only refreshes the existing entries.
         */
        private void buildSections(@NonNull AppointmentDisplayConfiguration appointmentDisplay,
                                   @NonNull SectionData data) {
            if (currentAppointment == appointmentDisplay) {
                updateSections(appointmentDisplay.getOrderedFutureAppointmentDetailSections(), data);
            } else {
                currentAppointment = appointmentDisplay;
                List<SectionEntry> sections = new ArrayList<>();
                for (SectionType section : appointmentDisplay.getOrderedFutureAppointmentDetailSections()) {
                    if (section.shouldDisplaySection(data)) {
                        AppointmentViewModel2 sectionVM;
                        try {
                            // Section view models are created by reflection, so every class
                            // returned by getSectionViewModelClass needs a public no-argument
                            // constructor or this throws an Error.
                            sectionVM = (AppointmentViewModel2) section.getSectionViewModelClass().newInstance();
                        } catch (Exception ex) {
                            throw new Error("Each AppointmentViewModel2 should implement a constructor with no parameters");
                        }
                        // The listener is attached before updateAppointment, so any callback the
                        // view model makes while taking its data already reaches the parent.
                        sectionVM.setListener(parentViewModel);
                        sectionVM.updateAppointment(data);
                        sections.add(new SectionEntry(section, sectionVM));
                    } else {
                        // A hidden section still gets an entry with a null view model, which keeps
                        // positions aligned with the configuration's order.
                        sections.add(new SectionEntry(section, null));
                    }
                }
                sectionItems.setList(sections);
            }
        }

        /**
         * Walks the existing entries, not updateList, so a type in updateList with no entry is
         * ignored; types not in updateList are left untouched.
         */
        private void updateSections(@NonNull List<SectionType> updateList,
                                    @NonNull SectionData data) {
            // update this list in place to keep the referenced view models constant
            for (int i = 0; i < sectionItems.size(); i++) {
                SectionEntry current = sectionItems.get(i);
                if (current == null) {
                    continue;
                }
                SectionType currentType = current.sectionType;
                AppointmentViewModel2 model = current.viewModel;
                if (!updateList.contains(currentType)) {
                    continue;
                }
                // A section that should now be hidden loses its view model; if it is shown again
                // later, a new one is created.
                if (!currentType.shouldDisplaySection(data)) {
                    sectionItems.replace(i, new SectionEntry(currentType, null));
                    continue;
                }

                if (model == null) {
                    try {
                        model = (AppointmentViewModel2) currentType.getSectionViewModelClass().newInstance();
                    } catch (Exception ex) {
                        throw new Error("Each AppointmentViewModel2 should implement a constructor with no parameters");
                    }
                    model.setListener(parentViewModel);
                    model.updateAppointment(data);
                    sectionItems.replace(i, new SectionEntry(currentType, model));
                } else {
                    // An existing view model is updated rather than replaced, so observers bound
                    // to it keep working.
                    model.updateAppointment(data);
                }
            }
        }

        private void clear() {
            currentAppointment = null;
            sectionItems.removeAll();
        }

        @Nullable
        private AppointmentViewModel2 findViewModel(@NonNull SectionType type) {
            // Returns the first entry of the given type that has a view model, or null when the
            // section is hidden or sections were never built.
            for (SectionEntry item : sectionItems) {
                if (item.sectionType == type && item.viewModel != null) {
                    return item.viewModel;
                }
            }

            return null;
        }

        private boolean hasSections() {
            return currentAppointment != null && sectionItems.size() > 0;
        }
    }

    public static class OrganizationSelection {
        @NonNull
        public final String organizationId;
        @Nullable
        public final OrganizationInfo organization;

        OrganizationSelection(@NonNull String id, @Nullable OrganizationInfo org) {
            organizationId = id;
            organization = org;
        }
    }

    public static class StringPair {
        @NonNull
        public final String first;

        @NonNull
        public final String second;

        /**
         * The constructor takes second before first, so onLinkAction's call (linkCategory, link)
         * stores the link in first and the category in second.
         */
        StringPair(@NonNull String second, @NonNull String first) {
            this.first = first;
            this.second = second;
        }
    }

    public static class MapLocation {
        @NonNull
        public final String name;
        @NonNull
        public final LatLng latLng;

        MapLocation(@NonNull String name, @NonNull LatLng latLng) {
            this.name = name;
            this.latLng = latLng;
        }
    }

    public static class AppointmentAction {
        @NonNull
        public final Appointment appointment;
        @NonNull
        public final AppointmentCopayViewModel.CopayPaymentTarget actionType;

        AppointmentAction(@NonNull Appointment appointment, @NonNull AppointmentCopayViewModel.CopayPaymentTarget type) {
            this.appointment = appointment;
            actionType = type;
        }
    }

    public static class FeatureEvent {
        @NonNull
        public final CustomFeature feature;
        @Nullable
        public final List<ContextItem> features;

        FeatureEvent(@NonNull CustomFeature feat, @Nullable List<ContextItem> list) {
            feature = feat;
            features = list;
        }
    }

    @Nullable
    private Appointment appointment;

    @NonNull
    public final SectionManager sections = new SectionManager();
    @NonNull
    public final VideoButtonViewModel actionHelper = new VideoButtonViewModel();

    @NonNull
    public final PEChangeObservable<TextProvider> banner = new PEChangeObservable<>(null);

    @NonNull
    public final PEChangeObservable<Boolean> loading = new PEChangeObservable<>(false);

    @NonNull
    public final PEEventObservable actionRequiredEvent = new PEEventObservable();

    @NonNull
    public final PEEventObservable fallbackEvent = new PEEventObservable();

    @NonNull
    public final PEEventInfoObservable<ServiceResponse> errorEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<OrganizationInfo> organizationEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> checkInEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<CompletionListener> linksEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<FeatureEvent> featureEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<MapLocation> locationEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> rescheduledEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<String> textEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<StringPair> stringPairEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<ServiceResponse> offerErrorEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<AppointmentListViewModel.OfferResponseInfo> offerEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventObservable refreshEvent = new PEEventObservable();

    @NonNull
    public final PEEventInfoObservable<ServiceResponse> bannerErrorEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<ServiceResponse> bannerDismissEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<WaitListEntry> acceptedEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<WaitListEntry> declinedEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventObservable doneEvent = new PEEventObservable();

    @NonNull
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> directScheduleEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> requestEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> callEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> noneEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<ServiceResponse> externalActionEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<AppointmentAction> actionEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> cancelEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> videoEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> otherEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventObservable refreshNeededEvent = new PEEventObservable();

    @NonNull
    public final PEEventInfoObservable<OrganizationSelection> organizationSelectEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> detailEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventObservable backEvent = new PEEventObservable();

    @NonNull
    public final PEEventInfoObservable<Appointment> chatEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> appointmentLoadedEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> finishEvent = new PEEventInfoObservable<>();


    /**
     * Request values from setRequest, used by reload only while no appointment is loaded;
     * getOrganization falls back to organizationInfo in that case.
     */
    @Nullable
    private String appointmentId;

    @Nullable
    private OrganizationInfo organizationInfo;

    private boolean hasOffer = false;

    @Nullable
    private WaitListEntry waitListEntry;

    /**
     * When true, a failed load fires fallbackEvent instead of errorEvent.
     */
    private boolean isFromWaitList = false;

    /**
     * Stops shouldShowCheckIn from firing checkInEvent again once it fired; clearAppointment
     * resets it at the start of every fetch.
     */
    private boolean checkInPending = false;

    public AppointmentViewModel() {
        // Wires the section manager back to this instance so section view models report their
        // actions through the listener methods below.
        sections.parentViewModel = this;
    }

    @Nullable
    public Appointment getAppointment() {
        return appointment;
    }

    /**
     * With nothing loaded yet, retries using the setRequest values; otherwise reloads by the
     * loaded appointment's own serial, wait list entry and organization, always with fromOffer
     * false, then checks whether FDI links need loading.
     */
    public void reload(@NonNull Context context) {
        if (appointment == null) {
            fetchAppointment(context, appointmentId, hasOffer, waitListEntry, organizationInfo);
        } else {
            fetchAppointment(context, appointment.getContactSerialNumber(), false, appointment.getWaitListEntry(), appointment.getPrimaryOrganizationInfo());
        }
        loadFdiLinks();
    }

    public void loadAppointment(@NonNull Context context, @Nullable String contactSerial, boolean hasOffer) {
        // The wait list entry is always null here, and the organization comes from the loaded
        // appointment if there is one, else from setRequest.
        fetchAppointment(context, contactSerial, hasOffer, null, getOrganization());
    }

    public void setRequest(@Nullable String id, boolean hasOffer, @Nullable OrganizationInfo org, @Nullable WaitListEntry entry, boolean isFromWaitList) {
        appointmentId = id;
        this.hasOffer = hasOffer;
        organizationInfo = org;
        this.isFromWaitList = isFromWaitList;
        waitListEntry = entry;
    }

    public void refreshTimeAndWaitList() {
        AppointmentViewModel2 model = sections.findViewModel(SectionType.TIME_AND_WAIT_LIST);
        // Does nothing unless the TIME_AND_WAIT_LIST section currently has an
        // AppointmentActionsViewModel2.
        if (!(model instanceof AppointmentActionsViewModel2)) {
            return;
        }

        ((AppointmentActionsViewModel2) model).startVideo();
    }

    public void acceptOffer(@NonNull Context context, @NonNull WaitListEntry entry) {
        respondToOffer(context, entry, true);
    }

    public void declineOffer(@NonNull Context context, @NonNull WaitListEntry entry) {
        respondToOffer(context, entry, false);
    }

    public void onActionSelected(AppointmentRequests.ChangeAction action) {
        // Ignored until an appointment is loaded; RESCHEDULE fires directly, CANCEL is routed by
        // the appointment's contact method, and any other action does nothing.
        if (appointment == null) {
            return;
        }

        switch (action) {
            case RESCHEDULE:
                rescheduleEvent.fire(appointment);
                break;
            case CANCEL:
                routeSchedulingAction(appointment);
                break;
        }
    }

    public void startVideoVisit() {
        AppointmentViewModel2 model = sections.findViewModel(SectionType.VIDEO_VISIT);
        // The banner switch happens only when the VIDEO_VISIT section is shown, but the test video
        // button is shown either way.
        if (model instanceof VideoVisitBanner) {
            ((VideoVisitBanner)model).showConferenceFullBanner();
        }
        actionHelper.showTestVideoButton();
    }

    public void endVideoVisit() {
        AppointmentViewModel2 model = sections.findViewModel(SectionType.VIDEO_VISIT);
        // Unlike startVideoVisit, this returns early, so the start video button is restored only
        // when the VIDEO_VISIT section has a banner view model.
        if (!(model instanceof VideoVisitBanner)) {
            return;
        }
        ((VideoVisitBanner)model).showDefaultBanner();
        actionHelper.showStartVideoButton();
    }

    private void fetchAppointment(@NonNull final Context context,
                                  @Nullable String id,
                                  boolean fromOffer,
                                  @Nullable final WaitListEntry waitList,
                                  @Nullable final OrganizationInfo organization) {
        // A blank id returns before clearing, so the current appointment and sections stay as they
        // were.
        if (StringUtils.isNullOrWhiteSpace(id)) {
            return;
        }
        // Clearing also nulls the section manager's current configuration, so the build after this
        // fetch creates fresh section view models instead of updating old ones.
        clearAppointment();
        loading.setValue(true);
        AppointmentRequests.loadAppointmentDetails(id, fromOffer, organization, new AppointmentRequests.AppointmentCallback() {
            @Override
            public void onAppointmentLoaded(@NonNull Appointment loaded) {
                loading.setValue(false);
                // A result with both a blank serial and blank date text is treated as no
                // appointment: the request's organization is fired and the state is cleared again.
                if (StringUtils.isNullOrWhiteSpace(loaded.getContactSerialNumber()) && StringUtils.isNullOrWhiteSpace(loaded.getDateText())) {
                    organizationEvent.fire(organization);
                    appointment = null;
                    clearAppointment();
                    return;
                }

                // appointment is assigned before building sections so getOrganization, used by
                // updateExternalBanner, reads the loaded appointment rather than the request
                // values.
                appointment = loaded;
                loaded.setWaitListEntry(waitList);
                if (organization != null) {
                    // A caller-supplied organization without a name borrows the loaded
                    // appointment's primary organization name before replacing the appointment's
                    // organization with it.
                    if (StringUtils.isNullOrWhiteSpace(organization.getName()) && loaded.getPrimaryOrganizationInfo() != null) {
                        organization.setName(loaded.getPrimaryOrganizationInfo().getName());
                    }
                    loaded.setOrganizationInfo(organization);
                }

                AppointmentDisplayConfiguration display = AppointmentDisplayConfiguration.displayConfigurationForAppointment(loaded);
                sections.buildSections(display, new SectionData(loaded));

                updateExternalBanner(loaded);

                actionHelper.updateVideoState(context, loaded);

                String serialNumber = loaded.getContactSerialNumber();
                // shouldShowCheckIn is evaluated before checkInPending is set, so the event fires
                // once per load; on-demand appointments fire actionRequiredEvent only when
                // check-in is not shown.
                if (shouldShowCheckIn(loaded) && !StringUtils.isNullOrWhiteSpace(serialNumber)) {
                    checkInEvent.fire(loaded);
                    checkInPending = true;
                } else if (loaded.isOnDemand()) {
                    actionRequiredEvent.fire();
                }

                if (loaded.hasComponentAppointments()) {
                    appointmentLoadedEvent.fire(loaded);
                } else {
                    appointmentLoadedEvent.fire(null);
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse response) {
                loading.setValue(false);
                appointment = null;

                // Requests that came from a wait list fall back instead of reporting the error
                // response.
                if (isFromWaitList) {
                    fallbackEvent.fire();
                } else {
                    errorEvent.fire(response);
                }
            }
        });
    }

    private void respondToOffer(@NonNull final Context context,
                                @NonNull final WaitListEntry entry,
                                final boolean accept) {
        AppointmentRequests.respondToOffer(entry, accept, new AppointmentRequests.OfferResponseCallback() {
            @Override
            public void onOfferResponse(@NonNull RespondToOfferResponse response) {
                // offerEvent fires first for every response, whatever its status, before any
                // follow-up fetch or section refresh.
                offerEvent.fire(new AppointmentListViewModel.OfferResponseInfo(response, accept));
                boolean success = accept && response.getStatus() == RespondToOfferResponse.ResponseStatus.Success;
                // Counts a failure as done when the server reports the offer already accepted, so
                // a repeated accept still reloads the confirmed appointment.
                boolean alreadyAccepted = response.getStatus() == RespondToOfferResponse.ResponseStatus.Failure && response.getOfferStatus() == Offer.Status.Accepted;

                if (success || alreadyAccepted) {
                    Appointment appt = response.getAppointment();
                    String serial = appt == null ? null : appt.getContactSerialNumber();
                    // If the response has no appointment, serial is null and fetchAppointment
                    // returns without clearing or loading anything.
                    fetchAppointment(context, serial, false, null, getOrganization());
                } else if (!(response.getStatus() == RespondToOfferResponse.ResponseStatus.Failure && response.getOfferStatus() == Offer.Status.Active)
                        && appointment != null) {
                    // the offer is no longer pending, so drop the wait list entry
                    appointment.setWaitListEntry(null);
                    sections.updateSections(new ArrayList<SectionType>() {{
                        add(SectionType.WAIT_LIST_OFFER);
                        add(SectionType.TIME_AND_WAIT_LIST);
                    }}, new SectionData(appointment));
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse response) {
                offerErrorEvent.fire(response);
            }
        });
    }

    private void loadFdiLinks() {
        // Runs only when the FDI links feature is enabled and the session does not already hold
        // the loaded-links key.
        if (!SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.APPOINTMENT_FDI_LINKS)) {
            return;
        }

        if (SessionStore.contains("keep_appointmentLinksLoaded")) {
            return;
        }

        linksEvent.fire(new CompletionListener() {
            @Override
            public void onComplete() {
                // On completion only GET_READY is refreshed, and only if sections were built and
                // an appointment is still loaded.
                if (sections.hasSections() && appointment != null) {
                    sections.updateSections(new ArrayList<SectionType>() {{
                        add(SectionType.GET_READY);
                    }}, new SectionData(appointment));
                }

            }
        });
    }

    /**
     * Resets every piece of per-appointment UI state, including the loading flag, so callers that
     * set loading true must do so after calling this.
     */
    private void clearAppointment() {
        appointment = null;
        sections.clear();
        actionHelper.disableVideo();
        banner.setValue(null);
        checkInPending = false;
        loading.setValue(false);
    }

    private void updateExternalBanner(@NonNull Appointment appt) {
        OrganizationInfo info = getOrganization();
        String name = info == null ? null : info.getName();
        TextProvider bannerText = null;
        // The banner appears only without H2G actions, for an active organization with a non-blank
        // name: telehealth disabled gives the unavailable text, otherwise non-on-demand
        // appointments get the partly-available text and on-demand ones get none.
        if (!SessionStore.hasH2GActions() && appt.isOrganizationActive() && !StringUtils.isNullOrWhiteSpace(name)) {
            if (!TelemedicineHelper.isTelehealthEnabled()) {
                bannerText = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_external_actions_unavailable_banner, name);
            } else if (!appt.isOnDemand()) {
                bannerText = new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_some_actions_available_external_banner, name);
            }
        }

        banner.setValue(bannerText);
    }

    /**
     * True only for a telemedicine appointment that cannot join yet, whose organization is not
     * active and whose reason is incomplete eCheck-In, and only while no check-in is pending.
     */
    private boolean shouldShowCheckIn(@NonNull Appointment appointment) {
        if (checkInPending) {
            return false;
        }

        if (!appointment.isTelemedicine()) {
            return false;
        }

        if (appointment.canJoinVideoVisit()) {
            return false;
        }

        if (appointment.isOrganizationActive()) {
            return false;
        }

        return appointment.getCannotJoinReason() == InitVideoResponse.CannotJoinReason.ECHECK_IN_INCOMPLETE;
    }

    @Nullable
    private OrganizationInfo getOrganization() {
        // The loaded appointment's primary organization wins over the request's organization, even
        // when it is null.
        if (appointment != null) {
            return appointment.getPrimaryOrganizationInfo();
        }

        return organizationInfo;
    }

    private void routeSchedulingAction(@NonNull Appointment appt) {
        switch (AppointmentRequests.getContactMethod(appt)) {
            case DIRECT:
                directScheduleEvent.fire(appt);
                break;
            case REQUEST:
                requestEvent.fire(appt);
                break;
            case CALL:
                // A CALL route fires only when the appointment has a location name; otherwise
                // nothing happens.
                if (appt.hasLocationName()) {
                    callEvent.fire(appt);
                }
                break;
            case NONE:
                noneEvent.fire(appt);
                break;
        }
    }

    @Override
    public void onConfirmFailed(@Nullable ServiceResponse response, @NonNull Appointment appointment) {
        externalActionEvent.fire(response);

    }

    @Override
    public void onCopaySelected(@NonNull Appointment appointment,
                                     @NonNull AppointmentCopayViewModel.CopayPaymentTarget actionType) {
        actionEvent.fire(new AppointmentAction(appointment, actionType));
    }

    @Override
    public void onCompositeSelected(@NonNull Appointment appointment) {
        cancelEvent.fire(appointment);
    }

    @Override
    public void onCheckInTapped(@NonNull Appointment appointment) {
        videoEvent.fire(appointment);
    }

    @Override
    public void onEvisitTapped(@NonNull Appointment appointment) {
        finishEvent.fire(appointment);
    }

    @Override
    public void onCompositeTapped(@NonNull Appointment appointment) {
        // Composite appointments that need a selection fire chatEvent; otherwise, if a child
        // check-in is in progress, the first enabled child that is not completed gets videoEvent,
        // and if none matches nothing fires.
        if (CompositeEcheckinViewModel.needsSelection(appointment)) {
            chatEvent.fire(appointment);
            return;
        }

        if (AppointmentHelper.isAnyChildCheckInInProgress(appointment)) {
            for (Appointment comp: appointment.getComponentAppointments()) {
                if (AppointmentHelper.isCheckInEnabled(comp) && comp.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    videoEvent.fire(comp);
                    return;
                }
            }
            return;
        }

        // Reached only when no selection is needed and no child check-in is in progress.
        otherEvent.fire(appointment);
    }

    @Override
    public void onDetailsTapped(@NonNull Appointment appointment) {
        otherEvent.fire(appointment);
    }

    @Override
    public void onFdiLinkSelected(@NonNull CustomFeature customFeature,
                                  @Nullable List<ContextItem> list) {
        featureEvent.fire(new FeatureEvent(customFeature, list));
    }

    @Override
    public void onClicked() {
        refreshNeededEvent.fire();
    }

    @Override
    public void onOrganizationSelected(@NonNull String organizationId,
                                       @Nullable OrganizationInfo organization) {
        organizationSelectEvent.fire(new OrganizationSelection(organizationId, organization));
    }

    @Override
    public void onAppointmentSelected(@NonNull Appointment appointment) {
        detailEvent.fire(appointment);
    }

    @Override
    public void onVisitGuideRequested() {
        backEvent.fire();
    }

    @Override
    public void onDirectionsAction(@NonNull String address, @NonNull LatLng coordinates) {
        locationEvent.fire(new MapLocation(address, coordinates));
    }

    @Override
    public void onAccept(@NonNull WaitListEntry entry) {
        acceptedEvent.fire(entry);
    }

    @Override
    public void onDecline(@NonNull WaitListEntry entry) {
        declinedEvent.fire(entry);
    }

    @Override
    public void onPhoneAction(@NonNull String number) {
        textEvent.fire(number);
    }

    @Override
    public void onAppointmentCancelRequested(@NonNull Appointment appointment) {
        rescheduleEvent.fire(appointment);
    }

    @Override
    public void onAppointmentRescheduleRequested(@NonNull Appointment appointment) {
        directScheduleEvent.fire(appointment);
    }

    @Override
    public void onAppointmentCheckInRequested(@NonNull Appointment appointment) {
        requestEvent.fire(appointment);
    }

    @Override
    public void onAppointmentShareRequested(@NonNull Appointment appointment) {
        callEvent.fire(appointment);
    }

    @Override
    public void onAppointmentReminderRequested(@NonNull Appointment appointment) {
        noneEvent.fire(appointment);
    }

    @Override
    public void onDismissed() {
        refreshEvent.fire();
    }

    @Override
    public void onAttachmentSelected(@Nullable ServiceResponse response) {
        bannerErrorEvent.fire(response);
    }

    @Override
    public void onAttachmentRemoved(@Nullable ServiceResponse response) {
        bannerDismissEvent.fire(response);
    }

    @Override
    public void onLinkAction(@NonNull String link, @NonNull String linkCategory) {
        // Arguments are passed as (category, link) to match StringPair's reversed constructor
        // order.
        stringPairEvent.fire(new StringPair(linkCategory, link));
    }

    @Override
    public void onAppointmentOpened(@NonNull Appointment appointment) {
        doneEvent.fire();
    }

    @Override
    public void onAppointmentAction(@NonNull Appointment appointment) {
        rescheduledEvent.fire(appointment);
    }
}
