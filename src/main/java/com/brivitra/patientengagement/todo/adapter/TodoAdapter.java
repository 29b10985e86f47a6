package com.brivitra.patientengagement.todo.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IEducationWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.EmptyModel;
import com.brivitra.patientengagement.todo.models.FutureItem;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.MedicationGroup;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.ToDoItem;
import com.brivitra.patientengagement.todo.models.ToDoItem2;
import com.brivitra.patientengagement.todo.models.ServiceResponses.DeleteTaskResponse;
import com.brivitra.patientengagement.todo.models.ServiceResponses.TaskInstanceList;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This recycler adapter handles construction and binding of unique cell types, responding to user interaction such as
 * cell button press.
 */
public class TodoAdapter extends RecyclerView.Adapter implements TodoCellViewHolder.TodoCellListener {

    /// Calculated row types
    public enum CellType {
        CELL_STATUS_COMPLETED(0),
        CELL_ACTION_ONE(1),
        CELL_ACTION_TWO(2),
        CELL_ACTION_NONE(3),
        CELL_FUTURE(4),
        CELL_HEADER(5),
        CELL_DAY_COMPLETE(6),
        CELL_MEDS_BUCKET(7),
        CELL_FOOTER(8),
        CELL_ACTION_PROGRESS(9),
        CELL_ACTION_PROGRESS_COMPLETED(10),
        /**
         * The link types use values from 100 up, so they never overlap the regular cell types 0 to
         * 10.
         */
        CELL_LINK_OVERDUE(101),
        CELL_LINK_FUTURE(102),
        CELL_LINK_CURRENT(100),
        CELL_UNKNOWN(-1);

        private final int _value;
        CellType(int value) { _value = value; }
        public int getIntegerValue() { return _value; }

        /**
         * Scans all values and returns CELL_UNKNOWN when no type carries the given integer.
         */
        public static CellType fromIntegerValue(int value) {
            CellType result = CELL_UNKNOWN;

            for (CellType opt : CellType.values()) {
                if (opt.getIntegerValue() == value) {
                    result = opt;
                    break;
                }
            }

            return result;
        }
    }

    /// Actions the hosting fragment performs on behalf of the adapter
    interface AdapterActions {
        void setRefreshEnabled(boolean enabled);
        void moveToFuture();
        void moveToOverdue();
        int getFutureIndex();
        int getOverdueIndex();
    }

    /// Listener on the fragment so the fragment is alerted when task data changes
    interface ChangeListener {
        void onTasksChanged();
    }

    /// Flag to determine appearance of completed tasks
    private boolean completedVisible;
    /// Flag to determine appearance of future tasks
    private boolean futureVisible;
    /// Flag to determine appearance of next day summary meds
    private boolean medsVisible;
    /// Flag to determine appearance of overdue first view
    private boolean overdueVisible;
    /// Flag to determine use of footers and link back cells
    private boolean footerVisible;

    /// The listener to alert the host component of row changes
    private ChangeListener changeListener;
    /// The hosting ui
    private final Fragment fragment;
    /// Patient context for internal components
    private PatientContext patientContext;
    /// Interface listener for host fragment actions
    private AdapterActions actionListener;
    /// A weak parent reference to launch the MAR component
    private final WeakReference<IComponentHost> hostRef;
    /// The source of data
    private BindOptions dataSource;
    /// Current fragment holder reference
    private WeakReference<Fragment> hostFragmentRef;

    /**
     * Constructor for adapter which configures a data source, patient context, and container for sub component launch
     * in the case that a detail hosting fragment is required.
     * @param host Hosting fragment for sub components
     * @param patientContext Current session patient context
     * @param completedVisible True if the completed items should be visible
     * @param futureVisible True if the future item type is visible
     * @param medsVisible True if the MAR cells are merged
     * @param footerVisible True if add'l date context is required
     *
     */
    public TodoAdapter(final IComponentHost host, final Fragment fragment, final PatientContext patientContext, final boolean completedVisible, final boolean futureVisible, final boolean medsVisible, final boolean overdueVisible, final boolean footerVisible) {
        // The component host is held weakly so the adapter does not keep it alive.
        this.hostRef = new WeakReference<>(host);
        this.fragment = fragment;
        this.patientContext = patientContext;
        // These five flags are passed into every data source call and together decide which rows
        // exist and at which index. After changing one, the data source must be refreshed and the
        // whole list notified.
        this.completedVisible = completedVisible;
        this.futureVisible = futureVisible;
        this.medsVisible = medsVisible;
        this.overdueVisible = overdueVisible;
        this.footerVisible = footerVisible;
    }

