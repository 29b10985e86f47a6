package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View model for the appointment list
 */
public class AppointmentListViewModel extends ViewModel
        implements CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate, FutureSectionViewModel.FutureSectionDelegate,
        OffersSectionViewModel.OffersSectionDelegate, PastAppointmentsPresenter.PastAppointmentsListener,
        UpcomingAppointmentsPresenter.UpcomingAppointmentsListener, VisitGuidePresenter.VisitGuideListener {
    /**
     * Default constructor
     */
    public AppointmentListViewModel() {
        // Hand this view model to each section as its delegate
        for (AppointmentViewModel4 section : sections) {
            // Field initializers run before this body, so sections is already filled here wherever
            // the field is declared. The sections shown here ignore a delegate that is not their
            // own interface.
            section.setDelegate(this);
        }
    }

    /**
     * Wrapper class to communicate about the response from responding to an offer.
     */
    public static class OfferResponseInfo {
        @NonNull
        public RespondToOfferResponse response;
        public boolean accepted;

        /**
         * accepted is the flag given to respondToOffer, so observers can tell an accept from a
         * decline that share one response type.
         */
        OfferResponseInfo(@NonNull RespondToOfferResponse response, boolean accepted) {
            this.response = response;
            this.accepted = accepted;
        }
    }

    /**
     * Wrapper class to communicate when an appointment in the list is selected.
     */
    public static class AppointmentSelection {
        @NonNull
        public Appointment appointment;
        @Nullable
        public WaitListEntry waitListEntry;

        /**
         * waitListEntry is null when the offers section has no entry matching the appointment.
         */
        AppointmentSelection(@NonNull Appointment appointment, @Nullable WaitListEntry waitListEntry) {
            this.appointment = appointment;
            this.waitListEntry = waitListEntry;
        }
    }

    /**
     * Sections filled from the future-appointments request. Each index() must be a valid position
     * in sections, because the placeholder and error paths index without a bounds check.
     */
    @NonNull
    private final List<AppointmentSection> activeSections = new ArrayList<AppointmentSection>() {{
        add(AppointmentSection.PVG);
        add(AppointmentSection.OFFERS);
        add(AppointmentSection.UPCOMING);
        add(AppointmentSection.FUTURE);
        add(AppointmentSection.INPROGRESS);
    }};

    /**
     * The section filled by the past-appointment loads, both paged and incremental.
     */
    @NonNull
    private final List<AppointmentSection> pastSections = new ArrayList<AppointmentSection>() {{
        add(AppointmentSection.PAST);
    }};

    /**
     * Built in orderedSections() order. Lookups use section.index() as the list position, so that
     * order and index() must agree.
     */
    @NonNull
    public final List<AppointmentViewModel4> sections = new ArrayList<AppointmentViewModel4>() {{
        // Create an instance of each view model (based on the enum)
        for (AppointmentSection section : AppointmentSection.orderedSections()) {
            Class<? extends AppointmentViewModel4> vm = section.getViewModelClass();
            try {
                // getConstructor finds only a public constructor with no parameters.
                Constructor<? extends AppointmentViewModel4> ctor = vm.getConstructor();
                add(ctor.newInstance());
            } catch (Exception ex) {
                // Any failure here becomes an Error, including a missing constructor, an abstract
                // class or an exception from the constructor. Skipping the section instead would
                // shift every later section to the wrong index.
                throw new Error("View model manager class does not implement the required constructor with no parameters");
            }
        }
    }};

    /**
     * Read once when the view model is created; later changes to the setting are not picked up.
     */
    public final boolean featureEnabled = AppointmentRequests.isSchedulingEnabled();

    private boolean refreshing = false;
    private boolean initialLoadDone = false;

    @NonNull
    private final List<IncrementalLoadingTracker> trackers = new ArrayList<>();
    /**
     * Value the paged load starts from on every refresh.
     */
    private final String initialCursor = "-1";

    /**
     * A null or blank value after a page means there are no further pages.
     */
    @Nullable
    private String cursor = initialCursor;

    // region Events
    @NonNull
    public final PEEventInfoObservable<WaitListEntry> waitListEntryEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<WaitListEntry> waitListEntrySecondaryEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<ServiceResponse> errorEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<OfferResponseInfo> offerResponseEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<AppointmentSelection> appointmentSelectedEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> cancelEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> detailsEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> directContactEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> requestEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Appointment> callEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventObservable refreshEvent = new PEEventObservable();

    @NonNull
    public final PEEventInfoObservable<Appointment> viewEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventInfoObservable<Boolean> loadingStateEvent = new PEEventInfoObservable<>();

    @NonNull
    public final PEEventObservable refreshBannerEvent = new PEEventObservable();

    @NonNull
    public final PEEventObservable retryEvent = new PEEventObservable();

    public boolean isRefreshing() {
        return refreshing;
    }
    // endregion

    /**
     * Starts refresh flow for the active sections
     */
    public void startRefresh() {
        // isRefreshing returns true until the past appointments load completes or fails.
        this.refreshing = true;

        // The offers load and the past load each report through their own callbacks.
        loadOffersSection();
        loadAppointments(true);
    }

    /**
     * Reloads the active sections
     */
    public void reloadOffers() {
        // Touches only the future-appointment sections; the past list is left as it is.
        loadOffersSection();
    }

    /**
     * Refreshes the past appointments section
     */
    public void refreshAppointments() {
        // A full reload from the start, not a load-more.
        loadAppointments(true);
    }

    /**
     * Responds to the wait list entry with 'accept'
     * @param entry Wait list entry to accept
     */
    public void acceptWaitListEntry(@NonNull WaitListEntry entry) {
        respondToOffer(entry, true);
    }

    /**
     * Responds to the wait list entry with 'decline'
     * @param entry Wait list entry to decline
     */
    public void declineWaitListEntry(@NonNull WaitListEntry entry) {
        respondToOffer(entry, false);
    }

    /**
     * Loads the active sections
     */
    private void loadOffersSection() {
        // With the feature off, the sections keep whatever they already show and get no
        // placeholder.
        if (!AppointmentRequests.isWaitListOrReviewEnabled()) { return; }

        // Placeholders go up before the request, so stale items are not shown while it runs.
        showSectionsPlaceholder(activeSections);

        AppointmentRequests.loadFutureAppointments(new AppointmentRequests.FutureAppointmentsCallback() {
            @Override
            public void onFutureAppointmentsLoaded(@NonNull final AppointmentListResponse futureAppointmentsResponse, @NonNull List<OrganizationInfo> organizations) {
                // One response is split three ways, and every active section receives the same
                // three lists.
                AppointmentPartitioner p = new AppointmentPartitioner(futureAppointmentsResponse.getAppointments());
                List<Appointment> upcoming = p.getUpcoming();
                List<Appointment> past = p.getPast();
                List<Appointment> offers = p.getOffers();

                // Update the section view models
                for (AppointmentSection section : activeSections) {
                    AppointmentViewModel4 sl = getSection(section);
                    // Skips sections that are out of range, disabled, or not full-list sections.
                    // Skipped sections keep their current state.
                    if (sl == null || !sl.isEnabled() || !(sl instanceof AppointmentViewModel4.FullAppointmentListViewModel)) { continue; }

                    AppointmentViewModel4.FullAppointmentListViewModel secondSection = (AppointmentViewModel4.FullAppointmentListViewModel)sl;
                    // Argument order matches onLoaded(pastAppointments, futureAppointments,
                    // entries, organizations, offers).
                    secondSection.onLoaded(past, upcoming, futureAppointmentsResponse.getWaitListEntries(), organizations, offers);
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                // Set the error state on the sections
                showSectionsError(activeSections);
            }
        });
    }

    /**
     * Loads the appointments section (if general feature is enabled)
     * @param isRefresh True if this is a refresh, false if load more
     */
    private void loadAppointments(boolean isRefresh) {
        if (!AppointmentRequests.isRecentAppointmentsEnabled()) {
            // Observers still get a loading-state event when the feature is off.
            refreshing = false;
            loadingStateEvent.fire(false);

            return;
        }

        if (isRefresh) {
            // Only a refresh clears the past list. A load-more keeps the current items.
            showSectionsPlaceholder(pastSections);
            loadingStateEvent.fire(false);
        }

        // The path is picked on every call from the session feature flag, so refresh and load-more
        // always take the same path.
        if (SessionStore.isFeatureEnabled(AuthenticateResponse.MyChartFeature.H2G_ENABLED)) {
            // Uses incremental loading across organizations
            loadAppointmentsIncremental(isRefresh);
        } else {
            // Uses paged loading
            loadAppointmentPage(isRefresh);
        }
    }

    /**
     * Loads the appointments incrementally across organizations (H2G)
     * @param isRefresh True if this is a refresh (start over, otherwise load more)
     */
    private void loadAppointmentsIncremental(boolean isRefresh) {
        if (isRefresh) {
            // A refresh drops all tracker progress so the request starts over. initialLoadDone is
            // reset so the loaded event can fire again.
            trackers.clear();
            initialLoadDone = false;
        }

        AppointmentRequests.loadPastAppointments(trackers, new AppointmentRequests.PastAppointmentsCallback() {
            @Override
            public void onPastAppointmentsLoaded(@NonNull List<Appointment> appointmentList, @NonNull List<IncrementalLoadingTracker> updatedTrackers, @NonNull List<OrganizationInfo> organizationList, boolean allRequestsCompleted) {
                // Update the trackers for the next request
                trackers.clear();
                // The trackers are replaced, not merged, so they always match the latest response.
                trackers.addAll(updatedTrackers);

                // Update the view models
                boolean trackersLoaded = allTrackersLoaded(trackers);
                // Example: organizations A, B and C, with A loaded and B not; failed is B and C,
                // since C has no tracker at all.
                List<OrganizationInfo> failedOrganizations= filterFailedOrganizations(organizationList, trackers);
                updateSections(appointmentList, failedOrganizations, isRefresh, trackersLoaded);
                refreshing = false;

                // This guard keeps fire(true) to at most once between refreshes, however many
                // times the callback runs.
                if (!initialLoadDone && allRequestsCompleted) {
                    initialLoadDone = true;
                    loadingStateEvent.fire(true);
                }
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                // Set the error state for the past appointments view model
                showSectionsError(pastSections);
                refreshing = false;
            }
        });
    }

    /**
     * Loads the appointments using the paged logic (non-H2G)
     * @param isRefresh True if this is a refresh (start over, otherwise load more)
     */
    private void loadAppointmentPage(boolean isRefresh) {
        if (isRefresh) {
            // A refresh starts paging from the first page again.
            cursor = initialCursor;
        }

        AppointmentRequests.loadPastAppointmentsPage(cursor, new AppointmentRequests.AppointmentPageCallback() {
            @Override
            public void onPageLoaded(@NonNull List<Appointment> appointments, @Nullable String nextCursor) {
                // Update the cursor for the next request
                cursor = nextCursor;
                // A null or whitespace-only next cursor marks the end of the results.
                boolean allLoaded = isNullOrBlank(cursor);

                // The paged path reports no failed organizations. updateSections turns null into
                // an empty list.
                updateSections(appointments, null, isRefresh, allLoaded);
                refreshing = false;
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                // Set the error state for the past appointments view model
                showSectionsError(pastSections);
                refreshing = false;
            }
        });
    }

    /**
     * Responds to a wait list offer
     * @param waitListEntry Wait list entry being responded to
     * @param accepted True if the offer has been accepted, false otherwise
     */
    private void respondToOffer(@NonNull final WaitListEntry waitListEntry, final boolean accepted) {
        AppointmentRequests.respondToOffer(waitListEntry, accepted, new AppointmentRequests.OfferResponseCallback() {
            @Override
            public void onOfferResponse(@NonNull RespondToOfferResponse offerResponse) {
                // Fires only on success, before the offers are reloaded.
                offerResponseEvent.fire(new OfferResponseInfo(offerResponse, accepted));
                // Reloads the offers so the answered entry shows its new state.
                reloadOffers();
            }

            @Override
            public void onError(@Nullable ServiceResponse error) {
                // error may be null.
                errorEvent.fire(error);
            }
        });
    }

    // region Appointment Management

    /**
     * Splits appointments into upcoming, past, and offers
     */
    private class AppointmentPartitioner {
        @NonNull private List<Appointment> upcoming;
        @NonNull private List<Appointment> past;
        @NonNull private List<Appointment> offers;

        /**
         * Each appointment goes into exactly one of the three lists.
         */
        AppointmentPartitioner(@Nullable List<Appointment> appointments) {
            upcoming = new ArrayList<>();
            past = new ArrayList<>();
            offers = new ArrayList<>();

            // Null or empty input leaves all three lists empty but non-null.
            if (appointments == null || appointments.size() == 0) { return; }

            // The reference date is fetched once per partition.
            Date defaultEndDate = AppointmentRequests.getDefaultEndDate();
            for (int i = 0; i < appointments.size(); i++) {
                Appointment appointment = appointments.get(i);
                Date appointmentDate = appointment.getDateTime();

                // Offers are checked first, so a flagged appointment goes to offers whatever its
                // date.
                if (isOffer(appointment)) {
                    offers.add(appointment);
                } else {
                    // Split the rest by the reference date
                    if (appointmentDate.after(defaultEndDate)) {
                        // Strictly after the reference date counts as upcoming; equal or earlier
                        // counts as past. Non-offer appointments must have a non-null date.
                        upcoming.add(appointment);
                    } else {
                        past.add(appointment);
                    }
                }
            }
        }

        /**
         * Either flag alone makes it an offer. Returns a boxed Boolean, which is unboxed where it
         * is tested.
         */
        Boolean isOffer(Appointment appointment) {
            if (appointment.hasEVisitFlag()) {
                return true;
            } else if (appointment.isOnDemand()) {
                return true;
            }
            return false;
        }

        /**
         * @return Upcoming appointments
         */
        @NonNull
        List<Appointment> getUpcoming() {
            // Returns the internal list, not a copy.
            return upcoming;
        }

        /**
         * @return Past appointments
         */
        @NonNull
        List<Appointment> getPast() {
            return past;
        }

        /**
         * @return Offers
         */
        @NonNull
        List<Appointment> getOffers() {
            return offers;
        }
    }

    /**
     * An empty tracker list counts as all loaded.
     */
    private boolean allTrackersLoaded(@NonNull List<IncrementalLoadingTracker> trackers) {
        for (IncrementalLoadingTracker tracker : trackers) {
            if (!tracker.isLoaded()) { return false; }
        }

        return true;
    }

    private boolean isNullOrBlank(@Nullable String s) {
        return StringUtils.isNullOrWhiteSpace(s);
    }

    /**
     * Removes all of the organizations we have loaded correctly from the list of all organizations
     *
     * Takes the list of trackers and collects the organizations that were loaded,
     * then adds every organization that is not in that list to the failed list.
     *
     * @param allOrganizations Organizations we wanted to load appointments for
     * @param trackers  Trackers (that tell which organizations were loaded or not)
     * @return Failed organizations
     */
    @NonNull
    private List<OrganizationInfo> filterFailedOrganizations(List<OrganizationInfo> allOrganizations, List<IncrementalLoadingTracker> trackers) {
        List<OrganizationInfo> failedOrganizations = new ArrayList<>();
        List<String> successfulOrganizations = new ArrayList<>();

        //Don't filter anything out if there's no orgs to filter, or no trackers
        if (allOrganizations == null || allOrganizations.size() == 0) {
            // With no organizations there is nothing to report as failed.
            return failedOrganizations;
        }
        if (trackers.size() == 0) {
            // With no trackers, every organization counts as failed, and the same list instance is
            // returned.
            return allOrganizations;
        }

        // Create a list of all of the successful organizations
        for (IncrementalLoadingTracker tracker : trackers) {
            if (tracker.isLoaded()) {
                // Only loaded trackers count as successes, matched by organization id.
                successfulOrganizations.add(tracker.getOrganization().getId());
            }
        }

        // For every organization, check if it was a success. Add to failed list if not in successful list
        for (OrganizationInfo all : allOrganizations) {
            // Compared by id with equals. Duplicate ids in the success list are harmless.
            if (!successfulOrganizations.contains(all.getId())) {
                failedOrganizations.add(all);
            }
        }

        return failedOrganizations;
    }
    // endregion

    // region Utilities

    /**
     * Updates all requested sections with the results of a data fetch
     * @param appointments List of appointments loaded
     * @param organizations List of organizations queried
     * @param isRefresh True if this is a refresh, false if load more
     * @param allLoaded True if the end of the result set is reached
     */
    private void updateSections(@NonNull List<Appointment> appointments, @Nullable List<OrganizationInfo> organizations,
                                boolean isRefresh, boolean allLoaded) {
        // Sections never receive a null organization list.
        if (organizations == null) { organizations = new ArrayList<>(); }

        int itemCount = sections.size();
        for (AppointmentSection as : pastSections) {
            // Skips sections whose index lies past the end of sections.
            if (as.index() >= itemCount) { continue; }

            AppointmentViewModel4 sl = getSection(as);
            if (sl == null || !sl.isEnabled() || !(sl instanceof AppointmentViewModel4.SimpleAppointmentListViewModel)) { continue; }

            AppointmentViewModel4.SimpleAppointmentListViewModel vm = (AppointmentViewModel4.SimpleAppointmentListViewModel) sl;
            // A refresh and a load-more go to different section methods.
            if (isRefresh) {
                vm.onAppointmentsLoaded(appointments, allLoaded, organizations);
            } else {
                vm.onOffersLoaded(appointments, allLoaded, organizations);
            }
        }
    }

    /**
     * Sets the loading state on the list items for the requested sections
     * @param sectionTypes Sections to update
     */
    private void showSectionsPlaceholder(@NonNull List<AppointmentSection> sectionTypes) {
        for (AppointmentSection as : sectionTypes) {
            // as.index() must be less than sections.size(); unlike getSection, there is no bounds
            // check here.
            AppointmentViewModel4 sl = sections.get(as.index());
            // Disabled sections are left untouched.
            if (!sl.isEnabled()) { continue; }

            sl.clearItems();
        }
    }

    /**
     * Sets the error state on the list items for the requested sections
     * @param sectionTypes Sections to update
     */
    private void showSectionsError(@NonNull List<AppointmentSection> sectionTypes) {
        for (AppointmentSection as : sectionTypes) {
            AppointmentViewModel4 sl = sections.get(as.index());
            if (!sl.isEnabled()) { continue; }

            sl.reset();
        }
    }

    /**
     * Get the view model for the requested section
     * @param section Section to fetch
     * @return Section view model, or null if out of bounds
     */
    @Nullable
    private AppointmentViewModel4 getSection(@NonNull AppointmentSection section) {
        // Returns null when the index is at or past the end; a negative index would throw.
        return (section.index() < sections.size()) ? sections.get(section.index()) : null;
    }
    // endregion

    // region Interactivity
    private void fireAppointmentSelected(@NonNull Appointment appointment) {
        AppointmentViewModel4 sl = getSection(AppointmentSection.OFFERS);

        // entry is null when the offers slot holds another type or findEntryForAppointment finds
        // no match.
        WaitListEntry entry = (sl instanceof OffersSectionViewModel) ?
                ((OffersSectionViewModel)sl).findEntryForAppointment(appointment) : null;

        appointmentSelectedEvent.fire(new AppointmentSelection(appointment, entry));
    }
    // endregion

    // region FutureSectionViewModel.FutureSectionDelegate
    @Override
    public void onAppointmentTapped(Appointment appointment) {
        fireAppointmentSelected(appointment);
    }

    @Override
    public void onAppointmentOpened(Appointment appointment) {
        viewEvent.fire(appointment);
    }
    // endregion

    // region OffersSectionViewModel.OffersSectionDelegate
    @Override
    public void onEntryAccepted(@NonNull WaitListEntry entry) {
        waitListEntryEvent.fire(entry);
    }

    @Override
    public void onEntryDeclined(@NonNull WaitListEntry entry) {
        waitListEntrySecondaryEvent.fire(entry);
    }
    // endregion

    // region UpcomingAppointmentsPresenter.UpcomingAppointmentsListener
    @Override
    public void onAppointmentAction(Appointment appointment, AppointmentRequests.ContactMethod action) {
        switch (action) {
            case DIRECT:
                directContactEvent.fire(appointment);
                break;
            case REQUEST:
                requestEvent.fire(appointment);
                break;
            case CALL:
                // CALL fires only when the appointment has a location name; otherwise the action
                // is ignored.
                if (appointment.hasLocationName()) { callEvent.fire(appointment); }
                break;
            // Any other contact method is ignored.
            default:
                break;
        }
    }

    @Override
    public void onAppointmentClick(Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            // Check if there are any components that are not checked in
            for (Appointment subAppointment : appointment.getComponentAppointments()) {
                // Only the first component that has check-in enabled and is not completed fires.
                // If no component qualifies, no event fires. A parent that has components is never
                // fired itself.
                if (AppointmentHelper.isCheckInEnabled(subAppointment) &&
                        subAppointment.getAggregateECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    // This appointment is the one to show for check in
                    detailsEvent.fire(subAppointment);
                    break;
                }
            }
        } else {
            detailsEvent.fire(appointment);
        }
    }

    @Override
    public void onAppointmentCancel(Appointment appointment) {
        fireAppointmentSelected(appointment);
    }

    @Override
    public void onAppointmentReschedule(Appointment appointment) {
        viewEvent.fire(appointment);
    }
    // endregion

    // region Section listener callbacks
    @Override
    public void onVisitGuideOpen() {
        retryEvent.fire();
    }
    // endregion

    // region CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate
    @Override
    public void launchRefreshView() {
        refreshBannerEvent.fire();
    }
    // endregion

    // region Section listener callbacks
    @Override
    public void onAppointmentCancel2(Appointment appointment) {
        cancelEvent.fire(appointment);
    }

    @Override
    public void onAppointmentReschedule2(Appointment appointment) {
        rescheduleEvent.fire(appointment);
    }

    @Override
    public void onRetry() {
        refreshEvent.fire();
    }

    @Override
    public void onAppointmentClick2(Appointment appointment) {
        viewEvent.fire(appointment);
    }

    @Override
    public void onRefresh() {
        // false means load-more, so the cursor and trackers are kept and no placeholder is shown.
        loadAppointments(false);
    }
    // endregion
}
