/*
 * Keeps one shared store of each session patient's alerts, keyed by account id, and fills it by
 * sending the alerts request per patient. Every refresh, show, launch, activate and invalidate
 * call ends in loadAlerts. It skips an account already loading, parses the reply, turns each
 * server alert into a typed alert and adds the alerts the app builds itself, then stores the
 * result and tells the listeners that follow that patient. invalidateAlerts also marks the
 * account, so the next stored result is broadcast locally, and parseInvalidatedPatient reads that
 * broadcast back. The maps and sets are guarded by the instance's lock, and listeners are called
 * after it is released, with copied lists.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.BillingAutopayErrorsAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.BillingLettersAlert;
import epic.mychart.android.library.alerts.models.BillingStatementsAlert;
import epic.mychart.android.library.alerts.models.CommunityConnectionAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.EstimatesAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferExpiredAlert;
import epic.mychart.android.library.alerts.models.FinancialAssistanceAlert;
import epic.mychart.android.library.alerts.models.GenericAlert;
import epic.mychart.android.library.alerts.models.HealthAdvisoryAlert;
import epic.mychart.android.library.alerts.models.InpatientLabsAlert;
import epic.mychart.android.library.alerts.models.NewFeatureAlert;
import epic.mychart.android.library.alerts.models.NewInsuranceInvoicesAlert;
import epic.mychart.android.library.alerts.models.NewLettersAlert;
import epic.mychart.android.library.alerts.models.NewMessagesAlert;
import epic.mychart.android.library.alerts.models.NewReleasedDocumentAlert;
import epic.mychart.android.library.alerts.models.NoEmailOnFileAlert;
import epic.mychart.android.library.alerts.models.OutpatientLabsAlert;
import epic.mychart.android.library.alerts.models.PaperlessSignupAlert;
import epic.mychart.android.library.alerts.models.PasswordExpireAlert;
import epic.mychart.android.library.alerts.models.ProxyAccessExpirationAlert;
import epic.mychart.android.library.alerts.models.PushNotificationRegistrationAlert;
import epic.mychart.android.library.alerts.models.QuestionnaireRemindersAlert;
import epic.mychart.android.library.alerts.models.ResearchStudiesAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDeliveredAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyForPickupAlert;
import epic.mychart.android.library.alerts.models.SchedulingTicketAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.ToDoChangeAlert;
import epic.mychart.android.library.alerts.models.ToDoTasksAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.alerts.models.UpdateNotificationPreferencesAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;
import epic.mychart.android.library.alerts.models.WebOnlyAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.springboard.AlertDialogFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the alerts of the session's patients from the server's alerts request, keeps them per
 * patient and tells listeners when a patient's alerts change.
 */
public class AlertManager {

    /**
     * Receives the outcome of each patient's alerts request.
     */
    public interface AlertsListener {
        /**
         * @param patientAccess The patient whose alerts were loaded.
         * @param alerts        The patient's alerts that can be shown.
         */
        void onAlertsUpdated(PatientAccess patientAccess, List<BaseAlert> alerts);

        /**
         * @param patientAccess The patient whose alerts could not be loaded.
         */
        void onAlertsFailed(PatientAccess patientAccess);
    }

    /**
     * The extra of the invalidation broadcast that holds the patient's account index.
     */
    private static final String EXTRA_PATIENT_INDEX = "patient_intent_index_key";

    /**
     * The name under which the push registration alert is suppressed once it was handled.
     */
    private static final String PUSH_REGISTRATION_ALERT = "PushNotificationRegistrationAlert";

    /**
     * Created by the first getInstance call and never reset by this class, so every caller shares
     * the same stores and listeners.
     */
    private static AlertManager instance;

    /**
     * Alerts by account id, for the patients loaded so far.
     */
    private final Map<String, PatientAlerts> alertsByAccount = new HashMap<>();

    /**
     * Account ids whose request is under way.
     */
    private final Set<String> loadingAccounts = new HashSet<>();

    /**
     * Accounts whose alerts were invalidated; their next stored alerts are broadcast.
     */
    private final Set<String> invalidatedAccounts = new HashSet<>();

    /**
     * Listeners with the patients they follow; null follows every patient.
     */
    private final Map<AlertsListener, List<IWPPatient>> listeners = new LinkedHashMap<>();

