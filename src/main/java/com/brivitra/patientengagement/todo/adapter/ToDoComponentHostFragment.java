package com.brivitra.patientengagement.todo.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.changes.ChangesFragment;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ReminderSchedule;
import com.brivitra.patientengagement.todo.models.ScopedCache;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TodoConstants;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;
import com.brivitra.patientengagement.todo.progress.ProgressFragment;
import com.brivitra.patientengagement.todo.reminders.ManageReminderHostFragment;
import com.brivitra.patientengagement.todo.reminders.ManageScheduleHostFragment;
import com.brivitra.patientengagement.todo.shared.BottomNavigationView;
import com.brivitra.patientengagement.todo.shared.ToDoNavigationListener;
import com.brivitra.patientengagement.todo.tasks.ToDoTaskDetailFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The top-level container fragment for ToDo. Holds the ToDo data-holding fragment
 * and hosts the tasks, changes and progress tabs behind a bottom navigation bar.
 */
public class ToDoComponentHostFragment extends Fragment implements ChangesFragment.ChangesHost, ProgressDataFragment.ProgressDataProvider,
        ProgressFragment.ProgressHost, ToDoHostListener, ToDoDataFragment.TaskHost, ToDoDataFragment.SummaryListener,
        ProgressDataFragment.ProgressLoadListener, ToDoNavigationListener {

    /**
     * Bundle keys. newInstance writes tabKey and both deep-link keys into the arguments;
     * onSaveInstanceState writes the time-zone and admission flags into the saved state, and
     * onCreateView reads them back.
     */
    private static String tabKey = "ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey";
    private static String hasCheckedTimeZoneFlag = "ToDo.tasks.ToDoComponentHostFragment.HasCheckedTimeZoneFlag";
    private static String hasDisplayedAdmissionBanner = "ToDo.tasks.ToDoComponentHostFragment.HasDisplayedAdmisisonBAnner";
    private static String deepLinkTaskId = "ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID";
    private static String deepLinkTaskInstant = "ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant";

    /**
     * Possible values for the ToDo navigation tab.
     */
    public enum ToDoTab {
        /**
         * Fallback returned by fromInt for any unmatched int, and the starting value of
         * currentTab; onCreateView always replaces it with a real tab before the view is returned.
         */
        UNKNOWN(0),
        TODO_ACTIVITY(1),
        TODO_CHANGES_ACTIVITY(2),
        TODO_PROGRESS_ACTIVITY(3);

        /**
         * Integer id shared by the argument bundle, the bottom navigation tab ids and the badge
         * updates, so these numbers must stay stable.
         */
        private final int value;
        private ToDoTab(int value) {
            this.value = value;
        }

        public static ToDoTab fromInt(int i) {
            for (ToDoTab b : ToDoTab.values()) {
                if (b.getValue() == i) {
                    return b;
                }
            }
            return UNKNOWN;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Resolved from the arguments only while it is UNKNOWN, so a tab picked later survives a view
     * rebuild of the same fragment instance; onTabSelected keeps it in step with the navigation
     * bar.
     */
    private ToDoTab currentTab = ToDoTab.UNKNOWN;

    /**
     * Returns a new instance of ToDoComponentHostFragment.
     * @param patientContext The patient context used.
     * @param selectedTab The tab to select.
     * @return a new Fragment.
     */
    public static Fragment newInstance(PatientContext patientContext, ToDoTab selectedTab) {
        // Delegates with empty deep-link values; the keys are still stored, so applyData still
        // finds both of them in the arguments.
        return newInstance(patientContext, selectedTab, "", "");
    }

    /**
     * Returns a new instance of ToDoComponentHostFragment.
     * @param patientContext The patient context used.
     * @param selectedTab The tab to select.
     * @param deepLinkTaskId A deep link task id.
     * @param deepLinkTaskInstant A deep link task instant.
     * @return a new Fragment.
     */
    public static Fragment newInstance(PatientContext patientContext, ToDoTab selectedTab, String deepLinkTaskId, String deepLinkTaskInstant) {
        Fragment fragment = new ToDoComponentHostFragment();

        Bundle args = new Bundle();
        // The patient context is never held in a field; getPatientContext re-reads it from these
        // arguments on every call.
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putInt(tabKey, selectedTab.getValue());
        args.putString(ToDoComponentHostFragment.deepLinkTaskId, deepLinkTaskId);
        args.putString(ToDoComponentHostFragment.deepLinkTaskInstant, deepLinkTaskInstant);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Child fragments resolved by tag in setupChildFragments. changeFragment stays null when
     * assigned tasks cannot be viewed; both progress fragments also stay null unless the progress
     * feature is available.
     */
    private ToDoTaskFragment taskFragment;
    private ToDoDataFragment dataFragment;
    private ProgressDataFragment progressDataFragment;
    private ChangesFragment changeFragment;
    private ProgressFragment progressFragment;

    /**
     * Set in onAttach and used to launch drill-down screens; the weak reference does not keep the
     * activity alive, so each use checks get() for null.
     */
    private WeakReference<IComponentHost> componentHost;
    /**
     * Holds the banner dialog from showMessageDialog so that onTasksFailed can dismiss it before
     * finishing the activity.
     */
    private WeakReference<AlertDialog> alertDialog;

    /**
     * Tab containers found in onCreateView; progressLayout is only looked up when the progress
     * feature is on, so it can be null.
     */
    private FrameLayout tasksLayout;
    private FrameLayout changesLayout;
    private FrameLayout progressLayout;

    private BottomNavigationView bottomNavigation;

    /**
     * Main-looper handler that runs the delayed refresh for request code 1003; onDestroy clears
     * every pending callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Refreshes the tab badge counts when an alert is invalidated
    private BroadcastReceiver alertInvalidatedReceiver = new BroadcastReceiver() {
        // Registered in onCreateView for the "WPAPIAlerts.Patient_Alert_Invalidated" local
        // broadcast and unregistered in onDestroy, so badges recount whenever that broadcast
        // arrives while registered.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAlertCounts();
        };
    };

    // Checks
    private boolean timeZoneCustomizationEnabled = false;
    /**
     * Once true, handleTimeZoneChange returns at once; the value is written to and restored from
     * saved state, so a rebuilt view does not repeat the check.
     */
    private boolean timeZoneAlertShown = false;
    /**
     * Limits showMessageDialog to one banner; it is saved with the instance state so the banner is
     * not shown again after a rebuild.
     */
    private boolean alertShown = false;
    /**
     * Computed in onCreate and again in setupChildFragments from the same organization feature; it
     * gates the progress fragments, container, tab and layout switching.
     */
    private boolean progressFeatureEnabled = false;
    /**
     * Makes the deep link open once per instance; it is not written to saved state, so it resets
     * to false in a new instance.
     */
    private boolean deepLinkHandled = false;

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the context key is absent.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * True only for a patient that implements IPEToDoPatient and reports care companion
     * enrollment; any other patient type counts as not enrolled.
     */
    private boolean isCareCompanionPatient() {
        IPEPatient patient = getPatientContext().getPatient();
        if (patient instanceof IPEToDoPatient) {
            IPEToDoPatient toDoPatient = (IPEToDoPatient)patient;
            return toDoPatient.isCareCompanionEnrolled();
        }
        return false;
    }

    @Override
    public void onTabSelected(int i) {
        // Called by the bottom navigation listener. Reselecting the current tab does nothing;
        // otherwise the old container fades out and the new one fades in.
        ToDoTab newTab = ToDoTab.fromInt(i);
        if (currentTab != newTab) {
            if (currentTab == ToDoTab.TODO_ACTIVITY) {
                // The outgoing container stays visible during the fade and becomes INVISIBLE only
                // when the animation ends.
                animateVisibility(R.anim.wp_2do_fade_out, tasksLayout, View.INVISIBLE);
            } else if (currentTab == ToDoTab.TODO_CHANGES_ACTIVITY) {
                animateVisibility(R.anim.wp_2do_fade_out, changesLayout, View.INVISIBLE);
            } else if (currentTab == ToDoTab.TODO_PROGRESS_ACTIVITY) {
                animateVisibility(R.anim.wp_2do_fade_out, progressLayout, View.INVISIBLE);
                // Progress errors are only surfaced while the progress tab is on screen.
                progressFragment.setShowErrors(false);
            }

            if (newTab == ToDoTab.TODO_ACTIVITY) {
                // Made VISIBLE before the fade starts because an INVISIBLE view is not drawn, so
                // the fade-in would not be seen.
                tasksLayout.setVisibility(View.VISIBLE);
                animateVisibility(R.anim.wp_2do_fade_in, tasksLayout, View.VISIBLE);
            } else if (newTab == ToDoTab.TODO_CHANGES_ACTIVITY) {
                changesLayout.setVisibility(View.VISIBLE);
                animateVisibility(R.anim.wp_2do_fade_in, changesLayout, View.VISIBLE);
            } else if (newTab == ToDoTab.TODO_PROGRESS_ACTIVITY) {
                progressLayout.setVisibility(View.VISIBLE);
                progressFragment.setShowErrors(true);
                // Called directly each time the progress tab is shown, outside the normal fragment
                // lifecycle.
                progressFragment.onResume();
                animateVisibility(R.anim.wp_2do_fade_in, progressLayout, View.VISIBLE);
            }

            currentTab = newTab;
            // The task fragment is told it is active only while its tab is the current one.
            taskFragment.setActive(currentTab == ToDoTab.TODO_ACTIVITY);
        }
    }

    /**
     * Loads the animation resource and applies visiblityOnComplete only in onAnimationEnd, so the
     * view keeps its current visibility while animating.
     */
    private void animateVisibility(int animationId, final View view, final int visiblityOnComplete) {
        Animation animation = AnimationUtils.loadAnimation(getContext(),animationId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visiblityOnComplete);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Clears any animation still running on the view, such as from a quick tab switch, before
        // starting the new one.
        view.clearAnimation();
        view.startAnimation(animation);
    }

    @Override
    public ServiceResponses.ToDoChanges getChanges() {
        // ChangesFragment pulls its data through this host method; the value is whatever summary
        // the data fragment last holds.
        return dataFragment.getSummaryResponse();
    }

    /**
     * Displays the admission banner if necessary.
     */
    private void showAdmissionBanner(View view) {
        // The ED check comes first, so a patient who is both in the ED and admitted gets the ED
        // banner; a patient who is neither gets no dialog.
        if (view == null) {
            return;
        }
        String bannerMessage = "";
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isInED()) {
            bannerMessage = getContext().getString(R.string.wp_todo_ed_banner);
            showMessageDialog(bannerMessage);
        } else if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isAdmitted()) {
            bannerMessage = getContext().getString(R.string.wp_todo_admission_banner);
            showMessageDialog(bannerMessage);
        }
    }


    /**
     * Save the time zone to the server, and re-apply the task response based on the new time zone
     * @param timeZone The new time zone
     */
    private void saveTimeZone(final TimeZoneOption timeZone) {
        // Loading is shown before the patient check and before the request, so the task list is
        // replaced by the loading state while the save is in flight.
        taskFragment.showLoading();
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // Sends the zone title to the server. A successful result updates and re-binds the task
        // list and shows a toast naming the zone; an unsuccessful result or a transport error
        // shows the failure toast.
        ToDoServiceProvider.getService().putTimeZoneSetting(getPatientContext(), timeZone.getTitle())
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse result) {
                        Toast toast;
                        if (result.isSuccess()) {
                            // Order matters: the data fragment first takes the new zone, then
                            // reapplies the cached response, and only then is the rebuilt list
                            // handed to the task fragment.
                            dataFragment.handleTaskAction(timeZone);
                            dataFragment.reapplyLastResponse();
                            taskFragment.setTaskData(dataFragment.getTaskList());
                            String toastMessage = String.format(getContext().getString(R.string.wp_todo_service_puttimezone_notification_succeed),
                                    timeZone.getDaylightName());
                            toast = ToastUtil.makeText(getContext(), toastMessage, Toast.LENGTH_LONG);
                        } else {
                            toast = ToastUtil.makeText(getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Re-binding the unchanged list replaces the loading state that was shown before
                // the request.
                taskFragment.setTaskData(dataFragment.getTaskList());
                Toast toast = ToastUtil.makeText(getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG);
                toast.show();
            }
        }).run();
    }

    /**
     * Check if we need to popup some information based on time zone change, and then remember that the check was done
     *
     * @param timeZoneSettings The time zone settings response data
     */
    private void handleTimeZoneChange(TimeZoneSettings timeZoneSettings) {
        // Skipped entirely when the organization lacks time-zone customization or the check has
        // already completed.
        if (!timeZoneCustomizationEnabled || timeZoneAlertShown) {
            return;
        }
        // The available zone strings are matched against the device's current zone; see
        // findMatchingTimeZone for the order of the matching passes.
        TimeZoneOption selectedZone = findMatchingTimeZone(timeZoneSettings.getAvailableTimeZones());
        TimeZoneOption notificationZone = timeZoneSettings.getNotificationTimeZone();
        if (selectedZone == null) {
            // Returning here leaves timeZoneAlertShown false, so the check runs again on the next
            // applyData.
            return;
        }

        // Only offsets are compared: two zones with different names but equal offsets raise
        // nothing, while differing offsets raise a dialog or a toast when the server asks for an
        // alert.
        if (timeZoneSettings.isAlertWhenDiffers() && selectedZone.getOffset() != notificationZone.getOffset()) {
            // A dialog with an update choice appears only when isTimeZoneCurrent is true and
            // assigned task times may be personalized; otherwise only an informational toast names
            // both zones.
            if (isTimeZoneCurrent() && TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext())) {
                if (!getPatientContext().isPatientProxy()) {
                    final String dialogMessage = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff), selectedZone.getDaylightName());
                    // Proxies get a message naming the patient's nickname and have the dismiss
                    // button focused (takeAllAccess true) instead of the update button.
                    showTimeZoneDiffDialog(dialogMessage, selectedZone, notificationZone, false);
                } else {
                    final String disclaimerMessage = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_subject),
                            selectedZone.getDaylightName(),
                            getPatientContext().getPatient().getNickname());
                    showTimeZoneDiffDialog(disclaimerMessage, selectedZone, notificationZone, true);
                }
            } else {
                String disclaimerMessage;
                if (!getPatientContext().isPatientProxy()) {
                    disclaimerMessage = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_toast),
                            selectedZone.getDaylightName(), notificationZone.getDaylightName());
                } else {
                    disclaimerMessage = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_toast_subject),
                            selectedZone.getDaylightName(), getPatientContext().getPatient().getNickname(), notificationZone.getDaylightName());
                }
                ToastUtil.makeText(getContext(), disclaimerMessage, Toast.LENGTH_LONG).show();
            }
        }
        // Set even when the offsets match or no alert is requested, so the comparison is done only
        // once.
        timeZoneAlertShown = true;
    }

    private void showMessageDialog(final String message) {
        // Shares the alertShown flag with the saved state, so this shows at most one dialog per
        // saved fragment state.
        if (alertShown) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog is built, shown and stored in a single step; the OK button has no listener
        // and only closes it.
        alertDialog = new WeakReference<>(builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .show());
        alertShown = true;
    }

    /**
     * Display a time zone difference dialog allow user to select to change time zone or not
     *
     * @param msg            The message content to be show
     * @param selectedZone   Selected the current time zone value
     * @param savedTimeZone  The server stored time zone value
     * @param takeAllAccess  True to focus the dismiss button instead of the update button
     */
    private void showTimeZoneDiffDialog(String msg, final TimeZoneOption selectedZone, TimeZoneOption savedTimeZone, boolean takeAllAccess) {
        // With personalize rights, the dialog offers dismiss and an update button that calls
        // saveTimeZone, both labels naming a zone; without those rights it has only a dismiss
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_todo_alert_timezone_diff_header);
        builder.setMessage(msg);
        String timeZoneUpdateStr = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_update), selectedZone.getDaylightName());
        String timeZoneDismissStr = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_dismiss), savedTimeZone.getDaylightName());
        Button button;
        final AlertDialog dialog;
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext())) {
            builder.setNegativeButton(timeZoneDismissStr, null);
            builder.setPositiveButton(timeZoneUpdateStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveTimeZone(selectedZone);
                }
            });
            dialog = builder.show();
            // Dialog buttons exist only after show(), so caps and focus are applied to the shown
            // dialog rather than the builder.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            // takeAllAccess chooses which button receives focus: positive (update) when false,
            // negative (dismiss) when true.
            if (!takeAllAccess) {
                button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            } else {
                button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            }
        } else {
            builder.setNegativeButton(R.string.wp_todo_alert_timezone_diff_dismiss, null);
            dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        button.requestFocus();
        // An outside tap does not close the dialog, so the user must pick one of its buttons or
        // cancel another way.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Three passes over the list, each stricter match tried first: full equality with the device
     * zone, then the same daylight name, then the same offset. In each pass the first entry in
     * list order wins. For example, if no entry equals the device zone but the second entry shares
     * its offset, the second entry is returned. A null or empty list, or no match at all, gives
     * null.
     */
    private TimeZoneOption findMatchingTimeZone(List<String> availableTimeZones) {
        if (availableTimeZones == null) {
            return null;
        }
        // Each string is wrapped once, so all three passes compare against the same TimeZoneOption
        // objects.
        List<TimeZoneOption> formattedTimeZones = new ArrayList<>();
        for (String s: availableTimeZones) {
            formattedTimeZones.add(new TimeZoneOption(s));
        }
        TimeZoneOption nowInZoneOption = TodoDisplayHelper.nowInDeviceZone();
        for (TimeZoneOption timeZoneOption: formattedTimeZones) {
            if (timeZoneOption.equals(nowInZoneOption)) {
                return timeZoneOption;
            }
        }
        for (TimeZoneOption timeZoneOption: formattedTimeZones) {
            if (timeZoneOption.getDaylightName().equals(nowInZoneOption.getDaylightName())) {
                return timeZoneOption;
            }
        }
        for (TimeZoneOption timeZoneOption: formattedTimeZones) {
            if (timeZoneOption.getOffset() == nowInZoneOption.getOffset()) {
                return timeZoneOption;
            }
        }
        return null;
    }


    /**
     * Apply the data objects to the appropriate fragments.
     * This method may be called while loading, so check if fragments are added.
     *
     * @param tasks The task data.
     * @param timeZoneSettings The timezone settings information.
     */
    private void applyData(BindOptions tasks, TimeZoneSettings timeZoneSettings) {
        // Null tasks hide the navigation bar. Non-null tasks are bound to the task fragment when
        // it is attached, and the pending deep link is opened at most once.
        if (tasks != null) {
            // The bar is shown only with view rights plus assigned tasks or care companion
            // enrollment; the time-zone check runs only on this same path.
            if (TodoDisplayHelper.canViewAssignedTasks(getPatientContext()) && (tasks.hasAssignedTasks() || isCareCompanionPatient()) && bottomNavigation != null) {
                bottomNavigation.setVisibility(View.VISIBLE);
                handleTimeZoneChange(timeZoneSettings);
            }
            // applyData can run from onCreateView, getTaskData or the load callback, so the task
            // fragment may not be attached yet.
            if (taskFragment != null && taskFragment.isAdded()) {
                taskFragment.setTaskData(tasks);

                // Both deep-link keys must be present; the flag stops later reloads from reopening
                // the same link.
                if (getArguments() != null
                        && getArguments().containsKey(deepLinkTaskId)
                        && getArguments().containsKey(deepLinkTaskInstant)
                        && !deepLinkHandled) {
                    taskFragment.openDeepLink(getArguments().getString(deepLinkTaskId), getArguments().getString(deepLinkTaskInstant));
                    deepLinkHandled = true;
                }
            }
        } else if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * Creates and configures the child fragments needed by this fragment.
     */
    private void setupChildFragments() {
        // Remove any leftover future and overdue task fragments.
        FragmentManager supportManager = getFragmentManager();
        // This pass uses the fragment manager that holds this fragment, not the child manager. It
        // removes any fragments with the two listed tags and, only when something was removed,
        // commits and pops the back stack.
        if (supportManager != null) {
            FragmentTransaction deprecationTransaction = supportManager.beginTransaction();

            Fragment futureFragment = supportManager.findFragmentByTag("ToDo.tasks.ToDoFutureTaskFragment");
            if (futureFragment != null) {
                deprecationTransaction.remove(futureFragment);
            }

            Fragment overdueFragment = supportManager.findFragmentByTag("ToDo.tasks.ToDoOverdueTaskFragment");
            if (overdueFragment != null) {
                deprecationTransaction.remove(overdueFragment);
            }

            if (!deprecationTransaction.isEmpty()) {
                deprecationTransaction.commit();
                supportManager.popBackStack();
            }
        }

        // Each child is first looked up by tag, so instances restored after recreation are reused
        // instead of being added a second time.
        FragmentManager childManager = getChildFragmentManager();
        FragmentTransaction transaction = childManager.beginTransaction();

        // Find the data holder or create it with the patient context.
        dataFragment = (ToDoDataFragment)childManager.findFragmentByTag("ToDo.tasks.ToDoDataFragment");
        if (dataFragment == null) {
            dataFragment = ToDoDataFragment.newInstance(getPatientContext());
        }
        if (!dataFragment.isAdded()) {
            // Added without a container: the data fragment has no view and only holds and loads
            // data.
            transaction.add(dataFragment, "ToDo.tasks.ToDoDataFragment");
        }

        // Find the task fragment or create it with the patient context.
        taskFragment = (ToDoTaskFragment)childManager.findFragmentByTag("ToDo.tasks.ToDoTaskFragment");
        if (taskFragment == null) {
            taskFragment = ToDoTaskFragment.newInstance(getPatientContext());
        }
        if (!taskFragment.isAdded()) {
            transaction.add(R.id.wp_todo_fragment, taskFragment, "ToDo.tasks.ToDoTaskFragment");
        }

        // The changes tab and the progress fragments are created only when assigned tasks can be
        // viewed; otherwise changeFragment and both progress fields stay null.
        if (TodoDisplayHelper.canViewAssignedTasks(getPatientContext())) {

            changeFragment = (ChangesFragment) childManager.findFragmentByTag("ToDo.tasks.ToDoChangeFragment");
            if (changeFragment == null) {
                changeFragment = ChangesFragment.newInstance(getPatientContext());
            }
            if (!changeFragment.isAdded()) {
                transaction.add(R.id.wp_todo_changes_fragment, changeFragment, "ToDo.tasks.ToDoChangeFragment");
            }

            // Check if we need to show the Progress Tab
            if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
                // Recomputed here from the same organization feature that onCreate reads.
                progressFeatureEnabled = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.TO_DO_PROGRESS);
            }
            if (progressFeatureEnabled) {
                progressDataFragment = (ProgressDataFragment) childManager.findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                if (progressDataFragment == null) {
                    progressDataFragment = ProgressDataFragment.newInstance(getPatientContext());
                }
                if (!progressDataFragment.isAdded()) {
                    transaction.add(progressDataFragment, "ToDo.progress.ToDoProgressDataFragment");
                }

                progressFragment = (ProgressFragment) childManager.findFragmentByTag("ToDo.tasks.ToDoProgressFragment");
                if (progressFragment == null) {
                    progressFragment = ProgressFragment.newInstance(getPatientContext());
                }
                if (!progressFragment.isAdded()) {
                    transaction.add(R.id.wp_todo_progress_fragment, progressFragment, "ToDo.tasks.ToDoProgressFragment");
                }
            }
        }

        if (!transaction.isEmpty()) {
            // commitNow adds the children synchronously, so they are attached before onCreateView
            // runs applyData, which checks taskFragment.isAdded().
            transaction.commitNow();
        }
    }

    /**
     * Get the alert counts from the tasks and changes and update the values in the tab bar.
     */
    private void updateAlertCounts() {
        // Sums alert counts by type: task and health reminder alerts feed the tasks badge,
        // task-change alerts feed the changes badge, and other types are ignored. For example,
        // task 2, health reminder 1 and changes 4 give badges of 3 and 4.
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().getAlerts() != null) {
            int taskAlertCount = 0;
            int changeAlertCount = 0;
            for (IPEAlert alert : getPatientContext().getPatient().getAlerts()) {
                if (alert.getType() == IPEAlert.PEAlertType.ALERT_TYPE_TASK || alert.getType() == IPEAlert.PEAlertType.ALERT_TYPE_HEALTH_REMINDER) {
                    taskAlertCount += alert.getCount();
                } else if (alert.getType() == IPEAlert.PEAlertType.ALERT_TYPE_TASK_CHANGES) {
                    changeAlertCount += alert.getCount();
                }
            }
            // bottomNavigation is assigned in onCreateView before the first call here and before
            // the receiver is registered; the progress tab never gets a badge.
            bottomNavigation.setBadgeCount(ToDoTab.TODO_ACTIVITY.getValue(), taskAlertCount);
            bottomNavigation.setBadgeCount(ToDoTab.TODO_CHANGES_ACTIVITY.getValue(), changeAlertCount);
        }
    }

    @Override
    public void onSummaryError(WebServiceFailedException error) {
        // Summary errors are forwarded unchanged to the changes tab.
        changeFragment.onSummaryError(error);
    }

    @Override
    public void onSummaryLoaded(ServiceResponses.ToDoChanges result) {
        changeFragment.onSummaryLoaded(result);
        // Add-task enablement depends on whether there are changes today, so it is recomputed
        // after every summary load.
        updateTaskAddState();
    }

    @Override
    public void onTasksLoaded(BindOptions tasks, TimeZoneSettings timeZoneSettings) {
        applyData(tasks, timeZoneSettings);
    }

    @Override
    public void onTasksFailed() {
        // The error is always shown. If the patient cannot view assigned tasks, the banner dialog
        // is closed first and the whole activity is finished.
        taskFragment.showLoadError();

        // Close the view when assigned tasks can't be viewed
        if (!TodoDisplayHelper.canViewAssignedTasks(getPatientContext())) {
            if (alertDialog != null && alertDialog.get() != null && alertDialog.get().isShowing()) {
                alertDialog.get().dismiss();
            }
            getActivity().finish();
        }
    }

    /**
     * Helper function to consistent enablement of the + button in the task constructor.
     */
    public void updateTaskAddState() {
        // Adding is enabled only when the task fragment allows it and a changes fragment exists
        // with no changes today. Without view rights changeFragment is null, so the add button
        // stays disabled.
        if (taskFragment != null) {
            boolean defaultAccessConditions = taskFragment.canAddTasks()
                    && (changeFragment != null && !changeFragment.hasChangesToday());
            taskFragment.setAddTaskEnabled(defaultAccessConditions);
        }
    }

    /**
     * Passes the pending refresh flag to the data fragment.
     * @param isLoading the pending refresh flag
     */
    public void setLoadingState(boolean isLoading) {
        // Forwards the pending-refresh flag; with no data fragment the call does nothing, and
        // hasPendingUpdates then reports false.
        if (dataFragment != null) {
            dataFragment.setPendingRefresh(isLoading);
        }
    }

    public void setAutoRefresh(boolean autoRefresh) {
        // Forwards the force-reload flag; isRefreshing reads the same flag back and reports false
        // with no data fragment.
        if (dataFragment != null) {
            dataFragment.setForceReload(autoRefresh);
        }
    }

    public boolean hasPendingUpdates() {
        return dataFragment != null && dataFragment.isPendingRefresh();
    }

    public boolean isRefreshing() {
        return dataFragment != null && dataFragment.getForceReload();
    }

    /**
     * Get the task response that was loaded from server, applying it to the child fragments when it is not loading
     * @return BindOptions The task response, null if the dataFragment is not created
     */
    public BindOptions getTaskData() {
        // Besides returning the list, this re-applies it to the child fragments, but only when the
        // data fragment is not mid-load.
        if (dataFragment != null && !dataFragment.isTaskLoading()) {
            applyData(dataFragment.getTaskList(), dataFragment.getResponseInfo());
        }
        return dataFragment != null ? dataFragment.getTaskList() : null;
    }

    /**
     * Whether the tasks tab should be shown, depending on the current tab and whether tasks will be shown under the tab.
     * @return `true` if the To Do tab has assigned tasks (if the To Do tab is currently displayed), `false` otherwise.
     */
    public boolean shouldShowTasksTab() {
        // Returns false without assigned tasks unless the patient is care companion enrolled, and
        // false when the patient has none of the three task rights.
        final boolean hasAssignedTasks = dataFragment != null && dataFragment.getTaskList() != null && dataFragment.getTaskList().hasAssignedTasks();
        if (!hasAssignedTasks && !isCareCompanionPatient()) {
            return false;
        }

        if (!TodoDisplayHelper.canActOnAssignedTasks(getPatientContext()) &&
                !TodoDisplayHelper.canViewAssignedTasks(getPatientContext()) &&
                !TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext())) {
            return false;
        }

        // Admitted patients outside the ED get the tab whenever assigned tasks exist, whatever tab
        // is current. Others get it only while the tasks tab is current; for example, an ED
        // patient on the changes tab gets false.
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isAdmitted() && !getPatientContext().getPatient().isInED()) {
            return hasAssignedTasks;
        } else {
            return currentTab == ToDoTab.TODO_ACTIVITY;
        }
    }

    /**
     * Open the reminder settings, caching the task list and notification time zone for it
     */
    public void openSettings() {
        // The task list and notification zone are cached under patient-scoped keys before launch;
        // the content is hidden from accessibility, and onHostResult turns it back on.
        if (componentHost != null && componentHost.get() != null) {
            BindOptions bindOptions = dataFragment.getTaskList();
            TimeZoneSettings timeZoneSettings = dataFragment.getResponseInfo();
            ScopedCache.put("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", bindOptions, getPatientContext().getPatient().getIdentifier());
            ScopedCache.put("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", timeZoneSettings.getNotificationTimeZone(), getPatientContext().getPatient().getIdentifier());

            setContentAccessible(false);
            Fragment fragment;
            // The organization feature picks the reminder host or the schedule host; onHostResult
            // has cases for both host types.
            if (getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYC3_NOTIFICATION_SETTINGS)) {
                fragment = ManageReminderHostFragment.newInstance(getPatientContext());
            } else {
                fragment = ManageScheduleHostFragment.newInstance(getPatientContext());
            }
            fragment.setTargetFragment(this, 0);
            componentHost.get().launchComponentFragment(fragment, NavigationType.DRILLDOWN);
        }
    }

    /**
     * Navigate to the To Do Task Detail Screen for a new patient created task.
     */
    public void openTaskDetail() {
        if (componentHost == null || componentHost.get() == null || getPatientContext() == null) {
            return;
        }
        // The task fragment is marked inactive before the detail screen opens for a new
        // patient-created task with a fresh ReminderSchedule.
        taskFragment.setActive(false);
        Fragment taskDetailFragment = ToDoTaskDetailFragment.newInstance(getPatientContext(), new PatientCreatedTask(new ReminderSchedule()));
        taskDetailFragment.setTargetFragment(this, 0);
        componentHost.get().launchComponentFragment(taskDetailFragment, NavigationType.DRILLDOWN);
    }


    /**
     * Whether the loaded time zone data is current.
     * @return true when there is no data fragment, otherwise the data fragment's cache state.
     */
    public boolean isTimeZoneCurrent() {
        // True with no data fragment, otherwise true only when the data came from cache;
        // handleTimeZoneChange uses it to choose between the dialog and the toast.
        return dataFragment == null || dataFragment.isFromCache();

    }

    /**
     * Reload the changes summary
     */
    public void refreshData() {
        // Reloads only the changes summary, not the task list.
        dataFragment.reloadSummary();
    }

    @Override
    public boolean isComplete() {
        // The progress provider methods below all read from progressDataFragment, which exists
        // only when the progress feature and view rights were present during setup.
        return progressDataFragment.isComplete();
    }

    @Nullable
    @Override
    public String takeError(ProgressFragment.ProgressRange range) {
        return progressDataFragment.takeError(range);
    }

    @Nullable
    @Override
    public int getTotal(Task.TaskCategory category) {
        return progressDataFragment.getTotal(category);
    }

    @Override
    public ServiceResponses.ProgressData getResult(ProgressFragment.ProgressRange range) {
        return progressDataFragment.getResult(range);
    }

    /**
     * Hides or restores the tab content and navigation for accessibility services.
     * @param accessible: true/false
     */
    public void setContentAccessible(boolean accessible) {
        // False hides the three tab containers and the navigation bar, including their
        // descendants, from accessibility services; true restores automatic importance. Missing
        // views are skipped, and a missing navigation bar ends the method.
        if (accessible) {
            if (tasksLayout != null) {
                tasksLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (changesLayout != null) {
                changesLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (progressLayout != null) {
                progressLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (bottomNavigation == null) {
                return;
            }
            bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            if (tasksLayout != null) {
                tasksLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (changesLayout != null) {
                changesLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (progressLayout != null) {
                progressLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (bottomNavigation == null) {
                return;
            }
            bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The title is reset before anything else, even when the task fragment is missing. Codes
        // 2, 3, 1001 and 1002 refresh on any result other than cancel, while code 1 refreshes only
        // on RESULT_OK. For example, RESULT_FIRST_USER refreshes for code 2 but not for code 1.
        getActivity().setTitle(getString(R.string.wp_todo_title));
        if (taskFragment == null) {
            return;
        }
        boolean needUpdateState = false;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && dataFragment != null) {
                    needUpdateState = true;
                    dataFragment.refresh();
                    taskFragment.showRefreshing();
                }
                break;
            case 2:
                if (resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    needUpdateState = true;
                    dataFragment.refresh();
                    taskFragment.showRefreshing();
                }
                break;
            case 3:
            case 1001:
            case 1002:
                if (resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    needUpdateState = true;
                    dataFragment.refresh();
                    taskFragment.showRefreshing();
                }
                break;
            case 1003:
                if (resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    // This result refreshes after a 2000 ms delay on the main thread rather than at
                    // once. Alerts are invalidated inside the delayed task, so needUpdateState stays
                    // false here. onDestroy drops the task if it has not run yet.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads the dataFragment field when it runs, not when it
                            // is posted.
                            dataFragment.refresh();
                            dataFragment.reloadSummary();
                            TodoDisplayHelper.invalidateAlertsForPatient(getContext());
                        }
                    }, 2000);
                    taskFragment.showRefreshing();
                }
                break;
            case 1004:
                // Code 1004 refreshes the tasks and the summary whatever the result code is.
                if (dataFragment != null) {
                    dataFragment.refresh();
                    dataFragment.reloadSummary();
                    taskFragment.showRefreshing();
                    needUpdateState = true;
                }
                break;
            default:
                break;
        }
        // Alerts are invalidated once, after the switch, for each branch that set the flag.
        if (needUpdateState) {
            TodoDisplayHelper.invalidateAlertsForPatient(getContext());
        }
    }

    @Override
    public void onHostResult(TodoConstants.HostType hostType, TodoConstants.DialogResult dialogResult, Intent resultIntent) {
        // Restores accessibility hidden by openSettings before anything else, even when the task
        // fragment is missing.
        getActivity().setTitle(getString(R.string.wp_todo_title));
        setContentAccessible(true);

        if (taskFragment == null) {
            return;
        }
        boolean needUpdateState = false;
        switch (hostType) {
            case PATIENT_CREATED_TASK:
            case MANAGE_REMINDER_HOST:
            case MANAGE_REMINDER_SCHEDULE_HOST:
                // On OK the flag is set before the null check, so alerts are invalidated even when
                // no data fragment exists to refresh.
                if (dialogResult == TodoConstants.DialogResult.OK) {
                    needUpdateState = true;
                    if (dataFragment != null) {
                        dataFragment.refresh();
                        taskFragment.showRefreshing();
                    }
                }
                break;
            case MEDS_BUCKET_TASK_HOST:
                if (dialogResult == TodoConstants.DialogResult.OK) {
                    // The medication bucket result is merged into the loaded list locally and
                    // re-bound without a server reload; this path does not invalidate alerts.
                    MedicationBucket scheduleOfTheBucket = MedsBucketTaskHostFragment.getDataFromIntent(resultIntent);
                    if (scheduleOfTheBucket != null && dataFragment != null && dataFragment.getTaskList() != null) {
                        dataFragment.getTaskList().updateMedicationBucket(scheduleOfTheBucket);
                        taskFragment.setTaskData(dataFragment.getTaskList());
                    }
                }
                break;
            default:
                break;
        }
        if (needUpdateState) {
            TodoDisplayHelper.invalidateAlertsForPatient(getContext());
        }
    }

    /**
     * Marks a change as viewed on the server. Only a successful result invalidates alerts; errors
     * are ignored and leave the alerts unchanged.
     */
    public void updateTaskRemote(ChangeRecord changeRecord) {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        ToDoServiceProvider.getService().putViewedToDoChange(getPatientContext(), changeRecord.getChangeId(), changeRecord.getChangeDate())
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse result) {
                        if (result.isSuccess()) {
                            TodoDisplayHelper.invalidateAlertsForPatient(getContext());
                        }
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {

            }
        }).run();
    }

    /**
     * Attach the host to the context.
     * @param context The context to attach to.
     */
    @Override
    public void onAttach(Context context) {
        // The host must implement IComponentHost or the attach fails with a RuntimeException; only
        // a weak reference to it is kept.
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = new WeakReference<>((IComponentHost)context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Feature flags are read before setupChildFragments, which gates the progress fragments;
        // time-zone customization is only read here.
        super.onCreate(savedInstanceState);

        // Check if we need to show the Progress Tab
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            progressFeatureEnabled = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.TO_DO_PROGRESS);
            timeZoneCustomizationEnabled = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        }

        setupChildFragments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view in order: tab, restored flags, theme, containers, visibility, tabs,
        // badges, receiver, banner and then any data already loaded.
        View v = inflater.inflate(R.layout.wp_todo_fragment, container, false);

        // If no tab is selected yet, read it from the arguments
        if (currentTab == ToDoTab.UNKNOWN) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(tabKey)) {
                currentTab = ToDoTab.fromInt(args.getInt(tabKey, ToDoTab.TODO_ACTIVITY.getValue()));
            }
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(hasCheckedTimeZoneFlag)) {
            timeZoneAlertShown = savedInstanceState.getBoolean(hasCheckedTimeZoneFlag, false);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(hasDisplayedAdmissionBanner)) {
            alertShown = savedInstanceState.getBoolean(hasDisplayedAdmissionBanner, false);
        }

        bottomNavigation = v.findViewById(R.id.wp_bottom_navigation);
        // The theme tints the navigation bar and colors the main background only when the
        // organization supplies one.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
            bottomNavigation.setTintColor(getPatientContext().getOrganization().getTheme().getTintColor());
            v.findViewById(R.id.wp_main).setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }

        tasksLayout = v.findViewById(R.id.wp_todo_fragment);
        changesLayout = v.findViewById(R.id.wp_todo_changes_fragment);
        if (progressFeatureEnabled) {
            progressLayout = v.findViewById(R.id.wp_todo_progress_fragment);
        }

        switch (currentTab) {
            case TODO_ACTIVITY:
                tasksLayout.setVisibility(View.VISIBLE);
                if (progressFeatureEnabled) {
                    progressLayout.setVisibility(View.INVISIBLE);
                }
                changesLayout.setVisibility(View.INVISIBLE);
                break;
            case TODO_CHANGES_ACTIVITY:
                tasksLayout.setVisibility(View.INVISIBLE);
                if (progressFeatureEnabled) {
                    progressLayout.setVisibility(View.INVISIBLE);
                }
                changesLayout.setVisibility(View.VISIBLE);
                break;
            case TODO_PROGRESS_ACTIVITY:
                // Without the progress feature this case falls through to default, so a progress
                // request shows tasks instead.
                if (progressFeatureEnabled) {
                    tasksLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    changesLayout.setVisibility(View.INVISIBLE);
                    break;
                }
            default:
                tasksLayout.setVisibility(View.VISIBLE);
                if (progressFeatureEnabled) {
                    progressLayout.setVisibility(View.INVISIBLE);
                }
                changesLayout.setVisibility(View.INVISIBLE);
                // UNKNOWN, and progress without the feature, both end up on the tasks tab with
                // currentTab corrected to match.
                currentTab = ToDoTab.TODO_ACTIVITY;
                break;
        }

        List<BottomNavigationView.TabItem> menuTabs = new ArrayList<>();
        menuTabs.add(new BottomNavigationView.TabItem(ToDoTab.TODO_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_general_task),
                getContext().getString(R.string.wp_todo_tasks_title), 0));
        if (progressFeatureEnabled) {
            menuTabs.add(new BottomNavigationView.TabItem(ToDoTab.TODO_PROGRESS_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_progress_tab_bar),
                    getContext().getString(R.string.wp_todo_progress_title), 0));
        }
        menuTabs.add(new BottomNavigationView.TabItem(ToDoTab.TODO_CHANGES_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_changes_tab_bar),
                getContext().getString(R.string.wp_todo_changes_title), 0));
        bottomNavigation.setTabs(menuTabs, currentTab.getValue());

        // Setup Notification Count
        updateAlertCounts();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertInvalidatedReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));

        bottomNavigation.setListener(this);

        // The container view is only checked for null; the banner itself is an alert dialog.
        showAdmissionBanner(v.findViewById(R.id.wp_todo_container));

        // Tasks may have loaded before this view existed, so whatever the data fragment already
        // holds is applied now.
        applyData(dataFragment.getTaskList(), dataFragment.getResponseInfo());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending 1003 refresh so it cannot run after destruction, then unregisters the
        // badge receiver.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertInvalidatedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both one-time flags so the time-zone check and the banner are not repeated after
        // recreation.
        outState.putBoolean(hasCheckedTimeZoneFlag, timeZoneAlertShown);
        outState.putBoolean(hasDisplayedAdmissionBanner, alertShown);
    }

    @Override
    public void trackEvent(String event, String instant) {
        // Viewed-instance events are recorded by the data fragment.
        dataFragment.markInstanceViewed(event, instant);
    }

    @Override
    public void refresh() {
        // Refresh requests from the progress tab go only to the progress data holder.
        progressDataFragment.refresh();
    }

    public void setTaskGroups(List<TaskInstance> instances) {
        // Task instances reported as viewed are passed on to the data fragment.
        dataFragment.reportTasksViewed(instances);
    }

    @Override
    public void onDataLoaded(boolean ltr, ProgressFragment.ProgressRange range) {
        // Progress load results are forwarded from the progress data holder to the progress tab.
        progressFragment.onDataLoaded(ltr, range);
    }

    @Override
    public void onDataError(boolean offset, ProgressFragment.ProgressRange range) {
        progressFragment.onDataError(offset, range);
    }

    @Override
    public Hashtable<Task.TaskCategory, Integer> getTotals() {
        // Category totals come from the task data fragment, not from the progress data holder.
        return dataFragment.getTaskCounts();
    }
}
