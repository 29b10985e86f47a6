/*
 * Keeps to-do data in a retained, view-less fragment so that it survives activity recreation.
 * fetchTasks asks the service for the item types the patient may see and stores the response in
 * lastResponse. startLoadTask then builds a BindOptions on a background thread and hands it to the
 * parent fragment, which must implement both listener interfaces. fetchSummary loads change
 * records into summaryResponse for the SummaryListener. A local broadcast reloads both, and
 * reportTasksViewed tells the service once about each newly seen task instance.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskActionRequest;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.models.TodoConstants;
import com.brivitra.patientengagement.todo.models.ServiceResponses.DeleteTaskResponse;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ToDoChanges;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ToDoEventList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Fragment that retains task data across rotation.
 */
public class ToDoDataFragment extends Fragment {
    public interface SummaryListener {
        void onSummaryLoaded(ToDoChanges response);

        void onSummaryError(WebServiceFailedException ex);
    }

    /**
     * Implemented by the parent fragment, which onAttach requires; cleared in onDetach, so results
     * arriving while detached are kept but not delivered.
     */
    interface TaskHost {
        void onTasksLoaded(BindOptions taskList, TimeZoneSettings timeZoneSettings);

        void onTasksFailed();
    }

    private TaskHost host;
    private SummaryListener summaryListener;

    /**
     * Most recent service response; the source of time zone settings, and the list that
     * handleTaskAction edits and reapplyLastResponse reloads.
     */
    private ToDoEventList lastResponse;
    private BindOptions taskList = null;
    private AsyncTask<ToDoEventList, Void, BindOptions> loadTask;
    private ToDoChanges summaryResponse = null;
    private boolean forceReload;
    private boolean pendingRefresh;
    private boolean fromCache;
    /**
     * Instances already sent as viewed; it is never cleared, so each equal instance is reported at
     * most once for the life of this retained fragment.
     */
    private HashSet<TaskInstance> viewedInstances = new HashSet<>();

