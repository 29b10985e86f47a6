/*
 * Shows the details screen for one upcoming appointment, hosted in a component activity built by
 * the static intent factories, which return nothing unless the APPTREVIEW feature is present and
 * which pass the appointment key and options as extras. On creation those extras configure a view
 * model kept per fragment; each new view binds to that model's state values and one-shot events,
 * rebuilding the section list, banner, loading dialog and video button, and turning each event
 * into a dialog, popup or child activity. Child activities are started with numeric request codes
 * that onPostLoginActivityResult routes back to reloads and refresh broadcasts. Inner helpers keep
 * their own state for scroll pinning, custom link loading, the multi-step video visit flow and
 * notification prompts, and one selection popup at a time is tracked through a weak reference plus
 * a saved popup type.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.Views.AppointmentSelectionDialog;
import epic.mychart.android.library.appointments.Views.CopayDetailDialog;
import epic.mychart.android.library.appointments.Views.EcheckinDetailDialog;
import epic.mychart.android.library.appointments.Views.EcheckinDetailContract;
import epic.mychart.android.library.appointments.Views.QuestionnaireDetailDialog;
import epic.mychart.android.library.appointments.Views.StartVideoButton;
import epic.mychart.android.library.appointments.Views.VideoConnectingView;
import epic.mychart.android.library.appointments.dialogs.AppointmentDialogs;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.appointments.viewmodels.AppointmentCopayViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentListViewModel;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.PaymentConstants;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.CompletionListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureService;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.telemedicine.VideoError;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CalendarHelper;
import epic.mychart.android.library.utilities.CustomLinkLoader;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for the copay, e-check-in and questionnaire popups and for the visit guide
 * loading dialog, so those dialogs call back into the routing methods near the end of this class,
 * which start child activities whose results come back through onPostLoginActivityResult.
 */
public class FutureAppointmentFragment extends MyChartFragment implements CopayDetailDialog.CopayDetailListener, EcheckinDetailDialog.EcheckinDetailListener, QuestionnaireDetailDialog.QuestionnaireDetailListener, LoadingDialogFragment.Callback{
    // Intent checking
    private static final Set<String> validTypes = Collections.unmodifiableSet(new HashSet<>(
            Collections.singletonList("APPTREVIEW")));

    /**
     * Checks the feature across all accounts in the session by delegating with a null index.
     */
    public static boolean isEnabled() {
        return isEnabledFor(null);
    }

    /**
     * A null index asks whether any account in the session has one of the valid feature codes; a
     * non-null index restricts the check to that one account.
     */
    public static boolean isEnabledFor(@Nullable Integer index) {
        if (index == null) {
            return SessionStore.hasAnyFeature(validTypes);
        } else {
            return SessionStore.indexHasAnyFeature(validTypes, index);
        }
    }

    @Nullable
    public static Intent createIntent(@NonNull Context context, @NonNull Appointment appointment) {
        // Uses the appointment's own key, organization and wait list entry, always with the key
        // marked as not encrypted and scheduling off; returns null under the same condition as
        // createIntentForCsn.
        return FutureAppointmentFragment.createIntentForCsn(context,
                appointment.getContactSerialNumber(),
                false,
                appointment.getPrimaryOrganizationInfo(),
                appointment.getWaitListEntry(),
                false);
    }

    @Nullable
    public static Intent createIntentForCsn(@NonNull Context context,
                                            @Nullable String csn,
                                            boolean isEncrypted,
                                            @Nullable OrganizationInfo organization,
                                            @Nullable WaitListEntry selectedEntry,
                                            boolean canSchedule) {
        // When the feature is off no intent is built, so every caller must handle null instead of
        // launching.
        if (!FutureAppointmentFragment.isEnabled()) {
            return null;
        }

        FutureAppointmentFragment fragment = FutureAppointmentFragment.newInstance();
        // The fragment instance is handed to the component activity; the values below travel as
        // activity intent extras and are read back in onCreate, not as fragment arguments.
        Intent intent = ComponentActivity.createIntent(context, fragment);
        // These extra keys must match the ones onCreate reads; a key written here under a
        // different name would reach the view model as null or false.
        intent.putExtra("CSN", csn);
        intent.putExtra("is_encrypted", isEncrypted);
        intent.putExtra("extras_organization_info", organization);
        intent.putExtra("extras_wait_list_entry", selectedEntry);
        intent.putExtra("scheduled", canSchedule);
        return intent;
    }

    public static FutureAppointmentFragment newInstance() {
        return new FutureAppointmentFragment();
    }

    // View models
    @Nullable
    private AppointmentViewModel viewModel;

    // Views
    private LinearLayout sectionsLayout;
    /**
     * Shows the view model's banner text; hidden whenever that text is null, blank or cannot be
     * resolved.
     */
    private TextView externalActionsUnavailableLabel;
    /**
     * Visible only while the view model reports video enabled; its measured height also sizes the
     * bottom spacer so the last section can scroll clear of the button.
     */
    private StartVideoButton startVideoButton;
    /**
     * Shown while a provider status check or join request is under way; while a join request is
     * pending, tapping it opens the cancel-video dialog.
     */
    private VideoConnectingView videoConnectingView;
    private ScrollView scrollView;

    // Popup
    @Nullable
    private WeakReference<AppointmentSelectionDialog> popupRef;

    /**
     * Identifies which selection popup is open; written to saved state so a dialog restored by the
     * fragment manager can get the matching listener back.
     */
    public enum PopupType {
        ECHECKIN,
        COPAY,
        QUESTIONNAIRE
    }

    /**
     * Type of the popup held by popupRef; null means none is tracked, and a restored dialog found
     * while this is null is dismissed in onCreateView.
     */
    @Nullable
    private PopupType activePopupType;


    // Helpers
    private class ScrollHelper {
        /**
         * Listener that snaps the scroll view back to a remembered position; kept in a field so
         * the next call or the timer task can remove exactly this instance.
         */
        @Nullable
        private ViewTreeObserver.OnScrollChangedListener scrollListener;
        @Nullable
        private Timer hideTimer;
        @Nullable
        private TimerTask hideTask;

