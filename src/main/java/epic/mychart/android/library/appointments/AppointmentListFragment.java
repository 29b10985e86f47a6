/*
 * Shows the patient's appointment list as a sectioned RecyclerView built from the view model's
 * sections, and turns the view model's events into dialogs, screens and activity launches. The
 * view model is obtained in onCreate and bound in onCreateView, and each event handler gets this
 * fragment back as its caller. Results from launched activities return through
 * onPostLoginActivityResult, keyed by request codes 2, 3 and 4. Local broadcasts handled by
 * refreshReceiver reload offers, appointments or alerts, or update the refresh banner. Two flags
 * link these paths: refreshPending lets a broadcast-driven reload stand in for the next code-2
 * reload, and alertPending defers an alert refresh until onDestroy.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SchedulingMode;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentDialogs;
import epic.mychart.android.library.appointments.viewmodels.AppointmentListViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel4;
import epic.mychart.android.library.appointments.viewmodels.PastAppointmentsPresenter;
import epic.mychart.android.library.community.CommunityDataManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.datasource.OrganizationDatasourceDialog;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.stickyheader.StickyHeaderSectionAdapter;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements LoadingDialogFragment.Callback so the loading dialog shown for retryEvent can pass
 * its result to onVisitGuideLoaded.
 */
public final class AppointmentListFragment extends MyChartFragment implements LoadingDialogFragment.Callback {