    /**
     * A patient's alerts: those shown, and the count of those that can only be read on the website.
     */
    private static final class PatientAlerts {
        /**
         * Holds alerts in the order buildAlerts added them: server alerts first, then web-only,
         * proxy expiration, new feature and push registration.
         */
        final List<BaseAlert> visible = new ArrayList<>();
        /**
         * Sum of getCount() over the hidden server alerts; for example, hidden alerts with counts
         * 2 and 3 give 5.
         */
        int webOnlyCount;
    }

    /**
     * Private, so getInstance is the only way to get the shared manager.
     */
    private AlertManager() {
    }

    /**
     * Synchronized on the class, so two threads calling at once still get one instance.
     */
    public static synchronized AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    /**
     * Follows the alerts of every patient.
     */
    public synchronized void addListener(AlertsListener listener) {
        // A null value is the marker for following every patient. Registering the same listener
        // again replaces its earlier patients but keeps its place in the notification order,
        // because a LinkedHashMap keeps a key's first insertion position.
        listeners.put(listener, null);
    }

    /**
     * Follows the alerts of the given patients only.
     */
    public synchronized void addListener(AlertsListener listener, List<IWPPatient> patients) {
        // The list is copied, so later changes to the caller's list do not change whom the
        // listener follows; a null list throws NullPointerException here.
        listeners.put(listener, new ArrayList<>(patients));
    }

    public synchronized void removeListener(AlertsListener listener) {
        // Removing a listener that is not registered does nothing.
        listeners.remove(listener);
    }

    /**
     * Reloads the alerts of the patients the listener follows (every account if it follows all
     * or is not registered).
     */
    public void refreshAlerts(Context context, AlertsListener listener) {
        List<IWPPatient> patients;
        // Only the lookup runs under the lock; the loads below start after it is released.
        synchronized (this) {
            patients = listeners.get(listener);
        }
        // Null means the listener follows every patient or is not registered at all, and both
        // cases reload every account.
        if (patients == null) {
            refreshAllAlerts(context);
        } else {
            for (IWPPatient patient : patients) {
                // Patients that are not a PatientAccess are skipped, since loadAlerts needs one to
                // find the account.
                if (patient instanceof PatientAccess) {
                    loadAlerts(context, (PatientAccess) patient);
                }
            }
        }
    }

    /**
     * Reloads the alerts of one patient, for example after a screen changed what they are about.
     */
    public void refreshAlerts(Context context, PatientAccess patient) {
        // A null patient does nothing, and no listener is told.
        if (patient != null) {
            loadAlerts(context, patient);
        }
    }

    /**
     * Same as {@link #refreshAlerts(Context, AlertsListener)}.
     */
    public void refresh(Context context, AlertsListener listener) {
        refreshAlerts(context, listener);
    }

    /**
     * Same as {@link #refreshAlerts(Context, PatientAccess)}.
     */
    public void refresh(Context context, PatientAccess patient) {
        refreshAlerts(context, patient);
    }

    /**
     * Loads the alerts of every account of the user's session.
     *
     * @param user The logged-in user; nothing is loaded for another or no user.
     */
    public void showAlerts(Context context, AuthenticateResponse user) {
        // This is an identity comparison, so only the very object SessionStore holds passes; any
        // other AuthenticateResponse, even an equal one, loads nothing.
        if (user != null && user == SessionStore.getUser()) {
            refreshAllAlerts(context);
        }
    }

    /**
     * Reloads every account's alerts, as after the user read alerts on the website; listeners then
     * show them again.
     */
    public void launchAlerts(Context context) {
        // Every session account gets its own request, so listeners hear onAlertsUpdated or
        // onAlertsFailed once per account.
        refreshAllAlerts(context);
    }

    /**
     * Activates a patient's alerts after a feature that adds alerts was turned on, by loading them
     * again.
     */
    public void activate(Context context, PatientAccess patient) {
        refreshAlerts(context, patient);
    }

    /**
     * Drops what is known of a patient's alerts and loads them again; once they are stored,
     * {@link WPAPIAlerts#PATIENT_ALERT_INVALIDATED} is broadcast so that the host re-reads them.
     */
    public void invalidateAlerts(Context context, PatientAccess patient) {
        if (patient == null) {
            return;
        }
        // Both changes happen under one lock, so no load can store results between dropping the
        // old alerts and marking the account. If a load for this account is already under way,
        // loadAlerts below returns at once, and the pending load's success is what clears the mark
        // and broadcasts.
        synchronized (this) {
            alertsByAccount.remove(patient.getAccountId());
            invalidatedAccounts.add(patient.getAccountId());
        }
        loadAlerts(context, patient);
    }