    /**
     * When changes from the data source are made, this function should be called to ensure that any added, removed,
     * or modified items generate the notifications.
     *
     * @param changeIndex The index of the cell that has changed.
     * @param previousProgressIndex The starting index of the day complete cell if it exists.
     * @param nextProgressIndex The ending index of the day complete cell if it exists.
     * @param appearanceChanged True if the task was removed from the list as a result of status change.
     * @param appearanceIndex Index for appearance notification.
     */
    private void notifyChangesAfterUpdate(int changeIndex, int previousProgressIndex, int nextProgressIndex, boolean appearanceChanged, int appearanceIndex) {
        // A task's status change can make the day-complete row appear or disappear. A progress
        // index that goes from -1 to a real index counts as added, and the reverse counts as
        // removed. Any other pair of values, including two real indices, counts as neither.
        boolean hasAdded = previousProgressIndex == -1 && nextProgressIndex != -1;
        boolean hasRemoved = previousProgressIndex != -1 && nextProgressIndex == -1;
        // The appearance removal is reported before the changed row, so the indices that follow
        // refer to the list after that row has gone.
        if (appearanceIndex != -1) {
            notifyItemRemoved(appearanceIndex);
        }
        if (appearanceChanged) {
            if (hasAdded) {
                // status removed from view and day item is added.
                notifyItemChanged(changeIndex);
            } else {
                if (hasRemoved) {
                    // status added to view and day item is removed.
                    notifyItemRemoved(previousProgressIndex);
                }
                notifyItemRemoved(changeIndex);
            }
        } else {
            // The task row stays visible here, so its index shifts by one when a progress row is
            // inserted or removed. For example, with changeIndex 4 and a progress row inserted at
            // 2, row 2 is inserted and then row 5 is refreshed.
            if (hasAdded) {
                // status added to view and day item is added.
                notifyItemInserted(nextProgressIndex);
                changeIndex++;
            } else if (hasRemoved) {
                // status removed from view and day item is removed.
                notifyItemRemoved(previousProgressIndex);
                changeIndex--;
            }
            notifyItemChanged(changeIndex);
        }
    }

    /**
     * Post-action for a task status change that notifies the list of the affected rows.
     *
     * @param index The index in the list of the task to change
     * @param status The new status of the task
     */
    private void refreshAfterTaskChange(int index, Task.TaskCompletionStatus status) {
        // The progress row is looked up before and after the change so that
        // notifyChangesAfterUpdate can tell whether the day-complete row came or went. A fresh
        // TaskProgressItem is passed as the lookup key.
        int previousProgressIndex = dataSource.getProgressIndex(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, new TaskProgressItem());
        final ToDoItem2 item = dataSource.getRowAt(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, index);
        final Date date = dataSource.getDateFor(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, item);
        int appearanceIndex = dataSource.getIndexForDate(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, date);

        final boolean appearanceChanged = dataSource.isStatusChangeVisible(item, completedVisible, status);

        if (-1 == dataSource.getIndexForDate(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, date)) {
            appearanceIndex = appearanceIndex;
        } else {
            appearanceIndex = -1;
        }

        int nextProgressIndex = dataSource.getProgressIndex(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, new TaskProgressItem());


        // The fragment hears about the change before the row notifications are sent.
        if (changeListener != null) {
            changeListener.onTasksChanged();
        }

        notifyChangesAfterUpdate(index, previousProgressIndex, nextProgressIndex, appearanceChanged, appearanceIndex);
    }