    /**
     * Feature codes that gate the screen; a patient needs only one of them enabled, which
     * isPatientAllowed checks. The set is wrapped as unmodifiable, so this shared static cannot be
     * changed at runtime.
     */
    private final static Set<String> allowedTypes = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("AUTOWAITLIST", "APPTREVIEW", "RECENTAPPTS", "RECENTVISITS")
    ));

    /**
     * Assigned only in onCreate, so it stays null until then; every use in this class checks it
     * first, including dialog actions that run after their handler returned.
     */
    @Nullable
    private AppointmentListViewModel viewModel;

    private RecyclerView recyclerView;
    private AppointmentListAdapter adapter;
    private BottomButton scheduleButton;
    /**
     * Apart from setupBanner, its text and visibility change only in updateBanner and in the
     * banner-update broadcast branch of refreshReceiver.
     */
    private CommunityDataSourceRefreshView refreshBanner;
    
    /**
     * Holds the last value delivered by loadingStateEvent. It decides whether the refresh banner
     * is shown, both in updateBanner and when a banner-update broadcast arrives.
     */
    private boolean pastAppointmentsAlert = false;
    /**
     * Set by refreshEvent and never cleared; onDestroy then refreshes alerts once, rather than
     * once per event.
     */
    private boolean alertPending;

    /** Set when offers were already reloaded from a broadcast, so the next result with request code 2 skips the reload. */
    private boolean refreshPending = false;

    public static AppointmentListFragment newInstance() {
        return new AppointmentListFragment();
    }

    /**
     * Intent for the plain list with no CSN. It is null when the current account may not see
     * appointments, so callers must check it before starting it.
     */
    @Nullable
    public static Intent createIntent(Context context) {
        return createIntentForCsn(context, null);
    }

    /**
     * Returns null under the same rule as createIntent. The CSN is stored only when it has
     * non-whitespace text, under the extra key that openFromExtras reads, so a null or blank CSN
     * opens only the list.
     */
    @Nullable
    public static Intent createIntentForCsn(Context context, String csn) {
        if (!canShowAppointments()) {
            return null;
        }

        // ComponentActivity hosts this fragment, so the CSN extra lands on the host activity's
        // intent, where openFromExtras looks for it.
        Intent intent = ComponentActivity.createIntent(context, newInstance());
        if (!StringUtils.isNullOrWhiteSpace(csn)) {
            intent.putExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN", csn);
        }
        return intent;
    }

    /**
     * Returns false when no account is signed in; otherwise returns true if any one of
     * allowedTypes is enabled for the account's patient index.
     */
    public static boolean canShowAppointments() {
        PatientAccess access = SessionStore.getCurrentAccount();
        if (access == null) {
            return false;
        }

        return isPatientAllowed(access.getPatientIndex());
    }

    /**
     * Delegates to SessionStore with allowedTypes, so a patient with only "RECENTVISITS" enabled,
     * for example, is allowed.
     */
    public static boolean isPatientAllowed(int patientIndex) {
        return SessionStore.indexHasAnyFeature(allowedTypes, patientIndex);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProviders scopes the view model to this fragment, so the same instance survives
        // a configuration change. onCreateView relies on this when it avoids restarting a refresh
        // that is already running.
        viewModel = ViewModelProviders.of(this).get(AppointmentListViewModel.class);
        // This reads the CSN from the host activity's intent, so a deep link opens the
        // appointment's details on top of the list, only on first creation.
        if (savedInstanceState == null) {
            openFromExtras();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            // The title comes from the springboard feature's name and is set only while the
            // fragment is attached to an activity.
            activity.setTitle(SpringboardFeature.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_apt_appointments, container, false);
        view.setBackgroundColor(SessionStore.getServerColor6());

        recyclerView = view.findViewById(R.id.appointments_list_recycler_view);
        scheduleButton = view.findViewById(R.id.wp_appointment_schedule_bottom_button);
        refreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);

        // The adapter must exist before bindViewModel runs, because bindViewModel hands the
        // adapter its sections.
        setupRecyclerView();

        if (viewModel != null) {
            bindViewModel(viewModel);

            // After a recreate, the retained view model may still be loading; starting only when
            // it is idle avoids a second concurrent refresh.
            if (!viewModel.isRefreshing()) {
                viewModel.startRefresh();
            }
        }

        Context context = getContext();
        if (context != null) {
            // The receiver is registered here and unregistered in onDestroy, so these four actions
            // are heard while the fragment exists; refreshReceiver describes what each one does.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("GEOLOCATION_PERMISSIONS_UPDATED");
            intentFilter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            intentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            intentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, intentFilter);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
            // Any alert change reported through refreshEvent is applied here, once, as the screen
            // goes away.
            if (alertPending) {
                AlertManager.getInstance().refreshAlerts(context, SessionStore.getCurrentAccount());
            }
        }
        super.onDestroy();
    }



    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 comes from the cancel activity started by directContactEvent and
        // requestEvent, 3 from the check-in started by detailsEvent, and 2 from web scheduling
        // started by openScheduling. resultCode is never read, so any outcome of these activities
        // is handled the same way.
        switch (requestCode) {
            case 4:
                // Only a result flagged isDirCancel counts. Offers reload only when at least one
                // canceled appointment is listed, but geofences refresh for any flagged result;
                // for example, isDirCancel true with an empty list refreshes geofences without
                // reloading offers.
                if (data != null && data.getBooleanExtra("isDirCancel", false)) {
                    ArrayList<String> arrayList = data.getStringArrayListExtra("extras_canceled_appts");
                    if (arrayList != null && arrayList.size() > 0 && viewModel != null) {
                        viewModel.reloadOffers();
                    }
                    GeofenceManager.refreshGeofences(false);
                }
                break;
            case 3:
                // A check-in result always reloads offers, whatever the check-in's outcome.
                if (viewModel != null) {
                    viewModel.reloadOffers();
                }
                break;
            case 2:
                // Offers were already reloaded by the broadcast receiver
                if (refreshPending) {
                    // The flag is consumed here, so only the first code-2 result after a broadcast
                    // is skipped; a later code-2 result reloads as usual.
                    refreshPending = false;
                    break;
                }

                if (viewModel != null) {
                    viewModel.reloadOffers();
                }
                break;
        }
    }

    /**
     * Rebuilds the list from scratch on each call. Bindings for this fragment are dropped, items
     * is cleared and refilled from viewModel.sections, the schedule button is shown or hidden, and
     * all event handlers are bound again.
     */
    private void bindViewModel(@Nullable final AppointmentListViewModel viewModel) {
        if (viewModel == null) return;

        PEBindingManager.removeBindingsFromObserver(this);

        items.clear();
        for (AppointmentViewModel4 viewModelSection : viewModel.sections) {
            // A PastAppointmentsPresenter section gets a CollapsibleSection; every other section
            // gets a plain AppointmentListSection.
            AppointmentListAdapter.AppointmentListSection section =
                    viewModelSection instanceof PastAppointmentsPresenter
                            ? new AppointmentListAdapter.CollapsibleSection()
                            : new AppointmentListAdapter.AppointmentListSection();
            section.bindSection(viewModelSection);
            items.add(section);
        }

        // The spacer goes last so it stays the list's footer. Its height comes from the schedule
        // button's layout listener, or is reset to zero by hideScheduleButton.
        items.add(bottomSpacer);
        adapter.setSections(items);

        // featureEnabled decides whether the floating schedule button, and therefore a non-zero
        // spacer, appears.
        if (viewModel.featureEnabled) {
            setupScheduleButton();
        } else {
            hideScheduleButton();
        }

        bindLoadingEvents(viewModel);
        bindAppointmentEvents(viewModel);
        bindWaitListEvents(viewModel);
        bindBannerEvents(viewModel);
    }

    private void bindLoadingEvents(@NonNull AppointmentListViewModel viewModel) {
        // Shows the loading dialog with this fragment as its callback, so the dialog's result
        // reaches onVisitGuideLoaded. The dialog uses the platform FragmentManager of the host
        // activity and is not shown when the fragment is detached.
        viewModel.retryEvent.bind(this, new IPEEventListener() {
            @Override
            public void onEvent(@NonNull Object caller) {
                handle((AppointmentListFragment) caller);
            }

            public void handle(@NonNull AppointmentListFragment observer) {
                LoadingDialogFragment df = LoadingDialogFragment.newInstance();
                df.setCallback(observer);
                Activity activity = observer.getActivity();
                if (activity == null) return;
                FragmentManager fm = activity.getFragmentManager();
                df.setRetainInstance(false);
                df.show(fm, "appointments.pvgloading");
            }
        });
    }

    private void bindAppointmentEvents(@NonNull AppointmentListViewModel viewModel) {

        // Attaches the selection's wait list entry to the appointment before opening it, so the
        // details screen receives both in one object. When FutureAppointmentFragment is disabled,
        // the selection does nothing.
        viewModel.appointmentSelectedEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (AppointmentListViewModel.AppointmentSelection) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable AppointmentListViewModel.AppointmentSelection info) {
                if (observer.getContext() == null || info == null) return;

                Appointment appointment = info.appointment;
                appointment.setWaitListEntry(info.waitListEntry);
                if (FutureAppointmentFragment.isEnabled())
                    observer.startActivity(FutureAppointmentFragment.createIntent(observer.getContext(), appointment));
            }
        });

        // Picks the summary screen in order: a DXR appointment opens the DXR visits view;
        // otherwise a MobileOptimized AVS with a non-blank CSN opens the web AVS; anything else
        // falls back to the summary looked up by date text. For example, a MobileOptimized
        // appointment with a blank CSN takes the last branch.
        viewModel.cancelEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                if (info == null) return;
                Intent avsIntent;
                if (info.isDxrAppointment()) {
                    avsIntent = AppointmentAvsWebViewActivity.createDxrVisitsIntent(observer.getContext(), info.getReferenceId(), info.getPrimaryOrganizationInfo());
                } else if (info.getAvsType() == Appointment.AvsType.MobileOptimized && !StringUtils.isNullOrWhiteSpace(info.getContactSerialNumber())) {
                    avsIntent = AppointmentAvsWebViewActivity.createAvsIntent(observer.getContext(), info.getContactSerialNumber(), info.getPrimaryOrganizationInfo(), info.getVisitCategory() == Appointment.VisitCategory.PastAdmission, info.isAdmissionOrLD());
                } else {
                    avsIntent = AppointmentAfterVisitSummaryActivity.makeAvsIntentForOrg(observer.getContext(), info.getDateText(), info.getPrimaryOrganizationInfo());
                }
                observer.startActivity(avsIntent);
            }
        });

        // Both branches call createNotesIntentHideTabs with the same arguments except the fourth,
        // which is false for a MobileOptimized AVS and true otherwise.
        viewModel.rescheduleEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                if (info == null) return;
                Intent avsIntent;
                if (info.getAvsType() == Appointment.AvsType.MobileOptimized) {
                    avsIntent = AppointmentAvsWebViewActivity.createNotesIntentHideTabs(observer.getContext(), info.getContactSerialNumber(), info.getPrimaryOrganizationInfo(), false, info.getVisitCategory() == Appointment.VisitCategory.PastAdmission);
                } else {
                    avsIntent = AppointmentAvsWebViewActivity.createNotesIntentHideTabs(observer.getContext(), info.getContactSerialNumber(), info.getPrimaryOrganizationInfo(), true, info.getVisitCategory() == Appointment.VisitCategory.PastAdmission);
                }
                observer.startActivity(avsIntent);
            }
        });

        viewModel.refreshEvent.bind(this, new IPEEventListener() {
            @Override
            public void onEvent(@NonNull Object caller) {
                handle((AppointmentListFragment) caller);
            }

            public void handle(@NonNull AppointmentListFragment observer) {
                // Only records that alerts need a refresh; the refresh itself happens in
                // onDestroy.
                alertPending = true;
            }
        });

        // directContactEvent and requestEvent open the same cancel activity under request code 4.
        // They differ only in the flag passed to createCancelIntent: true here, false for
        // requestEvent.
        viewModel.directContactEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                Context context = observer.getContext();
                if (context == null || info == null) return;

                observer.startActivityForResult(
                        CancelAppointmentActivity.createCancelIntent(context, info, true), 4);
            }
        });

        viewModel.requestEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                Context context = observer.getContext();
                if (context == null || info == null) return;

                observer.startActivityForResult(
                        CancelAppointmentActivity.createCancelIntent(context, info, false), 4);
            }
        });

        // Shows the phone dialog for the appointment; no activity result comes back from this
        // path.
        viewModel.callEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                Context context = observer.getContext();
                if (context == null || info == null) return;

                AppointmentDialogs.showCancelPhoneDialog(context, info);
            }
        });

        viewModel.detailsEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                Context context = observer.getContext();
                if (context == null) return;
                // A missing appointment or a blank CSN shows a generic server error toast.
                // Otherwise check-in starts under request code 3, and its result reloads offers.
                if (info == null || StringUtils.isNullOrWhiteSpace(info.getContactSerialNumber())) {
                    Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                } else {

                    observer.startActivityForResult(WebCheckInOnlineActivity.buildCheckInIntent(context,
                            info.getContactSerialNumber(), info.getPrimaryOrganizationInfo(),
                            info.isAdmissionOrLD(),
                            false,
                            info.hasEVisitFlag()), 3);
                }
            }
        });
    }

    private void bindWaitListEvents(@NonNull AppointmentListViewModel viewModel) {
        // Both wait list handlers first ask for confirmation in a dialog. The accept or decline
        // call runs only from the dialog's action, which checks viewModel again at that moment
        // because it runs after this handler has returned.
        viewModel.waitListEntryEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (WaitListEntry) info);
            }

            public void handle(@NonNull final AppointmentListFragment observer, @Nullable final WaitListEntry info) {
                if (observer.getContext() == null || info == null) return;

                AppointmentDialogs.showAcceptOfferDialog(observer.getContext(), info, new WaitListEntryAction() {
                    @Override
                    public void onAction() {
                        if (observer.viewModel == null) return;
                        observer.viewModel.acceptWaitListEntry(info);
                    }
                });
            }
        });

        viewModel.waitListEntrySecondaryEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (WaitListEntry) info);
            }

            public void handle(@NonNull final AppointmentListFragment observer, @Nullable final WaitListEntry info) {
                if (observer.getContext() == null || info == null) return;

                AppointmentDialogs.showDeclineOfferDialog(observer.getContext(), info, new WaitListEntryAction() {
                    @Override
                    public void onAction() {
                        if (observer.viewModel == null) return;
                        observer.viewModel.declineWaitListEntry(info);
                    }
                });
            }
        });

        // The ServiceError itself is not inspected: every error shows the same scheduling-failed
        // alert and then refreshes alerts for the current account.
        viewModel.errorEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (ServiceError) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable ServiceError info) {
                if (observer.getContext() == null) return;

                AppointmentDialogs.showSchedulingFailedAlert(observer.getContext());
                AlertManager.getInstance().refreshAlerts(observer.getContext(), SessionStore.getCurrentAccount());
            }
        });

        // The result dialog reports whether the offer was accepted, and alerts are refreshed after
        // each response.
        viewModel.offerResponseEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (AppointmentListViewModel.OfferResponseInfo) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable AppointmentListViewModel.OfferResponseInfo info) {
                if (observer.getContext() == null || info == null) return;
                AppointmentDialogs.showRespondToOfferResult(observer.getContext(), info.response, info.accepted);
                AlertManager.getInstance().refreshAlerts(observer.getContext(), SessionStore.getCurrentAccount());
            }
        });
    }

    private void bindBannerEvents(@NonNull AppointmentListViewModel viewModel) {
        // The banner is configured with server colors 7 and 8 before any banner event can fire.
        refreshBanner.setupBanner(viewModel, SessionStore.getServerColor7(), SessionStore.getServerColor8());

        viewModel.viewEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Appointment) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Appointment info) {
                // Opens the organization list popup. The fragment's context is cast to Activity to
                // reach the platform FragmentManager, and nothing is shown when the appointment
                // has no organization list.
                if (observer.getContext() == null || info.getOrganizationInfoList() == null) return;

                Context context = observer.getContext();
                OrganizationDatasourceDialog.newInstance(
                        info.getOrganizationInfoList(), info.getTypeLabel(context), true
                ).show(((Activity) context).getFragmentManager(), "OrganizationInfoPopup");
            }
        });

        viewModel.loadingStateEvent.bind(this, new IPEEventInfoListener() {
            @Override
            public void onEvent(@NonNull Object caller, @Nullable Object info) {
                handle((AppointmentListFragment) caller, (Boolean) info);
            }

            public void handle(@NonNull AppointmentListFragment observer, @Nullable Boolean info) {
                if (info == null) return;

                // Stores the flag before updateBanner reads it; a later banner-update broadcast
                // reads the same value.
                pastAppointmentsAlert = info;
                observer.updateBanner();
            }
        });

        viewModel.refreshBannerEvent.bind(this, new IPEEventListener() {
            @Override
            public void onEvent(@NonNull Object caller) {
                handle((AppointmentListFragment) caller);
            }

            public void handle(@NonNull AppointmentListFragment observer) {
                // Nothing starts when getManageAccountsIntent returns null.
                Intent intent = CommunityUtils.getManageAccountsIntent(observer.getContext(),
                        IH2GManageMyAccountComponentAPI.CommunityUpdateContext.APPOINTMENTS);
                if (intent != null) {
                    observer.startActivity(intent);
                }
            }
        });
    }

    /**
     * Kept across binds: bindViewModel clears and refills it, then passes it to the adapter.
     */
    @NonNull
    private final List<StickyHeaderSectionAdapter.Section> items = new ArrayList<>();
    /**
     * A single spacer instance lives as long as the fragment, so the layout listener and
     * hideScheduleButton resize the row the adapter already holds.
     */
    @NonNull
    private final AppointmentListAdapter.FooterSpacerSection bottomSpacer = new AppointmentListAdapter.FooterSpacerSection(0);

    /**
     * Creates the adapter and the custom layout manager; when detached, it returns without
     * creating either.
     */
    private void setupRecyclerView() {
        if (getContext() == null) return;
        adapter = new AppointmentListAdapter(getContext());

        RecyclerView.LayoutManager layoutManager = new AppointmentListLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads the CSN extra written by createIntentForCsn from the host activity's intent. A missing
     * intent, a missing or blank CSN, or a disabled FutureAppointmentFragment leaves only the list
     * on screen.
     */
    private void openFromExtras() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Intent intent = activity.getIntent();
        if (intent == null) return;

        String csn = intent.getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN");
        if (StringUtils.isNullOrWhiteSpace(csn)) { return; }

        if (FutureAppointmentFragment.isEnabled()) {
            startActivity(FutureAppointmentFragment.createIntentForCsn(activity, csn, false, null, null, true));
        }
    }

    private void setupScheduleButton() {
        scheduleButton.setVisibility(View.VISIBLE);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScheduling();
            }
        });

        // Links the button to the list it floats over.
        scheduleButton.setRecyclerView(recyclerView);

        // Margin in pixels, rounded from the dimension resource; 0 when the fragment is detached.
        int bottomButtonMargin = getContext() != null
                ? Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin))
                : 0;

        // The listener runs on every global layout, so the spacer follows the button's measured
        // height; for example, a 120 px button with a 16 px margin gives 120 + 16 × 2 = 152 px.
        scheduleButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Since the button is positioned over the list, we need a spacer at the bottom of the list
                        // to push the content up so that all content is visible and a user can meaningfully scroll to the bottom.
                        int spacerSize = scheduleButton.getHeight() + bottomButtonMargin * 2;
                        bottomSpacer.setSpacerHeight(spacerSize);
                    }
                }
        );
    }

    private void hideScheduleButton() {
        scheduleButton.setVisibility(View.GONE);

        // Force reset of bottom spacer
        bottomSpacer.setSpacerHeight(0);
    }

    /**
     * Native mode starts scheduling without waiting for a result. Web mode starts it under request
     * code 2, whose result reloads offers unless a broadcast already did. Any other mode does
     * nothing.
     */
    private void openScheduling() {
        SchedulingMode mode = AppointmentRequests.getSchedulingMode();
        if (mode == SchedulingMode.NATIVE) {
            startActivity(ScheduleStartActivity.createDefaultIntent(getContext(), ScheduleStartActivity.ScheduleOrigin.APPOINTMENTS_ACTIVITY));
        } else if (mode == SchedulingMode.WEB) {
            startActivityForResult(new Intent(getContext(), WebSchedulingActivity.class), 2);
        }
    }

    /**
     * A broadcast receiver that reloads the appointments, offers and the alerts, and updates the refresh banner
     */
    @NonNull
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) { return; }

            String action = intent.getAction();
            // Actions with no text are ignored before the switch, which matches strings by equals.
            if (StringUtils.isNullOrWhiteSpace(action)) { return; }

            switch (action) {
                /*
                 * When the geolocation permission has been updated, call {@code reloadOffers()}
                 * so that the offers reflect the new permissions.
                 */
                case "GEOLOCATION_PERMISSIONS_UPDATED":
                // The geolocation and future-appointment actions share this branch. It returns
                // early when viewModel is null, before refreshPending is set, so the next code-2
                // result then reloads as usual.
                case "epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments":
                    if (viewModel == null) return;
                    viewModel.reloadOffers(); // Reload offers to ensure they're up to date when we return.

                    // Set our flag so that when a result from this 'prompt' comes in we don't have to refresh anything
                    refreshPending = true;

                    if(context != null){
                        AlertManager.getInstance().refreshAlerts(context, SessionStore.getCurrentAccount());
                    }
                    break;
                // A community connection change reloads the whole list through
                // refreshAppointments, not only the offers.
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    if (viewModel == null) return;
                    viewModel.refreshAppointments();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // The status comes from the broadcast's extra. The banner is updated and shown
                    // only while pastAppointmentsAlert is true; otherwise it is left as it was.
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus)
                            intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    if (pastAppointmentsAlert) {
                        refreshBanner.updateBannerText(getString(R.string.wp_future_appointment_past_appointments_alert_title), status);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * With the alert on and community data still loading asynchronously, this requests a refresh
     * with "70" and launches the connection prompt instead of showing the banner. With the alert
     * on and no async load, it shows the banner with NORMAL status. With the alert off, it hides
     * the banner.
     */
    private void updateBanner() {
        if (pastAppointmentsAlert) {
            if (CommunityUtils.isAsyncLoading()) {
                CommunityDataManager.getInstance().requestRefresh("70");
                CommunityDataManager.launchConnectionPrompt(getContext());
            } else {
                refreshBanner.updateBannerText(getString(R.string.wp_future_appointment_past_appointments_alert_title),
                        CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                refreshBanner.setVisibility(View.VISIBLE);
            }
        } else {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVisitGuideLoaded(GetVisitGuideResponse response) {
        // Called by the loading dialog started from retryEvent. A null response or a detached
        // fragment opens nothing; otherwise the response's PDF URL opens in the PDF viewer.
        if (response != null && getContext() != null) {
            startActivity(PdfViewerActivity.createIntent(getContext(), response.getPdfUrl()));
        }
    }
}