    /**
     * Stores the patient context under the same key that getPatientContext reads back.
     */
    public static ToDoDataFragment newInstance(PatientContext patientContext) {
        ToDoDataFragment instance = new ToDoDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Does nothing without a patient context; the thread-pool executor lets this load run
     * alongside other AsyncTasks rather than queue behind them.
     */
    private void startLoadTask(ToDoEventList response) {
        if (getPatientContext() == null)
            return;

        loadTask = new TaskLoader(getPatientContext(), new TaskLoader.LoadCallback() {
            @Override
            public void onLoaded(BindOptions buckets) {
                applyTaskList(buckets);
            }

            @Override
            public void onLoadFailed() {
                if (host != null)
                    host.onTasksFailed();
            }
        });
        // Recorded before the load starts so that isFromCache describes the response now being
        // built.
        fromCache = response.isFromCache();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
    }

    /**
     * A null list is ignored and the previous list kept; a non-null list is stored even when no
     * host is attached, so getTaskList still returns it later.
     */
    private void applyTaskList(BindOptions taskList) {
        if (taskList != null) {
            this.taskList = taskList;

            if (host != null)
                host.onTasksLoaded(this.taskList, this.getResponseInfo());
        }
    }

    /**
     * Builds the list of item type codes the patient has rights to, one per granted right, and
     * requests them; with no rights, the list sent is empty.
     */
    private void fetchTasks() {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        List<String> screens = new ArrayList<String>();

        if (TodoDisplayHelper.hasAppointmentReviewRight(getPatientContext()))
            screens.add(Integer.toString(TodoConstants.ItemType.APPOINTMENT.getIntegerValue()));

        if (TodoDisplayHelper.hasHealthReminderRight(getPatientContext()))
            screens.add(Integer.toString(TodoConstants.ItemType.HEALTHADVISORY.getIntegerValue()));

        if (TodoDisplayHelper.canViewUpcomingOrders(getPatientContext()))
            screens.add(Integer.toString(TodoConstants.ItemType.UPCOMINGORDERS.getIntegerValue()));

        if (TodoDisplayHelper.canViewAssignedTasks(getPatientContext()))
            screens.add(Integer.toString(TodoConstants.ItemType.TASKS.getIntegerValue()));


        ToDoServiceProvider.getService().getToDos(getPatientContext(), screens)
                .setCompleteListener(new OnWebServiceCompleteListener<ToDoEventList>() {
                    @Override
                    public void onWebServiceComplete(ToDoEventList response) {
                        handleEventList(response);
                    }

                    protected void handleEventList(ToDoEventList events) {
                        lastResponse = events;
                        startLoadTask(events);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException webServiceException) {
                        // The hosting component gets the first chance to handle the failure; the
                        // generic server-error toast appears only when it is not a component host
                        // or declines.
                        boolean handled = getContext() instanceof IComponentHost
                                && ((IComponentHost) getContext()).handleWebServiceTaskFailed(webServiceException);
                        if (!handled) {
                            TodoDisplayHelper.showServerErrorToast(getActivity());
                        }
                        if (host != null)
                            host.onTasksFailed();
                    }
                })
                .run();
    }

    /**
     * Needs a patient with a context; on success, each change record is prepared before the result
     * is stored and delivered.
     */
    private void fetchSummary() {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        ToDoServiceProvider.getService().getToDoChanges(getPatientContext(), 5, 6)
                .setCompleteListener(new OnWebServiceCompleteListener<ToDoChanges>() {
                    public void onWebServiceComplete(ToDoChanges response) {
                        handleChanges(response);
                    }

                    private void handleChanges(ToDoChanges changes) {
                        // Every record is prepared before summaryResponse is set, so readers of
                        // getSummaryResponse only see prepared records.
                        for (ChangeRecord change : changes.getChangeRecords()) {
                            change.prepare();
                        }

                        // Save the result.
                        summaryResponse = changes;

                        if (summaryListener != null) {
                            summaryListener.onSummaryLoaded(changes);
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        // An empty object rather than null marks "loaded but failed", so it can be
                        // told apart from "not loaded yet".
                        summaryResponse = new ToDoChanges();

                        if (summaryListener != null) {
                            summaryListener.onSummaryError(ex);
                        }
                    }
                })
                .run();
    }

    /**
     * Changes lastResponse in place only; the task list shown is rebuilt when reapplyLastResponse
     * reruns the loader on that response.
     */
    public void handleTaskAction(TimeZoneOption action) {
        lastResponse.applyOption(action);
    }

    /**
     * Marks locally, with no service call, every change record whose date and id both match, so
     * duplicates are all flagged; blank arguments or a missing summary make it a no-op.
     */
    public void markInstanceViewed(String storyDate, String storyTitle) {
        if (summaryResponse != null && !StringUtils.isNullOrWhiteSpace(storyDate) && !StringUtils.isNullOrWhiteSpace(storyTitle)) {
            for (int i = 0; i < summaryResponse.getChangeRecords().size(); i++) {
                if (summaryResponse.getChangeRecords().get(i).getChangeDate().equals(storyDate)
                        && summaryResponse.getChangeRecords().get(i).getChangeId().equals(storyTitle)) {
                    summaryResponse.getChangeRecords().get(i).setViewed(true);
                }
            }
        }
    }

    /**
     * Sends one TASK_INSTANCE_VIEWED action per instance not seen before; if every instance was
     * already reported, no request is made, and the reply and any error are ignored.
     */
    public void reportTasksViewed(List<TaskInstance> tasks) {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        List<TaskActionRequest> actions = new ArrayList<>();

        for (TaskInstance instance : tasks) {
            if (!viewedInstances.contains(instance)) {
                // Added before the request runs, so an instance whose report fails is not sent
                // again.
                viewedInstances.add(instance);
                actions.add(new TaskActionRequest(instance, TaskActionRequest.ActionType.TASK_INSTANCE_VIEWED));
            }
        }

        if (actions.size() < 1)
            return;

        ToDoServiceProvider.getService().logTaskInstances(getPatientContext(), actions).setCompleteListener(new OnWebServiceCompleteListener<DeleteTaskResponse>() {
            @Override
            public void onWebServiceComplete(DeleteTaskResponse response) {
                handleViewedResponse(response);
            }

            protected void handleViewedResponse(DeleteTaskResponse result) {
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException webServiceException) {
            }
        }).run();
    }

    public void setForceReload(boolean value) {
        this.forceReload = value;
    }

    /**
     * True while a loader exists and has not reached FINISHED.
     */
    public boolean isTaskLoading() {
        if (loadTask == null)
            return false;
        return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Clears the list so getTaskList returns null until the new load lands; cancelling the running
     * loader stops its onPostExecute, so a stale result cannot overwrite the new one.
     */
    public void refresh() {
        taskList = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        fetchTasks();
    }

    public void setPendingRefresh(boolean value) {
        this.pendingRefresh = value;
    }

    /**
     * Flags the stored response as cached before reloading it, so isFromCache reports true for
     * this rebuild.
     */
    public void reapplyLastResponse() {
        lastResponse.setFromCache(true);
        startLoadTask(lastResponse);
    }

    public void reloadSummary() {
        summaryResponse = null;
        fetchSummary();
    }

    public boolean getForceReload() {
        return this.forceReload;
    }

    public boolean isPendingRefresh() {
        return this.pendingRefresh;
    }

    public boolean isFromCache() {
        return this.fromCache;
    }

    //region getters
    public BindOptions getTaskList() {
        return this.taskList;
    }

    /**
     * Falls back to default settings before any task response has arrived.
     */
    public TimeZoneSettings getResponseInfo() {
        if (lastResponse != null) {
            return lastResponse.getTimeZoneSettings();
        } else {
            return new TimeZoneSettings();
        }
    }

    public ToDoChanges getSummaryResponse() {
        return this.summaryResponse;
    }

    /**
     * Gets the patient context stored in the fragment arguments. Returns null if none is stored.
     *
     * @return the current patient context object
     */
    @Nullable
    protected PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * The summary is fetched at creation only for patients who may view assigned tasks.
     */
    protected boolean shouldLoadSummary() {
        return (getPatientContext() != null && TodoDisplayHelper.canViewAssignedTasks(getPatientContext()));
    }
    //endregion getters

    private BroadcastReceiver companionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A companion notification reloads both the task list and the summary.
            refresh();
            reloadSummary();
        }
    };

    /**
     * @return the number of tasks per task category, or an empty table if no tasks are loaded
     */
    public Hashtable<Task.TaskCategory, Integer> getTaskCounts() {
        if (taskList != null) {
            return taskList.getCategoryCounts();
        } else {
            return new Hashtable<Task.TaskCategory, Integer>();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment must be both a TaskHost and a SummaryListener, or attaching throws
        // IllegalArgumentException.
        Fragment parent = getParentFragment();
        if (!(parent instanceof TaskHost)) {
            throw new IllegalArgumentException(parent.toString()
                    + " must implement " + TaskHost.class.getName());
        }
        host = (TaskHost) parent;

        if (!(parent instanceof SummaryListener)) {
            throw new IllegalArgumentException(parent.toString()
                    + " must implement " + SummaryListener.class.getName());
        }
        summaryListener = (SummaryListener) parent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        // Retaining the instance means onCreate runs once, so the network fetches and receiver
        // registration below are not repeated on rotation.
        setRetainInstance(true);

        // Load tasks from network
        fetchTasks();

        // Load summary from network
        if (shouldLoadSummary())
            fetchSummary();

        // Paired with the unregister in onDestroy, which uses the same receiver object.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(companionReceiver, new IntentFilter("CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any loader still running, so it cannot deliver a result after the fragment is
        // destroyed.
        if (loadTask != null) loadTask.cancel(true);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(companionReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Builds the BindOptions in doInBackground and passes it to the callback from onPostExecute on
     * the main thread.
     */
    private static class TaskLoader extends AsyncTask<ToDoEventList, Void, BindOptions> {
        interface LoadCallback {
            void onLoaded(BindOptions tasks);

            void onLoadFailed();
        }

        private LoadCallback callback;
        private PatientContext patientContext;

        public TaskLoader(PatientContext pctx, LoadCallback cb) {
            this.patientContext = pctx;
            this.callback = cb;
        }

        /**
         * Only the first response is used; the loaded lists are followed by two null arguments and
         * the response's time zone settings.
         */
        protected BindOptions buildTaskList(ToDoEventList... responses) {
            ToDoEventList response = responses[0];

            BindOptions result = new BindOptions();
            result.load(patientContext,
                    response.getAppointments(),
                    response.getHealthAdvisories(),
                    response.getUpcomingOrders(),
                    response.getTasks(),
                    null,
                    null,
                    response.getTimeZoneSettings());

            // Collapse if needed.
            if (result.getOverdueCount() > 0 && result.isCollapsible()) {
                Date start = new Date();
                BindOptions.DateFilter filter = new BindOptions.DateFilter(LinkItem.LinkType.TODAY_TO_OVERDUE);
                result.applyFilter(start, filter);
            }

            if (result.getFutureCount() > 0 && result.isCollapsible()) {
                Date start = new Date();
                BindOptions.DateFilter filter = new BindOptions.DateFilter(LinkItem.LinkType.TODAY_TO_FUTURE);
                result.applyFilter(start, filter);
            }

            return result;
        }

        /**
         * A null result is reported as a load failure; any other result as loaded.
         */
        protected void deliverResult(BindOptions result) {
            if (result == null) {
                callback.onLoadFailed();
            } else {
                callback.onLoaded(result);
            }
        }

        @Override
        protected BindOptions doInBackground(ToDoEventList... todoEventLists) {
            return buildTaskList(todoEventLists);
        }

        @Override
        protected void onPostExecute(BindOptions taskList) {
            deliverResult(taskList);
        }
    }
}