        /**
         * Holds the scroll view at its current vertical position for timeMillis: each scroll
         * change snaps back to the saved Y until a timer task removes the listener. Removing the
         * previous listener and cancelling the previous task first leaves only one pin active, so
         * the window runs from the latest call. For example, calls at 0 ms and 60 ms with 100 ms
         * each keep the position until 160 ms.
         */
        private void keepScrollPosition(int timeMillis) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            // Captured before the section views change, so the listener restores the position the
            // user had when the rebuild began rather than one produced by the new layout.
            final int previousScrollPosition = scrollView.getScrollY();
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    scrollView.scrollTo(scrollView.getScrollX(), previousScrollPosition);
                }
            };
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            if (hideTask != null) {
                hideTask.cancel();
            }

            hideTask = new TimerTask() {
                @Override
                public void run() {
                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            };

            // A new timer is created on each call, and the task runs on that timer's own thread
            // once the delay has passed.
            hideTimer = new Timer();
            hideTimer.schedule(hideTask, timeMillis);
        }
    }
    /**
     * One instance shared by all section list handlers in bindListEvents, so their pins replace
     * one another instead of stacking.
     */
    @NonNull
    private final ScrollHelper scrollHelper = new ScrollHelper();


    /**
     * Fetches the custom links for upcoming appointments and hands them to a CustomLinkLoader,
     * forwarding completion to whichever listener the latest loadLinks call supplied.
     */
    private class LinksLoader {
        @NonNull
        private CustomLinkLoader linkLoader = new CustomLinkLoader(new CustomLinkLoader.Callback() {
            @Override
            public boolean isFinishing() {
                if (getActivity() != null) {
                    return getActivity().isFinishing();
                }
                return true;
            }

            @Override
            public void onComplete() {
                if (selectedLinkListener != null) {
                    selectedLinkListener.onComplete();
                }
            }
        });
        @Nullable
        private CompletionListener selectedLinkListener;

        /**
         * Stores the listener, sets the session flag keep_appointmentLinksLoaded, then fetches
         * links. On success the items are saved to the session and loaded, with the listener
         * called later through the loader's onComplete; on a null response or an error the
         * listener is called at once, so each outcome ends in a completion call once the loader
         * completes.
         */
        private void loadLinks(@Nullable final CompletionListener listener) {
            selectedLinkListener = listener;
            SessionStore.put("keep_appointmentLinksLoaded", true);

            FeatureService.fetchCustomLinks(new FeatureService.CustomLinksCallback() {
                @Override
                public void onLinksLoaded(PagedResult<CustomFeature> response) {
                    if (response != null) {
                        ArrayList<CustomFeature> links = response.getItems();
                        SessionStore.setUpcomingApptLinks(links);
                        linkLoader.load(getContext(), links);
                    } else if (listener != null) {
                        listener.onComplete();
                    }
                }

                @Override
                public void onError(ServiceResponse error) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
    }
    @NonNull
    private final LinksLoader linksLoader = new LinksLoader();

    /**
     * Drives a video visit from a tap on the start button through join rules, hardware and
     * permission checks, an optional provider status check, and either a direct session launch or
     * a join request. Its fields are shared across those asynchronous steps: pendingCall marks an
     * outstanding join request, waitingForCheckIn and videoResponse hold a response that arrives
     * while the cancel dialog is open, and isInProgress keeps the conference-full path from
     * running twice.
     */
    private class VideoVisitHelper {
        /**
         * Join response stashed while the cancel dialog is open; consumed by retryPendingVideo,
         * reported as a hangup by cancelVideoRequest, and dropped by clearVideoState.
         */
        @Nullable
        private InitVideoResponse videoResponse;
        /**
         * Set only by showJoinButton; while non-null, further button taps are ignored, so each
         * path that ends a join must null it through clearVideoState or retryPendingVideo.
         */
        @Nullable
        private ServiceRequest<String> pendingCall;
        /**
         * Set by acquireVideoLock and cleared only by releaseVideoLock; clearVideoState leaves it
         * unchanged.
         */
        private boolean isInProgress = false;
        /**
         * True from the tap on the connecting view until the cancel dialog is answered; a join
         * response arriving in that window is stored instead of acted on.
         */
        private boolean waitingForCheckIn = false;
        @NonNull
        FutureAppointmentFragment fragment;

        /**
         * Answers the cancel-video dialog: the positive button cancels the join, while the
         * negative button or a cancel carries on with it, using any response already stored.
         */
        private class CheckInDialogListener implements AlertDialogHelper.AlertDialogListener {
            /**
             * Stops a negative click followed by a cancel callback on the same listener from
             * retrying twice; onCancel then resets it to false.
             */
            private boolean handled = false;

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The positive button cancels the join: resetAndRetry clears the wait flag, then
                // cancelVideoRequest stops the call, reports any stored session and clears all
                // state.
                resetAndRetry();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                if (!handled) {
                    markHandled();
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                if (!handled) {
                    markHandled();
                }
                handled = false;
            }

            /**
             * Clears the wait flag before retrying, so if no response has been stored yet, the one
             * still in flight is processed directly by the init callback when it arrives.
             */
            private void markHandled() {
                handled = true;
                waitingForCheckIn = false;
                retryPendingVideo();
            }

            private void resetAndRetry() {
                waitingForCheckIn = false;
                cancelVideoRequest();
            }
        }

        private VideoVisitHelper(@NonNull FutureAppointmentFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Entry point from the start button. An appointment whose getFdiId is above zero goes
         * straight to the join checks; otherwise the permission path runs only when the library
         * reports video support. Taps are dropped while a join request is outstanding or no
         * appointment is loaded.
         */
        private void onVideoButtonClicked() {
            if (pendingCall != null) {
                //We're already handling a video request.
                return;
            }

            Appointment appointment = viewModel != null ? viewModel.getAppointment() : null;
            if (appointment == null) {
                return;
            }

            if (appointment.getFdiId() > 0) {
                beginVideoVisit(appointment);
            } else if (MyChartManager.isVideoSupported()) {
                beginPermissionCheck(appointment);
            }
        }

        /**
         * Skips the hardware and permission checks; an appointment that cannot be joined is routed
         * by its cannot-join reason through handleVideoError, and a detached fragment does
         * nothing.
         */
        private void beginVideoVisit(@NonNull final Appointment appointment) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            if (!appointment.canJoinVideoVisit()) {
                handleVideoError(appointment.getCannotJoinReason(), context);
            } else {
                checkProviderStatus(appointment);
            }
        }

        private void startTelemedicineSession(@NonNull Appointment appointment) {
            // Hides the connecting view before handing off to the telemedicine helper, which is
            // given the host activity; nothing is launched when the fragment is detached.
            videoConnectingView.setVisibility(View.GONE);
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                TelemedicineHelper.launchFeature(appointment, activity);
            }
        }

        /**
         * Requires the host to be the app's base activity type, because the permission helper
         * takes it. Order is fixed: join rules first, then hardware, then camera, microphone and
         * storage permissions. Only a grant continues to checkProviderStatus; denial or dismissal
         * clears video state.
         */
        private void beginPermissionCheck(@NonNull final Appointment appointment) {
            final FragmentActivity activity = fragment.getActivity();
            Context context = fragment.getContext();
            if (!(activity instanceof MyChartActivity)) {
                return;
            }

            final MyChartActivity mychartActivity = (MyChartActivity) activity;

            if (!appointment.canJoinVideoVisit()) {
                handleVideoError(appointment.getCannotJoinReason(), context);
                return;
            }

            // Make sure the device has the hardware needed for a video visit
            DeviceUtils.OptionsType deviceStatus = DeviceUtils.checkHardware(activity);
            // Any status other than all hardware present shows an error dialog for that status and
            // stops before permissions are requested.
            if (deviceStatus != DeviceUtils.OptionsType.ALL_HARDWARE_PRESENT) {
                AppointmentHelper.getVideoHardwareErrorDialog(activity, deviceStatus).show(activity);
                return;
            }

            PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    checkProviderStatus(appointment);
                }

                @Override
                public void onRationaleRequested() {
                    // Shows the connecting view, then requests the same three permissions again
                    // with this same callback, so the outcome still ends in onGranted, onDenied or
                    // onDismissed.
                    videoConnectingView.setVisibility(View.VISIBLE);
                    if (getActivity() instanceof MyChartActivity) {
                        PermissionHelper.requestPermissions(mychartActivity,
                                new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                PermissionHelper.RationaleMode.ALWAYS_SHOW_ERROR,
                                R.string.wp_permissions_videovisit_error_title,
                                R.string.wp_permissions_videovisit_error_message,
                                this);
                    }
                }

                @Override
                public void onDenied() {
                    clearVideoState();
                }

                @Override
                public void onDismissed() {
                    clearVideoState();
                }
            };

            // The rationale and error string resources are passed along; the outcome arrives in
            // permissionCallback.
            PermissionHelper.requestPermissionsWithRationale(mychartActivity,
                    new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                    R.string.wp_permissions_videovisit_rationale_title,
                    R.string.wp_permissions_videovisit_rationale_message,
                    PermissionHelper.RationaleMode.ALWAYS_SHOW_ERROR,
                    R.string.wp_permissions_videovisit_error_title,
                    R.string.wp_permissions_videovisit_error_message,
                    permissionCallback);
        }

        private void checkProviderStatus(@NonNull final Appointment appointment) {
            // With a waiting room id above zero, the provider status is fetched asynchronously
            // with the connecting view shown meanwhile: a ready provider leads to joinOrWait,
            // while not ready or any error opens the waiting room. Without one, the status check
            // is skipped.
            if (appointment.getWaitingRoomFdiId() > 0) {
                TelemedicineHelper.ProviderStatusCallback providerCallback = new TelemedicineHelper.ProviderStatusCallback() {
                    @Override
                    public void onResponse(@NonNull GetProviderStatusResponse response) {
                        if (response.isProviderReady()) {
                            joinOrWait(appointment);
                        } else {
                            openWaitingRoom(appointment);
                        }
                    }

                    @Override
                    public void onError(@Nullable ServiceResponse error) {
                        openWaitingRoom(appointment);
                    }
                };

                TelemedicineHelper.getProviderStatus(appointment, providerCallback);
                videoConnectingView.setVisibility(View.VISIBLE);
            } else {
                joinOrWait(appointment);
            }
        }

        private void joinOrWait(@NonNull final Appointment appointment) {
            // Repeats the getFdiId test from onVideoButtonClicked: above zero starts a session
            // through the telemedicine helper, otherwise a join request is made with the
            // connecting view as its cancel control.
            if (appointment.getFdiId() > 0) {
                startTelemedicineSession(appointment);
            } else {
                showJoinButton(appointment);
            }
        }

        /**
         * Shows the connecting view as a cancel control, then starts the join request and keeps it
         * in pendingCall. A response is stored while the cancel dialog is open and processed
         * otherwise; an error reports the failure with false as the second argument and clears
         * state.
         */
        private void showJoinButton(@NonNull final Appointment appointment) {
            videoConnectingView.setVisibility(View.VISIBLE);
            videoConnectingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    // Set before the dialog is shown so a response landing while it is up is held
                    // in videoResponse instead of launching the visit behind the dialog.
                    waitingForCheckIn = true;
                    // A new listener is created for each tap, so its handled flag starts false
                    // every time the dialog opens.
                    AppointmentDialogs.showCancelVideoVisitDialog(context, new CheckInDialogListener());
                }
            });

            TelemedicineHelper.VideoInitCallback videoCallback = new TelemedicineHelper.VideoInitCallback() {
                @Override
                public void onResponse(@NonNull InitVideoResponse response) {
                    if (waitingForCheckIn) {
                        videoResponse = response;
                        return;
                    }
                    videoConnectingView.setVisibility(View.GONE);

                    handleVideoResponse(appointment, response);
                }
                @Override
                public void onError(@Nullable ServiceResponse error) {
                    fragment.onWebServiceTaskFailed(error, false);
                    clearVideoState();
                }
            };
            pendingCall = TelemedicineHelper.initVideoVisit(appointment, videoCallback);
        }

        private void handleVideoResponse(@NonNull Appointment appointment, @NonNull InitVideoResponse response) {
            // Failure routes to error handling; success releases the conference lock taken by
            // acquireVideoLock and starts the video visit activity. Both paths clear state, so
            // pendingCall is null afterwards and the button accepts new taps.
            if (!response.isSuccess()) {
                handleVideoErrorResponse(response);
                clearVideoState();
                return;
            }
            releaseVideoLock();
            launchVidyoVisit(appointment, response);
            clearVideoState();
        }

        /**
         * A PatientAlreadyConnected error opens the appointments page; any other failure is routed
         * by the response's can-watch code. Nothing happens when the fragment is detached.
         */
        private void handleVideoErrorResponse(@NonNull InitVideoResponse response) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            InitVideoResponse.CannotJoinReason canWatchCode = response.getCanWatchCode();
            if (response.getError() != null && response.getError().getErrorType() != null && response.getError().getErrorType() == VideoError.ErrorType.PatientAlreadyConnected) {
                AppointmentDialogs.launchAppointmentsPage(context);
            } else {
                handleVideoError(canWatchCode, context);
            }
        }

        /**
         * Maps a cannot-join reason to one follow-up: CONFERENCE_FULL takes the video lock,
         * ECHECK_IN_INCOMPLETE starts check-in, OUTSIDE_WINDOW, the deny security point and the
         * preventing rule each launch their own dialog flow, and any other reason, null included,
         * falls through to the offers list.
         */
        private void handleVideoError(InitVideoResponse.CannotJoinReason canWatchCode, Context context) {
            if (canWatchCode == InitVideoResponse.CannotJoinReason.CONFERENCE_FULL) {
                acquireVideoLock();
            } else if (canWatchCode == InitVideoResponse.CannotJoinReason.ECHECK_IN_INCOMPLETE) {
                startCheckIn(context);
            } else if (canWatchCode == InitVideoResponse.CannotJoinReason.OUTSIDE_WINDOW) {
                AppointmentDialogs.launchRescheduleFlow(context);
            } else if (canWatchCode == InitVideoResponse.CannotJoinReason.HAS_DENY_JOINING_VISIT_SECURITY_POINT) {
                AppointmentDialogs.launchCheckinFlow(context);
            } else if (canWatchCode == InitVideoResponse.CannotJoinReason.RULE_PREVENTING_JOINING_VIDEO_VISIT) {
                AppointmentDialogs.launchTodayFlow(context);
            } else {
                AppointmentDialogs.launchOffersList(context);
            }
        }

        private void launchVidyoVisit(@NonNull Appointment appointment, @NonNull InitVideoResponse response) {
            // Starts the video visit activity under request code 12; its result is checked for an
            // error key in onPostLoginActivityResult.
            Context context = getContext();
            if (context == null) {
                return;
            }
            //try to clear memory before visit.
            System.gc();
            Intent videoIntent = VidyoVisitActivity.createIntent(context, appointment, response);
            fragment.startActivityForResult(videoIntent, 12);
        }

        /**
         * Hides the connecting view, then starts the waiting room activity with request code 17;
         * that code has no case in onPostLoginActivityResult, so its result is not acted on.
         */
        private void openWaitingRoom(@NonNull Appointment appointment) {
            videoConnectingView.setVisibility(View.GONE);

            Context context = getContext();
            if (context == null) {
                return;
            }
            Intent intent = TelehealthWaitingRoomActivity.createIntent(context, appointment);
            fragment.startActivityForResult(intent, 17);
        }

        /**
         * Needs a loaded appointment with a non-blank contact serial number. Shows the e-check-in
         * dialog; choosing check-in starts the online check-in activity with request code 13,
         * whose result broadcasts a refresh and reloads. Video state is cleared as soon as the
         * dialog is shown, not after the user answers.
         */
        private void startCheckIn(@NonNull final Context context) {
            Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            if (appointment == null || StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber())) {
                return;
            }
            AppointmentDialogs.CheckinListener checkinListener = new AppointmentDialogs.CheckinListener() {
                @Override
                public void onCheckinSelected(@NonNull Appointment appointment) {
                    // The appointment passed back by the dialog is checked again; a blank serial
                    // number shows a server error toast instead of launching.
                    if (StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber())) {
                        ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = WebCheckInOnlineActivity.buildCheckInIntent(context, appointment.getContactSerialNumber(), appointment.getPrimaryOrganizationInfo(), appointment.isAdmissionOrLD(), false, appointment.hasEVisitFlag());
                    fragment.startActivityForResult(intent, 13);
                }
            };
            AppointmentDialogs.showEcheckinDialog(context, appointment, checkinListener);
            clearVideoState();
        }

        /**
         * Claims the lock once until releaseVideoLock, so repeated CONFERENCE_FULL results do
         * nothing while it is held. With a view model present it starts the model's video visit
         * state and opens the appointments list.
         */
        private void acquireVideoLock() {
            if (isInProgress) {
                // we've already claimed the "lock"; don't try and claim it again
                return;
            }
            isInProgress = true;

            if (viewModel != null) {
                viewModel.startVideoVisit();
                if (fragment.getContext() != null) {
                    AppointmentDialogs.launchAppointmentsList(fragment.getContext());
                }
            }
        }

        private void releaseVideoLock() {
            // Does nothing unless the lock is held; otherwise clears it and ends the view model's
            // video visit.
            if (!isInProgress) {
                return;
            }
            isInProgress = false;

            if (viewModel != null) {
                viewModel.endVideoVisit();
            }
        }

        private void retryPendingVideo() {
            // Handles a response stored during the dialog. With none stored it returns without
            // touching pendingCall, so the in-flight request completes through its callback. With
            // one stored it clears pendingCall and the connecting view, then processes the
            // response for the current appointment.
            if (videoResponse == null) {
                return;
            }

            pendingCall = null;
            videoConnectingView.setVisibility(View.GONE);
            videoConnectingView.setOnClickListener(null);

            Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            if (appointment != null) {
                handleVideoResponse(appointment, videoResponse);
            }
        }

        /**
         * Cancels an in-flight join and, when a successful response was already stored, reports a
         * hangup for its session id; hangup errors go to onWebServiceTaskFailed. Ends by clearing
         * all video state.
         */
        private void cancelVideoRequest() {
            if (pendingCall != null) {
                pendingCall.cancel(true);
                pendingCall = null;
            }

            Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            if (videoResponse != null && videoResponse.isSuccess() && appointment != null) {
                TelemedicineHelper.reportHangup(appointment, videoResponse.getSessionId(), new TelemedicineHelper.HangupListener() {
                    @Override
                    public void onError(@Nullable ServiceResponse error) {
                        onWebServiceTaskFailed(error, false);
                    }

                    @Override
                    public void onResponse(@NonNull String response) {

                    }
                });
            }

            clearVideoState();
        }

        /**
         * Common reset for each path that ends a video attempt: cancels any outstanding request,
         * hides the connecting view and removes its click listener, and drops the wait flag and
         * stored response. isInProgress is left as is.
         */
        private void clearVideoState() {
            if (pendingCall != null) {
                pendingCall.cancel(true);
                pendingCall = null;
            }
            videoConnectingView.setVisibility(View.GONE);
            videoConnectingView.setOnClickListener(null);
            waitingForCheckIn = false;
            videoResponse = null;
        }
    }
    /**
     * Built with the fragment itself so the helper starts activities whose results come back to
     * onPostLoginActivityResult.
     */
    @NonNull
    private final VideoVisitHelper videoVisitHelper = new VideoVisitHelper(this);

    /**
     * Reacts to the view model's action-required event by checking whether video visit
     * notifications can reach the user, using its own instance as the binding observer.
     */
    private class NotificationHelper {

        private void bindNotificationEvents(@NonNull final AppointmentViewModel viewModel) {
            // Unbind all other event handlers.
            PEBindingManager.removeBindingsFromObserver(this);

            // Because the helper is its own observer, its bindings are separate from the
            // fragment's: bindViewModel's clear leaves them alone, and the clear just above is
            // what keeps repeated binding from adding a second handler.
            viewModel.actionRequiredEvent.bind(this, new IPEEventListener<NotificationHelper>() {
                @Override
                public void onEvent(@NonNull NotificationHelper observer) {
                    observer.checkNotificationPermission();
                }
            });
        }

        /**
         * Three outcomes: system notifications off offers to open the app's notification settings;
         * the stored device state already ON shows an information alert; otherwise it offers to
         * turn them on, sets the device state to ON and saves the device, with a toast for success
         * or failure. A server error from that save shows nothing.
         */
        private void checkNotificationPermission() {
            final Context context = getContext();
            if (context == null) {
                return;
            }
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                AlertDialogHelper.showAlert(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationonsblockedtext, R.string.wp_generic_yes, R.string.wp_generic_no, new AlertDialogHelper.AlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        // Sets both app_ extras and the platform's app package extra, so the
                        // settings screen can identify the app across Android versions.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", context.getPackageName());
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                    }
                });
            } else {
                if (DeviceCredentialStore.getDevice().getNotificationState() == Device.NotificationState.ON) {
                    AlertDialogHelper.showAlert(context, R.string.wp_videovisit_notificationontitle, R.string.wp_videovisit_notificationontext);
                } else {
                    AlertDialogHelper.showAlert(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationtext, R.string.wp_generic_yes, R.string.wp_generic_no, new AlertDialogHelper.AlertDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            // The state is set on the stored device before that device is passed
                            // to saveDevice.
                            DeviceCredentialStore.getDevice().setNotificationState(Device.NotificationState.ON);
                            AccountSettingsHelper.saveDevice(DeviceCredentialStore.getDevice(), false, new AccountSettingsHelper.SaveListener() {
                                @Override
                                public void onSave() {
                                    ToastUtil.makeText(context, R.string.wp_videovisit_savesuccessfultoast, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailSave() {
                                    ToastUtil.makeErrorText(context, R.string.wp_videovisit_saveunsuccessfultoast, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void OnServerError(ServiceResponse response) {

                                }
                            });
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
        }
    }
    @NonNull
    private final NotificationHelper notificationHelper = new NotificationHelper();

    //Receiver
    @NonNull
    private final BroadcastReceiver geolocationReceiver = new BroadcastReceiver() {
        // Only the geolocation permission update action is handled: the view model reloads with
        // the receiver's context, and alerts for the current account refresh only while the
        // fragment is attached. Null intents, blank actions, other actions and a missing view
        // model are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (StringUtils.isNullOrWhiteSpace(action)) {
                return;
            }

            switch (action) {
                case "GEOLOCATION_PERMISSIONS_UPDATED":
                    if (viewModel != null) {
                        // Reload everything
                        viewModel.reload(context);
                        if(getContext() != null){
                            AlertManager.getInstance().refreshAlerts(context, SessionStore.getCurrentAccount());
                        }
                    }
                    break;
            }
        }
    };

    /* Fragment Lifecycle */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider returns the same model for this fragment across recreation, so loaded data
        // and event bindings can be reattached to a new view.
        viewModel = ViewModelProviders.of(this).get(AppointmentViewModel.class);

        // Configure from Intent
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        // Extras written by createIntentForCsn. Missing keys give null or false; a value of the
        // wrong type throws ClassCastException, which is logged and leaves setRequest uncalled.
        if (bundle != null) {
            try {
                String csn = bundle.getString("CSN");
                OrganizationInfo organization = (OrganizationInfo) bundle.get("extras_organization_info");
                WaitListEntry selectedEntry = (WaitListEntry) bundle.get("extras_wait_list_entry");
                boolean isEncrypted = bundle.getBoolean("is_encrypted");
                boolean canSchedule = bundle.getBoolean("scheduled");
                viewModel.setRequest(csn, isEncrypted, organization, selectedEntry, canSchedule);
            } catch (ClassCastException ex) {
                Log.e("MyChartError", "FutureAppointmentFragment - Intent extra passed as the wrong type.");
            }
        }

        Context context = getContext();
        if (context != null) {
            // Registration needs a context; onDestroy unregisters the same receiver.
            IntentFilter geoFilter = new IntentFilter("GEOLOCATION_PERMISSIONS_UPDATED");
            LocalBroadcastManager.getInstance(context).registerReceiver(geolocationReceiver, geoFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading dialog
        if (viewModel != null) {
            // Matches the loading dialog to the model's current loading value on each resume; a
            // null value counts as not loading.
            Boolean loading = viewModel.loading.getValue();
            if (loading != null && loading) {
                if (getContext() != null) {
                    showLoadingDialog(getContext().getString(R.string.wp_generic_loading_info_message));
                }
            } else {
                hideLoadingDialog();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Update title
        Activity activity = getActivity();
        if (activity != null) {
            // The screen title is the appointments list feature name.
            activity.setTitle(SpringboardFeature.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the views, restores any open popup, then binds and reloads. The popup is
        // restored before binding so popupRef is already set when the appointmentLoadedEvent
        // handler forwards a loaded appointment to it.
        View rootView = inflater.inflate(R.layout.wp_apt_future_appointment, container, false);
        rootView.setBackgroundColor(SessionStore.getServerColor6());

        //Update views
        scrollView = (ScrollView) rootView.findViewById(R.id.wp_future_appointment_scroll_view);
        sectionsLayout = (LinearLayout) rootView.findViewById(R.id.wp_future_appointment_sections_linear_layout);
        externalActionsUnavailableLabel = (TextView) rootView.findViewById(R.id.wp_future_appointment_external_actions_unavailable_label);
        startVideoButton = (StartVideoButton) rootView.findViewById(R.id.wp_start_video_button);
        videoConnectingView = (VideoConnectingView) rootView.findViewById(R.id.wp_video_connecting_view);
        // Spacer at the end of the scroll content, sized by the layout listener below.
        final View bottomSpacer = rootView.findViewById(R.id.wp_scrollview_bottom_spacer);

        //Add layout change listener to video button
        startVideoButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass. When the button is visible with a measured height,
                // the spacer takes that height plus one margin above and below: a 120 px button
                // with a 16 px margin gives 152 px. A zero height or hidden button collapses the
                // spacer.
                if (startVideoButton.getVisibility() == View.VISIBLE && startVideoButton.getHeight() != 0) {
                    int defMargin = 0;
                    if (getContext() != null) {
                        defMargin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
                    }
                    bottomSpacer.getLayoutParams().height = startVideoButton.getHeight() + defMargin*2;
                    bottomSpacer.setVisibility(View.VISIBLE);
                } else {
                    bottomSpacer.setVisibility(View.GONE);
                }
            }
        });

        // Clears old section views and hides the button, banner and connecting view so the
        // bindings below start from an empty screen.
        resetViews();


        /* Bind ViewModel */
        if (viewModel != null && getContext() != null) {
            // Read before the dialog lookup, because the saved type decides whether a restored
            // dialog is kept or dismissed.
            if (savedInstanceState != null) {
                activePopupType = (PopupType) savedInstanceState.getSerializable("active component popup type bundle key");
            }

            //Check for restored dialog
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // The tag must match the one showPopup uses, or a restored popup would not be
                // found here.
                Fragment fragment = fragmentManager.findFragmentByTag("composite appointment popup dialog tag");
                if (fragment instanceof AppointmentSelectionDialog) {
                    AppointmentSelectionDialog dialog = (AppointmentSelectionDialog) fragment;
                    boolean isDismissed = false;
                    if (activePopupType == null) {
                        isDismissed = true;
                    } else {
                        // The listener is reattached only when the saved type matches the dialog's
                        // class; on a mismatch the dialog is kept and tracked but gets no listener
                        // from here.
                        switch (activePopupType) {
                            case COPAY:
                                if (dialog instanceof CopayDetailDialog) {
                                    ((CopayDetailDialog) dialog).setListener(this);
                                }
                                break;
                            case ECHECKIN:
                                if (dialog instanceof EcheckinDetailDialog) {
                                    ((EcheckinDetailDialog) dialog).setListener(this);
                                }
                                break;
                            case QUESTIONNAIRE:
                                if (dialog instanceof QuestionnaireDetailDialog) {
                                    ((QuestionnaireDetailDialog) dialog).setListener(this);
                                }
                                break;
                        }
                    }

                    //Update states
                    if (isDismissed) {
                        // A restored dialog with no saved type is dismissed, so no popup stays
                        // open without being tracked.
                        dialog.dismiss();
                    } else {
                        // Tracked through a weak reference and its selection cleared so it is
                        // ready for a new choice.
                        popupRef = new WeakReference<>(dialog);
                        dialog.clearSelection();
                    }
                }
            }

            // Runs on every view creation, replacing earlier bindings, and each new view triggers
            // a reload with the current context.
            bindViewModel(viewModel);
            viewModel.reload(getContext());
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // activePopupType is saved, possibly null, under the key onCreateView reads back.
        outState.putSerializable("active component popup type bundle key", activePopupType);
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onCreate.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(geolocationReceiver);
        }
        super.onDestroy();
    }

    /* Helpers */

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes child activity results by request code: 2 cancel flow, 11 copay payment, 12 video
        // visit, 13 check-in, 14 post-check-in details, 15 questionnaires, 16 reschedule. Other
        // codes, 17 from the waiting room included, fall to default. Nothing runs when detached.
        if (getContext() == null) {
            return;
        }

        switch (requestCode) {
            case 2:
                handleCancelResult(resultCode);
                break;
            case 11:
                handleCopayPaymentResult(data);
                break;
            case 12:
                handleVidyoResult(data);
                break;
            case 13:
                // After check-in, other appointment screens are told to refresh, then the popup
                // selection is cleared and this screen reloads.
                sendRefreshBroadcast();
                refreshPopup();
                if (viewModel != null) {
                    viewModel.reload(getContext());
                }
                break;
            case 14:
            // Details and questionnaire results both clear the popup selection and reload, without
            // a refresh broadcast.
            case 15:
                refreshPopup();
                if (viewModel != null) {
                    viewModel.reload(getContext());
                }
                break;
            case 16:
                handleCheckInResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Only {@link CancelAppointmentActivity#RESULT_APPOINTMENT_CHANGED} refreshes the list and closes
     * this screen. Every other result is ignored.
     */
    private void handleCancelResult(final int code) {
        // The broadcast is sent before finishFragment, so listeners learn of the change even
        // though this screen then closes.
        if (code == CancelAppointmentActivity.RESULT_APPOINTMENT_CHANGED && getContext() != null) {
            sendRefreshBroadcast();
            finishFragment();
        }
    }

    private void handleCopayPaymentResult(Intent data) {
        // Reloads only when the payment screen's result extras report CopayPaymentMade as true;
        // missing data or a false flag leaves the screen unchanged.
        if (data == null || viewModel == null || getContext() == null) {
            return;
        }

        Bundle result = data.getExtras();
        if (result != null && result.getBoolean("CopayPaymentMade", false)) {
            refreshPopup();
            viewModel.reload(getContext());
        }
    }

    private void handleVidyoResult(Intent data) {
        // Shows a video visit error dialog for the error key the video activity returns; no data,
        // no extras or no key means nothing is shown.
        if (data != null) {
            String errorKey = data.getExtras() == null ? null : data.getExtras().getString("vidyo_result_error_key");
            if (errorKey != null && getContext() != null) {
                AppointmentDialogs.showVideoVisitError(getContext(), errorKey);
            }
        }
    }

    private void handleCheckInResult(int resultCode, Intent data) {
        // Handles request code 16, used by the reschedule activity. On RESULT_OK it shows
        // reschedule instructions and broadcasts a refresh, then loads the appointment named by
        // the eCSN extra with the flag true; other result codes do nothing.
        if (resultCode == Activity.RESULT_OK && getContext() != null) {
            //Show reschedule instructions
            AppointmentDialogs.showRescheduleInstructions(getContext());
            sendRefreshBroadcast();

            //Reload the appointment by its new CSN
            if (viewModel != null && data != null) {
                viewModel.loadAppointment(getContext(), data.getStringExtra("eCSN"), true);
            }
        }
    }

    /**
     * Clearing first lets this run on each onCreateView: without it, a recreated view would
     * receive every event handler twice.
     */
    private void bindViewModel(@NonNull AppointmentViewModel viewModel) {
        // Remove any bindings that we may have from before.
        PEBindingManager.removeBindingsFromObserver(this);

        // Bind to changes in the data
        bindListEvents(viewModel);
        bindLoadingEvents(viewModel);
        bindNavigationEvents(viewModel);
        bindPaymentEvents(viewModel);
        bindSchedulingEvents(viewModel);
        bindActionEvents(viewModel);
        bindVideoEvents(viewModel);
        // Notification bindings use the helper as observer, so they are cleared by the helper
        // itself rather than by the clear above.
        notificationHelper.bindNotificationEvents(viewModel);
    }

    private void bindListEvents(@NonNull AppointmentViewModel viewModel) {
        // Section entries drive the child views of sectionsLayout one to one, so view index i
        // always shows entry i. onChange rebuilds everything, while the range callbacks edit only
        // the affected indexes.
        viewModel.sections.sectionItems.bindAndFire(this, new IPEListEventListener<FutureAppointmentFragment, AppointmentViewModel.SectionManager.SectionEntry>() {
            @Override
            public void onChange(@NonNull FutureAppointmentFragment observer, @Nullable List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue) {
                populateSections(observer, oldValue, newValue);
            }

            @Override
            public void onDelete(@NonNull FutureAppointmentFragment observer, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue, @NonNull PEIndexRange range) {
                removeSections(observer, oldValue, newValue, range);
            }

            @Override
            public void onInsert(@NonNull FutureAppointmentFragment observer, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue, @NonNull PEIndexRange range) {
                insertSections(observer, oldValue, newValue, range);
            }

            @Override
            public void onReplace(@NonNull FutureAppointmentFragment observer, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue, @NonNull PEIndexRange oldRange, @NonNull PEIndexRange newRange) {
                replaceSections(observer, oldValue, newValue, oldRange, newRange);
            }

            private void populateSections(@NonNull FutureAppointmentFragment observer, @Nullable List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue) {
                // Full rebuild: removes all views, pins the scroll for 100 ms, then creates one
                // view per entry in list order.
                sectionsLayout.removeAllViews();
                scrollHelper.keepScrollPosition(100);
                for (AppointmentViewModel.SectionManager.SectionEntry entry : newValue) {
                    try {
                        // Reflectively instantiate the section view
                        View sectionView = (View)entry.sectionType.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // An entry without a view model still gets a hidden view, so view and
                        // entry indexes stay aligned for the range callbacks.
                        if (entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((EcheckinDetailContract)sectionView).setViewModel(entry.viewModel);
                        }
                        sectionsLayout.addView(sectionView);
                    } catch (Exception e) {
                        // Any failure, the cast to the section contract included, is rethrown as
                        // an Error rather than skipping the entry, which would shift every later
                        // index.
                        throw new Error("FutureAppointmentFragment - The class that is implementing EcheckinDetailContract must extend from View. Also, it must" +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via" +
                                "reflection.");
                    }
                }
            }

            private void insertSections(@NonNull FutureAppointmentFragment observer, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue, @NonNull PEIndexRange range) {
                scrollHelper.keepScrollPosition(100);
                // Adds each new entry at its own index in ascending order, so later inserts land
                // after earlier ones: a range with lower bound 1 and length 2 adds entry 1 at
                // index 1, then entry 2 at index 2.
                for (int index = range.getLowerBound(); index < range.getLowerBound() + range.getLength(); index = index + 1) {
                    try {
                        AppointmentViewModel.SectionManager.SectionEntry entry = newValue.get(index);
                        // Reflectively instantiate the section view
                        View sectionView = (View)entry.sectionType.getSectionViewClass().getDeclaredConstructor(Context.class).newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((EcheckinDetailContract)sectionView).setViewModel(entry.viewModel);
                        }
                        sectionsLayout.addView(sectionView, index);
                    } catch (Exception e) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing EcheckinDetailContract must extend from View. Also, it must" +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via" +
                                "reflection.");
                    }
                }
            }

            private void removeSections(@NonNull FutureAppointmentFragment observer, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue, @NonNull PEIndexRange range) {
                // Removes from the top of the range downward so each removal leaves the lower
                // indexes in place: for lower bound 2 and length 3 it removes views 4, 3, then 2.
                for (int index = range.getUpperBoundExclusive() - 1; index >= range.getLowerBound(); index = index - 1) {
                    sectionsLayout.removeViewAt(index);
                }
            }

            private void replaceSections(@NonNull FutureAppointmentFragment observer, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> oldValue, @NonNull List<AppointmentViewModel.SectionManager.SectionEntry> newValue, @NonNull PEIndexRange oldRange, @NonNull PEIndexRange newRange) {
                // The old range is removed before the new range is inserted, so insert indexes
                // refer to the list after removal.
                removeSections(observer, oldValue, newValue, oldRange);
                insertSections(observer, oldValue, newValue, newRange);
            }
        });

        //Populate banner
        viewModel.banner.bindAndFire(this, new IPEChangeEventListener<FutureAppointmentFragment, TextProvider>() {
            @Override
            public void onChange(@NonNull FutureAppointmentFragment fragment, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                // Hidden when the text is null or blank, or cannot be resolved because the
                // fragment is detached.
                if (newValue == null || getContext() == null || StringUtils.isNullOrWhiteSpace(newValue.getString(getContext()))) {
                    externalActionsUnavailableLabel.setVisibility(View.GONE);
                } else {
                    externalActionsUnavailableLabel.setText(newValue.getString(getContext()));
                    externalActionsUnavailableLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void bindLoadingEvents(@NonNull AppointmentViewModel viewModel) {
        //Update loading state
        viewModel.loading.bindAndFire(this, new IPEChangeEventListener<FutureAppointmentFragment, Boolean>() {
            @Override
            public void onChange(@NonNull FutureAppointmentFragment fragment, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // A null or false value hides the dialog, as does a detached fragment.
                if (fragment.getContext() != null && newValue != null && newValue) {
                    fragment.showLoadingDialog(fragment.getContext().getString(R.string.wp_generic_loading_info_message));
                } else {
                    fragment.hideLoadingDialog();
                }
            }
        });

        //Show error or fallback
        viewModel.errorEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResponse>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable ServiceResponse event) {
                fragment.onWebServiceTaskFailed(event, true);
            }
        });
        // The fallback event closes this screen.
        viewModel.fallbackEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment) {
                fragment.finishFragment();
            }
        });
        viewModel.organizationEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, OrganizationInfo>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable OrganizationInfo event) {
                // This is the only caller of showDetailsUnavailableAlert, always with shouldFinish
                // true.
                FutureAppointmentFragment.this.showDetailsUnavailableAlert(event, true);
            }
        });
    }

    /**
     * Wait list and offer events: each confirmed action is sent to the view model only if the
     * fragment still holds one when the user answers.
     */
    private void bindNavigationEvents(@NonNull final AppointmentViewModel viewModel) {
        //Offer error/response events
        viewModel.offerErrorEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResponse>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable ServiceResponse event) {
                if (fragment.getContext() != null) {
                    AppointmentDialogs.showSchedulingFailedAlert(fragment.getContext());
                }
            }
        });
        viewModel.offerEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentListViewModel.OfferResponseInfo>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable AppointmentListViewModel.OfferResponseInfo event) {
                // Shows the result of responding to an offer and broadcasts a refresh so other
                // appointment lists update.
                if (fragment.getContext() != null && event != null) {
                    AppointmentDialogs.showRespondToOfferResult(fragment.getContext(), event.response, event.accepted);
                    fragment.sendRefreshBroadcast();
                }
            }
        });

        //Bind WaitList Selection events
        viewModel.refreshEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            // Asks for confirmation before refreshing the time and wait list.
            @Override
            public void onEvent(@NonNull final FutureAppointmentFragment fragment) {
                final Context context = fragment.getContext();
                if (context == null) {
                    return;
                }
                AppointmentDialogs.showConfirmationAlert(context, new WaitListEntryAction() {
                    @Override
                    public void onAction() {
                        if (fragment.viewModel != null) {
                            fragment.viewModel.refreshTimeAndWaitList();
                        }
                    }
                });
            }
        });

        //Banner error/dismiss events
        viewModel.bannerErrorEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResponse>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable ServiceResponse event) {
                if (fragment.getContext() != null) {
                    AppointmentHelper.getWaitListAddErrorDialog(fragment.getContext()).show(fragment.getContext());
                }
            }
        });
        viewModel.bannerDismissEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResponse>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable ServiceResponse event) {
                if (fragment.getContext() != null) {
                    AppointmentHelper.getWaitListRemoveErrorDialog(fragment.getContext()).show(fragment.getContext());
                }
            }
        });

        //Banner accept/decline events
        viewModel.acceptedEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, WaitListEntry>() {
            // The context and entry are captured so the confirmed action acts on the same entry
            // the dialog showed.
            @Override
            public void onEvent(@NonNull final FutureAppointmentFragment fragment, @Nullable final WaitListEntry event) {
                final Context context = fragment.getContext();
                if (context == null || event == null) {
                    return;
                }
                AppointmentDialogs.showAcceptOfferDialog(context, event, new WaitListEntryAction() {
                    @Override
                    public void onAction() {
                        if (fragment.viewModel != null) {
                            fragment.viewModel.acceptOffer(context, event);
                        }
                    }
                });
            }
        });
        viewModel.declinedEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, WaitListEntry>() {
            @Override
            public void onEvent(@NonNull final FutureAppointmentFragment fragment, @Nullable final WaitListEntry event) {
                final Context context = fragment.getContext();
                if (context == null || event == null) {
                    return;
                }
                AppointmentDialogs.showDeclineOfferDialog(context, event, new WaitListEntryAction() {
                    @Override
                    public void onAction() {
                        if (fragment.viewModel != null) {
                            fragment.viewModel.declineOffer(context, event);
                        }
                    }
                });
            }
        });
    }

    private void bindPaymentEvents(@NonNull AppointmentViewModel viewModel) {
        //Link events
        viewModel.locationEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentViewModel.MapLocation>() {
            // Opens a map at the event's coordinates; requires the host to be the app's base
            // activity type.
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable AppointmentViewModel.MapLocation event) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MyChartActivity && event != null) {
                    TextViewUtils.openMap((MyChartActivity)activity, event.name, "for future appointment", null, event.latLng.latitude, event.latLng.longitude);
                }
            }
        });
        viewModel.stringPairEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentViewModel.StringPair>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable AppointmentViewModel.StringPair event) {
                if (getContext() != null && event != null) {
                    AlertDialogHelper.showAlert(getContext(), event.first, event.second);
                }
            }
        });
        viewModel.textEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, String>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable String event) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MyChartActivity) {
                    // Only runs when the host is the app's base activity type, which the launch
                    // helper takes.
                    TextViewUtils.launchAction((MyChartActivity)activity, event);
                }
            }
        });
        viewModel.rescheduledEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            // Asks for calendar permission and then builds a calendar intent whether or not it was
            // granted, passing that result along; a null intent means nothing is started, and a
            // cancel does nothing.
            @Override
            public void onEvent(@NonNull final FutureAppointmentFragment fragment, @Nullable final Appointment event) {
                final FragmentActivity activity = getActivity();
                if (activity == null || event == null) {
                    return;
                }

                CalendarHelper.requestPermission(activity, new CalendarHelper.PermissionListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onResult(boolean results) {
                        Intent intent = CalendarHelper.createIntent(activity, event, results);
                        if (intent != null) {
                            fragment.startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    private void bindSchedulingEvents(@NonNull final AppointmentViewModel viewModel) {
        //Bind done events
        viewModel.doneEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            // Lets the user choose a change action and passes it to the view model's
            // onActionSelected.
            @Override
            public void onEvent(@NonNull final FutureAppointmentFragment fragment) {
                if (getContext() != null) {
                    AppointmentDialogs.launchForAction(getContext(), new AppointmentDialogs.ActionChoiceListener() {
                        @Override
                        public void onActionSelected(@NonNull AppointmentRequests.ChangeAction action) {
                            if (fragment.viewModel != null) {
                                fragment.viewModel.onActionSelected(action);
                            }
                        }
                    });
                }
            }
        });
        viewModel.rescheduleEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                // Needs a non-blank serial number; the web scheduling result comes back under
                // request code 16.
                if (getContext() == null || event == null || StringUtils.isNullOrWhiteSpace(event.getContactSerialNumber())) {
                    return;
                }
                Intent intent = WebSchedulingActivity.createRescheduleIntent(getContext(), event.getContactSerialNumber(), event.getPrimaryOrganizationInfo());
                startActivityForResult(intent, 16);
            }
        });

        //Bind schedule events
        viewModel.directScheduleEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                Context context = getContext();
                if (context == null || event == null) {
                    return;
                }
                // Both the direct-schedule and request paths return under code 2. Only result
                // RESULT_APPOINTMENT_CHANGED then closes this screen.
                Intent cancelIntent = CancelAppointmentActivity.createIntent(context, event, true);
                startActivityForResult(cancelIntent, 2);
            }
        });
        viewModel.requestEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                Context context = getContext();
                if (context == null || event == null) {
                    return;
                }
                // The false flag is the only difference from the direct-schedule path.
                Intent cancelIntent = CancelAppointmentActivity.createIntent(context, event, false);
                startActivityForResult(cancelIntent, 2);
            }
        });
        viewModel.callEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                Context context = getContext();
                if (context == null || event == null) {
                    return;
                }
                // Offers cancellation by phone for the appointment.
                AppointmentDialogs.showCancelPhoneDialog(context, event);
            }
        });
        viewModel.noneEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                Context context = getContext();
                if (context == null || event == null) {
                    return;
                }
                AppointmentDialogs.showCancelErrorAlert(context, event);
            }
        });
    }

    /**
     * Routes pre-visit action events to popups, child activities and loaders. The mapping is fixed
     * here: cancelEvent opens the copay popup, chatEvent the e-check-in popup, detailEvent the
     * questionnaire popup, videoEvent the check-in activity, otherEvent the post-check-in details,
     * and finishEvent the messages screen.
     */
    private void bindActionEvents(@NonNull AppointmentViewModel viewModel) {
        //Bind errors
        viewModel.externalActionEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResponse>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable ServiceResponse event) {
                if (getContext() != null) {
                    AppointmentHelper.createExternalActionErrorAlert(getContext()).show(getContext());
                }
            }
        });

        //Bind pre-visit actions
        viewModel.actionEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentViewModel.AppointmentAction>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable AppointmentViewModel.AppointmentAction event) {
                if (event != null) {
                    // Passes the event's appointment and action type to onSelected.
                    fragment.onSelected(event.appointment, event.actionType);
                }
            }
        });
        viewModel.cancelEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                if (event != null) {
                    fragment.showPopup(event, PopupType.COPAY);
                }
            }
        });
        viewModel.videoEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                if (event != null) {
                    fragment.onSelected(event);
                }
            }
        });

        //Appointment selection action events
        viewModel.otherEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                if (event != null) {
                    fragment.onDetails(event);
                }
            }
        });
        viewModel.chatEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                if (event != null) {
                    fragment.showPopup(event, PopupType.ECHECKIN);
                }
            }
        });
        viewModel.finishEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                if (event != null) {
                    fragment.openMessages(event);
                }
            }
        });

        // Bind refresh device
        viewModel.refreshNeededEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment) {
                if (fragment.getContext() != null) {
                    // A refresh-needed event opens account settings.
                    fragment.startActivity(AccountSettingsActivity.createIntent(fragment.getContext()));
                }
            }
        });

        //Bind organization selection
        viewModel.organizationSelectEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentViewModel.OrganizationSelection>() {
            @Override
            public void onEvent(@NonNull final FutureAppointmentFragment fragment, @Nullable final AppointmentViewModel.OrganizationSelection event) {
                if (event != null && !StringUtils.isNullOrWhiteSpace(event.organizationId)) {
                    // The organization id is used as the questionnaire link passed to
                    // onLinkSelected.
                    fragment.onLinkSelected(event.organizationId, event.organization);
                }
            }
        });

        //Bind questionnaire events
        viewModel.detailEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                if (event != null) {
                    fragment.showPopup(event, PopupType.QUESTIONNAIRE);
                }
            }
        });

        //Show the visit guide loading dialog
        viewModel.backEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment) {
                // The callback is set before the activity check, so when detached the dialog is
                // built but never shown. It uses the platform FragmentManager rather than the
                // support one and is retained across recreation; the loaded guide returns through
                // onVisitGuideLoaded.
                LoadingDialogFragment dialog = LoadingDialogFragment.newInstance();
                dialog.setCallback(fragment);
                FragmentActivity activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }
                android.app.FragmentManager manager = activity.getFragmentManager();
                dialog.setRetainInstance(true);
                dialog.show(manager, "appointments.pvgloading");
            }
        });

        viewModel.linksEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, CompletionListener>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable CompletionListener event) {
                // The event carries the completion callback for link loading, possibly null.
                fragment.linksLoader.loadLinks(event);
            }
        });

        viewModel.featureEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentViewModel.FeatureEvent>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable AppointmentViewModel.FeatureEvent event) {
                Context context = getContext();
                // Needs the context to be an Activity; a feature with its own intent starts that
                // intent, otherwise the feature launches itself with the event's feature list.
                if (event == null || !(context instanceof Activity)) {
                    return;
                }

                CustomFeature feature = event.feature;
                Intent intent = feature.createIntent(context);
                if (intent != null) {
                    feature.startActivity((Activity)context, intent);
                } else {
                    feature.launch((Activity)context, event.features, null);
                }
            }
        });

        //Bind appointment events
        viewModel.appointmentLoadedEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                // A null appointment dismisses any open popup; a loaded one is shown in the open
                // popup if its weak reference is still alive.
                if (event == null) {
                    FutureAppointmentFragment.this.dismissPopup();
                } else if (fragment.popupRef != null && fragment.popupRef.get() != null) {
                    // Update the open popup
                    fragment.popupRef.get().selectAppointment(event);
                }
            }
        });
    }

    private void bindVideoEvents(@NonNull AppointmentViewModel viewModel) {
        // Bind video join button
        viewModel.actionHelper.getVideoEnabled().bindAndFire(this, new IPEChangeEventListener<FutureAppointmentFragment, Boolean>() {
            @Override
            public void onChange(@NonNull final FutureAppointmentFragment fragment, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // Each true value sets a fresh click listener, replacing the previous one, and
                // gives the button the model's action helper; false or null hides the button.
                if (newValue != null && newValue) {
                    fragment.startVideoButton.setVisibility(View.VISIBLE);
                    startVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.videoVisitHelper.onVideoButtonClicked();
                        }
                    });
                    if (fragment.viewModel != null) {
                        fragment.startVideoButton.setViewModel(fragment.viewModel.actionHelper);
                    }
                } else {
                    fragment.startVideoButton.setVisibility(View.GONE);
                }
            }
        });
        viewModel.checkInEvent.bind(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(@NonNull FutureAppointmentFragment fragment, @Nullable Appointment event) {
                // A check-in event starts the same e-check-in dialog the video flow uses, which
                // also clears video state.
                Context context = fragment.getContext();
                if (context != null) {
                    fragment.videoVisitHelper.startCheckIn(context);
                }
            }
        });
    }

    /* Helpers */

    private void resetViews() {
        sectionsLayout.removeAllViews();
        startVideoButton.setVisibility(View.GONE);
        externalActionsUnavailableLabel.setVisibility(View.GONE);
        videoConnectingView.setVisibility(View.GONE);
    }

    /**
     * Picks one of four messages: self access with local index 0 versus proxy access, each with or
     * without a non-blank organization name. The proxy message with an organization name also
     * includes the current account's nickname.
     */
    private void showDetailsUnavailableAlert(OrganizationInfo organization, boolean shouldFinish) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Show the correct message for the correct user
        if(SessionStore.getUser().hasSelfAccess() && SessionStore.getLocalUserIndex() == 0) {
            if (organization != null && !StringUtils.isNullOrWhiteSpace(organization.getName())) {
                // Org-specific message
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org, organization.getName()),
                        context.getString(R.string.wp_alert_title_details_not_available), shouldFinish);
            } else {
                displayOkAlertForFragment(R.string.wp_alert_message_appt_details_not_available,
                        R.string.wp_alert_title_details_not_available, shouldFinish);
            }
        } else {
            if (organization != null && !StringUtils.isNullOrWhiteSpace(organization.getName())) {
                // Org-specific message
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org_proxy,
                        organization.getName(), SessionStore.getCurrentAccount().getNickname()),
                        context.getString(R.string.wp_alert_title_details_not_available), shouldFinish);
            } else {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_proxy),
                        context.getString(R.string.wp_alert_title_details_not_available), shouldFinish);
            }
        }
    }

    private void startWebBillPayment(@NonNull Appointment selectedAppointment) {
        // Web payment needs a serial number; both payment routes use request code 11, handled by
        // handleCopayPaymentResult.
        if (getContext() == null || StringUtils.isNullOrWhiteSpace(selectedAppointment.getContactSerialNumber())) {
            return;
        }
        Intent intent = WebBillPaymentActivity.createIntent(getContext(), selectedAppointment.getContactSerialNumber());
        startActivityForResult(intent, 11);
    }

    private void startNativeBillPayment(@NonNull Appointment selectedAppointment) {
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), BillPaymentActivity.class);
        // The payment context is sent as the enum's ordinal, so the receiving screen must map the
        // integer back with the same enum ordering.
        intent.putExtra("PaymentContext", PaymentConstants.PaymentContext.VISIT_PAYMENT.ordinal());
        intent.putExtra("SelectedAppt", selectedAppointment);
        startActivityForResult(intent, 11);
    }

    private void sendRefreshBroadcast() {
        if(getContext() == null){
            return;
        }

        // Local broadcast for appointment lists, plus RESULT_OK on the host activity so the screen
        // that launched this one also sees a change.
        Intent intent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        if(getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /* DetailOptionPopup */

    private void showPopup(@NonNull Appointment appointment, @NonNull PopupType type) {
        // Get appropriate popup
        AppointmentSelectionDialog popup = null;
        // Any open popup is dismissed first, so at most one popup is tracked at a time.
        dismissPopup();
        switch (type) {
            case ECHECKIN:
                popup = EcheckinDetailDialog.newInstance(appointment, this);
                break;
            case COPAY:
                popup = CopayDetailDialog.newInstance(appointment, this);
                break;
            case QUESTIONNAIRE:
                popup = QuestionnaireDetailDialog.newInstance(appointment, this);
                break;
        }
        // The switch leaves null only for a type without a case.
        if (popup == null) {
            // Popup type we don't recognize
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Tracking fields are set only after the popup is shown; without a fragment manager
            // nothing is shown or recorded.
            popup.show(fragmentManager, "composite appointment popup dialog tag");
            popupRef = new WeakReference<>(popup);
            activePopupType = type;
        }
    }

    private void dismissPopup() {
        // Only a popup still referenced is dismissed and its tracking cleared.
        if (popupRef != null && popupRef.get() != null) {
            popupRef.get().dismiss();
            popupRef = null;
            activePopupType = null;
        }
    }

    private void refreshPopup() {
        if (popupRef != null && popupRef.get() != null) {
            // Clears the popup's selection so it can be used again after a child activity returns.
            popupRef.get().clearSelection();
        }
    }

    /* DetailOptionPopup: Detail Option Delegate */

    @Override
    public void onVisitGuideLoaded(GetVisitGuideResponse response) {
        // Loading dialog callback: opens the visit guide document in the PDF viewer; a null
        // response shows nothing.
        if (response != null && getContext() != null) {
            Intent intent = PdfViewerActivity.createIntent(getContext(), response.getDocument());
            startActivity(intent);
        }
    }

    @Override
    public void onSelected(@NonNull Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A blank serial number shows a server error toast instead of launching; otherwise
        // check-in starts with request code 13. Also reached from videoEvent.
        if (StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber())) {
            ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = WebCheckInOnlineActivity.buildCheckInIntent(context, appointment.getContactSerialNumber(), appointment.getPrimaryOrganizationInfo(), appointment.isAdmissionOrLD(), false, appointment.hasEVisitFlag());
        startActivityForResult(intent, 13);
    }

    public void openMessages(@NonNull Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The appointment argument is not used; the messages screen opens with no extras.
        Intent intent = new Intent(context, MessagesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDetails(@NonNull Appointment appointment) {
        Context context = getContext();
        if (context == null || StringUtils.isNullOrWhiteSpace(appointment.getContactSerialNumber())) {
            return;
        }

        // Details use request code 14; a null intent from the builder shows a server error toast.
        Intent intent = WebPostCheckInOnlineActivity.buildPostCheckInIntent(context, appointment.getContactSerialNumber(), appointment.getPrimaryOrganizationInfo());
        if (intent != null) {
            startActivityForResult(intent, 14);
        } else {
            ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /* CopayDetailDialog.CopayDetailListener */

    @Override
    public void onSelected(@NonNull final Appointment appointment, @NonNull AppointmentCopayViewModel.CopayPaymentTarget target) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // MOBILE_OPTIMIZED uses the web payment screen, NATIVE the in-app one, and CONFIRM_NATIVE
        // shows a confirmation before the in-app one.
        switch (target) {
            case MOBILE_OPTIMIZED:
                startWebBillPayment(appointment);
                break;
            case NATIVE:
                startNativeBillPayment(appointment);
                break;
            case CONFIRM_NATIVE:
                AppointmentDialogs.showCancelConfirmation(context, new WaitListEntryAction() {
                    @Override
                    public void onAction() {
                        startNativeBillPayment(appointment);
                    }
                });
                break;
        }
    }

    /* QuestionnaireDetailDialog.QuestionnaireDetailListener */

    @Override
    public void onLinkSelected(@NonNull String link, @Nullable OrganizationInfo organizationInfo) {
        Context context = getContext();
        if (context == null || StringUtils.isNullOrWhiteSpace(link)) {
            return;
        }

        // The questionnaire result returns under request code 15; a null intent shows a server
        // error toast. Also reached from organizationSelectEvent.
        Intent intent = WebAppointmentQuestionnairesActivity.createIntent(context, link, organizationInfo);
        if (intent != null) {
            startActivityForResult(intent, 15);
        } else {
            ToastUtil.makeErrorText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /* Popup dismissal */

    @Override
    public void onSelectionDialogDismissed(@NonNull AppointmentSelectionDialog dialog) {
        // Clearing both fields means the next saved state holds no popup type, so a recreated view
        // will not reattach a closed dialog.
        popupRef = null;
        activePopupType = null;
    }
}