    /**
     * Save the modified task status to the server asynchronously, and changes to the local cache of items. If the
     * operation fails, undo is yielded for the task.
     * @param index The index in the list of the task to modify
     * @param task The task instance being modified
     * @param newStatus The new state of the task
     * @param showToasts True to show network error toasts
     */
    private void saveTaskStatus(int index, final TaskInstance task, final Task.TaskCompletionStatus newStatus, final boolean showToasts) {
        if (patientContext == null || patientContext.getPatient() == null) {
            return;
        }

        // The status is captured before any row update so that a failed or rejected save can
        // restore it exactly.
        final Task.TaskCompletionStatus originalStatus = task.getStatus();

        // The update is optimistic. Rows are updated at once, before the server answers, and are
        // rolled back by revertTaskStatus if the save fails.
        refreshAfterTaskChange(index, newStatus);

        if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            // The host fragment is looked up now, while this fragment is attached. It is held
            // weakly so that the pending callback does not keep it alive.
            hostFragmentRef = new WeakReference<>(fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment"));
        }
        ToDoServiceProvider.getService().putTaskStatus(patientContext, task.getDetails().getTaskId(), task.getInstant(), (int)newStatus.getLongValue(), 0)
                .setCompleteListener(new OnWebServiceCompleteListener<DeleteTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(final DeleteTaskResponse response) {
                        if (response.isSuccess()) {
                            if (hostFragmentRef != null && hostFragmentRef.get() != null) {
                                    final Fragment hostFragment = hostFragmentRef.get();
                                    if (hostFragment != null && hostFragment instanceof ToDoComponentHostFragment) {
                                        TodoDisplayHelper.invalidateAlertsForPatient(hostFragment.getContext());
                                        // The host reloads its data after a 2000 ms delay rather
                                        // than at once.
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                ((ToDoComponentHostFragment) hostFragment).refreshData();
                                            }
                                        }, 2000);
                                        // The progress data fragment is reset only while the host
                                        // is still added, because a detached host's child fragment
                                        // manager cannot be used.
                                        if (hostFragment.isAdded()) {
                                            Fragment dataFrag = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                                            if (dataFrag != null && dataFrag instanceof ProgressDataFragment) {
                                                ((ProgressDataFragment) dataFrag).setComplete(false);
                                            }
                                        }
                                    }
                            }
                            task.setViewed(false);
                            // The list is rebuilt only if the task still has a row under the
                            // current filters.
                            int index = dataSource.getIndexOfTask(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, task);
                            if (index != -1) {
                                notifyDataSetChanged();
                            }
                        } else {
                            // A response that arrives but reports failure is handled the same way
                            // as a transport error.
                            revertTaskStatus(task, originalStatus, showToasts);
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        revertTaskStatus(task, originalStatus, showToasts);
                    }
                })
                .run();


    }

    /**
     * Like {saveTaskStatus} but for medication groups. If the operation fails, undo is yielded for the group.
     * @param index The index in the list of the group to update
     * @param group The medication group to update
     * @param newStatus The status all the tasks will be changed to
     * @param showErrorToasts True to show toasts
     */
    private void saveMedicationStatus(int index, MedicationGroup group, final Task.TaskCompletionStatus newStatus, final boolean showErrorToasts) {
        if (patientContext == null || patientContext.getPatient() == null) {
            return;
        }

        // One update entry is sent per task instance in the group, and every entry carries the
        // same new status.
        List<TaskUpdateResponse> updates = new ArrayList<>();
        for (TaskInstance task : group.getTasks()) {
            TaskUpdateResponse response = new TaskUpdateResponse();
            response.setTaskId(task.getDetails().getTaskId());
            response.setTaskInstant(task.getInstant());
            response.setStatus(newStatus.getLongValue());
            updates.add(response);
        }

        // The original statuses are kept in the same order as group.getTasks(), and the
        // error handler restores them by position. The group's list order must not change while
        // the request is pending.
        final Task.TaskCompletionStatus originalStatuses[] = new Task.TaskCompletionStatus[group.getTasks().size()];
        for (int i = 0; i < group.getTasks().size(); i++) {
            originalStatuses[i] = group.getTasks().get(i).getStatus();
        }

        refreshAfterTaskChange(index, newStatus);

        ToDoServiceProvider.getService().putTaskInstances(patientContext, updates)
                .setCompleteListener(new OnWebServiceCompleteListener<TaskInstanceList>() {
                    @Override
                    public void onWebServiceComplete(TaskInstanceList result) {
                        Fragment dataFrag = null;
                        Fragment hostFragment = null;
                        if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
                            hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                        }
                        if (hostFragment != null && hostFragment instanceof ToDoComponentHostFragment) {
                            TodoDisplayHelper.invalidateAlertsForPatient(((ToDoComponentHostFragment)hostFragment).getContext());
                            dataFrag = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                        }
                        if (dataFrag != null && dataFrag instanceof ProgressDataFragment) {
                            ((ProgressDataFragment) dataFrag).setComplete(false);
                        }

                        for (TaskInstance task : group.getTasks()) {
                            task.setViewed(false);
                        }

                        // The request may succeed for some tasks and fail for others. Successful
                        // entries keep their optimistic status. Failed entries take the status
                        // code from the response, matched to their task by both task id and
                        // instant. No toast is shown for a partial failure.
                        for (TaskUpdateResponse response : result.getUpdates()) {
                            if (response.isSuccess()) {
                                continue;
                            }

                            for (TaskInstance task : group.getTasks()) {
                                if (task.getDetails().getTaskId().equals(response.getTaskId()) && task.getInstant().equals(response.getTaskInstant())) {
                                    task.setStatus(Task.TaskCompletionStatus.fromLongValue(response.getStatusCode()));
                                }
                            }
                        }
                        int index = dataSource.getIndexOfGroup(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, group);
                        if (index != -1) {
                            notifyDataSetChanged();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        // On a transport error, every task in the group is restored to the status
                        // it had before the save.
                        for (int i = 0; i < group.getTasks().size(); i++) {
                            TaskInstance task = group.getTasks().get(i);
                            task.setViewed(false);
                            task.setStatus(originalStatuses[i]);
                        }
                        dataSource.refresh();
                        notifyDataSetChanged();
                        if (showErrorToasts) {
                            ToastUtil.makeText(fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .run();
    }

    /**
     * Action triggered by user interaction to launch echeckin component for an appointment.
     * @param appt The appointment object to launch
     */
    private void startEcheckin(Appointment2 appt) {
        IAppointmentComponentAPI apptApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);

        if (apptApi != null && !StringUtils.isNullOrWhiteSpace(appt.getCsn())) {
            Intent intent = apptApi.getEcheckinActivityIntent(patientContext, fragment.getContext(), appt.getActiveComponentCsn());
            if (intent != null) {
                // Request code 3 marks e-check-in results for the parent fragment.
                fragment.getParentFragment().startActivityForResult(intent, 3);
            }
        }
    }

    /**
     * Action triggered by user interaction to launch a task (not MAR related) from the list.
     * @param task The task instance to open
     */
    private void openTaskAction(TaskInstance task) {
        // Tasks with no details or no category are ignored. Categories other than the three below
        // launch nothing but still reset the progress flag after the switch.
        if (task.getDetails() == null || task.getDetails().getCategory() == null) {
            return;
        }

        Intent intent;
        switch (task.getDetails().getCategory()) {
            case EDUCATION: {
                IEducationWebViewComponentAPI eduApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.EducationWebView, IEducationWebViewComponentAPI.class);
                if (eduApi != null && task.getAttachmentId() != null) {
                    intent = eduApi.getEducationActivityIntent(patientContext, fragment.getContext(), task.getAttachmentId(), task.getDetails().getTaskId(), task.getInstant(), task.getDetails().getEducationPoint());
                    if (intent != null) {
                        // Each task category uses its own request code, which the parent fragment
                        // receives back with the activity result.
                        fragment.getParentFragment().startActivityForResult(intent, 1002);
                    }
                }
                break;
            }
            case QUESTIONNAIRE: {
                IQuestionnairesComponentAPI questionnaireApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Questionnaire, IQuestionnairesComponentAPI.class);
                if (questionnaireApi != null) {
                    intent = questionnaireApi.getPatientAssignedQuestionnaireActivityIntent(patientContext, fragment.getContext(), task.getRandomizedImageName(), task.getDetails().getTaskId(), task.getInstant());
                    if (intent != null) {
                        fragment.getParentFragment().startActivityForResult(intent, 1003);
                    }
                }
                break;
            }
            case FLOWSHEET: {
                ITrackMyHealthComponentAPI tmhApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TrackMyHealth, ITrackMyHealthComponentAPI.class);
                if (tmhApi != null) {
                    intent = tmhApi.getTrackMyHealthActivityIntent(patientContext, fragment.getContext());
                    if (intent != null) {
                        fragment.getParentFragment().startActivityForResult(intent, 1004);
                    }
                }
                break;
            }
        }
        if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            Fragment hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (hostFragment != null && hostFragment instanceof ToDoComponentHostFragment) {
                Fragment dataFrag = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                if (dataFrag instanceof ProgressDataFragment) {
                    ((ProgressDataFragment) dataFrag).setComplete(false);
                }
            }
        }
    }

    /**
     * Rollback the status change of a task that failed to persist and refresh the row.
     * @param task The task to roll back
     * @param status The status to restore
     * @param showErrorToasts True to show toasts
     */
    private void revertTaskStatus(TaskInstance task, Task.TaskCompletionStatus status, boolean showErrorToasts) {
        // The status is restored and pushed to the data source before the refresh. Rows are then
        // rebuilt in full, because the restored status can move or reshow the row.
        task.setViewed(false);
        task.setStatus(status);
        dataSource.updateTask(task);
        dataSource.refresh();

        notifyDataSetChanged();

        if (showErrorToasts) {
            ToastUtil.makeText(fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
        }

        if (changeListener != null) {
            changeListener.onTasksChanged();
        }
    }

    /**
     * Show a dialog that alerts the user to contact an organization for a appointment request via contact card
     * @param item The generic tasks to display the contact card for
     */
    private void showContactClinicDialog(ToDoItem item) {
        // The dialog appears only when the item can be scheduled but not cancelled. For any other
        // item, a cell click does nothing.
        if (!item.canCancelSchedule(patientContext) && item.canSchedule(patientContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());

            builder.setTitle(item.getName());
            String message = fragment.getContext().getString(R.string.wp_todo_contact_clinic_for_hm_request_appointment);
            builder.setMessage(message);

            builder.setPositiveButton(R.string.wp_generic_ok, null);
            AlertDialog dialog = builder.show();
            // getButton returns a button only after show(), so the button is styled after the
            // dialog is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            // The user has to dismiss the dialog with its button; a touch outside it does not
            // close it.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Create health advisory model and configure MyChart component to view.
     * @param item The item to create the model from
     * @param componentType The calling action type (view or track folder)
     */
    private void openHealthAdvisory(ToDoItem item, int componentType) {
        Intent intent;
        StringBuilder description = new StringBuilder();
        StringBuilder category = new StringBuilder();
        StringBuilder lastFollowup = new StringBuilder(TodoDisplayHelper.getLastDoneText(item, fragment.getContext()));
        MutableInt followupColorId = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        // The description and lastFollowup builders are filled in here as out parameters before
        // being read below.
        TodoDisplayHelper.getHealthAdvisoryStatus(item,
                fragment.getContext(),
                description,
                category,
                followupColorId,
                lastFollowup);

        IMyChartRefComponentAPI refApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Nothing is launched when the MyChart ref API is not registered or the item has no name.
        if (refApi != null && !StringUtils.isNullOrWhiteSpace(item.getName())) {
            // componentType 2 comes from the second action and tries scheduling first. If the item
            // cannot be scheduled or cancelled, it falls back to the same view that componentType
            // 1 opens.
            if (componentType == 2) {
                if (item.canCancelSchedule(patientContext)) {
                    intent = refApi.getHealthAdvisoryScheduleAppointmentActivityIntent(patientContext,
                            fragment.getContext(),
                            item.getSchedReasonForVisitId(),
                            item.getTopicId());
                    if (intent != null) {
                        fragment.getParentFragment().startActivityForResult(intent, 2);
                    }
                } else {
                    intent = refApi.getHealthAdvisoryActivityIntent(patientContext,
                            fragment.getContext(),
                            item.getTopicId(),
                            description.toString(),
                            lastFollowup.toString(),
                            item.getName());
                    if (intent != null) {
                        fragment.getParentFragment().startActivityForResult(intent, 1);
                    }
                }
            } else if (componentType == 1) {
                intent = refApi.getHealthAdvisoryActivityIntent(patientContext,
                        fragment.getContext(),
                        item.getTopicId(),
                        description.toString(),
                        lastFollowup.toString(),
                        item.getName());
                if (intent != null) {
                    fragment.getParentFragment().startActivityForResult(intent, 1);
                }
            }
        }
    }

    /**
     * Launch the future appointment component.
     * @param appt The appointment to open
     */
    private void openFutureAppointment(Appointment2 appt) {
        IAppointmentComponentAPI appointmentApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (appointmentApi != null) {
            Intent intent = appointmentApi.getFutureAppointmentActivityIntent(patientContext, fragment.getContext(), appt.getCsn(), appt.getOrgInfo().getOrgId());
            if (intent != null) {
                // Request code 1001 marks future appointment results for the parent fragment.
                fragment.getParentFragment().startActivityForResult(intent, 1001);
            }
        }
    }

    /**
     * Create a holder using an inflated cell corresponding to the cell type.
     * @param parent Background for inflation
     * @param viewType Cell identification
     * @return Inflated cell that has been paired with a holder for performance
     */
    public BucketViewHolder createCellViewHolder(ViewGroup parent, int viewType) {

        /// Determine appropriate holder
        BucketViewHolder holder = null;
        CellType type = CellType.fromIntegerValue(viewType);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;
        switch (type) {
            case CELL_STATUS_COMPLETED: {
                view = inflater.inflate(R.layout.wp_todo_cell_completed, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_ACTION_ONE: {
                view = inflater.inflate(R.layout.wp_todo_cell_one_action, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_ACTION_TWO: {
                view = inflater.inflate(R.layout.wp_todo_cell_two_actions, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_ACTION_NONE: {
                view = inflater.inflate(R.layout.wp_todo_cell_no_action, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_ACTION_PROGRESS: {
                view = inflater.inflate(R.layout.wp_todo_cell_progress, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_ACTION_PROGRESS_COMPLETED: {
                view = inflater.inflate(R.layout.wp_todo_cell_progress_completed, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_FUTURE: {
                view = inflater.inflate(R.layout.wp_todo_cell_future, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_MEDS_BUCKET: {
                view = inflater.inflate(R.layout.wp_todo_cell_medsbucket, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_HEADER: {
                view = inflater.inflate(R.layout.wp_todo_day_header, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_DAY_COMPLETE: {
                view = inflater.inflate(R.layout.wp_todo_day_complete, parent, false);
                // The day-complete row gets a WorkProgressViewHolder with no click listener,
                // unlike the other cells.
                holder = new WorkProgressViewHolder(view);
                break;
            }
            case CELL_FOOTER: {
                view = inflater.inflate(R.layout.wp_todo_day_footer, parent, false);
                holder = new TodoCellViewHolder(view, type, this, patientContext);
                break;
            }
            case CELL_LINK_FUTURE:
            case CELL_LINK_OVERDUE:
            case CELL_LINK_CURRENT: {
                view = inflater.inflate(R.layout.wp_todo_cell_link, parent, false);
                // The overdue and future indices are read once, when the holder is created, and
                // are 0 when no action listener is set.
                holder = new LinkViewHolder(view, this, null != actionListener ? actionListener.getOverdueIndex() : 0, null != actionListener ? actionListener.getFutureIndex() : 0);
                break;
            }
        }

        // An unknown view type, including CELL_UNKNOWN, has no case above and fails here with an
        // Error rather than an exception.
        if (holder == null) {
            throw new AssertionError("Unknown cell type!");
        }

        return holder;
    }

    /**
     * Clear all med tasks - persisted via server round trip
     */
    void completeMarItems() {
        // The row count is read once before the loop starts. Only MAR items that are actionable
        // now and still INCOMPLETE are saved, and each is saved by its own request at index i.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Object item = getItem(i);
            if (item == null) {
                continue;
            }

                if (item instanceof TaskInstance) {
                    TaskInstance task = (TaskInstance)item;
                    if (task.isActionableNow() && task.getCategory() == Task.TaskCategory.MAR) {
                        if (task.getStatus() == Task.TaskCompletionStatus.INCOMPLETE) {
                            saveTaskStatus(i, task, Task.TaskCompletionStatus.COMPLETED, true);
                        }
                    }
                } else if (item instanceof MedicationGroup) {
                    MedicationGroup group = (MedicationGroup)item;
                if (group.isActionable() && group.getDetails().getCategory() == Task.TaskCategory.MAR) {
                        if (group.getStatus() == Task.TaskCompletionStatus.INCOMPLETE) {
                        saveMedicationStatus(i, group, Task.TaskCompletionStatus.COMPLETED, true);
                    }
                }
            }
        }
    }

    /**
     * User interaction determines that the first button interaction was hit. In this case, indicate the task is
     * completed via check or accepted personal education.
     * @param index The index in an extended dataset to a cell
     */
    @Override
    public void onFirstActionClick(int index) {
        final Object taskInstance = getItem(index);
        if (taskInstance != null) {
            if (taskInstance instanceof TaskInstance) {
                saveTaskStatus(index, (TaskInstance) taskInstance, Task.TaskCompletionStatus.COMPLETED, true);
            }
            else if (taskInstance instanceof MedicationGroup) {
                saveMedicationStatus(index, (MedicationGroup) taskInstance, Task.TaskCompletionStatus.COMPLETED, true);
            }
            else if (taskInstance instanceof ToDoItem) {
                // componentType 1 opens the health advisory view, never scheduling.
                openHealthAdvisory((ToDoItem) taskInstance, 1);
            }
        }
    }



    /**
     * Bind data to a BucketViewHolder in the row specified by the int index. The feedback parameters provide
     * insight to building the cell's layout dynamically.
     * @param holder The relevant holder created previously with the createCellViewHolder function
     * @param index The row to bind
     */
    public void bindCellViewHolder(BucketViewHolder holder, int index) {
        // While the data source is loading, getItem returns null and null is passed to bind.
        holder.bind(getItem(index), dataSource);
    }

    public void setActionListener(AdapterActions actionListener) {
        this.actionListener = actionListener;
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Sets the data source for the adapter. A null source is ignored.
     *
     * @param source The object adhering to the generic "BindOptions" interface, which provides access to cell contents
     */
    public void setDataSource(BindOptions source) {
        // A null source is ignored and the current source is kept.
        if (source != null) {
            this.dataSource = source;
        }
    }

    /**
     * Find the row holding the given task, directly or within a medication bucket, and handle it as a click on that
     * cell.
     *
     * @param taskId Task identification
     * @param taskInstant Task contextual timebox
     */
    public void removeTask(final String taskId, final String taskInstant) {
        // The matching row is treated as a user click on it rather than being deleted directly. A
        // task held inside a medication bucket opens that bucket's row. Only the first match is
        // handled.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Object item = getItem(i);
            if (item == null) {
                continue;
            }

                if (item instanceof TaskInstance) {
                    TaskInstance task = (TaskInstance)item;
                if (task.getDetails().getTaskId().equals(taskId) && task.getInstant().equals(taskInstant)) {
                        onCellClick(i);
                        return;
                    }
                } else if (item instanceof MedicationBucket) {
                MedicationBucket bucket = (MedicationBucket)item;
                List<TaskInstance> ungroupedTasks = bucket.getTasks();
                List<MedicationGroup> groups = bucket.getGroups();
                    for (TaskInstance task : ungroupedTasks) {
                        if (task.getDetails().getTaskId().equals(taskId) && task.getInstant().equals(taskInstant)) {
                            onCellClick(i);
                            return;
                        }
                    }

                    for (MedicationGroup group : groups) {
                        for (TaskInstance task : group.getTasks()) {
                            if (task.getDetails().getTaskId().equals(taskId) && task.getInstant().equals(taskInstant)) {
                                onCellClick(i);
                                return;
                            }
                        }
                    }
                }
            }
    }


    /**
     * Configure adapter to hide or show completed items. A full refresh is required, as the current adapter will
     * make an inquiry on this setting.
     *
     * @param visible Set the flag indicating that completed items should be displayed or hidden
     */
    public void setCompletedVisible(boolean visible) {
        // The data source is refreshed before notifying, so row counts are recomputed with the new
        // flag.
        completedVisible = visible;
        if (dataSource != null) {
            dataSource.refresh();
        }
        notifyDataSetChanged();
    }

    /**
     * Update the new data daily completion information in the data view.
     */
    public void refreshData() {
        // The progress row index is taken from the data as it stands before the refresh.
        int index = dataSource.getProgressIndex(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, new TaskProgressItem());
        if (index != -1) {
            notifyItemChanged(index);
        }
        dataSource.refresh();
    }

    /**
     * Return true if the underlying container has finished initializing all data.
     * @return True if data is initialized
     */
    public boolean hasData() {
        if (dataSource == null) {
            return false;
        } else {
            return dataSource.hasData();
        }
    }

    /**
     * Utility method to get data by index for caller.
     * @param position Cell index
     * @return Object at the corresponding index using computed filter state
     */
    public Object getItem(int position) {
        if (dataSource == null || dataSource.isLoading()) {
            return null;
        }

        return dataSource.getRowAt(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible, position);
    }

    /**
     * Toggle filters to the regular filter state and refresh data
     */
    public void showDefaultFilter() {
        // The default filter shows everything except footers and link-back cells.
        medsVisible = true;
        futureVisible = true;
        completedVisible = true;
        overdueVisible = true;
        footerVisible = false;

        if (dataSource != null) {
            dataSource.refresh();
        }
        notifyDataSetChanged();

    }

    /**
     * Toggle filters to the secondary filter state and refresh
     */
    public void showAlternateFilter() {
        // The alternate filter leaves completedVisible as it is.
        medsVisible = false;
        futureVisible = false;
        overdueVisible = false;
        footerVisible = true;

        if (dataSource != null) {
            dataSource.refresh();
        }
        notifyDataSetChanged();
    }

    /**
     * @return True if initial data evaluation is still occurring
     */
    public boolean isLoading() {
        // Reports loading when there is no data source, in line with hasData returning false in
        // that case.
        if (dataSource == null) {
            return true;
        } else {
            return dataSource.isLoading();
        }
    }

    public int getOverdueCount() {
        return dataSource == null ? 0 : dataSource.getOverdueCount();
    }

    /**
     * @return The number of rows required to display all the data items.
     */
    @Override
    public int getItemCount() {
        // No data source means an empty list.
        if (dataSource == null) {
            return 0;
        }
        return dataSource.countRows(completedVisible, futureVisible, medsVisible, overdueVisible, footerVisible);
    }

    public int getFutureCount() {
        return dataSource == null ? 0 : dataSource.getFutureCount();
    }

    @Override
    public void onSecondActionClick(final int index) {
        final Object taskInstance = getItem(index);
        if (taskInstance != null) {
            if (taskInstance instanceof Appointment2) {
                startEcheckin((Appointment2) taskInstance);
            } else if (taskInstance instanceof TaskInstance) {
                final TaskInstance taskInstanceImp = (TaskInstance) taskInstance;
                Task.TaskCompletionStatus newStatus = Task.TaskCompletionStatus.INCOMPLETE;
                // The second action toggles the status. INCOMPLETE becomes SKIPPED, and SKIPPED or
                // COMPLETED becomes INCOMPLETE. Any other status leaves the task unchanged.
                switch (taskInstanceImp.getStatus()) {
                    case INCOMPLETE:
                        newStatus = Task.TaskCompletionStatus.SKIPPED;
                        break;
                    case SKIPPED:
                    case COMPLETED:
                        newStatus = Task.TaskCompletionStatus.INCOMPLETE;
                        break;
                    default:
                        return;
                }

                saveTaskStatus(index, (TaskInstance) taskInstance, newStatus, true);
            } else if (taskInstance instanceof ToDoItem) {
                openHealthAdvisory((ToDoItem) taskInstance, 2);
            } else if (taskInstance instanceof MedicationGroup) {
                MedicationGroup group = (MedicationGroup) taskInstance;
                // A finished group is reopened as INCOMPLETE. Any other group is marked SKIPPED.
                saveMedicationStatus(index, group, group.isFinished() ? Task.TaskCompletionStatus.INCOMPLETE : Task.TaskCompletionStatus.SKIPPED, true);
            }
        }
    }


    @Override
    public void onCellClick(int index) {
        Object taskInstance = getItem(index);
        if (taskInstance != null) {
            if (taskInstance instanceof Appointment2) {
                openFutureAppointment((Appointment2)taskInstance);
            } else if (taskInstance instanceof TaskInstance) {
                openTaskAction((TaskInstance)taskInstance);
            } else if (taskInstance instanceof FutureItem) {
                // A return of -1 means nothing was expanded. Otherwise the future row itself is
                // removed and count rows are inserted in its place. For example, with count 3 at
                // index 10, row 10 is removed and rows 10 to 12 are inserted.
                int count = dataSource.removeFutureItems((FutureItem)taskInstance);
                if (count == -1) {
                    return;
                }

                notifyItemRemoved(index);
                if (count > 0) {
                    notifyItemRangeInserted(index, count);
                }
            } else if (taskInstance instanceof MedicationBucket) {
                if (hostRef != null && hostRef.get() != null) {
                    Fragment medsFragment = MedsBucketTaskHostFragment.newInstance(patientContext, (MedicationBucket)taskInstance, medsVisible);
                    // Pull-to-refresh is turned off before the meds bucket drill-down opens.
                    actionListener.setRefreshEnabled(false);
                    // The target fragment is the parent, so results from the meds bucket screen go
                    // back to it.
                    medsFragment.setTargetFragment(fragment.getParentFragment(), 0);
                    hostRef.get().launchComponentFragment(medsFragment, NavigationType.DRILLDOWN);
                    if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
                        Fragment hostFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                        if (hostFragment != null && hostFragment instanceof ToDoComponentHostFragment) {
                            Fragment dataFrag = hostFragment.getChildFragmentManager().findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                            if (dataFrag instanceof ProgressDataFragment) {
                                ((ProgressDataFragment) dataFrag).setComplete(false);
                            }
                        }
                    }
                }
            } else if (taskInstance instanceof LinkItem) {
                LinkItem item = (LinkItem)taskInstance;
                // Link types other than these two are ignored.
                switch (item.getType()) {
                    case TODAY_TO_FUTURE:
                        actionListener.moveToFuture();
                        break;
                    case TODAY_TO_OVERDUE:
                        actionListener.moveToOverdue();
                        break;
                }


            }
            else if (taskInstance instanceof ToDoItem) {
                showContactClinicDialog((ToDoItem) taskInstance);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        CellType type;
        if (item instanceof Appointment2) {
            Appointment2 appt = (Appointment2)item;
            if (appt.getStatus() == Appointment2.AppointmentStatus.COMPLETED) {
                    type = CellType.CELL_STATUS_COMPLETED;
            } else {
                // An appointment gets its single action (e-check-in) only when the organization
                // supports mobile-optimized web, the patient has appointment review rights, and
                // the appointment is in progress or not started.
                if (null != patientContext && null != patientContext.getOrganization() && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)
                        && TodoDisplayHelper.hasAppointmentReviewRight(patientContext)
                        && (appt.getStatus() == Appointment2.AppointmentStatus.IN_PROGRESS
                            || appt.getStatus() == Appointment2.AppointmentStatus.NOT_STARTED)) {
                    type = CellType.CELL_ACTION_ONE;
                } else {
                    type = CellType.CELL_ACTION_NONE;
                }
            }
        } else if (item instanceof ToDoItem) {
            ToDoItem tdItem = ((ToDoItem)item);
            if (tdItem.getStatus() == ToDoItem.ToDoStatus.PENDING || tdItem.hasAppointment()) {
                    type = CellType.CELL_STATUS_COMPLETED;
            } else {
                type = CellType.CELL_ACTION_TWO;
            }
        }
        else if (item == null || item instanceof EmptyModel) {
            type = CellType.CELL_STATUS_COMPLETED;
        }else if (item instanceof TaskInstance) {
            TaskInstance task = (TaskInstance)item;
            // Education and questionnaire tasks never show action buttons. They are opened by a
            // cell click through openTaskAction.
            if (task.getCategory() == Task.TaskCategory.EDUCATION || task.getCategory() == Task.TaskCategory.QUESTIONNAIRE) {
                    if (task.isFinished()) {
                        type = CellType.CELL_STATUS_COMPLETED;
                    } else {
                        type = CellType.CELL_ACTION_NONE;
                    }
            } else if (task.getDetails().isFlowsheet()) {
                if (task.isFinished()) {
                    type = CellType.CELL_ACTION_PROGRESS_COMPLETED;
                } else if (task.isActionableNow()) {
                    type = CellType.CELL_ACTION_PROGRESS;
                } else {
                    type = CellType.CELL_ACTION_NONE;
                }
            } else if (task.isFinished()) {
            type = CellType.CELL_STATUS_COMPLETED;
            } else if (!task.isActionableNow() || !task.isCompletable() || !task.isUndoable()) {
                type = CellType.CELL_ACTION_NONE;
            } else {
                type = CellType.CELL_ACTION_TWO;
            }
        } else if (item instanceof FutureItem) {
            type = CellType.CELL_FUTURE;
        } else if (item instanceof MedicationBucket) {
            type = CellType.CELL_MEDS_BUCKET;
        } else if (item instanceof MedicationGroup) {
            MedicationGroup group = (MedicationGroup)item;
            if (group.isFinished()) {
                type = CellType.CELL_STATUS_COMPLETED;
            } else {
                type = CellType.CELL_ACTION_TWO;
            }
        } else if (item instanceof DateHeaderItem) {
            type = CellType.CELL_FOOTER;
        } else if (item instanceof DateLabelItem) {
            type = CellType.CELL_HEADER;
        } else if (item instanceof TaskProgressItem) {
            type = CellType.CELL_DAY_COMPLETE;
        } else if (item instanceof LinkItem) {
            // A LinkItem always maps to CELL_LINK_CURRENT here. The three link types share one
            // layout in createCellViewHolder.
            type = CellType.CELL_LINK_CURRENT;
        } else {
            throw new AssertionError("Unsupported data type!" + item.getClass().getSimpleName());
        }

        // The integer is converted back to a CellType in createCellViewHolder, so each value
        // returned here needs a matching case there.
        return type.getIntegerValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // Every holder built by createCellViewHolder is a BucketViewHolder, which makes this cast
        // hold.
        bindCellViewHolder((BucketViewHolder) holder, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCellViewHolder(parent, viewType);

    }

}