    /**
     * Reads the patient of a {@link WPAPIAlerts#PATIENT_ALERT_INVALIDATED} broadcast.
     *
     * @return The patient, or null if the broadcast names none of the session's accounts.
     */
    @Nullable
    public static IWPPatient parseInvalidatedPatient(Intent intent) {
        // Any other action, or a broadcast without the index extra, gives null.
        if (intent == null || !WPAPIAlerts.PATIENT_ALERT_INVALIDATED.equals(intent.getAction())
                || !intent.hasExtra(EXTRA_PATIENT_INDEX)) {
            return null;
        }
        // The default of -1 matters only without the extra, which is excluded above. The range
        // check catches an index that no longer fits the session, for example index 3 when two
        // accounts remain.
        int index = intent.getIntExtra(EXTRA_PATIENT_INDEX, -1);
        if (index < 0 || index >= SessionStore.getAccountCount()) {
            return null;
        }
        return SessionStore.getAccount(index);
    }

    /**
     * Acts on an alert the user has seen: the patient's alerts of that type are dropped. For the
     * push registration alert the device is then registered, and the alert is not offered again.
     */
    public void handleAlert(Context context, PatientAccess patient, AlertType type) {
        if (patient == null) {
            return;
        }
        List<BaseAlert> alerts;
        synchronized (this) {
            // With nothing stored for the patient there is nothing to drop, and listeners are not
            // told.
            PatientAlerts patientAlerts = alertsByAccount.get(patient.getAccountId());
            if (patientAlerts == null) {
                return;
            }
            // Walks backwards so that removing at i does not shift the items still to check. Every
            // alert of the type is dropped, for example both of two NEW_MESSAGE alerts.
            for (int i = patientAlerts.visible.size() - 1; i >= 0; --i) {
                if (patientAlerts.visible.get(i).getAlertType() == type) {
                    patientAlerts.visible.remove(i);
                }
            }
            // The copy is taken under the lock, so listeners get a list that later loads or
            // handleAlert calls do not change.
            alerts = new ArrayList<>(patientAlerts.visible);
        }

        // The removal above lasts only until the next load rebuilds the list. For the push
        // registration alert, the suppression below is what stops buildAlerts from adding it
        // again.
        if (type == AlertType.PUSH_NOTIFICATION_REGISTRATION) {
            // Push is turned on the way account settings turn it on; the outcome arrives through
            // the WPRegistrationComplete broadcast.
            DeviceCredentialStore.suppressAlert(PUSH_REGISTRATION_ALERT);
            // The device is set to ON, that state is saved and the device is marked unregistered
            // before registerDevice runs, so registration starts from an unregistered device that
            // is turned on.
            final Device device = DeviceCredentialStore.getDevice();
            device.setState(Device.State.ON);
            Device.saveState(Device.State.ON);
            Device.setRegistered(false);
            AccountSettingsHelper.registerDevice(context, false, new AccountSettingsHelper.PlayServicesCallback() {
                @Override
                public void onPlayServicesNotFound() {
                    // Push cannot work on this device, so it stays off.
                    device.setState(Device.State.OFF);
                    Device.saveState(Device.State.OFF);
                }
            });
        }
        // Listeners are told even when no alert of the type was found; they then get the unchanged
        // list.
        notifyUpdated(patient, alerts);
    }

    /**
     * @return True while any patient's alerts are being loaded.
     */
    public synchronized boolean isLoading() {
        // An account counts as loading from the moment loadAlerts claims it until its success or
        // error callback releases it.
        return !loadingAccounts.isEmpty();
    }

