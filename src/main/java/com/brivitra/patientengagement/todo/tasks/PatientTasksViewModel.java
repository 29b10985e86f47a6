/*
 * Loads the patient's own tasks from the service, sorts them and publishes the result through a
 * single LiveData that the list screen observes. Each getTaskList call starts a new fetch through
 * a TaskFetcher and returns the same LiveData, so a screen can observe once and call again to
 * reload. Every result is a TaskListState holding either the sorted list or a failure flag.
 */
package com.brivitra.patientengagement.todo.tasks;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ServiceResponses.PatientCreatedTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads and sorts the patient-created tasks
 */
public class PatientTasksViewModel extends ViewModel {

    /**
     * Only one of the two fields is meaningful: a list state has failed set to false, and a
     * failure state has a null task list.
     */
    public class TaskListState {
        private List<PatientCreatedTask> tasks;
        private boolean failed;

        TaskListState(List<PatientCreatedTask> list){
            tasks = list;
        }

        TaskListState(boolean fail){
            failed = fail;
        }

        public List<PatientCreatedTask> getTasks() {
            return tasks;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    private MutableLiveData<TaskListState> stateLiveData;


    /**
     * Lets the data source be swapped; the one-argument getTaskList uses ServiceTaskFetcher.
     */
    public interface TaskFetcher {
        void fetch(PatientContext context, OnWebServiceCompleteListener<PatientCreatedTasks> onComplete, OnWebServiceErrorListener onError);
    }

    private class ServiceTaskFetcher implements TaskFetcher {

        @Override
        public void fetch(PatientContext context, OnWebServiceCompleteListener<PatientCreatedTasks> onComplete, OnWebServiceErrorListener onError) {
            ToDoServiceProvider.getService().getPatientCreatedTasks(context)
                    .setCompleteListener(onComplete)
                    .setErrorListener(onError)
                    .run();
        }
    }

    //Sorts and publishes the provided tasks.
    private void publishTasks(List<PatientCreatedTask> unsortedTasks){
        if (stateLiveData == null) {
            stateLiveData = new MutableLiveData<>();
        }

        List<PatientCreatedTask> tasks = unsortedTasks;
        if (tasks == null) {
            // A null list from the service becomes an empty one, so observers show the empty
            // message instead of receiving null.
            tasks = new ArrayList<>();
        }

        // Tasks without a schedule go last; the rest ascend by due time in seconds, and equal
        // times fall back to case-insensitive title order when both titles exist. For example
        // 28800 sorts before 32400, and two tasks at 28800 titled "walk" and "Breakfast" put
        // Breakfast first.
        Collections.sort(tasks, new Comparator<PatientCreatedTask>() {
            @Override
            public int compare(PatientCreatedTask task, PatientCreatedTask other) {
                if(task.equals(other)){
                    return 0;
                }
                if(other.getSchedule()==null) {
                    return task.getSchedule() == null ? 0 : -1;
                }
                if(task.getSchedule() == null) {
                    return 1;
                }
                int timeCompare = Integer.compare(task.getSchedule().getDueTimeInSeconds(), other.getSchedule().getDueTimeInSeconds());
                if(timeCompare == 0 && task.getTitle() != null && other.getTitle() != null){
                    return task.getTitle().compareToIgnoreCase(other.getTitle());
                }
                return timeCompare;
            }
        });
        stateLiveData.setValue(new TaskListState(tasks));
    }

    //Fetches tasks from the given service
    private void fetchTasks(PatientContext context, TaskFetcher fetcher){
        fetcher.fetch(context, new OnWebServiceCompleteListener<PatientCreatedTasks>() {
            @Override
            public void onWebServiceComplete(PatientCreatedTasks response) {
                publishTasks(response.getTasks());
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // getTaskList always creates stateLiveData before fetchTasks runs, so it is not
                // null here.
                stateLiveData.setValue(new TaskListState(true));
            }
        });
    }


    public LiveData<TaskListState> getTaskList(PatientContext context) {
        return getTaskList(context, new ServiceTaskFetcher());
    }

    public LiveData<TaskListState> getTaskList(PatientContext context, TaskFetcher fetcher) {
        // Created lazily here and in publishTasks; once created the same instance is kept, so
        // existing observers see every later result.
        if (stateLiveData == null) {
            stateLiveData = new MutableLiveData<>();
        }

        fetchTasks(context, fetcher);

        return stateLiveData;
    }
}