    /**
     * @return True if the alerts dialog is open in the given screen.
     */
    public boolean isAlertsPageShown(Context context) {
        // Only a FragmentActivity has a support fragment manager to inspect, so any other context,
        // including an application context, gives false.
        if (!(context instanceof FragmentActivity)) {
            return false;
        }
        // Only the activity's top-level fragments are checked, not fragments nested inside them.
        for (Fragment fragment : ((FragmentActivity) context).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDialogFragment && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The alerts to show for every account of the session, highest priority first.
     */
    @NonNull
    public List<BaseAlert> getAlerts() {
        // Each account's list comes from getAlerts(PatientAccess), which takes the lock per call,
        // so accounts are read one at a time rather than as one snapshot.
        List<BaseAlert> alerts = new ArrayList<>();
        List<PatientAccess> accounts = SessionStore.getAccounts();
        if (accounts != null) {
            for (PatientAccess account : accounts) {
                alerts.addAll(getAlerts(account));
            }
        }
        // Sorts by priority, highest first: compare(b, a) puts larger values first, so priorities
        // 1, 5, 3 come out as 5, 3, 1. Collections.sort is stable, so equal priorities keep
        // account order and each account's own order.
        Collections.sort(alerts, new Comparator<BaseAlert>() {
            @Override
            public int compare(BaseAlert a, BaseAlert b) {
                return Integer.compare(b.getPriority(), a.getPriority());
            }
        });
        return alerts;
    }

    /**
     * @return The alerts to show for the patient; empty if none were loaded.
     */
    @NonNull
    public synchronized List<BaseAlert> getAlerts(PatientAccess patient) {
        // Always returns a new list, so callers may change it without touching the stored alerts;
        // a null patient gives an empty list.
        PatientAlerts patientAlerts = patient == null ? null : alertsByAccount.get(patient.getAccountId());
        return patientAlerts == null ? new ArrayList<BaseAlert>() : new ArrayList<>(patientAlerts.visible);
    }

    /**
     * @return The account indices of the patients who have alerts that can only be read on the
     * website.
     */
    @NonNull
    synchronized Set<Integer> getWebOnlyPatientIndices() {
        Set<Integer> indices = new HashSet<>();
        List<PatientAccess> accounts = SessionStore.getAccounts();
        if (accounts != null) {
            // Indices are positions in SessionStore.getAccounts() at the time of the call, and
            // accounts with no stored alerts are left out. For example, web-only counts 0, 4 and 1
            // for accounts 0 to 2 give {1, 2}.
            for (int i = 0; i < accounts.size(); i++) {
                PatientAlerts patientAlerts = alertsByAccount.get(accounts.get(i).getAccountId());
                if (patientAlerts != null && patientAlerts.webOnlyCount > 0) {
                    indices.add(i);
                }
            }
        }
        return indices;
    }

    private void refreshAllAlerts(Context context) {
        List<PatientAccess> accounts = SessionStore.getAccounts();
        if (accounts != null) {
            // Iterates a copy, so the session's list may change while requests are being sent.
            for (PatientAccess account : new ArrayList<>(accounts)) {
                loadAlerts(context, account);
            }
        }
    }

    /**
     * Sends the alerts request for one patient, unless one is already under way. Once the alerts
     * are stored, listeners are told, and for an invalidated patient
     * {@link WPAPIAlerts#PATIENT_ALERT_INVALIDATED} is broadcast.
     */
    private void loadAlerts(Context context, final PatientAccess patient) {
        // The callback keeps the application context when there is one, so the pending request
        // does not hold on to the calling screen.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The request is addressed by account index, so an account not in the session cannot be
        // requested, and its listeners get onAlertsFailed at once.
        final int patientIndex = SessionStore.indexOfAccount(patient);
        if (patientIndex < 0) {
            notifyFailed(patient);
            return;
        }
        synchronized (this) {
            // Set.add returns false when the account is already loading, so a second call sends
            // nothing and tells no one. Its listeners hear the outcome of the pending request
            // instead.
            if (!loadingAccounts.add(patient.getAccountId())) {
                return;
            }
        }

        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Only the parsed items are used, and buildAlerts runs before the lock is taken.
                PagedResult<DummyAlert> result = XmlUtils.parsePagedResult(response, "Alert", DummyAlert.class);
                PatientAlerts patientAlerts = buildAlerts(appContext, patient, patientIndex, result.getItems());
                List<BaseAlert> alerts;
                boolean invalidated;
                // Clearing the loading mark, storing the alerts and taking the invalidation mark
                // happen together, so invalidateAlerts cannot slip in between the store and the
                // mark check.
                synchronized (AlertManager.this) {
                    loadingAccounts.remove(patient.getAccountId());
                    alertsByAccount.put(patient.getAccountId(), patientAlerts);
                    alerts = new ArrayList<>(patientAlerts.visible);
                    invalidated = invalidatedAccounts.remove(patient.getAccountId());
                }
                notifyUpdated(patient, alerts);
                // Only a load that followed invalidateAlerts broadcasts, and the mark was removed
                // above, so each invalidation broadcasts once.
                if (!invalidated) {
                    return;
                }
                Intent intent = new Intent(WPAPIAlerts.PATIENT_ALERT_INVALIDATED);
                // The extra carries the index found when the load began; parseInvalidatedPatient
                // maps it back to an account.
                intent.putExtra(EXTRA_PATIENT_INDEX, patientIndex);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }

            @Override
            public void onError(ServiceResponse response) {
                synchronized (AlertManager.this) {
                    // Only the loading mark is cleared. Stored alerts and any invalidation mark
                    // stay, so the next successful load still broadcasts.
                    loadingAccounts.remove(patient.getAccountId());
                }
                notifyFailed(patient);
            }
        });
        request.setVersion(ServiceRequest.ServiceVersion.MyChart_2019_Service);
        request.setShowProgress(false);
        // The request is sent for the account at patientIndex, the same index that is stamped on
        // every alert and put in the broadcast.
        request.sendRequest("alerts", patientIndex);
    }

    /**
     * Turns the server's alerts of a patient into the alerts shown, and adds those the app builds
     * itself: web-only, proxy access expiration, new features and push registration.
     */
    private PatientAlerts buildAlerts(Context context, PatientAccess patient, int patientIndex, List<DummyAlert> dummyAlerts) {
        PatientAlerts patientAlerts = new PatientAlerts();
        for (DummyAlert dummyAlert : dummyAlerts) {
            // Each server alert is stamped with the account index before it is converted, so the
            // typed alert is built with it.
            dummyAlert.setPatientIndex(patientIndex);
            BaseAlert alert = createAlert(context, dummyAlert);
            // Hidden alerts are not shown: those with a positive count add to webOnlyCount, and
            // hidden ones with a count of 0 are dropped entirely.
            if (!alert.isHidden()) {
                patientAlerts.visible.add(alert);
            } else if (alert.getCount() > 0) {
                patientAlerts.webOnlyCount += alert.getCount();
            }
        }

        // With multi-patient alerts enabled, no per-patient web-only alert is added here, but the
        // count is still stored so that getWebOnlyPatientIndices and AlertUtils can build one
        // combined alert. For example, a webOnlyCount of 5 with the setting off adds one
        // WebOnlyAlert carrying the nickname and 5.
        if (patientAlerts.webOnlyCount > 0 && !AlertConfig.isMultiPatientEnabled()) {
            patientAlerts.visible.add(new WebOnlyAlert(patient.getNickname(), patientAlerts.webOnlyCount, patientIndex));
        }

        // Only ACTIVEWARN status adds the expiration alert, which carries the patient's end date
        // formatted in the server date style.
        if (patient.getStatus() == AccessStatus.ACTIVEWARN) {
            patientAlerts.visible.add(new ProxyAccessExpirationAlert(patientIndex,
                    patient.formatTillDate(context, DateFormatUtils.DateStyle.SERVER_DATE)));
        }

        // Family Access is announced once per server: opening it records the announcement as seen.
        String familyAccessKey = String.valueOf(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess);
        // Only the local user's own account gets this, and only while the feature is on for that
        // patient.
        if (patientIndex == SessionStore.getLocalUserIndex() && SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled(patient)
                && !DeviceCredentialStore.hasNewFeatureAlert(familyAccessKey)) {
            patientAlerts.visible.add(new NewFeatureAlert(context.getString(R.string.wp_alert_newfeature_familyaccess),
                    R.drawable.branding_springboard_accountsettings, WebFamilyAccessActivity.createIntent(context), patientIndex,
                    IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess));
        }

        // The same local-user limit applies. The alert is offered while registration is enabled,
        // the device status is OFF and handleAlert has not suppressed it.
        if (patientIndex == SessionStore.getLocalUserIndex() && AccountSettingsHelper.isWpRegistrationEnabled()
                && Device.getStatus() == Device.Status.OFF && !DeviceCredentialStore.isAlertSuppressed(PUSH_REGISTRATION_ALERT)) {
            patientAlerts.visible.add(new PushNotificationRegistrationAlert(patientIndex));
        }
        return patientAlerts;
    }

    /**
     * @return The alert object for the server alert's type; a {@link GenericAlert} for types the
     * app does not show itself.
     */
    @NonNull
    static BaseAlert createAlert(Context context, DummyAlert alert) {
        // Both NEW_LABS and NEW_OUTPATIENT_LAB become OutpatientLabsAlert. NONE and the four
        // app-built types have no case and fall to the default.
        switch (alert.getAlertType()) {
            case NEW_LABS:
            case NEW_OUTPATIENT_LAB:
                return new OutpatientLabsAlert(context, alert);
            case NEW_INPATIENT_LAB:
                return new InpatientLabsAlert(context, alert);
            case NEW_MESSAGE:
                return new NewMessagesAlert(alert);
            case UPCOMING_APPOINTMENT:
                return new UpcomingAppointmentsAlert(context, alert);
            case HEALTH_REMINDERS:
                return new HealthAdvisoryAlert(alert);
            case RX_REFILL_DUE:
                return new RxRefillsDueAlert(alert);
            case RX_REFILL_READY:
                return new RxRefillsReadyAlert(alert);
            case RX_REFILL_READY_FOR_PICKUP:
                return new RxRefillsReadyForPickupAlert(alert);
            case RX_REFILL_DELIVERED:
                return new RxRefillsDeliveredAlert(alert);
            case NEW_BILLING_STATEMENT:
                return new BillingStatementsAlert(context, alert);
            case BILLING_BALANCE_DUE:
                return new BillingBalanceDueAlert(alert);
            case PASSWORD_EXPIRE:
                return new PasswordExpireAlert(context, alert);
            case NO_EMAIL_ON_FILE:
                return new NoEmailOnFileAlert(alert);
            case PAPERLESS_SIGNUP:
                return new PaperlessSignupAlert(alert);
            case QUESTIONNAIRE_REMINDER:
                return new QuestionnaireRemindersAlert(alert);
            case RECENT_ENCOUNTER:
                return new VisitSummaryAlert(context, alert);
            case TELEMEDICINE:
                return new TelemedicineAlert(context, alert);
            case FAST_PASS_OFFER:
                return new FastPassOfferAlert(alert);
            case FAST_PASS_OFFER_EXPIRED:
                return new FastPassOfferExpiredAlert(alert);
            case NEW_LETTER:
                return new NewLettersAlert(alert);
            case SCHEDULING_TICKET:
                return new SchedulingTicketAlert(alert);
            case TODO_TASKS:
                return new ToDoTasksAlert(alert);
            case TODO_CHANGE_TASKS:
                return new ToDoChangeAlert(alert);
            case NEW_BILLING_LETTER:
                return new BillingLettersAlert(alert);
            case BILLING_AUTOPAY_ERROR:
                return new BillingAutopayErrorsAlert(alert);
            case NEW_ESTIMATES:
                return new EstimatesAlert(alert);
            case NEW_FINANCIAL_ASSISTANCE_LETTER:
                return new FinancialAssistanceAlert(alert);
            case NEW_INSURANCE_INVOICE:
                return new NewInsuranceInvoicesAlert(alert);
            case NEW_RELEASED_DOCUMENT:
                return new NewReleasedDocumentAlert(alert);
            case NEW_COMMUNITY_CONNECTION:
                return new CommunityConnectionAlert(context, alert);
            case UPDATE_NOTIFICATION_PREFERENCES:
                return new UpdateNotificationPreferencesAlert(alert);
            case RESEARCH_STUDIES:
                return new ResearchStudiesAlert(alert);
            default:
                return new GenericAlert(alert);
        }
    }

    private void notifyUpdated(PatientAccess patient, List<BaseAlert> alerts) {
        // Iterates a copy from listenersFor, so a listener may add or remove listeners while being
        // told.
        for (AlertsListener listener : listenersFor(patient)) {
            listener.onAlertsUpdated(patient, alerts);
        }
    }

    private void notifyFailed(PatientAccess patient) {
        for (AlertsListener listener : listenersFor(patient)) {
            listener.onAlertsFailed(patient);
        }
    }

    /**
     * @return A copy of the listeners that follow the patient, so that a listener may remove
     * itself while being told.
     */
    private synchronized List<AlertsListener> listenersFor(PatientAccess patient) {
        List<AlertsListener> result = new ArrayList<>();
        for (Map.Entry<AlertsListener, List<IWPPatient>> entry : listeners.entrySet()) {
            // A null entry follows everyone; otherwise the patient must be in the listener's list,
            // as List.contains judges with equals. Results come in registration order, because the
            // map is a LinkedHashMap.
            if (entry.getValue() == null || entry.getValue().contains(patient)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
